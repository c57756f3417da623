/*
 * Holds one sticker item as a plain bean: where on the face it sits, how its size and place are
 * offset from the face, and its frame animation (folder, count, duration, frame size, trigger
 * type). It has no logic. Some fields have only a setter, so code that fills it can set every
 * field, while code that uses it reads only those with getters. As a Serializable class, all its
 * fields are part of its serialised form.
 */
package com.draviria.tracker.bean.conf;

import java.io.Serializable;

/**
 * A sticker item as config.json describes it (key spellings as in the files).
 */
public class BaseSticker implements Serializable {
	private int type;
	/**
	 * A region code. FaceLandmarks.forFacePos turns it into landmark indices, and any code other
	 * than 1 to 4 falls back to the head.
	 */
	private int facePos;
	private float scaleWidthOffset;
	private float scaleHightOffset;
	private float scaleXOffset;
	private float scaleYOffset;
	private int alignPos;
	private int alignX;
	private int alignY;
	private String frameFolder;
	private int frameNum;
	private int frameDuration;
	private int frameWidth;
	private int frameHeight;
	private int trigerType;

	public void setType(int type) {
		this.type = type;
	}

	public int getFacePos() {
		return facePos;
	}

	public void setFacePos(int facePos) {
		this.facePos = facePos;
	}

	public float getScaleWidthOffset() {
		return scaleWidthOffset;
	}

	public void setScaleWidthOffset(float scaleWidthOffset) {
		this.scaleWidthOffset = scaleWidthOffset;
	}

	public float getScaleHightOffset() {
		return scaleHightOffset;
	}

	public void setScaleHightOffset(float scaleHightOffset) {
		this.scaleHightOffset = scaleHightOffset;
	}

	public float getScaleXOffset() {
		return scaleXOffset;
	}

	public void setScaleXOffset(float scaleXOffset) {
		this.scaleXOffset = scaleXOffset;
	}

	public float getScaleYOffset() {
		return scaleYOffset;
	}

	public void setScaleYOffset(float scaleYOffset) {
		this.scaleYOffset = scaleYOffset;
	}

	public void setAlignPos(int alignPos) {
		this.alignPos = alignPos;
	}

	public void setAlignX(int alignX) {
		this.alignX = alignX;
	}

	public void setAlignY(int alignY) {
		this.alignY = alignY;
	}

	public String getFrameFolder() {
		return frameFolder;
	}

	public void setFrameFolder(String frameFolder) {
		this.frameFolder = frameFolder;
	}

	public void setFrameNum(int frameNum) {
		this.frameNum = frameNum;
	}

	public void setFrameDuration(int frameDuration) {
		this.frameDuration = frameDuration;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public void setTrigerType(int trigerType) {
		this.trigerType = trigerType;
	}
}
