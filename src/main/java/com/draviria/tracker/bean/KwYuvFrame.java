/*
 * Carries one camera frame's pixel buffer together with its width, height, rotation and the
 * maximum number of faces to render. All values are fixed at construction and exposed only through
 * getters.
 */
package com.draviria.tracker.bean;

import java.nio.ByteBuffer;

public class KwYuvFrame {
	private ByteBuffer mByteBuffer;
	//图片帧宽
	private int width;
	//图片帧高
	private int height;
	//旋转角度
	private int rotation;
	//渲染的最大人脸数
	private int maxFaceCount;
	
	
	public KwYuvFrame(ByteBuffer mByteBuffer,int width,int height,int rotation,int maxFaceCount) {
		this.mByteBuffer = mByteBuffer;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.maxFaceCount = maxFaceCount;
	}

	public int getHeight() {
		return height;
	}
	
	public int getMaxFaceCount() {
		return maxFaceCount;
	}
	
	public int getRotation() {
		return rotation;
	}
	
	public int getWidth() {
		return width;
	}
	
	/**
	 * Returns the same buffer the constructor received, so writes through it are seen by every
	 * holder.
	 */
	public ByteBuffer getmByteBuffer() {
		return mByteBuffer;
	}
	
	
}
