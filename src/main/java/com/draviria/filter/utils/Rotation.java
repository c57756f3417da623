/*
 * Quarter-turn rotations that TextureRotationUtil turns into texture coordinates.
 */
package com.draviria.filter.utils;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
