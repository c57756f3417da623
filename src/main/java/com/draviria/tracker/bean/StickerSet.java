/*
 * Parses a sticker set from JSON: an itemList array of Sticker entries and an optional soundName.
 * It then drives setup and loading for every sticker: init once with the base folder, then
 * loadBitmaps repeatedly, which decodes one more frame per sticker per call.
 */
package com.draviria.tracker.bean;

import android.util.Log;

import com.draviria.tracker.bean.conf.BaseStickerSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSet extends BaseStickerSet<Sticker>{
	private transient String dirPath;
	public static StickerSet fromJson(String str) {
		StickerSet stickerSet = new StickerSet();
		List<Sticker> itemList = new ArrayList<Sticker>();
		// A parse error is logged and the set is still returned; a failure partway means
		// setItemList is never called.
		try {
			JSONObject json = new JSONObject(str);
			JSONArray itemsJSON = json.getJSONArray("itemList");
			final int length = itemsJSON.length();
			for (int i = 0; i < length; i++) {
				JSONObject itemJson = itemsJSON.getJSONObject(i);
				Sticker item = Sticker.fromJsonObject(itemJson);
				itemList.add(item);
			}
			
			// The list is set only after every item has parsed.
			stickerSet.setItemList(itemList);
			
			if(!json.isNull("soundName")) {
				stickerSet.setSoundName(json.getString("soundName"));
			}
		} catch (JSONException e) {
			Log.e("Tracker", "faild to parse StickerSet,error:"+e.toString()+",json str:"+str);
		}	
		Log.i("Tracker", "read fromJson:"+stickerSet);
		return stickerSet;
	}

	/**
	 * 初始化:
	 * 1.缓存贴纸所在路径
	 * 2.初始化每个元素的bitmap列表
	 * @param baseDir 固定前缀路径
	 */
	public void init(String baseDir) {
		// The base folder is kept in dirPath and passed unchanged to each sticker.
		this.dirPath = baseDir;
		for (Sticker item : itemList) {
			item.init(baseDir);
		}
	}
	

	public void loadBitmaps(){
		for (Sticker item : itemList) {
			item.loadBitmap();
		}
	}
}
