package com.draviria.tracker.bean;

/**
 * What the face engine found in one frame: the faces' landmarks and the frame's orientation in
 * quarter turns.
 */
public class KwTrackResult {
	/**
	 * A shared value meaning nothing found: retCode -1, no faces, orientation 0.
	 */
	public static final KwTrackResult NO_TRACK_RESULT = new KwTrackResult(-1, null, 0);

	private final int retCode;
	private final result_68_t[] faceTrackArrs;
	private final int imageOrientation;

	public KwTrackResult(int retCode, result_68_t[] faceTrackArrs, int imageOrientation) {
		this.retCode = retCode;
		this.faceTrackArrs = faceTrackArrs;
		this.imageOrientation = imageOrientation;
	}

	public boolean isTrackedFace() {
		// A null array and an empty one both count as no face.
		return faceTrackArrs != null && faceTrackArrs.length > 0;
	}

	public result_68_t[] getFaceTrackArrs() {
		return faceTrackArrs;
	}

	public int getImageOrientation() {
		return imageOrientation;
	}

	public int getRetCode() {
		return retCode;
	}
}
