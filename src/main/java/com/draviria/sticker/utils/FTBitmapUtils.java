/*
 * Bitmap helpers that rotate and recycle bitmaps and sample frames to image files in a temp
 * folder. The instance methods share one counter, index, so across calls of both kinds only every
 * 200th call writes a file. saveBitmap copies raw pixels into an ARGB_8888 bitmap and writes it as
 * PNG, while saveNv21Bitmap compresses NV21 camera data to JPEG at quality 70. Files are named by
 * prefix and millisecond time under getTempPath, whose folder is created on demand.
 */
package com.draviria.sticker.utils;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FTBitmapUtils {
	
	/**
	 * External storage root when it is mounted, otherwise the system root directory, followed by
	 * FtTracker.
	 */
	public static String defaultClientDataPath = (Environment
			.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
			.getExternalStorageDirectory() : Environment.getRootDirectory())
			+ File.separator + "FtTracker" + File.separator;
	/**
	 * 旋转图片
	 * @param orginBitmap
	 * @param orientation - 0-360
	 */
	public static Bitmap getRotateBitmap(Bitmap orginBitmap, int orientation) {
		if(orginBitmap == null || orginBitmap.isRecycled()) {
			return null;
		}
		// 统一显示逻辑
		Matrix matrix = new Matrix();
		// Angle in degrees; for 90 or 270 the result's width and height swap, because createBitmap
		// sizes its output to the rotated bounds, and false turns off filtering.
		matrix.postRotate(orientation);
		// 采用Matrix的方式
		return Bitmap.createBitmap(orginBitmap, 0, 0, orginBitmap.getWidth(),
				orginBitmap.getHeight(), matrix, false);
	}
	
	
	/**
	 * 回收图片
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	int index = 0;
	public void saveBitmap(int w, int h, ByteBuffer pixels) {
		// Post-increment means calls 0, 200, 400 and so on write, so the first call writes a file
		// and the next 199 are skipped.
		if(index++%200==0) {
			Bitmap bitmap = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
			// pixels must hold at least w*h*4 bytes from its current position.
			bitmap.copyPixelsFromBuffer(pixels);
			String path = getTempFileName("tex");
			saveBitmap(bitmap, new File(path));
			Log.e("sys", "saveBitmap,path:"+path);
		}
	}
	
	public void saveNv21Bitmap(byte[] data, int w, int h) {
		if(index++%200==0) {
			String path = getTempFileName("nv21");
			File file = new File(path);
			// A file already present under the same name, from the same millisecond, is left as it
			// is.
			if(!file.exists()) {
				try {
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					YuvImage nv21 = new YuvImage(data, ImageFormat.NV21, w, h, null);
					nv21.compressToJpeg(new Rect(0, 0, nv21.getWidth(), nv21.getHeight()), 70, out);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static String getTempFileName(String prefix) {
	    String filepath = getTempPath();
	    File f = new File(filepath);
	    // The result of mkdirs is ignored, so a folder that already exists is fine.
	    f.mkdirs();
	    return filepath + prefix + "_" + System.currentTimeMillis() + ".png";
	}
	
	public static String getTempPath() {
        return defaultClientDataPath + File.separator + "temp" + File.separator;
    }
	
	private boolean saveBitmap(Bitmap bmp, File file) {
        // Returns false for a null bitmap or when opening or writing throws; an opened stream is
        // closed in finally either way.
        if (bmp == null)
            return false;

        boolean success = false;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }
}
