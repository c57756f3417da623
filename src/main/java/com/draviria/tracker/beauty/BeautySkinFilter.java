/*
 * Runs the skin shader from a raw resource over the input with a pass-through vertex shader,
 * driven by a level uniform and a texelStep uniform. The level is cached and sent again in onInit
 * once the locations are known. texelStep is recomputed from the input size whenever that size
 * changes.
 */
package com.draviria.tracker.beauty;

import android.opengl.GLES20;

import com.draviria.filter.R;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;

public class BeautySkinFilter extends GPUImageFilter {

    /**
     * The shader gets a strength of 1 unless setLevel is called with another value.
     */
    private float level = 1f;
    private int levelLocation;
    private int texelStepLocation;

    public BeautySkinFilter() {
        super("attribute vec4 position;\n"
                        + "attribute vec4 inputTextureCoordinate;\n"
                        + " \n"
                        + "varying vec2 textureCoordinate;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_Position = position;\n"
                        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                        + "}",
                OpenGlUtils.readShaderFromRawResource(R.raw.beautyskin));
    }

    public void setLevel(float level) {
        this.level = level;
        setFloat(levelLocation, level);
    }

    @Override
    protected void onInit() {
        super.onInit();
        levelLocation = GLES20.glGetUniformLocation(getProgram(), "level");
        texelStepLocation = GLES20.glGetUniformLocation(getProgram(), "texelStep");
        setLevel(level);
    }

    private void setTexelSize(final float w, final float h) {
        // Sends a step of two texels in normalized coordinates; a 720x1280 input gives (2/720,
        // 2/1280), about (0.00278, 0.00156), and a zero width or height would divide to infinity.
        setFloatVec2(texelStepLocation, new float[]{2.0f/w, 2.0f/h});
    }
    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
        setTexelSize(width, height);
    }

    @Override
    public String toString() {
        return "BeautySkinFilter";
    }

}
