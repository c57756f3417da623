package com.draviria.sticker.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * File helpers.
 */
public class FileUtils {
    /**
     * The files in dir whose names end with suffix, sorted by name; empty when dir is not a folder.
     */
    public static File[] listFilesInDirWithFilter(String dir, final String suffix) {
        // The suffix match is case-sensitive. listFiles returns null when dir is missing, not a
        // folder, or unreadable.
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(suffix));
        if (files == null) {
            return new File[0];
        }
        // File.compareTo compares pathnames; since all share dir, this orders them by name.
        Arrays.sort(files);
        return files;
    }

    /**
     * The whole file as text, or null when it cannot be read.
     */
    public static String readFile2String(File file, String charset) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Charset.forName throws an unchecked exception for an unknown name, which the catch
            // below does not handle.
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (IOException ex) {
            // A missing file also lands here, because FileNotFoundException is an IOException.
            return null;
        }
    }
}
