package com.draviria.tracker.face;

import com.draviria.sticker.StickerMgr;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.conf.StickerConfig;

import java.util.List;

/**
 * The sticker manager also follows the activity's create, resume, pause and destroy through
 * ActivityChangeCallback.
 */
public interface IStickerMgr extends ActivityChangeCallback {
    void setSoundController(StickerMgr.SoundController controller);

    List<Sticker> getCurrentStickers();

    /**
     * Called on the GL thread each frame; uploads the next frame texture of every sticker.
     */
    List<Sticker> loadCurrentStickersTexture();

    void switchSticker(StickerConfig config);
}
