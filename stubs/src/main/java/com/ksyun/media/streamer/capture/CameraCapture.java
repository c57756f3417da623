// Stand-in for the KSY streamer SDK's camera capture (com.ksyun.media.streamer.capture.CameraCapture): no camera, keeps facing and parameters.
package com.ksyun.media.streamer.capture;

import android.hardware.Camera;

public class CameraCapture {
    private int facing;
    private Camera.Parameters parameters;

    public int getCameraFacing() {
        return facing;
    }

    public void setCameraFacing(int facing) {
        this.facing = facing;
    }

    public Camera.Parameters getCameraParameters() {
        return parameters;
    }

    public void setCameraParameters(Camera.Parameters parameters) {
        this.parameters = parameters;
    }
}
