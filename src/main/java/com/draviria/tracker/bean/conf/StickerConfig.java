package com.draviria.tracker.bean.conf;

/**
 * A sticker choice: the folder under Config.getStickerPath() that holds its config.json.
 */
public class StickerConfig {
	/**
	 * Shared value meaning no sticker; KwFilterAssembler compares against it by identity.
	 */
	public static final StickerConfig NO_STICKER = new StickerConfig(null);

	private final String dir;

	public StickerConfig(String dir) {
		this.dir = dir;
	}

	public String getDir() {
		return dir;
	}
}
