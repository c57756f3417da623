/*
 * Combines eye enlargement and face slimming in one inline fragment shader driven by landmarks
 * from the track result. On each draw, after the base has sent the MVP matrix, prepareDraw writes
 * several uniforms: two eye centres with a shared radius, the aspect ratio, a fixed scale of 0.5,
 * two normalized reference points, a nose point and a face radius. The shader first pulls samples
 * toward each eye centre inside the eye radius. For pixels inside the face radius on one side of
 * the reference line, it instead samples away from the nose point and returns that colour without
 * the eye effect.
 */
package com.draviria.tracker.beauty;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class FaceWarpFilter extends FaceTrackFilter {

    private int radiusLocation;
    private int centerLocation;
    private int aspectRatioLocation;
    private int scaleLocation;
    private int newCenterLocation;
    private int newRadiusLocation;
    private int facePointLocation;
    private int facePoint2Location;
    private int nosePointLocation;

    /**
     * Inside an eye circle the offset from the centre is scaled by percent = (1 - (radius - dist)
     * / radius * scale / 4 / sqrt(radius))^2, which is below 1, so texels come from nearer the
     * centre; with radius 0.16 and scale 0.5 the factor is 0.3125, and at dist 0.08 percent = (1 -
     * 0.5 * 0.3125)^2 ≈ 0.712.
     */
    public FaceWarpFilter() {
        // In the face branch, percent = 1 + (newradius - face_dist) / newradius * scale /
        // sqrt(newradius) * result is above 1, so texels come from farther from the nose point.
        // result is the cosine between the reference vector rotated by 90 degrees and the
        // direction from the pixel to the nose, so only pixels with a positive cosine change, and
        // the effect fades to zero toward the perpendicular. The y stretch by aspectRatio about
        // the nose point only affects the distance test, because the coordinate is reset to
        // textureCoordinate before warping.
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
                 "varying highp vec2 textureCoordinate;\n"
                        + " \n"
                        + " uniform sampler2D inputImageTexture;\n"
                        + " \n"
                        + " uniform highp float aspectRatio;\n"
                        + " uniform highp vec2 center;\n"
                        + " uniform highp vec2 newcenter;\n"
                        + " uniform highp vec2 facepoint;\n"
                        + " uniform highp vec2 facepoint2;\n"
                        + " uniform highp vec2 nosepoint;\n"
                        + " uniform highp float radius;\n"
                        + " uniform highp float newradius;\n"
                        + " uniform highp float scale;\n"
                        + "\n"
                        + " void main()\n"
                        + " {\n"
                        + "    highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + nosepoint.y - nosepoint.y * aspectRatio));\n"
                        + "    highp vec2 textureCoordinateToUse_eye = vec2(textureCoordinate.x, textureCoordinate.y);\n"
                        + "    highp float dist = distance(center, textureCoordinateToUse_eye);\n"
                        + "    highp float newdist = distance(newcenter, textureCoordinateToUse_eye);\n"
                        + "    highp float face_dist = distance(nosepoint, textureCoordinateToUse);\n"
                        + "     \n"
                        + "    highp vec2 vecHorizon = vec2(facepoint - facepoint2);\n"
                        + "     highp mat2 modelrot = mat2(0,1,-1,0);\n"
                        + "     highp vec2 horizonRot = modelrot * vecHorizon;\n"
                        + "     \n"
                        + "    textureCoordinateToUse = textureCoordinate;\n"
                        + "     \n"
                        + "     highp vec2 vecY = normalize(horizonRot);\n"
                        + "     highp vec2 vecCoordinate = normalize(nosepoint - textureCoordinate);\n"
                        + "     highp float result = dot(vecY,vecCoordinate);\n"
                        + "    \n"
                        + "     \n"
                        + "    highp float scaley = scale / 4.0 / sqrt(radius);\n"
                        + "    if (dist < radius * 1.0)\n"
                        + "    {\n"
                        + "        textureCoordinateToUse_eye -= center;\n"
                        + "        highp float percent = 1.0 - ((radius - dist) / radius) * scaley;\n"
                        + "        percent = percent * percent;\n"
                        + "        \n"
                        + "        textureCoordinateToUse_eye = textureCoordinateToUse_eye * percent;\n"
                        + "        textureCoordinateToUse_eye += center;\n"
                        + "    }\n"
                        + "     if (newdist < radius * 1.0)\n"
                        + "     {\n"
                        + "         textureCoordinateToUse_eye -= newcenter;\n"
                        + "         highp float percent = 1.0 - ((radius - newdist) / radius) * scaley;\n"
                        + "         percent = percent * percent;\n"
                        + "         \n"
                        + "         textureCoordinateToUse_eye = textureCoordinateToUse_eye * percent;\n"
                        + "         textureCoordinateToUse_eye += newcenter;\n"
                        + "     }\n"
                        + "     \n"
                        + "     if (face_dist < newradius && result > 0.0)\n"
                        + "     {\n"
                        + "         highp float scalex = scale / sqrt(newradius);\n"
                        + "         textureCoordinateToUse -= nosepoint;\n"
                        + "         highp float percent = 1.0 + ((newradius - face_dist) / (newradius)) * scalex * result;\n"
                        + "         textureCoordinateToUse = textureCoordinateToUse * percent;\n"
                        + "         textureCoordinateToUse += nosepoint;\n"
                        + "         \n"
                        + "         gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n"
                        + "         return;\n"
                        + "     }\n"
                        + "    \n"
                        + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse_eye );\n"
                        + " }\n"
                        + "");
    }

    private void setAspectRatio(float aspectRatio) {
        setFloat(aspectRatioLocation, aspectRatio);
    }

    /**
     * These names must match the uniform declarations in the inline fragment shader of the
     * constructor.
     */
    @Override
    protected void initLocations() {
        super.initLocations();
        scaleLocation = GLES20.glGetUniformLocation(mGLProgId, "scale");
        radiusLocation = GLES20.glGetUniformLocation(mGLProgId, "radius");
        centerLocation = GLES20.glGetUniformLocation(mGLProgId, "center");
        newCenterLocation = GLES20.glGetUniformLocation(mGLProgId, "newcenter");
        aspectRatioLocation = GLES20.glGetUniformLocation(mGLProgId, "aspectRatio");
        newRadiusLocation = GLES20.glGetUniformLocation(mGLProgId, "newradius");

        facePointLocation = GLES20.glGetUniformLocation(mGLProgId, "facepoint");
        facePoint2Location = GLES20.glGetUniformLocation(mGLProgId, "facepoint2");
        nosePointLocation = GLES20.glGetUniformLocation(mGLProgId, "nosepoint");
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

        PointF[] facePoints = getFacePoints();

        // Each eye centre is the midpoint of its landmark pair, but the radius comes only from the
        // 37–40 pair and is shared by both eyes.
        PointF point37 = facePoints[37];
        PointF point40 = facePoints[40];
        PointF point44 = facePoints[44];
        PointF point47 = facePoints[47];
        PointF leftEyeCenter = getNormalizedMidpoint(point37, point40, true);
        PointF rightEyeCenter = getNormalizedMidpoint(point44, point47, true);
        setRadius(getScaledDistance(point37, point40, 2.0f, trackResult.getImageOrientation()));
        setCenter(leftEyeCenter);
        setNewCenter(rightEyeCenter);
        setAspectRatio(getAspectRatio());
        // The scale is fixed at 0.5 on every draw, so any value given to setScale between frames
        // is replaced here.
        setScale(0.5f);

        // Points 36 and 45 define the reference vector whose rotation sets the slimming side, and
        // point 33 becomes the nosepoint centre of the slimming circle.
        PointF point33 = facePoints[33];
        PointF point36 = facePoints[36];
        PointF point45 = facePoints[45];
        PointF newpoint36 = getNormalizedPoint(point36, true);
        PointF newpoint45 = getNormalizedPoint(point45, true);
        PointF newpoint33 = getNormalizedPoint(point33, true);

        // The face radius is 1.3 times the 36–45 distance, normalized like the eye radius; points
        // 300 px apart on a 1280 dimension give 1.3 * 300 / 1280 ≈ 0.305.
        setNewRadius(getScaledDistance(point36, point45, 1.3f, trackResult.getImageOrientation()));

        setFacePoint(newpoint36);
        setFacePoint2(newpoint45);
        setNosePoint(newpoint33);
    }

    public void setScale(float scale) {
        setFloat(scaleLocation, scale);
    }

    public void setNewCenter(PointF newcenter) {
        setPoint(newCenterLocation, newcenter);
    }

    public void setNewRadius(float newradius) {
        setFloat(newRadiusLocation, newradius);
    }

    public void setFacePoint(PointF point) {
        setPoint(facePointLocation, point);
    }
    public void setFacePoint2(PointF point) {
        setPoint(facePoint2Location, point);
    }
    public void setNosePoint(PointF point) {
        setPoint(nosePointLocation, point);
    }
}
