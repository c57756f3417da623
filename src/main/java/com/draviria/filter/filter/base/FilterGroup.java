/*
 * Runs a list of filters as one filter: each filter draws into its own offscreen texture, and the
 * next filter reads that texture, so the result is the last texture drawn. onInputSizeChanged must
 * run before onDrawFrame, because it creates one framebuffer per filter, at the same index and at
 * the input size; until then drawing returns -1. Face filters get the current track result each
 * frame and are passed over when they report no face, so the previous texture carries straight on.
 * Init, destroy and both size changes are forwarded to every filter in list order.
 */
package com.draviria.filter.filter.base;

import android.opengl.GLES20;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.tracker.beauty.FaceTrackFilter;
import com.draviria.tracker.beauty.StickerFilter;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.gles.Graphics;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Draws its filters one after another, each into its own framebuffer at the input size; the last
 * framebuffer's texture is the output. Face filters are passed over while no face is tracked.
 */
public class FilterGroup extends GPUImageFilter {
    /**
     * Full-screen quad in clip space, in strip order bottom-left, bottom-right, top-left,
     * top-right, the same vertex order TextureRotationUtil uses.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private final List<GPUImageFilter> filters;
    private final FloatBuffer cubeBuffer = Graphics.makeFloatBuffer(CUBE);
    /**
     * NORMAL {0,1,1,1,0,0,1,0} flipped vertically becomes {0,0,1,0,0,1,1,1}, so each vertex
     * samples the matching corner of the texture; filters after the first read this group's own
     * offscreen textures through it.
     */
    private final FloatBuffer textureBuffer =
            Graphics.makeFloatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    /**
     * Parallel to filters: index i holds filter i's framebuffer and its colour texture. Null until
     * onInputSizeChanged and again after destroyFramebuffers.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;
    /**
     * Starts as the no-face result, so face filters are passed over until setTrackResult brings a
     * frame with faces.
     */
    private KwTrackResult trackResult = KwTrackResult.NO_TRACK_RESULT;
    /**
     * -1 until the first onDrawFrame that runs with framebuffers in place.
     */
    private int outputTextureId = -1;

    public FilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    public void setTrackResult(KwTrackResult trackResult) {
        this.trackResult = trackResult;
    }

    public int getOutputTextureId() {
        return outputTextureId;
    }

    /**
     * Returns the first filter that is an instance of cls, subclasses included, or null when none
     * is. When several match, only the earliest in list order is found.
     */
    public GPUImageFilter getFilter(Class<?> cls) {
        for (GPUImageFilter filter : filters) {
            if (cls.isInstance(filter)) {
                return filter;
            }
        }
        return null;
    }

    @Override
    protected void onInit() {
        for (GPUImageFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees this group's framebuffers and textures before each filter frees its own program.
        destroyFramebuffers();
        for (GPUImageFilter filter : filters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        // super stores the output size, which onDrawFrame restores as the viewport after drawing.
        super.onDisplaySizeChanged(width, height);
        for (GPUImageFilter filter : filters) {
            filter.onDisplaySizeChanged(width, height);
        }
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
        for (GPUImageFilter filter : filters) {
            filter.onInputSizeChanged(width, height);
        }
        // Old framebuffers are freed before new ones are made, so repeated size changes don't pile
        // up GL objects.
        destroyFramebuffers();
        int size = filters.size();
        frameBuffers = new int[size];
        frameBufferTextures = new int[size];
        // With no filters the arrays are empty but not null, so onDrawFrame still runs and hands
        // the input texture on as the output.
        if (size == 0) {
            return;
        }
        GLES20.glGenFramebuffers(size, frameBuffers, 0);
        GLES20.glGenTextures(size, frameBufferTextures, 0);
        for (int i = 0; i < size; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            // Storage is allocated at width x height with no data; its contents are undefined
            // until a filter draws, which is why each draw clears first.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Attaching texture i as colour attachment 0 sends whatever filter i draws into
            // frameBufferTextures[i].
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
        }
        // Leaves the default framebuffer and no texture bound for the GL code that follows.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void destroyFramebuffers() {
        // The length check matters because with zero filters glGen was never called.
        if (frameBuffers != null && frameBuffers.length > 0) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
        }
        frameBuffers = null;
        frameBufferTextures = null;
    }

    /**
     * The first filter drawn takes the caller's buffers, the others a plain quad. Returns 1 and
     * keeps the result in getOutputTextureId (the input itself when no filter drew), -1 before the
     * input size is known.
     */
    @Override
    public int onDrawFrame(int textureId, FloatBuffer cube, FloatBuffer texCoord) {
        // Before onInputSizeChanged there is nothing to draw into.
        if (frameBuffers == null) {
            return -1;
        }
        // The texture the next filter reads: the caller's texture at first, then each drawn
        // filter's output.
        int previous = textureId;
        // Stays true until a filter actually draws, so if the first filter is a skipped face
        // filter, the next filter drawn still gets the caller's cube and texCoord.
        boolean first = true;
        for (int i = 0; i < filters.size(); i++) {
            GPUImageFilter filter = filters.get(i);
            if (filter instanceof FaceTrackFilter) {
                ((FaceTrackFilter) filter).setTrackResult(trackResult);
                // A skipped filter leaves previous unchanged. With [skin, eye] and no face
                // tracked, skin's texture becomes the output.
                if (((FaceTrackFilter) filter).isFaceMissing()) {
                    continue;
                }
            } else if (filter instanceof StickerFilter) {
                ((StickerFilter) filter).setTrackResult(trackResult);
            }
            // The viewport matches the input size, because every framebuffer texture was made at
            // that size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glViewport(0, 0, mIntputWidth, mIntputHeight);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Only the first filter drawn uses the caller's buffers, which may rotate or mirror
            // the input; later filters read this group's textures through the plain quad.
            filter.onDrawFrame(previous, first ? cube : cubeBuffer, first ? texCoord : textureBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            previous = frameBufferTextures[i];
            first = false;
        }
        // Puts the output-size viewport back, with the default framebuffer already bound again,
        // for whatever draws the output texture next.
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        outputTextureId = previous;
        return 1;
    }
}
