/*
 * Base for filters that reshape the image around tracked face landmarks. By default it draws with
 * an MVP vertex shader (identity matrix) and a pass-through fragment shader. After initialization
 * it looks up uniform locations; before each draw it calls prepareDraw, and after each draw it
 * calls onFrameEnd. Subclasses extend initLocations and prepareDraw, calling super first. setFloat
 * and setPoint are overridden to call GL directly, so they act on whatever program is current on
 * the GL thread at that moment.
 */
package com.draviria.tracker.beauty;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.result_68_t;
import com.draviria.tracker.gles.Drawable2d;

import java.nio.FloatBuffer;

public class FaceTrackFilter extends GPUImageFilter {

    /**
     * Provides the vertex and texture-coordinate buffers handed to prepareDraw; the base
     * prepareDraw uses only the matrix.
     */
    private final Drawable2d drawable = new Drawable2d();
    private int mvpLocation;
    protected KwTrackResult trackResult;
    /**
     * Starts as identity so vertices pass through unchanged; it is public and is uploaded again on
     * every draw.
     */
    public final float[] mvpMatrix = new float[16];

    public FaceTrackFilter() {
        this("uniform mat4 uMVPMatrix;\n"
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
                        + "uniform sampler2D inputImageTexture;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                        + "}");
    }

    public FaceTrackFilter(String vs, String fs) {
        super(vs, fs);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Euclidean distance times scale, divided by the input width for orientation 1 or 3 and by the
     * height otherwise; for deltas of 60 and 80 px the distance is 100, and with scale 2 over a
     * height of 1280 the result is 0.156.
     */
    protected float getScaledDistance(PointF a, PointF b, float scale, int imageOrientation) {
        float xDelta = (a.x - b.x);
        float yDelta = (a.y - b.y);
        float widthMax = (imageOrientation == 1 || imageOrientation == 3) ? mIntputWidth : mIntputHeight;
        return (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta) * scale / widthMax;
    }

    /**
     * Divides the midpoint by the input size; for y values 300 and 340 in a 1280-high input, (300
     * + 340) / 2560 = 0.25, or 0.75 when originAtLowerLeft is false.
     */
    protected PointF getNormalizedMidpoint(PointF a, PointF b, boolean originAtLowerLeft) {

        float xNormMid = (a.x + b.x) / (mIntputWidth * 2);
        float yMidAbs = (a.y + b.y) / (mIntputHeight * 2);
        float yNormMid = originAtLowerLeft ? yMidAbs : 1 - yMidAbs;
        return new PointF(xNormMid, yNormMid);
    }

    protected PointF getNormalizedPoint(PointF a, boolean originAtLowerLeft) {
        float xNorm = a.x / mIntputWidth;
        float yNorm = originAtLowerLeft ? a.y / mIntputHeight : 1 - a.y / mIntputHeight;
        return new PointF(xNorm, yNorm);
    }

    protected void initLocations() {
        mvpLocation = GLES20.glGetUniformLocation(mGLProgId, "uMVPMatrix");
    }

    public void setTrackResult(KwTrackResult trackResult) {
        this.trackResult = trackResult;
    }

    protected void prepareDraw(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int texStride) {
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
    }

    protected void onFrameEnd() {

    }

    /**
     * Only the first face is used; a null trackResult or a null or empty face array ends in an
     * exception here.
     */
    protected PointF[] getFacePoints() {
        return trackResult.getFaceTrackArrs()[0].getPointsArray();
    }

    public boolean isFaceMissing() {
        // The array is read before the tracked flag is checked, so this also needs a non-null
        // trackResult.
        result_68_t[] faceTrackArrs = trackResult.getFaceTrackArrs();
        return !trackResult.isTrackedFace() || faceTrackArrs == null || faceTrackArrs.length == 0;
    }

    @Override
    protected float getAspectRatio() {
        // Height over width, so a 720x1280 input gives about 1.78.
        return (float) mIntputHeight / mIntputWidth;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDrawArraysAfter() {
        super.onDrawArraysAfter();
        onFrameEnd();
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        prepareDraw(
                mvpMatrix, drawable.getVertexArray(), drawable.getCoordsPerVertex(), drawable.getVertexStride(),
                drawable.getTexCoordArray(), drawable.getTexCoordStride());
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        initLocations();
    }

    @Override
    protected void setFloat(int location, final float floatValue) {
        GLES20.glUniform1f(location, floatValue);
    }

    @Override
    protected void setPoint(int location, final PointF point) {
        GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
    }
}
