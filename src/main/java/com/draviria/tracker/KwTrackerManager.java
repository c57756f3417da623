/*
 * Wraps a face-tracking and beauty-filter pipeline behind one object. The constructor initializes
 * app-wide context helpers. build() creates the settings, sticker manager, filter assembler,
 * filter processor and YUV renderer, and registers them with the tracker context's callback lists.
 * Lifecycle and surface callbacks are forwarded to that context, which passes them on to the
 * registered parts. Effect setters either store a value in KwTrackerSettings and push it to the
 * filter processor, or ask the assembler for a new filter list and install it. build() must run
 * before any draw, track or setter call, because those calls use fields that only build() fills
 * in.
 */
package com.draviria.tracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import com.draviria.filter.filter.base.FilterGroup;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.MagicParams;
import com.draviria.sticker.StickerMgr;
import com.draviria.sticker.SoundPoolController;
import com.draviria.tracker.bean.KwFilter;
import com.draviria.tracker.bean.KwRenderResult;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.KwYuvFrame;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.AppContextInitializer;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.ActivitySurfaceChangeCallback;
import com.draviria.tracker.face.IStickerMgr;
import com.draviria.tracker.utils.FTCameraUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * 算法接口调用封装之后的入口
 */

public class KwTrackerManager implements ActivitySurfaceChangeCallback {

    static {
        // Runs once when the class loads. It logs a fixed timestamp constant, not the current
        // time.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(1498640199202L);
        Log.e("tracker", "kiwi filter build time:" + time);
    }

