/*
 * Converts NV21 camera bytes to an RGBA texture on the GPU. copyCameraFrameBuffer copies the luma
 * plane and the interleaved V/U plane into direct buffers. drawFrame then uploads them as two
 * textures and draws a BT.601 video-range conversion shader into a TextureFrameBuffer. initialize
 * must run on the GL thread before drawFrame, which returns -1 until it has; release returns the
 * object to that state.
 */
package com.draviria.tracker.fbo;

import android.content.Context;
import android.opengl.GLES20;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.tracker.gles.Drawable2d;

import java.nio.ByteBuffer;

/**
 * Uploads an NV21 frame as a luma and a chroma texture and converts it to RGBA in a shader, into
 * a framebuffer texture of the frame's size.
 */
public class Nv21ToRgbaFBO {
    // NV21 chroma is V then U: luminance holds V, alpha holds U
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uvTexture;\n"
            + "void main() {\n"
            + "    float y = texture2D(yTexture, textureCoordinate).r - 0.0625;\n"
            + "    vec4 vu = texture2D(uvTexture, textureCoordinate);\n"
            + "    float v = vu.r - 0.5;\n"
            + "    float u = vu.a - 0.5;\n"
            + "    gl_FragColor = vec4(clamp(vec3(1.164 * y + 1.596 * v,\n"
            + "            1.164 * y - 0.392 * u - 0.813 * v,\n"
            + "            1.164 * y + 2.017 * u), 0.0, 1.0), 1.0);\n"
            + "}";

    private final int target;
    private final int width;
    private final int height;
    private final Drawable2d drawable = new Drawable2d();
    private final TextureFrameBuffer frameBuffer = new TextureFrameBuffer();
    private final ByteBuffer yPlane;
    private final ByteBuffer uvPlane;
    private int program;
    private int yTexture;
    private int uvTexture;

    public Nv21ToRgbaFBO(int target, int width, int height) {
        this.target = target;
        this.width = width;
        this.height = height;
        // NV21 plane sizes are width*height luma bytes plus half that for V/U pairs, so 640x480
        // gives 307,200 + 153,600 = 460,800 bytes.
        yPlane = ByteBuffer.allocateDirect(width * height);
        uvPlane = ByteBuffer.allocateDirect(width * height / 2);
    }

    public void initialize(Context context) {
        program = OpenGlUtils.loadProgram(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        int[] ids = new int[2];
        GLES20.glGenTextures(2, ids, 0);
        yTexture = ids[0];
        uvTexture = ids[1];
        // Both textures use linear filtering and edge clamping. Sampling the half-size V/U texture
        // at full-size coordinates then interpolates chroma without wrapping at the borders.
        for (int id : ids) {
            GLES20.glBindTexture(target, id);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(target, 0);
    }

    /**
     * The array must hold at least width*height*3/2 bytes, or put throws. drawFrame uploads
     * whatever was copied last, so call this before each draw.
     */
    public void copyCameraFrameBuffer(byte[] nv21) {
        yPlane.position(0);
        yPlane.put(nv21, 0, width * height).position(0);
        uvPlane.position(0);
        uvPlane.put(nv21, width * height, width * height / 2).position(0);
    }

    /**
     * Returns the RGBA texture, or -1 before initialize.
     */
    public int drawFrame(int unused, int w, int h) {
        if (program == 0) {
            return -1;
        }
        // Unpack alignment is set to one byte because a row of width bytes need not be a multiple
        // of the default four, for example at width 250.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, yTexture);
        GLES20.glTexImage2D(target, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yPlane);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(target, uvTexture);
        // Each LUMINANCE_ALPHA texel takes two bytes, so a (width/2) x (height/2) texture holds
        // one V,U pair per 2x2 pixel block, with V in luminance and U in alpha.
        GLES20.glTexImage2D(target, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uvPlane);

        // The output is w x h, which may differ from the planes' size; in that case the shader
        // scales the image through its sampling.
        frameBuffer.bind(w, h);
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "yTexture"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uvTexture"), 1);
        drawable.draw(program);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Resets the active unit to 0 so later code binding textures is not left on unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return frameBuffer.getTexture();
    }

    public void release() {
        frameBuffer.release();
        GLES20.glDeleteTextures(2, new int[]{yTexture, uvTexture}, 0);
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
