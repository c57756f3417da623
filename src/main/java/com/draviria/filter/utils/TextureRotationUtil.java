/*
 * Gives texture coordinates for a quad turned by a multiple of a quarter turn and optionally
 * mirrored. getRotation picks one of four fixed tables, copies it and flips the copy, so the
 * shared tables are never changed.
 */
package com.draviria.filter.utils;

/**
 * Texture coordinates of a quad whose vertices go bottom-left, bottom-right, top-left, top-right.
 */
public class TextureRotationUtil {
    /**
     * Each pair is the (s, t) of one vertex, in the order above; with no rotation the bottom-left
     * vertex takes (0, 1).
     */
    private static final float[] TEXTURE_NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final float[] TEXTURE_ROTATED_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] TEXTURE_ROTATED_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] TEXTURE_ROTATED_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated;
        switch (rotation) {
            case ROTATION_90:
                rotated = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                rotated = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                rotated = TEXTURE_ROTATED_270;
                break;
            default:
                rotated = TEXTURE_NO_ROTATION;
        }
        // Works on a clone, because the caller gets the result and the tables are shared.
        float[] result = rotated.clone();
        for (int i = 0; i < result.length; i += 2) {
            // Each flip mirrors a coordinate about 0.5: horizontal acts on s, vertical on t. For
            // example, ROTATION_90 with flipHorizontal turns {1,1,1,0,0,1,0,0} into
            // {0,1,0,0,1,1,1,0}.
            if (flipHorizontal) result[i] = 1f - result[i];
            if (flipVertical) result[i + 1] = 1f - result[i + 1];
        }
        return result;
    }
}
