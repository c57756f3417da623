/*
 * Small GL helpers: direct, native-order buffers for attribute arrays, a fixed alpha blend
 * setting, a pixel-to-clip-space mapping, and a shared opaque white colour.
 */
package com.draviria.tracker.gles;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Graphics {
    /** a quad as a triangle strip */
    public static byte[] index = {0, 1, 2, 3};
    /**
     * Shared and mutable, so any change is seen by every user.
     */
    public static ColorData colorData = new ColorData(1f, 1f, 1f, 1f);

    public enum BlendMode {
        ALPHA
    }

    public static FloatBuffer makeFloatBuffer(float[] values) {
        // GLES20 pointer calls need a direct buffer in native byte order. Each float takes four
        // bytes, and position 0 makes GL read from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static ByteBuffer makeByteBuffer(byte[] values) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(values.length).order(ByteOrder.nativeOrder());
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The mode argument is not read: ALPHA is the only mode, and this always sets standard
     * source-alpha-over blending.
     */
    public static void setBlend(BlendMode mode) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Maps a pixel of a width x height image to normalised device coordinates; pixel row 0 lands
     * at -1, where row 0 of a texture drawn with the plain quad lies.
     */
    public static PointF translatScreenPoint(PointF point, float width, float height) {
        // On a 720 x 1280 image, point (360, 0) maps to (0, -1), and (720, 1280) maps to (1, 1).
        return new PointF(point.x / width * 2f - 1f, point.y / height * 2f - 1f);
    }

    public static class ColorData {
        private final float r, g, b, a;

        public ColorData(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        public float getR() {
            return r;
        }

        public float getG() {
            return g;
        }

        public float getB() {
            return b;
        }

        public float getA() {
            return a;
        }
    }
}