    /**
     * Set to true only by renderYuvFrame and never reset. Once it is true, onDestory runs its
     * teardown on the render thread and then shuts that thread down, instead of running it inline.
     */
    private boolean startNewGLThread;//是否是后台线程
    private KwFilterProcessor filterProcessor;//滤镜处理器
    private KwTrackerSettings trackerSettings;//相机配置
    private KwFilterAssembler filterAssembler;//滤镜List组件
    private KwYuvFrameRender yuvFrameRender;
    /**
     * Created in the constructor, so it exists before build(). build() then hands it to the
     * sticker manager and registers it for activity callbacks.
     */
    private SoundPoolController soundPlayer;
    private KwTrackerContext trackerContext;
    private IStickerMgr stickerMgr;//贴纸管理类
    /**
     * Handler() with no arguments binds to the Looper of the thread that runs the constructor. The
     * delayed sticker release in switchSticker runs on that thread.
     */
    private Handler handler;
    /**
     * A single worker thread, so YUV frames and the deferred teardown run one at a time in
     * submission order. After shutdown() it rejects new work, which renderYuvFrame handles.
     */
    private ExecutorService glExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            return new Thread(r, "KwGLRenderThread");
        }
    });
    /**
     * Stays null when the one-argument constructor is used. It is read only in build(), when it is
     * passed to the filter processor.
     */
    private String license;

    public KwTrackerManager(Context context) {
        this(context, null);
    }

    /**
     * Only global initialization and the sound controller happen here. The pipeline objects stay
     * null until build() is called.
     */
    public KwTrackerManager(Context context, String license) {
        startNewGLThread = false;
        AppContextInitializer.init(context);
        Config.init(context);
        MagicParams.init(context);
        this.license = license;
        handler = new Handler();
        soundPlayer = new SoundPoolController();
    }

    /**
     * Runs through the processor's draw queue, so each sticker is released on the GL thread that
     * owns its resources.
     */
    private void releaseStickers(final List<Sticker> currentStickers) {
        //将该操作加入到gl线程里，确保Sticker里面的gl资源释放
        filterProcessor.postToDraw(new Runnable() {
            @Override public void run() {
                for (Sticker sticker : currentStickers) {
                    sticker.release();
                }
            }
        });
    }

    /**
     * Every filter-list change in this class goes through here, replacing the processor's current
     * list with the one the assembler returned.
     */
    private void setFilters(List<GPUImageFilter> filters) {
        filterProcessor.setFilterList(filters);
    }

    /**
     * Writes the value to both the stored settings and the live processor, so the two stay in
     * step.
     */
    public void adjustBeauty(float beautyLevel) {
        trackerSettings.getBeautySettings().setBeautyLevel(beautyLevel);
        filterProcessor.setBeautyLevel(beautyLevel);
    }

    /**
     * 构造sdk
     */
    public KwTrackerManager build() {
        // Creates only the parts that are still null. Objects supplied earlier through
        // setTrackerSetting, setStickerMgr or setFilterAssembler are kept, so those setters must
        // be called before build().
        if (trackerContext == null)
            trackerContext = new KwTrackerContext();
        if (trackerSettings == null)
            trackerSettings = new KwTrackerSettings();
        if (stickerMgr == null)
            stickerMgr = new StickerMgr();
        // Only a default assembler is linked to the settings here. An assembler supplied through
        // setFilterAssembler is used as it was given.
        if (filterAssembler == null) {
            filterAssembler = new KwFilterAssembler();
            filterAssembler.setTrackerSettings(trackerSettings);
        }
        // Sound follows face detection: playback resumes while a face is traced and pauses when
        // none is found.
        KwFilterProcessor.FaceTracedListener faceTracedListener = new KwFilterProcessor.FaceTracedListener() {
            @Override
            public void onFaceTraced(boolean hasFace) {
                if (soundPlayer == null) return;
                if (hasFace) {
                    soundPlayer.resumePlayback();
                } else {
                    soundPlayer.pausePlayback();
                }
            }
        };
        // The initial filter group comes from the assembler's current list, and the camera face id
        // is read from the settings at this moment.
        filterProcessor =
                new KwFilterProcessor(new FilterGroup(filterAssembler.createFilters()), trackerSettings.getCameraFaceId(), stickerMgr,
                        license, filterAssembler, faceTracedListener);
        stickerMgr.setSoundController(soundPlayer);
        yuvFrameRender = new KwYuvFrameRender(filterProcessor, trackerSettings, trackerContext);
        // Both callback lists are cleared before registration. A second build() call therefore
        // replaces the earlier processor, renderer and other registrations instead of adding a
        // second set.
        trackerContext.removeAllSurfaceChangeCallback();
        trackerContext.addSurfaceChangeCallback(filterProcessor);
        trackerContext.removeAllActivityChangeCallback();
        trackerContext.addActivityChangeCallback(filterProcessor);
        trackerContext.addActivityChangeCallback(stickerMgr);
        trackerContext.addActivityChangeCallback(soundPlayer);
        trackerContext.addActivityChangeCallback(yuvFrameRender);

        // The orientation for the current camera id is looked up once the settings exist.
        // switchCamera repeats this lookup for a new id.
        int cameraOrientation = FTCameraUtils.getOrientation(Config.getContext(), trackerSettings.getCameraFaceId());
        trackerSettings.setCameraOrientation(cameraOrientation);
        return this;
    }

    @Override
    public void onCreate(Activity activity) {
        trackerContext.onCreate(activity);
    }

    @Override
    public void onDestory(final Activity activity) {
        // After renderYuvFrame has been used, teardown runs on the render thread after the frames
        // already queued, and the thread ends. Otherwise it runs directly on the caller.
        if (startNewGLThread) {
            glExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    trackerContext.onDestory(activity);
                }
            });
            glExecutorService.shutdown();
        } else {
            trackerContext.onDestory(activity);
        }
    }

    /**
     * OES 绘图接口
     */
    public int onDrawOESTexture(int oesTexture, int textureWidth, int textureHeight,
        int textureRotation) {
        // The processor first draws the OES texture into a texture it returns, and that texture
        // then goes through the same effect path as onDrawTexture2D.
        int texId = filterProcessor.drawTexture(oesTexture, textureWidth, textureHeight);
        return onDrawTexture2D(texId, textureWidth, textureHeight, textureRotation);
    }

    /**
     * The face data comes from the caller's track result instead of being decided by the settings.
     */
    public int onDrawOESTexture(int oesTexture, int textureWidth, int textureHeight, KwTrackResult trackResult) {
        int texId = filterProcessor.drawTexture(oesTexture, textureWidth, textureHeight);
        return onDrawTexture2D(texId, trackResult);
    }

    /**
     * 绘图接口
     */
    public int onDrawTexture2D(int preTexture, int textureWidth, int textureHeight,
        int textureRotation) {
        // The settings' isNeedTrack result decides whether the processor is asked to track, so
        // tracking is requested only when some enabled effect needs face data.
        return filterProcessor.processFrame(preTexture, textureWidth, textureHeight, textureRotation,
            trackerSettings.isNeedTrack());
    }

    /**
     * Draws using a track result supplied by the caller, for example one returned by track().
     */
    public int onDrawTexture2D(int preTexture, KwTrackResult result) {
        return filterProcessor.drawFrame(preTexture, result);
    }

    @Override
    public void onPause(Activity activity) {
        trackerContext.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        trackerContext.onResume(activity);
    }

    @Override
    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {
        trackerContext.onSurfaceChanged(surfaceWidth, surfaceHeight, previewWidth, previewHeight);
    }

    @Override
    public void onSurfaceCreated(Context context) {
        trackerContext.onSurfaceCreated(context);
    }

    @Override
    public void onSurfaceDestroyed() {
        trackerContext.onSurfaceDestroyed();
    }

    /**
     * 渲染Yuv数据成texture
     */
    public KwRenderResult renderYuvFrame(final KwYuvFrame yuvFrame) {
        // The flag is set before submitting, so any later onDestory queues teardown on this
        // executor rather than running it on the caller's thread.
        startNewGLThread = true;
        Callable<KwRenderResult> callable = new Callable<KwRenderResult>() {
            @Override
            public KwRenderResult call() {
                Log.e("FtTracker", "renderYuvFrame");
                return yuvFrameRender.renderFrame(yuvFrame);
            }
        };
        // Blocks the caller until the GL thread finishes the frame. If the wait is interrupted or
        // the render throws, the error is logged and RENDER_RESULT_EXCEPTION is returned. After
        // onDestory has ended the GL thread, the frame is not rendered.
        Future<KwRenderResult> future;
        try {
            // submit throws once onDestory has shut the executor down, and that case is reported
            // as RENDER_RESULT_NO_WORK.
            future = glExecutorService.submit(callable);
        } catch (RejectedExecutionException e) {
            return KwRenderResult.RENDER_RESULT_NO_WORK;
        }
        try {
            return future.get();
        } catch (InterruptedException e) {
            Log.e("tracker", e.toString());
        } catch (ExecutionException e) {
            Log.e("tracker", e.toString());
        }

        return KwRenderResult.RENDER_RESULT_EXCEPTION;
    }

    public void setBeauty2Enabled(boolean enabled) {
        trackerSettings.setBeauty2Enabled(enabled);
        setFilters(filterAssembler.onSwitchBeautyFace2(enabled));
    }

    public void setBeautyEnabled(boolean enabled) {
        trackerSettings.setBeautyEnabled(enabled);
        setFilters(filterAssembler.onSwitchBeauty(enabled));
    }

    public void setBeautyFaceEnabled(boolean enabled) {
        trackerSettings.setBeautyFaceEnabled(enabled);
        setFilters(filterAssembler.onSwitchBeautyFace(enabled));
    }

    /**
     * 瘦脸
     */
    public void setChinSliming(int i) {
        // Each int overload takes a progress value, lets the settings map it, and then reads back
        // the mapped value. Each float overload stores and pushes the value unchanged. Example:
        // progress 50 gives 0.99 + (0.95 - 0.99) * 50 / 100 = 0.97.
        trackerSettings.getBeautySettings().setThinFaceScaleProgress(i);
        filterProcessor.setThinFaceScale(trackerSettings.getBeautySettings().getThinFaceScale());
    }

    public void setChinSliming(float thinFaceScale) {
        trackerSettings.getBeautySettings().setThinFaceScale(thinFaceScale);
        filterProcessor.setThinFaceScale(thinFaceScale);
    }

    /**
     * 大眼
     */

    public void setEyeMagnifying(int i) {
        // Example: progress 40 maps to 0 + 0.15 * 40 / 100 = 0.06 for the big-eye scale.
        trackerSettings.getBeautySettings().setBigEyeScaleProgress(i);
        filterProcessor.setBigEyeScale(trackerSettings.getBeautySettings().getBigEyeScale());
    }

    public void setEyeMagnifying(float bigEyeScale) {
        trackerSettings.getBeautySettings().setBigEyeScale(bigEyeScale);
        filterProcessor.setBigEyeScale(bigEyeScale);
    }

    public KwTrackerManager setFilterAssembler(KwFilterAssembler filterAssembler) {
        this.filterAssembler = filterAssembler;
        return this;
    }

    public void setMute(boolean mute) {
        // Passing true pauses the sound controller and passing false unpauses it.
        soundPlayer.setPaused(mute);
    }

    /**
     * 磨皮
     */
    public void setSkinBlemishRemoval(int r) {
        // Example: progress 25 gives 1.2 + (0 - 1.2) * 25 / 100 = 0.9, so a higher progress lowers
        // the dermabrasion value.
        trackerSettings.getBeautySettings2().setDermabrasionProgress(r);
        filterProcessor.setDermabrasion(trackerSettings.getBeautySettings2().getDermabrasion());
    }

    public void setSkinBlemishRemoval(float r) {
        trackerSettings.getBeautySettings2().setDermabrasion(r);
        filterProcessor.setDermabrasion(r);
    }

    public void setSkinSaturation(float s) {
        trackerSettings.getBeautySettings2().setSaturated(s);
        filterProcessor.setSaturated(s);
    }

    public void setSkinSaturation(int s) {
        trackerSettings.getBeautySettings2().setSaturatedProgress(s);
        // Example: progress 50 maps to 0.9 * 50 / 100 = 0.45 saturation.
        filterProcessor.setSaturated(trackerSettings.getBeautySettings2().getSaturated());
    }

    /**
     * 粉嫩
     */
    public void setSkinTenderness(int pink) {
        // Example: progress 100 maps to the pink end value of 0.5.
        trackerSettings.getBeautySettings2().setPinkProgress(pink);
        filterProcessor.setPink(trackerSettings.getBeautySettings2().getPink());
    }

    public void setSkinTenderness(float pink) {
        trackerSettings.getBeautySettings2().setPink(pink);
        filterProcessor.setPink(pink);
    }

    /**
     * 美白
     */
    public void setSkinWhitening(int white) {
        // Example: progress 50 gives 1.2 + (0.6 - 1.2) * 0.5 = 0.9, and progress 100 gives 0.6.
        trackerSettings.getBeautySettings2().setWhiteProgress(white);
        filterProcessor.setWhite(trackerSettings.getBeautySettings2().getWhite());
    }

    public void setSkinWhitening(float white) {
        trackerSettings.getBeautySettings2().setWhite(white);
        filterProcessor.setWhite(white);
    }

    public KwTrackerManager setStickerMgr(IStickerMgr sticker) {
        this.stickerMgr = sticker;
        return this;
    }

    public KwTrackerManager setTrackerSetting(KwTrackerSettings cameraSettings) {
        this.trackerSettings = cameraSettings;
        return this;
    }

    /**
     * 当切换前后置的时候，调用这个
     */
    public void switchCamera(int cameraId) {
        // The id, its looked-up orientation and the processor are all updated, so later tracking
        // and drawing use the new camera.
        trackerSettings.setCameraFaceId(cameraId);
        trackerSettings.setCameraOrientation(FTCameraUtils.getOrientation(Config.getContext(), cameraId));
        filterProcessor.setCameraFaceId(cameraId);
    }

    public void switchDistortion(KwFilterType type) {
        setFilters(filterAssembler.onDistortionChanged(type));
    }

    public void switchDrawPoints() {
        setFilters(filterAssembler.onSwitchDrawPoints());
    }

    /**
     * 切换滤镜效果
     */
    public void switchFilter(KwFilter filter) {
        setFilters(filterAssembler.onFilterChangeImage(filter));
    }

    /**
     * 切换Sticker
     */
    public void switchSticker(StickerConfig stickerConfig) {
        // The current stickers are read before the switch so that they can be released afterwards.
        final List<Sticker> currentStickers = stickerMgr.getCurrentStickers();

        //切换到新的Stickers
        stickerMgr.switchSticker(stickerConfig);
        setFilters(filterAssembler.onStickerChanged(stickerConfig));
        //2秒释放之前的Sticker
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                releaseStickers(currentStickers);
            }
        }, 2000);
    }

    /**
     * Delegates to the processor's face tracking, using the given size and orientation.
     */
    public KwTrackResult track(byte[] data, int width, int height, int rowBytes, int cameraOrientation, int pixelFormat) {
        return filterProcessor.trackFace(data, -1, width, height, 1, cameraOrientation);
    }

    /**
     * Both image updates rebuild the filter list through the assembler with the new enable flag,
     * bitmap and position.
     */
    public void updateBlendImage(boolean enable, Bitmap bitmap, RectF position) {
        setFilters(filterAssembler.onBlendImageUpdated(enable, bitmap, position));
    }

    public void updateWaterMark(boolean enable, Bitmap bitmap, RectF position) {
        setFilters(filterAssembler.onWaterMarkUpdated(enable, bitmap, position));
    }
}
