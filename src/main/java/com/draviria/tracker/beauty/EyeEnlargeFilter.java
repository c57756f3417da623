/*
 * Enlarges both eyes with the eye_enlarge shader, using face landmarks from the track result held
 * by the base class. On each draw, after the base has sent the MVP matrix, the eye centres and a
 * radius are derived from landmark pairs. They are converted to normalized texture coordinates and
 * written to the uniforms together with the aspect ratio and scale. The scale is cached in a field
 * so it is sent again once the program is initialized and on every frame.
 */
package com.draviria.tracker.beauty;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.draviria.filter.R;
import com.draviria.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;

public class EyeEnlargeFilter extends FaceTrackFilter {

    private int radiusLocation;
    private int centerLocation;
    private int aspectRatioLocation;
    private int scaleLocation;
    private int newCenterLocation;
    /**
     * Default enlargement strength; it is sent on every frame and setScale replaces it.
     */
    private float scaleValue = 0.05f;

    public EyeEnlargeFilter() {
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
                OpenGlUtils.readShaderFromRawResource(R.raw.eye_enlarge));
    }

    private void setAspectRatio(float aspectRatio) {
        setFloat(aspectRatioLocation, aspectRatio);
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        scaleLocation = GLES20.glGetUniformLocation(mGLProgId, "scale");
        radiusLocation = GLES20.glGetUniformLocation(mGLProgId, "radius");
        centerLocation = GLES20.glGetUniformLocation(mGLProgId, "center");
        newCenterLocation = GLES20.glGetUniformLocation(mGLProgId, "newcenter");
        aspectRatioLocation = GLES20.glGetUniformLocation(mGLProgId, "aspectRatio");
    }

    public void setRadius(float radius) {
        setFloat(radiusLocation, radius);
    }

    public void setCenter(PointF center) {
        setPoint(centerLocation, center);
    }

    @Override
    protected void prepareDraw(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int texStride) {
        super.prepareDraw(mvpMatrix, vertexBuffer, coordsPerVertex, vertexStride, texBuffer, texStride);

        // Reading indexes up to 47 needs a tracked first face with at least 48 points;
        // isFaceMissing reports when no face is available.
        PointF[] facePoints = getFacePoints();

        PointF point37 = facePoints[37];
        PointF point40 = facePoints[40];
        PointF point44 = facePoints[44];
        PointF point47 = facePoints[47];
        PointF leftEyeCenter = getNormalizedMidpoint(point37, point40, true);
        PointF rightEyeCenter = getNormalizedMidpoint(point44, point47, true);
        // The radius is twice the 37–40 distance over the frame dimension picked by orientation;
        // points 60 px apart on a 720 dimension give 2 * 60 / 720 ≈ 0.167.
        setRadius(getScaledDistance(point37, point40, 2.0f, trackResult.getImageOrientation()));
        setCenter(leftEyeCenter);
        setNewCenter(rightEyeCenter);
        setAspectRatio(getAspectRatio());
        setScale(scaleValue);
    }

    public void setScale(float scale) {
        scaleValue = scale;
        setFloat(scaleLocation, scale);
    }

    public void setNewCenter(PointF newcenter) {
        setPoint(newCenterLocation, newcenter);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setScale(scaleValue);
    }
}
