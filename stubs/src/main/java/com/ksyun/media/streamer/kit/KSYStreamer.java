// Stand-in for the KSY streamer SDK (com.ksyun.media.streamer.kit.KSYStreamer): keeps the state it reports, no camera, encoder or network.
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.ksyun.media.streamer.capture.CameraCapture;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.logstats.StatsLogReport;
import com.ksyun.media.streamer.util.gles.GLRender;

public class KSYStreamer {
    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    static final int INFO_OPEN_STREAM_SUCCESS = 0;
    static final int INFO_CAMERA_INIT_DONE = 1000;
    static final int INFO_CAMERA_FACING_CHANGED = 1002;
    static final int ERROR_CONNECT_FAILED = -1006;

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CameraCapture cameraCapture = new CameraCapture();
    private final ImgTexFilterMgt imgTexFilterMgt = new ImgTexFilterMgt();
    private final GLRender glRender = new GLRender();

    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;

    private String url;
    private boolean audioMuted, recording;

    public KSYStreamer(Context context) {
    }

    /**
     * Each setter below with empty braces ignores its value, so preview, encoder, bitrate and
     * audio settings have no effect, unlike the KSY streamer.
     */
    public void setUrl(String url) { this.url = url; }
    public void setPreviewFps(float fps) { }
    public void setTargetFps(float fps) { }
    public void setVideoKBitrate(int initKBitrate, int maxKBitrate, int minKBitrate) { }
    public void setAudioKBitrate(int kBitrate) { }
    public void setIFrameInterval(float seconds) { }
    public void setCameraCaptureResolution(int resolution) { }
    public void setPreviewResolution(int resolution) { }
    public void setPreviewResolution(int width, int height) { }
    public void setTargetResolution(int width, int height) { }
    public void setVideoCodecId(int codecId) { }
    public void setEncodeMethod(int method) { }
    public void setVideoEncodeScene(int scene) { }
    public void setVideoEncodeProfile(int profile) { }
    public void setAudioChannels(int channels) { }
    public void setAudioEncodeProfile(int profile) { }
    public void setRotateDegrees(int degrees) { }
    public void setOnLogEventListener(StatsLogReport.OnLogEventListener listener) { }
    public void setDisplayPreview(GLSurfaceView view) { }
    public void setDisplayPreview(TextureView view) { }
    public void setEnableRepeatLastFrame(boolean enable) { }
    public void setEnableAutoRestart(boolean enable, int intervalMs) { }
    public void setCameraFacing(int facing) { cameraCapture.setCameraFacing(facing); }
    public void setFrontCameraMirror(boolean mirror) { }
    public void setMuteAudio(boolean mute) { this.audioMuted = mute; }
    public boolean isAudioMuted() { return audioMuted; }
    public void setEnableAudioPreview(boolean enable) { }
    public void setOnInfoListener(OnInfoListener listener) { this.onInfoListener = listener; }
    public void setOnErrorListener(OnErrorListener listener) { this.onErrorListener = listener; }

    public CameraCapture getCameraCapture() { return cameraCapture; }
    public ImgTexFilterMgt getImgTexFilterMgt() { return imgTexFilterMgt; }
    public GLRender getGLRender() { return glRender; }
    public boolean isRecording() { return recording; }

    /** Reports camera init done, with the facing, as the SDK does once its camera opens. */
    public void startCameraPreview() {
        // The KSY streamer opens the camera first and reports an error if it cannot. Here no
        // camera opens, and the event always comes with the stored facing as msg1.
        postInfo(INFO_CAMERA_INIT_DONE, cameraCapture.getCameraFacing(), 0);
    }

    public void stopCameraPreview() {
    }

    public void startImageCapture(Bitmap bitmap) {
    }

    public void stopImageCapture() {
    }

    /** The torch exists only on the back camera. */
    public boolean toggleTorch(boolean open) {
        if (cameraCapture.getCameraFacing() != android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
            return false;
        }
        // No light is switched on. true only means the back camera is the selected facing.
        return true;
    }

    public void switchCamera() {
        int facing = cameraCapture.getCameraFacing() == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                ? android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
                : android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraCapture.setCameraFacing(facing);
        postInfo(INFO_CAMERA_FACING_CHANGED, facing, 0);
    }

    /** Without a URL the connection fails; otherwise the stream counts as open (nothing is sent). */
    public boolean startStream() {
        if (url == null || url.length() == 0) {
            postError(ERROR_CONNECT_FAILED, 0, 0);
            return false;
        }
        // Any non-empty URL counts as open and nothing is sent. The KSY streamer connects first
        // and reports an error on failure, but here a bad host never fails.
        recording = true;
        postInfo(INFO_OPEN_STREAM_SUCCESS, 0, 0);
        return true;
    }

    public boolean stopStream() {
        boolean was = recording;
        recording = false;
        return was;
    }

    public void onPause() { }
    public void onResume() { }

    public void release() {
        recording = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    protected void postInfo(final int what, final int msg1, final int msg2) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onInfoListener != null) onInfoListener.onInfo(what, msg1, msg2);
            }
        });
    }

    protected void postError(final int what, final int msg1, final int msg2) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onErrorListener != null) onErrorListener.onError(what, msg1, msg2);
            }
        });
    }
}
