package com.draviria.tracker.utils;

import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.tracker.gles.Graphics;

import java.nio.FloatBuffer;

/**
 * The quad and texture coordinates the first filter draws the input with. The input keeps its own
 * size (the filters draw at the preview size), so only the rotation changes the coordinates.
 */
public class TextureCubeUtils {
    private final FloatBuffer mGLCubeBuffer = Graphics.makeFloatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * In GPUImage's argument order: no horizontal flip, vertical flip on.
     */
    private FloatBuffer mGLTextureBuffer = Graphics.makeFloatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));

    public FloatBuffer getmGLCubeBuffer() {
        return mGLCubeBuffer;
    }

    public FloatBuffer getmGLTextureBuffer() {
        return mGLTextureBuffer;
    }

    public void setRotation(Rotation rotation, int previewWidth, int previewHeight, int surfaceWidth, int surfaceHeight) {
        // Makes a new buffer each call, so a buffer taken earlier from getmGLTextureBuffer keeps
        // the old rotation.
        mGLTextureBuffer = Graphics.makeFloatBuffer(TextureRotationUtil.getRotation(rotation, false, true));
    }
}
