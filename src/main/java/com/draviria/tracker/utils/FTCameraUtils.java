package com.draviria.tracker.utils;

import android.content.Context;
import android.hardware.Camera;

import com.draviria.tracker.KwTrackerSettings;

public class FTCameraUtils {
    /**
     * The camera's sensor orientation in degrees; KwTrackerSettings.defaultDirection wins when
     * set, and a camera this device does not have counts as 0.
     */
    public static int getOrientation(Context context, int cameraId) {
        // -1 means no default is set.
        if (KwTrackerSettings.defaultDirection != -1) {
            return KwTrackerSettings.defaultDirection;
        }
        // Keeps getCameraInfo to ids from 0 to count-1.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }
}
