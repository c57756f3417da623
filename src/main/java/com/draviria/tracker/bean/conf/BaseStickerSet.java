/*
 * Generic holder for a sticker set's items, of whatever item type the caller picks, and its sound
 * name; toString prints both.
 */
package com.draviria.tracker.bean.conf;

import java.io.Serializable;
import java.util.List;

public class BaseStickerSet<T> implements Serializable {
	protected List<T> itemList;
	private String soundName;

	public List<T> getItemList() {
		return itemList;
	}

	public void setItemList(List<T> itemList) {
		this.itemList = itemList;
	}

	public String getSoundName() {
		return soundName;
	}

	public void setSoundName(String soundName) {
		this.soundName = soundName;
	}

	@Override
	public String toString() {
		return "StickerSet{itemList=" + itemList + ", soundName=" + soundName + "}";
	}
}
