/*
 * Brings an RGBA texture back to the CPU as NV21. drawFrame attaches the texture to the
 * framebuffer made by initialize and reads width x height pixels into a direct buffer. getBytes
 * then converts that buffer into a reused byte array with the integer BT.601 formulas. drawFrame
 * must come before getBytes, which otherwise converts whatever the buffer last held.
 */
package com.draviria.tracker.fbo;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Reads an RGBA texture back through a framebuffer and converts it to NV21 (BT.601, video range).
 */
public class RgbaToNv21FBO {
    private final int target;
    private final int width;
    private final int height;
    private final ByteBuffer pixels;
    private final byte[] nv21;
    private int frameBuffer;

    public RgbaToNv21FBO(int target, int width, int height) {
        this.target = target;
        this.width = width;
        this.height = height;
        pixels = ByteBuffer.allocateDirect(width * height * 4);
        nv21 = new byte[width * height * 3 / 2];
    }

    public void initialize(Context context) {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
    }

    public void drawFrame(int texture, int w, int h) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, texture, 0);
        pixels.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The last frame read, as NV21 of width*height*3/2 bytes: a luma plane, then V/U pairs for each
     * 2x2 block.
     */
    public byte[] getBytes() {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = pixels.get(p) & 0xff;
                int g = pixels.get(p + 1) & 0xff;
                int b = pixels.get(p + 2) & 0xff;
                // Luma for white (255,255,255) is (220*255 + 128) >> 8 = 219, plus 16 gives 235;
                // black gives 16.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block alone, not an average of
                // the four.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Each chroma row y/2 spans width bytes, and an even x indexes its V,U pair
                    // directly because each pair covers two pixels and two bytes.
                    int i = uv + (y / 2) * width + x;
                    nv21[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        frameBuffer = 0;
    }
}
