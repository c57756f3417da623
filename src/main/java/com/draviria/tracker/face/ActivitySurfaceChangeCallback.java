/*
 * Extends the Activity hooks with drawing-surface creation, resize (surface and preview sizes) and
 * destruction.
 */
package com.draviria.tracker.face;

import android.content.Context;

public interface ActivitySurfaceChangeCallback extends ActivityChangeCallback {
    void onSurfaceCreated(Context context);

    void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight);

    void onSurfaceDestroyed();
}
