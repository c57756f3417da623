/*
 * Adds two face-driven uniforms to a FaceTrackFilter that draws with a caller-supplied fragment
 * shader and a vertex shader that multiplies positions by uMVPMatrix. initLocations looks up the
 * two extra uniform locations after the parent's own lookups. prepareDraw, after the parent's
 * setup, reads the current face points and queues the normalised nose point and a radius scaled
 * from the outer-eye distance, through setPoint and setFloat, so both values go to GL when the
 * queued writes next run.
 */
package com.draviria.tracker.beauty;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A face filter with its own fragment shader; uploads the nose tip ("nosepoint") and a radius
 * from the outer eye corners ("radius") on each draw.
 */
public class FaceTrackShaderFilter extends FaceTrackFilter {
    private int nosePointLocation;
    private int radiusLocation;

    public FaceTrackShaderFilter(String fragmentShader) {
        super("uniform mat4 uMVPMatrix;\n"
                        + "\n"
                        + "attribute vec4 position;\n"
                        + "attribute vec4 inputTextureCoordinate;\n"
                        + "\n"
                        + "varying vec2 textureCoordinate;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    gl_Position = uMVPMatrix * position;\n"
                        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                        + "}",
                fragmentShader);
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        nosePointLocation = GLES20.glGetUniformLocation(mGLProgId, "nosepoint");
        radiusLocation = GLES20.glGetUniformLocation(mGLProgId, "radius");
    }

    @Override
    protected void prepareDraw(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int texStride) {
        super.prepareDraw(mvpMatrix, vertexBuffer, coordsPerVertex, vertexStride, texBuffer, texStride);
        PointF[] facePoints = getFacePoints();
        // getFacePoints must hold at least 46 points, since indices 33, 36 and 45 are read.
        setPoint(nosePointLocation, getNormalizedPoint(facePoints[33], true));
        // The eye distance is scaled by 1.5, and the frame's orientation from the track result
        // goes along with it.
        setFloat(radiusLocation, getScaledDistance(facePoints[36], facePoints[45], 1.5f, trackResult.getImageOrientation()));
    }
}
