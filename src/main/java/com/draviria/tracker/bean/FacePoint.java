package com.draviria.tracker.bean;

/**
 * Landmark indices a sticker is placed by: its centre and the two points giving its width.
 */
public class FacePoint {
	/**
	 * All three are indices into result_68_t.getPointsArray(), so 0..67.
	 */
	private final int centerPoint;
	private final int leftPoint;
	private final int rightPoint;

	public FacePoint(int centerPoint, int leftPoint, int rightPoint) {
		this.centerPoint = centerPoint;
		this.leftPoint = leftPoint;
		this.rightPoint = rightPoint;
	}

	public int getCenterPoint() {
		return centerPoint;
	}

	public int getLeftPoint() {
		return leftPoint;
	}

	public int getRightPoint() {
		return rightPoint;
	}
}
