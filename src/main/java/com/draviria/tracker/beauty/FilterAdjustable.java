package com.draviria.tracker.beauty;

import com.draviria.tracker.face.IStickerMgr;

/**
 * A filter that draws the stickers of the sticker manager it is given.
 */
public interface FilterAdjustable {
    /**
     * StickerFilter accepts null here and then draws only its input.
     */
    void setStickerMgr(IStickerMgr stickerMgr);
}
