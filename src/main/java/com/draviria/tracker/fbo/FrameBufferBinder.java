/*
 * Reads a rendered 2D texture back to the CPU for the face tracker. trackFace attaches the texture
 * to a lazily made framebuffer, copies the pixels out through a reused direct buffer, mirrors them
 * when cameraId is 1 and calls faceTracker.track. The framebuffer belongs to the current GL
 * context, so onSurfaceCreated forgets its name while surface or Activity destruction deletes it.
 */
package com.draviria.tracker.fbo;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;

import com.draviria.tracker.KwFaceTracker;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.face.DefaultActivitySurfaceChangeCallback;

import java.nio.ByteBuffer;

/**
 * Reads a 2D texture back as RGBA, mirrors it for the front camera, and hands it to the face
 * engine.
 */
public class FrameBufferBinder extends DefaultActivitySurfaceChangeCallback {
    private static final int MAX_FACE_COUNT = 1;
    private KwFaceTracker faceTracker;
    private int cameraId;
    private int frameBuffer;
    private ByteBuffer pixels;

    public void setCameraFaceId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void init(Activity activity, KwFaceTracker faceTracker) {
        this.faceTracker = faceTracker;
    }

    public KwTrackResult trackFace(int texture, int width, int height, int rotation) {
        if (faceTracker == null) {
            return KwTrackResult.NO_TRACK_RESULT;
        }
        if (frameBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
        }
        // Four bytes per RGBA pixel, so 640x480 needs 1,228,800 bytes; the direct buffer is
        // reallocated only when this size changes.
        int size = width * height * 4;
        if (pixels == null || pixels.capacity() != size) {
            pixels = ByteBuffer.allocateDirect(size);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        pixels.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        byte[] rgba = new byte[size];
        pixels.position(0);
        pixels.get(rgba);
        if (cameraId == 1) {
            mirror(rgba, width, height);
        }
        // rotation arrives in degrees and is passed on as quarter turns, so 270 becomes 3;
        // MAX_FACE_COUNT caps tracking at one face.
        return faceTracker.track(rgba, texture, MAX_FACE_COUNT, width, height, rotation / 90, false);
    }

    /**
     * Swaps pixels l and r from both ends of each row toward the middle, all four channels
     * together. On a 3-pixel row A B C the result is C B A, and the middle pixel stays where it is
     * because the loop stops when l reaches r.
     */
    private static void mirror(byte[] rgba, int width, int height) {
        for (int y = 0; y < height; y++) {
            int row = y * width * 4;
            for (int l = 0, r = width - 1; l < r; l++, r--) {
                for (int c = 0; c < 4; c++) {
                    byte t = rgba[row + l * 4 + c];
                    rgba[row + l * 4 + c] = rgba[row + r * 4 + c];
                    rgba[row + r * 4 + c] = t;
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(Context context) {
        frameBuffer = 0;
    }

    @Override
    public void onSurfaceDestroyed() {
        release();
    }

    @Override
    public void onDestory(Activity activity) {
        release();
    }

    private void release() {
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        }
        frameBuffer = 0;
    }
}
