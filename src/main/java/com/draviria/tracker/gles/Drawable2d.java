package com.draviria.tracker.gles;

import java.nio.FloatBuffer;

/**
 * A full-screen quad drawn as a triangle strip.
 */
public class Drawable2d {
    private static final int COORDS_PER_VERTEX = 2;
    private final FloatBuffer vertexArray = Graphics.makeFloatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    private final FloatBuffer texCoordArray = Graphics.makeFloatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public int getVertexStride() {
        return COORDS_PER_VERTEX * 4;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getTexCoordStride() {
        return 2 * 4;
    }
}
