package com.draviria.sticker;

import com.draviria.tracker.bean.FacePoint;

/**
 * Maps a sticker's facePos to landmarks of the 68-point layout: 0 head, 1 eyes, 2 nose,
 * 3 mouth, 4 chin.
 */
public class FaceLandmarks {
	/**
	 * Returns (centre, left, right) landmark indices, e.g. eyes: centre 27, width from 36 to 45.
	 * Any unlisted facePos falls back to the head.
	 */
	public static FacePoint forFacePos(int facePos) {
		switch (facePos) {
			case 1:
				return new FacePoint(27, 36, 45);
			case 2:
				return new FacePoint(30, 31, 35);
			case 3:
				return new FacePoint(62, 48, 54);
			case 4:
				return new FacePoint(8, 5, 11);
			default:
				return new FacePoint(27, 0, 16);
		}
	}
}
