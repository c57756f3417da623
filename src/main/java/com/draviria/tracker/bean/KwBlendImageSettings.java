/*
 * Holds the settings for blending one image into a render: an enable flag, a target rect, a GL
 * texture id, and a one-slot queue that passes images from updateImage to whoever polls them.
 */
package com.draviria.tracker.bean;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 混合图片设置
 */
public class KwBlendImageSettings {
	//使能混合图片
	public boolean enable;
	//图片纹理
	private int blendImageTexture;
	//待渲染的图片
	private BlockingQueue<BlendImage> imageQueue;
	//待混合的图片显示rect
	private RectF blendRect;
	public KwBlendImageSettings() {
		// Stays -1 until setBlendImageTexture is called.
		blendImageTexture = -1;
		// With capacity 1, offer in updateImage drops a new image while an earlier one is still
		// unpolled; it does not block.
		imageQueue = new ArrayBlockingQueue<BlendImage>(1);
	}
	
	public KwBlendImageSettings(boolean enable,Bitmap bitmap,RectF rectF) {
		this();
		this.enable = enable;
		// When disabled, the bitmap and rect are discarded and nothing is queued.
		if (enable) {
			updateImage(bitmap,rectF);
		}
	}
	
	
	public int getBlendImageTexture() {
		return blendImageTexture;
	}
	
	public RectF getBlendRect() {
		return blendRect;
	}
	
	public boolean isEnable() {
		return enable;
	}
	
	//获取待渲染的图片
	public BlendImage pollImage(){
		// Gives null when no image is waiting.
		return imageQueue.poll();
	}
	
	
	public void setBlendImageTexture(int blendImageTexture) {
		this.blendImageTexture = blendImageTexture;
	}
	
	public void setBlendRect(RectF blendRect) {
		this.blendRect = blendRect;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	public void updateImage(Bitmap bitmap,RectF rectF) {
		imageQueue.offer(new BlendImage(bitmap,rectF));
	}
}
