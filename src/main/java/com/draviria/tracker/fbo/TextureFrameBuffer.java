/*
 * Manages one framebuffer and its RGBA texture for the fbo classes. bind makes or remakes both
 * whenever the requested size differs, getTexture exposes the texture, and release deletes both.
 * forget only zeroes the names, for when the GL context they lived in is already gone.
 */
package com.draviria.tracker.fbo;

import android.opengl.GLES20;

/**
 * A framebuffer with an RGBA texture of the last requested size as its colour attachment.
 */
class TextureFrameBuffer {
    private int frameBuffer;
    private int texture;
    private int width;
    private int height;

    /** Binds the framebuffer, (re)making it when the size changes, and sets the viewport. */
    void bind(int w, int h) {
        // A zero frameBuffer also covers a forgotten pair, so the next bind rebuilds even at the
        // old size. For example, bind(720,1280) followed by bind(1280,720) deletes the pair and
        // recreates it.
        if (frameBuffer == 0 || w != width || h != height) {
            release();
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Null data only allocates storage; the contents stay undefined until something draws
            // into it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
            width = w;
            height = h;
        }
        // Binds on every call, so this framebuffer stays the draw target for the caller.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, w, h);
    }

    int getTexture() {
        return texture;
    }

    void release() {
        if (frameBuffer != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        }
        forget();
    }

    void forget() {
        frameBuffer = 0;
        texture = 0;
    }
}
