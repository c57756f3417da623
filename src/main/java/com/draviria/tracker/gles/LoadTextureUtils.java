/*
 * Uploads Android bitmaps as linear-filtered, edge-clamped 2D textures, either into a new texture
 * name or by refilling an existing one.
 */
package com.draviria.tracker.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class LoadTextureUtils {
    public static int loadTexture(Bitmap bitmap, int oldTexId) {
        return loadTexture(bitmap, oldTexId, false);
    }

    /**
     * Uploads the bitmap into oldTexId, or into a new texture when it is -1; returns the id.
     */
    public static int loadTexture(Bitmap bitmap, int oldTexId, boolean recycle) {
        int texture = oldTexId;
        // -1 asks for a new name. Any other value is reused, and GLUtils.texImage2D replaces its
        // storage with the bitmap's size and format.
        if (texture == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The pixels already live in the texture, so the bitmap can be recycled, but the caller
        // can no longer use it after that.
        if (recycle) {
            bitmap.recycle();
        }
        return texture;
    }
}
