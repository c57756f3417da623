/*
 * Keeps the application context in static fields for code that has none at hand, and builds the
 * sticker folder from it. init must run first, because getStickerPath dereferences the stored
 * context.
 */
package com.draviria.tracker.common;

import android.content.Context;

import java.io.File;

public class Config {
    public static boolean isDebug = false;
    private static Context context;

    public static void init(Context context) {
        Config.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The folder holding one sub-folder per sticker, in the app's files.
     */
    public static String getStickerPath() {
        File dir = new File(context.getFilesDir(), "sticker");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
