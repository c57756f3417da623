/*
 * Holds the camera and effect state that the tracker pipeline reads. This includes which effects
 * are on, the camera id and orientation, the selected filter, distortion and sticker, the
 * watermark and blend-image settings, and two nested groups of numeric beauty strengths. Each
 * strength can be set directly as a float, or as an integer progress that progressToValue maps
 * linearly between a START and an END constant. isNeedTrack combines several fields to decide
 * whether frames need face tracking. Most setters return this so that calls can be chained.
 */
package com.draviria.tracker;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.draviria.tracker.bean.KwBlendImageSettings;
import com.draviria.tracker.bean.KwFilter;
import com.draviria.tracker.bean.KwWaterMarkSettings;
import com.draviria.tracker.bean.conf.StickerConfig;

/**
 * 追踪设置
 */

public class KwTrackerSettings {
    /**
     * A START constant is the value at progress 0 and an END constant is the value at progress
     * 100. Several pairs run downward, such as thin face 0.99 to 0.95, dermabrasion 1.2 to 0 and
     * white 1.2 to 0.6, so for those a higher progress gives a smaller value.
     */
    public static final float BIG_EYE_END = 0.15f;//大眼结束
    public static final float BIG_EYE_START = 0f;//大眼开始
    public static final float DERMABRASION_END = 0;//磨皮平滑值结束强度
    public static final float DERMABRASION_START = 1.2f;//磨皮平滑值开始强度
    public static final float PINK_END = 0.5f;//粉嫩结束值
    public static final float PINK_START = 0f;//粉嫩开始值
    public static final float SATURATED_END = 0.9f;//饱和度结束值
    public static final float SATURATED_START = 0.0f;//饱和度开始值
    public static final float THIN_FACE_END = 0.95f;//瘦脸结束值
    public static final float THIN_FACE_START = 0.99f;//瘦脸开始值
    public static final float WHITE_END = 0.6f;//美白结束值
    public static final float WHITE_START = 1.2f;//美白开始值
    /**
     * The field is static, so it is shared by every instance. The instance method
     * setDefaultDirection writes to it.
     */
    public static int defaultDirection = -1;//默认方向
    private boolean beauty2Enabled;
    private int cameraOrientation;
    private boolean beautyEnabled;
    private boolean beautyFaceEnabled;
    private int cameraFaceId;
    private boolean continuousTrackFace;
    private KwFilterType distortionType;
    private KwFilter filter;
    private StickerConfig stickerConfig;
    /**
     * Both image settings objects are created eagerly, so isWaterMarkEnable and isBlendImageEnable
     * never read a null object.
     */
    private KwWaterMarkSettings mWaterMarkSettings = new KwWaterMarkSettings();
    private KwBlendImageSettings mBlendImageSettings = new KwBlendImageSettings();

    /**
     * Because (end - start) is a float, the division is float division and nothing is truncated.
     * Progress is not clamped, so values outside 0..100 extrapolate. Example: big eye at progress
     * 200 gives 0.15 * 200 / 100 = 0.3.
     */
    private static float progressToValue(int progress, float start, float end) {
        return (end - start) * progress / 100 + start;
    }

    /**
     * The thin-face default equals its progress-0 value. The big-eye default is 0.05 and the
     * beauty level is 1.
     */
    private BeautySettings beautySettings = new BeautySettings(THIN_FACE_START, 0.05f, 1f);
    /**
     * Constructor order is white, dermabrasion, saturated, pink, so the defaults are white 0.7,
     * dermabrasion 0.365, saturated 0.2 and pink 0.12.
     */
    private BeautySettings2 beautySettings2 =
            new BeautySettings2(0.7f, 0.365f, 0.2f, 0.12f);
    private boolean supportDrawPoints = false;

    public KwTrackerSettings() {
        // Default camera face id. build() uses it for the first processor and orientation lookup
        // unless setCameraFaceId is called first.
        cameraFaceId = 1;
    }

    public BeautySettings getBeautySettings() {
        return beautySettings;
    }

    public BeautySettings2 getBeautySettings2() {
        return beautySettings2;
    }

    public KwBlendImageSettings getBlendImageSettings() {
        return mBlendImageSettings;
    }

