package com.draviria.tracker.bean;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * An image waiting to be blended, with its place normalised to 0..1.
 */
public class BlendImage {
	/**
	 * Bitmap and rect are stored by reference, not copied.
	 */
	public Bitmap bitmap;
	public RectF rect;

	public BlendImage(Bitmap bitmap, RectF rect) {
		this.bitmap = bitmap;
		this.rect = rect;
	}
}
