/*
 * Rotation helpers: convert degrees to quarter turns, and map points into an image turned by a
 * given number of quarter turns.
 */
package com.draviria.tracker.utils;

import android.graphics.PointF;

public class FTMathUtils {
    /**
     * Degrees to quarter turns, 0..3.
     */
    public static int getRotationFaceUpToOrientationByDegree(int degree) {
        // Integer division truncates, so 45 gives 0. Adding 4 before the second modulo folds
        // negative values back into range, so -90 gives 3 and 450 gives 1.
        return ((degree / 90) % 4 + 4) % 4;
    }

    /**
     * Maps points of the upright frame back into a width x height image turned by orientation
     * quarter turns.
     */
    public static RotateResult createRotation(int orientation, int width, int height) {
        return new RotateResult(orientation, width, height);
    }

    public static class RotateResult {
        private final int orientation;
        private final int width;
        private final int height;

        RotateResult(int orientation, int width, int height) {
            this.orientation = orientation;
            this.width = width;
            this.height = height;
        }

        public PointF rotate(PointF p) {
            switch (orientation) {
                case 1:
                    return new PointF(p.y, height - p.x);
                case 2:
                    // For a half turn with width 100 and height 200, point (10, 20) becomes (90,
                    // 180).
                    return new PointF(width - p.x, height - p.y);
                case 3:
                    return new PointF(width - p.y, p.x);
                default:
                    return new PointF(p.x, p.y);
            }
        }
    }
}
