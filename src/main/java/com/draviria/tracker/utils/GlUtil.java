/*
 * Logging helpers for GL: the driver's vendor, renderer and version strings, and the pending error
 * after an operation named op.
 */
package com.draviria.tracker.utils;

import android.opengl.GLES20;
import android.util.Log;

public class GlUtil {
    private static final String TAG = "GlUtil";

    public static void logVersionInfo() {
        Log.i(TAG, "vendor  : " + GLES20.glGetString(GLES20.GL_VENDOR));
        Log.i(TAG, "renderer: " + GLES20.glGetString(GLES20.GL_RENDERER));
        Log.i(TAG, "version : " + GLES20.glGetString(GLES20.GL_VERSION));
    }

    public static void checkGlError(String op) {
        // glGetError returns one queued error per call, so earlier errors may still be pending;
        // GL_INVALID_ENUM logs as 0x500.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
