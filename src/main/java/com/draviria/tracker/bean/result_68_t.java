/*
 * Wraps one face's landmark array without copying it, so callers share the same array.
 */
package com.draviria.tracker.bean;

import android.graphics.PointF;

/**
 * One face: 68 landmarks in input-image pixels.
 */
public class result_68_t {
	private final PointF[] pointsArray;

	public result_68_t(PointF[] pointsArray) {
		this.pointsArray = pointsArray;
	}

	public PointF[] getPointsArray() {
		return pointsArray;
	}
}
