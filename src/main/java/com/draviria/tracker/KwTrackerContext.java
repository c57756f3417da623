/*
 * Passes Activity lifecycle events and GL surface events on to two listener lists. Each on...
 * method calls the matching callback on every registered listener, in registration order, and does
 * nothing when none are registered. The lists are copy-on-write, so a listener may add listeners
 * or clear the lists during a dispatch; the running loop keeps going over the snapshot it started
 * with. Duplicates are kept, so a callback added twice is called twice.
 */
package com.draviria.tracker;

import android.app.Activity;
import android.content.Context;

import com.draviria.tracker.face.ActivityChangeCallback;
import com.draviria.tracker.face.ActivitySurfaceChangeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each lifecycle and surface event to the callbacks registered for it.
 */
public class KwTrackerContext {
    /**
     * Adding copies the list, but iterating needs no lock and always sees a fixed snapshot.
     */
    private final List<ActivitySurfaceChangeCallback> surfaceCallbacks = new CopyOnWriteArrayList<>();
    private final List<ActivityChangeCallback> activityCallbacks = new CopyOnWriteArrayList<>();

    public void addSurfaceChangeCallback(ActivitySurfaceChangeCallback callback) {
        surfaceCallbacks.add(callback);
    }

    /**
     * Removal is all or nothing; there is no way to remove a single callback.
     */
    public void removeAllSurfaceChangeCallback() {
        surfaceCallbacks.clear();
    }

    public void addActivityChangeCallback(ActivityChangeCallback callback) {
        activityCallbacks.add(callback);
    }

    public void removeAllActivityChangeCallback() {
        activityCallbacks.clear();
    }

    public void onCreate(Activity activity) {
        for (ActivityChangeCallback callback : activityCallbacks) callback.onCreate(activity);
    }

    public void onResume(Activity activity) {
        for (ActivityChangeCallback callback : activityCallbacks) callback.onResume(activity);
    }

    public void onPause(Activity activity) {
        for (ActivityChangeCallback callback : activityCallbacks) callback.onPause(activity);
    }

    public void onDestory(Activity activity) {
        for (ActivityChangeCallback callback : activityCallbacks) callback.onDestory(activity);
    }

    public void onSurfaceCreated(Context context) {
        for (ActivitySurfaceChangeCallback callback : surfaceCallbacks) callback.onSurfaceCreated(context);
    }

    /**
     * Surface and preview sizes go on to each callback unchanged.
     */
    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {
        for (ActivitySurfaceChangeCallback callback : surfaceCallbacks) {
            callback.onSurfaceChanged(surfaceWidth, surfaceHeight, previewWidth, previewHeight);
        }
    }

    public void onSurfaceDestroyed() {
        for (ActivitySurfaceChangeCallback callback : surfaceCallbacks) callback.onSurfaceDestroyed();
    }
}
