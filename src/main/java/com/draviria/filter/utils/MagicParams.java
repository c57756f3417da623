/*
 * Holds one application-wide Context, stored by init as the application context and returned by
 * getContext, which throws until init has run.
 */
package com.draviria.filter.utils;

import android.content.Context;

public class MagicParams {

    private static Context context;

    public static Context getContext() {
        if (context == null){
            throw new NullPointerException("u should init first");

        }
        return context;
    }

    public static void init(Context context) {
        MagicParams.context = context.getApplicationContext();
    }
}
