/*
 * Hooks for the create, resume, pause and destroy steps of an Activity.
 */
package com.draviria.tracker.face;

import android.app.Activity;

public interface ActivityChangeCallback {
    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestory(Activity activity);
}
