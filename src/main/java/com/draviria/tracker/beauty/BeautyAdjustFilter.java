/*
 * Runs a fragment shader loaded from a raw resource over the input image with a pass-through
 * vertex shader, controlled by four float uniforms: smooth, hue, rouge and saturation. Each setter
 * stores the value in a field and also sends it to its uniform location. onInit finds the
 * locations after the base initialization and then replays the stored values. Values set before
 * the program exists are therefore applied once it is built.
 */
package com.draviria.tracker.beauty;

import android.opengl.GLES20;

import com.draviria.filter.R;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;

public class BeautyAdjustFilter extends GPUImageFilter {

    /**
     * Cached parameter values that start at 0 and are sent to the shader again in onInit.
     */
    private float smoothValue;
    private float hueValue;
    private float rougeValue;
    private float saturationValue;

    /**
     * Uniform locations are only meaningful after onInit has queried them from the linked program.
     */
    private int smoothLocation;
    private int hueLocation;
    private int rougeLocation;
    private int saturationLocation;

    public BeautyAdjustFilter() {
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
                OpenGlUtils.readShaderFromRawResource(R.raw.newbeauty));
    }

    public void setSmooth(float value) {
        smoothValue = value;
        setFloat(smoothLocation, value);
    }

    public void setHue(float value) {
        hueValue = value;
        setFloat(hueLocation, value);
    }

    public void setRouge(float value) {
        rougeValue = value;
        setFloat(rougeLocation, value);
    }

    public void setSaturation(float value) {
        saturationValue = value;
        setFloat(saturationLocation, value);
    }
    @Override
    protected void onInit() {
        super.onInit();
        // The names must match the uniform declarations in the raw shader resource; for a name the
        // program does not have, glGetUniformLocation returns -1.
        smoothLocation = GLES20.glGetUniformLocation(getProgram(), "smoothparam");
        hueLocation = GLES20.glGetUniformLocation(getProgram(), "hueparam");
        rougeLocation = GLES20.glGetUniformLocation(getProgram(), "rouparam");
        saturationLocation = GLES20.glGetUniformLocation(getProgram(), "satparam");
        setSmooth(smoothValue);
        setHue(hueValue);
        setRouge(rougeValue);
        setSaturation(saturationValue);
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
    }

    @Override
    public String toString() {
        return "NewBeautySkinFilter";
    }
}