    public int getCameraFaceId() {
        return cameraFaceId;
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    public KwFilterType getDistortionType() {
        return distortionType;
    }

    public KwFilter getFilter() {
        return filter;
    }

    public KwWaterMarkSettings getKwWaterMarkSettings() {
        return mWaterMarkSettings;
    }

    public StickerConfig getStickerConfig() {
        return stickerConfig;
    }

    public boolean isBeauty2Enabled() {
        return beauty2Enabled;
    }

    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    public boolean isBeautyFaceEnabled() {
        return beautyFaceEnabled;
    }

    public boolean isBlendImageEnable() {
        return mBlendImageSettings.enable;
    }

    public boolean isNeedTrack() {
        // The non-short-circuit | evaluates every operand, and the null checks keep the equals
        // calls from running on null. The result is true if any single condition holds. Example:
        // with only a colour filter chosen and the sticker equal to NO_STICKER, the result is
        // false.
        return continuousTrackFace |
                beautyFaceEnabled |
                supportDrawPoints |
                (distortionType != null && !distortionType.equals(KwFilterType.DISTORTION_NO)) |
                (stickerConfig != null && !stickerConfig.equals(StickerConfig.NO_STICKER));
    }

    public boolean isSupportDrawPoints() {
        return supportDrawPoints;
    }

    public boolean isWaterMarkEnable() {
        return mWaterMarkSettings.enable;
    }

    public KwTrackerSettings setBeauty2Enabled(boolean beauty2Enabled) {
        this.beauty2Enabled = beauty2Enabled;
        return this;
    }

    public KwTrackerSettings setBeautyEnabled(boolean beautyEnabled) {
        this.beautyEnabled = beautyEnabled;
        return this;
    }

    public KwTrackerSettings setBeautyFaceEnabled(boolean beautyFaceEnabled) {
        this.beautyFaceEnabled = beautyFaceEnabled;
        return this;
    }

    public KwTrackerSettings setBeautySettings(BeautySettings beautySettings) {
        // Copies the fields into the existing object instead of replacing the reference, so an
        // object returned earlier by getBeautySettings stays current. A null argument throws.
        this.beautySettings.thinFaceScale = beautySettings.thinFaceScale;
        this.beautySettings.bigEyeScale = beautySettings.bigEyeScale;
        this.beautySettings.beautyLevel = beautySettings.beautyLevel;
        return this;
    }

    public KwTrackerSettings setBeautySettings2(BeautySettings2 beautySettings2) {
        // Same field-by-field copy into the existing object as setBeautySettings.
        this.beautySettings2.white = beautySettings2.white;
        this.beautySettings2.dermabrasion = beautySettings2.dermabrasion;
        this.beautySettings2.saturated = beautySettings2.saturated;
        this.beautySettings2.pink = beautySettings2.pink;
        return this;
    }

    public void setBlendImageEnabled(boolean enable) {
        mBlendImageSettings.enable = enable;
    }

    public KwTrackerSettings setBlendImageSettings(boolean enable, Bitmap bitmap, RectF position) {
        mBlendImageSettings.enable = enable;
        // Disabling keeps the earlier image and position. Only enabling replaces them.
        if (enable) {
            mBlendImageSettings.updateImage(bitmap, position);
        }
        return this;
    }

    public KwTrackerSettings setCameraFaceId(int cameraFaceId) {
        this.cameraFaceId = cameraFaceId;
        return this;
    }

    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    public KwTrackerSettings setContinuousTrackFace(boolean continuousTrackFace) {
        this.continuousTrackFace = continuousTrackFace;
        return this;
    }

    public KwTrackerSettings setDefaultDirection(int defaultDirection) {
        // Although this is an instance method, it writes the static field, so the change affects
        // every instance.
        KwTrackerSettings.defaultDirection = defaultDirection;
        return this;
    }

    public void setDistortionType(KwFilterType distortionType) {
        this.distortionType = distortionType;
    }

    public void setFilter(KwFilter filter) {
        this.filter = filter;
    }

    /**
     * 增加对Sticker的支持，是否追踪
     *
     * @param stickerConfig
     */
    public void setStickerConfig(StickerConfig stickerConfig) {
        this.stickerConfig = stickerConfig;
    }

    public void setSupportDrawPoints(boolean supportDrawPoints) {
        this.supportDrawPoints = supportDrawPoints;
    }

    public void setWaterMarkEnabled(boolean enable) {
        mWaterMarkSettings.enable = enable;
    }

    public KwTrackerSettings setWaterMarkSettings(boolean enable, Bitmap bitmap, RectF position) {
        mWaterMarkSettings.enable = enable;
        // As with the blend image, turning the watermark off leaves its earlier bitmap and
        // position in place.
        if (enable) {
            mWaterMarkSettings.updateImage(bitmap, position);
        }
        return this;
    }

    /**
     * The float setters log the whole new state through toString, while the progress setters store
     * the mapped value without logging.
     */
    public static class BeautySettings {
        private float bigEyeScale;//大眼程度
        private float thinFaceScale;//瘦脸程度
        private float beautyLevel;

        public BeautySettings() {
        }

        public BeautySettings(float thinFaceScale, float bigEyeScale, float beautyLevel) {
            this.thinFaceScale = thinFaceScale;
            this.bigEyeScale = bigEyeScale;
            this.beautyLevel = beautyLevel;
        }

        public float getBeautyLevel() {
            return beautyLevel;
        }

        public float getBigEyeScale() {
            return bigEyeScale;
        }

        public float getThinFaceScale() {
            return thinFaceScale;
        }

        public void setBeautyLevel(float beautyLevel) {
            this.beautyLevel = beautyLevel;
            Log.i("Tracker", "BeautySettings changed,settings:" + this);
        }

        public void setBigEyeScale(float bigEyeScale) {
            this.bigEyeScale = bigEyeScale;
            Log.i("Tracker", "BeautySettings changed,settings:" + this);
        }

        public void setBigEyeScaleProgress(int bigEyeScale) {
            this.bigEyeScale = progressToValue(bigEyeScale, BIG_EYE_START, BIG_EYE_END);
        }

        public void setThinFaceScale(float thinFaceScale) {
            this.thinFaceScale = thinFaceScale;
            Log.i("Tracker", "BeautySettings changed,settings:" + this);
        }

        public void setThinFaceScaleProgress(int thinFaceScale) {
            // Example: progress 25 gives 0.99 - 0.04 * 0.25 = 0.98.
            this.thinFaceScale = progressToValue(thinFaceScale, THIN_FACE_START, THIN_FACE_END);
        }

        @Override public String toString() {
            return String.format("beautyLevel:%s,bigEyeScale:%s,thinFaceScale:%s", beautyLevel, bigEyeScale,
                    thinFaceScale);
        }
    }

    /**
     * Stores the colour-related strengths, and unlike BeautySettings its setters do not log.
     */
    public static class BeautySettings2 {
        private float dermabrasion;//磨皮
        private float pink;//粉嫩
        private float saturated;//饱和度
        private float white;//美白

        public BeautySettings2() {
        }

        public BeautySettings2(float white, float dermabrasion, float saturated, float pink) {
            this.white = white;
            this.dermabrasion = dermabrasion;
            this.saturated = saturated;
            this.pink = pink;
        }

        public float getDermabrasion() {
            return dermabrasion;
        }

        public float getPink() {
            return pink;
        }

        public float getSaturated() {
            return saturated;
        }

        public float getWhite() {
            return white;
        }

        public void setDermabrasion(float dermabrasion) {
            this.dermabrasion = dermabrasion;
        }

        public void setDermabrasionProgress(int dermabrasion) {
            // Progress 0 gives 1.2 and progress 100 gives 0, so the mapping is reversed.
            this.dermabrasion = progressToValue(dermabrasion, DERMABRASION_START, DERMABRASION_END);
        }

        public void setPink(float pink) {
            this.pink = pink;
        }

        public void setPinkProgress(int pink) {
            // Example: progress 30 gives 0.5 * 30 / 100 = 0.15.
            this.pink = progressToValue(pink, PINK_START, PINK_END);
        }

        public void setSaturated(float saturated) {
            this.saturated = saturated;
        }

        public void setSaturatedProgress(int saturated) {
            // Maps progress from 0 to 100 onto the range 0.0 to 0.9.
            this.saturated = progressToValue(saturated, SATURATED_START, SATURATED_END);
        }

        public void setWhite(float white) {
            this.white = white;
        }

        public void setWhiteProgress(int white) {
            // Also reversed: progress 0 gives 1.2 and progress 100 gives 0.6.
            this.white = progressToValue(white, WHITE_START, WHITE_END);
        }

        @Override public String toString() {
            return String.format("white:%s,dermabrasion:%s,saturated:%s,pink:%s", white, dermabrasion, saturated,
                    pink);
        }
    }
}
