package com.draviria.tracker;

/**
 * Face distortion looks.
 */
public enum KwFilterType {
    /**
     * Only DISTORTION_FACE_WARP adds a filter in KwFilterAssembler.
     */
    DISTORTION_NO,
    DISTORTION_FACE_WARP
}
