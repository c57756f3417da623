/*
 * Loads shader text and builds GLES2 programs from it. readShaderFromRawResource copies a raw
 * resource through a 4 KB buffer into a UTF-8 string. loadProgram compiles the vertex shader and
 * then the fragment shader through loadShader, links them and returns the program id. Each failure
 * is logged under TAG and reported as 0 (null when reading), and shader objects created along the
 * way are deleted.
 */
package com.draviria.filter.utils;

import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OpenGlUtils {
    private static final String TAG = "OpenGlUtils";

    /**
     * Reads a shader source from res/raw; needs no GL context, only MagicParams.init.
     */
    public static String readShaderFromRawResource(int rawId) {
        // try-with-resources closes the stream on success and on IOException alike.
        try (InputStream in = MagicParams.getContext().getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, and only the n bytes it filled are copied.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "read shader failed:" + e);
            return null;
        }
    }

    /**
     * Compiles and links the pair; returns 0 and logs when either step fails.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // Nothing has been created yet, so there is nothing to clean up.
        if (vs == 0) return 0;
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fs == 0) {
            // The vertex shader already compiled is deleted so it doesn't leak.
            GLES20.glDeleteShader(vs);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Shaders can be deleted right after linking; GL keeps them while they are attached, and
        // the linked program still works.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (linked[0] == 0) {
            Log.e(TAG, "link failed:" + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 means compilation failed; the info log holds the compiler's message.
        if (compiled[0] == 0) {
            Log.e(TAG, "compile failed:" + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
