/*
 * Applies the halfpinch shader loaded from a raw resource, with two uniforms: the aspect ratio of
 * the input and a thin parameter. Both are written in prepareDraw before every draw, after the
 * inherited preparation has run.
 */
package com.draviria.tracker.beauty;

import android.opengl.GLES20;
import android.util.Log;

import com.draviria.filter.R;
import com.draviria.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;

public class HalfPinchFilter extends FaceTrackShaderFilter {

    /**
     * Defaults to 0.99 and is kept in a field because prepareDraw sends it again on every frame,
     * so a value set before the program exists still reaches the shader.
     */
    private float thinParam = 0.99f;
    private int thinParamLocation;
    private int aspectRatioLocation;

    public HalfPinchFilter() {
        super(OpenGlUtils.readShaderFromRawResource(R.raw.halfpinch));
    }

    private void setAspectRatio(float aspectRatio) {
        setFloat(aspectRatioLocation, aspectRatio);
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        thinParamLocation = GLES20.glGetUniformLocation(mGLProgId, "thinparam");
        aspectRatioLocation = GLES20.glGetUniformLocation(mGLProgId, "aspectRatio");
    }
    public void setThinParam(float param) {
        Log.d("AAA", "setScale" + param);
        thinParam = param;
        setFloat(thinParamLocation, param);
    }

    @Override
    protected void prepareDraw(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int texStride) {
        super.prepareDraw(mvpMatrix, vertexBuffer, coordsPerVertex, vertexStride, texBuffer, texStride);
        setAspectRatio(getAspectRatio());
        setThinParam(thinParam);
    }
}
