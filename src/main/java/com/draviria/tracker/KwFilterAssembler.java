/*
 * Turns KwTrackerSettings into an ordered list of filters for the render chain. createFilters adds
 * them in a fixed order: skin, beauty adjust, eye enlarge with face pinch, face warp, sticker,
 * blend image, watermark. Each appears only when its setting is on, and every build makes new
 * filter objects that have not been through init. Each on... method first writes one change into
 * the settings and then rebuilds the whole list, so the caller has to swap in the returned list.
 * setTrackerSettings must come before any other call.
 */
package com.draviria.tracker;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.tracker.beauty.BeautyAdjustFilter;
import com.draviria.tracker.beauty.BeautySkinFilter;
import com.draviria.tracker.beauty.BlendImageFilter;
import com.draviria.tracker.beauty.EyeEnlargeFilter;
import com.draviria.tracker.beauty.FaceWarpFilter;
import com.draviria.tracker.beauty.HalfPinchFilter;
import com.draviria.tracker.beauty.StickerFilter;
import com.draviria.tracker.bean.KwFilter;
import com.draviria.tracker.bean.conf.StickerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the filter list from the tracker settings. Every switch writes its change into the
 * settings and returns a whole new list, seeded with the current beauty levels.
 */
public class KwFilterAssembler {
    /**
     * The settings object is shared with the caller; every on... method changes it in place.
     */
    private KwTrackerSettings trackerSettings;

    public void setTrackerSettings(KwTrackerSettings trackerSettings) {
        this.trackerSettings = trackerSettings;
    }

    public List<GPUImageFilter> createFilters() {
        KwTrackerSettings settings = trackerSettings;
        List<GPUImageFilter> filters = new ArrayList<>();
        if (settings.isBeautyEnabled()) {
            BeautySkinFilter skin = new BeautySkinFilter();
            // Levels are read once when the list is built; later changes reach these filters only
            // through a rebuild.
            skin.setLevel(settings.getBeautySettings().getBeautyLevel());
            filters.add(skin);
        }
        if (settings.isBeauty2Enabled()) {
            KwTrackerSettings.BeautySettings2 levels = settings.getBeautySettings2();
            BeautyAdjustFilter adjust = new BeautyAdjustFilter();
            adjust.setSmooth(levels.getDermabrasion());
            adjust.setHue(levels.getWhite());
            adjust.setRouge(levels.getPink());
            adjust.setSaturation(levels.getSaturated());
            filters.add(adjust);
        }
        // One switch adds both face-shape filters, eye enlarge before pinch.
        if (settings.isBeautyFaceEnabled()) {
            EyeEnlargeFilter eye = new EyeEnlargeFilter();
            eye.setScale(settings.getBeautySettings().getBigEyeScale());
            filters.add(eye);
            HalfPinchFilter pinch = new HalfPinchFilter();
            pinch.setThinParam(settings.getBeautySettings().getThinFaceScale());
            filters.add(pinch);
        }
        // Only FACE_WARP adds a filter; DISTORTION_NO adds none.
        if (settings.getDistortionType() == KwFilterType.DISTORTION_FACE_WARP) {
            filters.add(new FaceWarpFilter());
        }
        StickerConfig sticker = settings.getStickerConfig();
        // Both null and NO_STICKER mean no sticker. The StickerFilter is made without a sticker
        // manager, so it draws no stickers until setStickerMgr is called.
        if (sticker != null && sticker != StickerConfig.NO_STICKER) {
            filters.add(new StickerFilter());
        }
        if (settings.isBlendImageEnable()) {
            // Blend image and watermark use the same filter class with different settings. The
            // watermark is added last, so it is drawn over everything else.
            filters.add(new BlendImageFilter(settings, settings.getBlendImageSettings()));
        }
        if (settings.isWaterMarkEnable()) {
            filters.add(new BlendImageFilter(settings, settings.getKwWaterMarkSettings()));
        }
        return filters;
    }

    public List<GPUImageFilter> onSwitchBeauty(boolean enabled) {
        trackerSettings.setBeautyEnabled(enabled);
        return createFilters();
    }

    public List<GPUImageFilter> onSwitchBeautyFace(boolean enabled) {
        trackerSettings.setBeautyFaceEnabled(enabled);
        return createFilters();
    }

    /**
     * Sets the switch that isBeauty2Enabled reads, which decides whether BeautyAdjustFilter is
     * added.
     */
    public List<GPUImageFilter> onSwitchBeautyFace2(boolean enabled) {
        trackerSettings.setBeauty2Enabled(enabled);
        return createFilters();
    }

    public List<GPUImageFilter> onDistortionChanged(KwFilterType type) {
        trackerSettings.setDistortionType(type);
        return createFilters();
    }

    public List<GPUImageFilter> onSwitchDrawPoints() {
        trackerSettings.setSupportDrawPoints(!trackerSettings.isSupportDrawPoints());
        return createFilters();
    }

    public List<GPUImageFilter> onFilterChangeImage(KwFilter filter) {
        trackerSettings.setFilter(filter);
        return createFilters();
    }

    public List<GPUImageFilter> onStickerChanged(StickerConfig stickerConfig) {
        trackerSettings.setStickerConfig(stickerConfig);
        return createFilters();
    }

    /**
     * The bitmap and rect are stored in the settings; BlendImageFilter gets the settings object
     * when the list is rebuilt.
     */
    public List<GPUImageFilter> onBlendImageUpdated(boolean enable, Bitmap bitmap, RectF position) {
        trackerSettings.setBlendImageSettings(enable, bitmap, position);
        return createFilters();
    }

    public List<GPUImageFilter> onWaterMarkUpdated(boolean enable, Bitmap bitmap, RectF position) {
        trackerSettings.setWaterMarkSettings(enable, bitmap, position);
        return createFilters();
    }
}
