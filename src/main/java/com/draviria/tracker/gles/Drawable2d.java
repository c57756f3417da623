/*
 * Holds a quad covering all of clip space, with texture coordinates mapping its corners onto the
 * whole texture. It draws with any program that exposes the two attributes draw looks up.
 */
package com.draviria.tracker.gles;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A full-screen quad drawn as a triangle strip.
 */
public class Drawable2d {
    private static final int COORDS_PER_VERTEX = 2;
    /**
     * Vertex order is bottom-left, bottom-right, top-left, top-right, so the strip's two triangles
     * share the diagonal; texture (0,0) sits at clip (-1,-1).
     */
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

    /** Draws the quad with a program whose attributes are "position" and "inputTextureCoordinate". */
    public void draw(int program) {
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, getVertexStride(), vertexArray);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, getTexCoordStride(), texCoordArray);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disables the arrays afterwards so a later draw with another program does not read these
        // client-side buffers.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
