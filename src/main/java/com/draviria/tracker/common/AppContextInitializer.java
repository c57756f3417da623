package com.draviria.tracker.common;

import android.content.Context;

/**
 * Holds the application context for the helper packages.
 */
public class AppContextInitializer {
    private static Context context;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held by this static.
        AppContextInitializer.context = context.getApplicationContext();
    }
}
