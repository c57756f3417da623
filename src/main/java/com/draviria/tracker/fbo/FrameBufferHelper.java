/*
 * Turns a camera (external OES) texture into an ordinary 2D texture by drawing it through a
 * pass-through shader into a TextureFrameBuffer, whose texture drawTexture returns. The program is
 * compiled lazily on the first draw. Both it and the framebuffer are tied to the current GL
 * context, which is why onSurfaceCreated only forgets them.
 */
package com.draviria.tracker.fbo;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.tracker.face.DefaultActivitySurfaceChangeCallback;
import com.draviria.tracker.gles.Drawable2d;

/**
 * Draws a camera (OES external) texture into a 2D texture of the same size.
 */
public class FrameBufferHelper extends DefaultActivitySurfaceChangeCallback {
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final Drawable2d drawable = new Drawable2d();
    private final TextureFrameBuffer frameBuffer = new TextureFrameBuffer();
    private int program;

    /**
     * Must run on the GL thread. It leaves the default framebuffer bound with the viewport still
     * at width x height, so a caller drawing to the screen afterwards must set its own viewport.
     */
    public int drawTexture(int oesTexture, int width, int height) {
        if (program == 0) {
            program = OpenGlUtils.loadProgram(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        }
        frameBuffer.bind(width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        drawable.draw(program);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBuffer.getTexture();
    }

    /**
     * Deletes the objects of the still-current context; program 0 makes the next drawTexture
     * recompile.
     */
    private void release() {
        frameBuffer.release();
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    @Override
    public void onSurfaceCreated(Context context) {
        // a new GL context: the old names are gone with the old one
        frameBuffer.forget();
        program = 0;
    }

    @Override
    public void onSurfaceDestroyed() {
        release();
    }

    @Override
    public void onDestory(Activity activity) {
        release();
    }
}
