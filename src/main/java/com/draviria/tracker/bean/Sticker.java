/*
 * Describes one animated sticker layer parsed from JSON and moves its frames through three stages.
 * init lists the PNG files in the frame folder, loadBitmap decodes one more file from disk per
 * call, and loadTexture uploads or reuses one frame per call as a GL texture, cycling through the
 * frames. currentIndex counts the decoded frames and currentTextureIndex points at the next frame
 * to show, and a texture is made only after its bitmap is decoded. release deletes the textures
 * and rewinds both counters so loading can start over.
 */
package com.draviria.tracker.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.draviria.sticker.FaceLandmarks;
import com.draviria.sticker.utils.FileUtils;
import com.draviria.tracker.bean.conf.BaseSticker;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.gles.LoadTextureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker extends BaseSticker {
	/**
	 * Marks a frame, or the current texture, that has no GL texture.
	 */
	public static final int NO_TEXTURE = -1;

	private transient List<BitmapResource> bitmapFiles = new ArrayList<BitmapResource>();
	private transient int currentIndex; // 当前从磁盘加载到内存的图片索引
	private transient FacePoint facePoint;
	private transient int bitmapSize;
	private int currentTexture = NO_TEXTURE;
	private int currentTextureIndex;// 当前从内存中加载到texture的图片索引

	/**
	 * The keys type, facePos, frameFolder, frameWidth and frameHeight are required, and a missing
	 * one throws JSONException. Every other key is applied only when present and non-null.
	 */
	public static Sticker fromJsonObject(JSONObject itemJson) throws JSONException {
		Sticker sticker = new Sticker();
		sticker.setType(itemJson.getInt("type"));
		sticker.setFacePos(itemJson.getInt("facePos"));
		if (!itemJson.isNull("scaleWidthOffset")) {
			sticker.setScaleWidthOffset((float) itemJson.getDouble("scaleWidthOffset"));
		}
		
		if (!itemJson.isNull("scaleHightOffset")) {
			sticker.setScaleHightOffset((float) itemJson.getDouble("scaleHightOffset"));
		}

		if (!itemJson.isNull("scaleXOffset")) {
			sticker.setScaleXOffset((float) itemJson.getDouble("scaleXOffset"));
		}
		
		if (!itemJson.isNull("scaleYOffset")) {
			sticker.setScaleYOffset((float) itemJson.getDouble("scaleYOffset"));
		}
		
		if (!itemJson.isNull("alignPos")) {
			sticker.setAlignPos(itemJson.getInt("alignPos"));
		}
		
		if (!itemJson.isNull("alignX")) {
			sticker.setAlignX(itemJson.getInt("alignX"));
		}
		
		if (!itemJson.isNull("alignY")) {
			sticker.setAlignY(itemJson.getInt("alignY"));
		}

		sticker.setFrameFolder(itemJson.getString("frameFolder"));

		if (!itemJson.isNull("frameNum")) {
			sticker.setFrameNum(itemJson.getInt("frameNum"));
		}
		
		if (!itemJson.isNull("frameDuration")) {
			sticker.setFrameDuration(itemJson.getInt("frameDuration"));
		}
		
		sticker.setFrameWidth(itemJson.getInt("frameWidth"));
		sticker.setFrameHeight(itemJson.getInt("frameHeight"));

		if (!itemJson.isNull("trigerType")) {
			sticker.setTrigerType(itemJson.getInt("trigerType"));
		}

		return sticker;
	}
	
	//读取bitmap并对bitmap预处理
	private Bitmap loadBitmap(String file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes to 32-bit pixels with alpha.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(file, options);
	}

	public int getCenterPoint() {
		// Needs init to have found at least one frame, since facePoint is set only then.
		return facePoint.getCenterPoint();
	}

	public int getCurrentTexture() {
		return currentTexture;
	}

	// 返回该宽度比对应的Y方向偏移值
	public float getHeightYOffset(float width) {
		// For example, width 200 with scaleHightOffset 0.1 gives 20.
		return width * getScaleHightOffset();
	}

	public int getLeftPoint() {
		return facePoint.getLeftPoint();
	}

	public int getRightPoint() {
		return facePoint.getRightPoint();
	}

	// 返回该宽度比对应的宽度X偏移值
	public float getWidthXOffset(float width) {
		return width * getScaleWidthOffset();
	}

	// 返回X方向偏移
	public float getXOffset(float width) {
		return width * getScaleXOffset();
	}

	// 返回Y方向偏移
	public float getYOffset(float width) {
		return width * getScaleYOffset();
	}
	
	
	/**
	 * 初始化贴纸：
	 * 1.贴纸所在的文件夹相对路径已经确定，需要手动传入贴纸所在文件夹的父路径
	 * 2.重建bitmap列表并获取脸部跟踪点
	 */
	public void init(String baseDir) {
		String path = baseDir+File.separator +getFrameFolder();
		Log.i("Tracker"," dir path:"+path);
		if (!new File(path).exists()) {
			Log.i("Tracker", "invalid dir path:"+path);
			// A missing folder leaves bitmapFiles empty and bitmapSize 0: nothing to load or
			// release.
			return;
		}
		// Rebuilt on each init, so calling init again drops any earlier frame entries.
		bitmapFiles = new ArrayList<BitmapResource>();
		// The order of this array sets the frame order of the animation.
		File[] files = FileUtils.listFilesInDirWithFilter(path, "png");
		for (File file : files) {
			BitmapResource info = new BitmapResource(file.getAbsolutePath());
			bitmapFiles.add(info);
		}
		bitmapSize = bitmapFiles.size();
		Log.i("Tracker", "dir:"+getFrameFolder()+",file size:"+bitmapSize);
		if (bitmapSize==0) {
			return;
		}
		// The tracking points come from facePos alone and are looked up only when frames exist.
		facePoint = FaceLandmarks.forFacePos(getFacePos());
	}

	public boolean isBitmapLoadedAll() {
		return currentIndex >= bitmapSize;
	}

	/**
	 * 读取一个bitmap到内存，并记录该bitmap路径，用于后面读取其对应的Texture
	 */
	public void loadBitmap() {
		// This check also covers a folder with no frames, where bitmapSize is 0.
		if (currentIndex >= bitmapSize) {
			// all bitmaps have been loaded
			return;
		}
		BitmapResource info = bitmapFiles.get(currentIndex);
		try {
			info.bitmap = loadBitmap(info.file);
		} catch (Exception e) {
			Log.e("Tracker","failed to load bitmap,path:"+info.file);
		}
		currentIndex++;
	}

	/**
	 * 创建一个Texture，并将Texture bind到内存中读取到的对应bitmap
	 */
	public void loadTexture() {
		// The texture index may not pass the count of decoded frames; with 2 decoded, only frames
		// 0 and 1 can be uploaded.
		if (currentTextureIndex >= currentIndex) {
			if (Config.isDebug) {
				Log.d("Tracker",String.format("dir:%s,currentTextureIndex:%s > currentIndex:%s", getFrameFolder(),currentTextureIndex,currentIndex));
			}
			
			return;
		}
		BitmapResource info = bitmapFiles.get(currentTextureIndex);
		if (info.texture== NO_TEXTURE) {
			if (info.bitmap != null) {
				info.texture = LoadTextureUtils.loadTexture(info.bitmap, NO_TEXTURE, true);
				// After upload the bitmap is dropped, so the frame lives only as a texture and
				// later cycles reuse info.texture.
				info.bitmap = null;
				if (Config.isDebug) {
					Log.d("Tracker",String.format("load dir:%s,currentTextureIndex:%s",info.file,currentTextureIndex));
				}
			}else {
				if (Config.isDebug) {
					Log.d("Tracker",String.format("load dir:%s,currentTextureIndex:%s,bitmap is null",info.file,currentTextureIndex));
				}
			}
		}
		// A frame that has no texture leaves the previous frame on screen.
		if (info.texture!=NO_TEXTURE) {
			currentTexture = info.texture;
		}
		currentTextureIndex++;
		// The index wraps to 0 only after every frame is decoded. With 3 frames the index runs
		// 0,1,2,0, but while only 2 are decoded the guard above stops it at 2.
		currentTextureIndex = currentTextureIndex%bitmapSize;
	}

	public void release() {
		// The array is sized for every entry, but only the first index slots are filled and passed
		// to glDeleteTextures.
		int[] shouldReleaseTexture = new int[bitmapFiles.size()];
		int index =0;
		for (BitmapResource bitmapInfo : bitmapFiles) {
			if (bitmapInfo.texture!=NO_TEXTURE) {
				shouldReleaseTexture[index++] = bitmapInfo.texture;
				bitmapInfo.texture = NO_TEXTURE;
			}
		}
		if (index>0) {
			GLES20.glDeleteTextures(index, shouldReleaseTexture, 0);
		}
		currentIndex = 0;
		currentTextureIndex = 0;
	}

	/**
	 * Per-frame record: the file path, the decoded bitmap awaiting upload, and the GL texture id.
	 */
	private class BitmapResource {
		int texture;
		Bitmap bitmap;
		String file;
		public BitmapResource(String file) {
			texture = NO_TEXTURE;
			this.file = file;
		}
	}
}
