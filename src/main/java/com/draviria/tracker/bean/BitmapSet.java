/*
 * Wraps a list of bitmaps that may be null so callers can count and read them by index; a null
 * list counts as size 0.
 */
package com.draviria.tracker.bean;

import android.graphics.Bitmap;

import java.util.List;

public class BitmapSet {
	private List<Bitmap> bitmaps;
	public BitmapSet(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}
	
	public Bitmap get(int index) {
		// An unset list or an index at or past the end gives null instead of an exception.
		if (bitmaps==null||index>=bitmaps.size()) {
			return null;
		}
		return bitmaps.get(index);
	}
	
	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}
	
	public boolean isEmpty() {
		return size()==0;
	}
	
	public void setBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}
	
	public int size() {
		return bitmaps != null?bitmaps.size():0;
	}
}
