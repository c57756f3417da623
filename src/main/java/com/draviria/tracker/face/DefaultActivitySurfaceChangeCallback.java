/*
 * Implements every surface and Activity hook as a no-op, so a subclass overrides only the steps it
 * needs. FrameBufferBinder and FrameBufferHelper extend it to drop their GL names on surface and
 * Activity teardown.
 */
package com.draviria.tracker.face;

import android.app.Activity;
import android.content.Context;

public class DefaultActivitySurfaceChangeCallback implements ActivitySurfaceChangeCallback {
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onDestory(Activity activity) {
    }

    @Override
    public void onSurfaceCreated(Context context) {
    }

    @Override
    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {
    }

    @Override
    public void onSurfaceDestroyed() {
    }
}
