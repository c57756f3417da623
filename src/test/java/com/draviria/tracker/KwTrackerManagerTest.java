package com.draviria.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.os.Looper;

import com.draviria.filter.filter.base.FilterGroup;
import com.draviria.sticker.StickerMgr;
import com.draviria.tracker.beauty.BeautyAdjustFilter;
import com.draviria.tracker.beauty.BeautySkinFilter;
import com.draviria.tracker.beauty.EyeEnlargeFilter;
import com.draviria.tracker.beauty.StickerFilter;
import com.draviria.tracker.bean.KwRenderResult;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.KwYuvFrame;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KwTrackerManagerTest {
    private Activity activity;
    private KwTrackerSettings settings;
    private KwTrackerManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        settings = new KwTrackerSettings();
    }

    private void start(KwTrackerManager m) {
        manager = m.setTrackerSetting(settings).build();
        manager.onCreate(activity);
        manager.onResume(activity);
        manager.onSurfaceCreated(activity);
        manager.onSurfaceChanged(720, 1280, 640, 480);
    }

    private int draw() {
        return manager.onDrawTexture2D(7, 640, 480, 0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    private FilterGroup liveGroup() throws Exception {
        return (FilterGroup) field(field(manager, "filterProcessor"), "filter");
    }

    @Test
    public void drawsThroughTheGroupAndBeautyLevelsReachItsFilters() throws Exception {
        start(new KwTrackerManager(activity));
        manager.setBeautyEnabled(true);
        manager.setBeauty2Enabled(true);
        manager.setBeautyFaceEnabled(true); // face filters: passed over, no face is found

        int out = draw();
        FilterGroup group = liveGroup();
        assertNotEquals(7, out);
        assertEquals(group.getOutputTextureId(), out);

        manager.adjustBeauty(0.4f);
        manager.setSkinWhitening(100);
        manager.setEyeMagnifying(0.1f);
        draw();
        assertEquals(0.4f, (float) field(group.getFilter(BeautySkinFilter.class), "level"), 0f);
        assertEquals(KwTrackerSettings.WHITE_END, (float) field(group.getFilter(BeautyAdjustFilter.class), "hueValue"), 1e-6f);
        assertEquals(0.1f, (float) field(group.getFilter(EyeEnlargeFilter.class), "scaleValue"), 0f);

        manager.onPause(activity);
        manager.onDestory(activity);
    }

    @Test
    public void switchStickerLoadsTheFolderAndNoStickerReleasesIt() throws Exception {
        StickerMgr stickerMgr = new StickerMgr();
        start(new KwTrackerManager(activity).setStickerMgr(stickerMgr));
        File dir = new File(Config.getStickerPath(), "cat");
        File frameDir = new File(dir, "frames");
        frameDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(frameDir, "000.png"))) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, "config.json").toPath(), ("{\"itemList\":[{\"type\":0,\"facePos\":1,"
                + "\"frameFolder\":\"frames\",\"frameWidth\":8,\"frameHeight\":4}]}").getBytes(StandardCharsets.UTF_8));

        draw();
        manager.switchSticker(new StickerConfig("cat"));
        long end = System.currentTimeMillis() + 5000;
        List<Sticker> stickers = stickerMgr.getCurrentStickers();
        while ((stickers.isEmpty() || !stickers.get(0).isBitmapLoadedAll()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            stickers = stickerMgr.getCurrentStickers();
        }
        assertEquals(1, stickers.size());
        draw();
        assertNotNull(liveGroup().getFilter(StickerFilter.class));
        Sticker sticker = stickers.get(0);
        assertNotEquals(Sticker.NO_TEXTURE, sticker.getCurrentTexture());

        manager.switchSticker(StickerConfig.NO_STICKER);
        Thread.sleep(300); // the loader parks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        draw();
        assertNull(liveGroup().getFilter(StickerFilter.class));
        assertFalse(sticker.isBitmapLoadedAll());
    }

    @Test
    public void renderYuvFrameReturnsItsCodeAndWritesTheFrameBack() {
        start(new KwTrackerManager(activity));
        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        Arrays.fill(nv21, (byte) 0x55);
        KwYuvFrame frame = new KwYuvFrame(ByteBuffer.wrap(nv21), 64, 48, 0, 1);
        assertEquals(KwRenderResult.RETCODE_INVALID_INPUT_BUFFER,
                manager.renderYuvFrame(new KwYuvFrame(ByteBuffer.wrap(new byte[10]), 64, 48, 0, 1)).getRetCode());
        for (int i = 0; i < 3; i++) {
            assertEquals(KwRenderResult.RETCODE_IGNORE_FRAME, manager.renderYuvFrame(frame).getRetCode());
            assertEquals(0x55, nv21[0]);
        }
        KwRenderResult result = manager.renderYuvFrame(frame);
        assertTrue(result.isRenderOK());
        // the read-back of a GL that draws nothing is black: Y 16, chroma 128
        assertEquals(16, nv21[0]);
        assertEquals((byte) 128, nv21[64 * 48]);
    }

    @Test
    public void blendImageAndWaterMarkReachTheGroup() throws Exception {
        start(new KwTrackerManager(activity));
        RectF blendRect = new RectF(0.1f, 0.1f, 0.5f, 0.5f);
        RectF markRect = new RectF(0.7f, 0.8f, 0.95f, 0.95f);
        manager.updateBlendImage(true, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), blendRect);
        manager.updateWaterMark(true, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), markRect);
        draw();
        assertNotNull(liveGroup().getFilter(com.draviria.tracker.beauty.BlendImageFilter.class));
        assertNotEquals(-1, settings.getBlendImageSettings().getBlendImageTexture());
        assertEquals(blendRect, settings.getBlendImageSettings().getBlendRect());
        assertNotEquals(-1, settings.getKwWaterMarkSettings().getBlendImageTexture());
        assertEquals(markRect, settings.getKwWaterMarkSettings().getBlendRect());
    }

    @Test
    public void trackFindsNoFaceAndKeepsTheOrientation() {
        start(new KwTrackerManager(activity));
        KwTrackResult result = manager.track(new byte[64 * 48 * 3 / 2], 64, 48, 64, 270, ImageFormat.NV21);
        assertEquals(0, result.getRetCode());
        assertFalse(result.isTrackedFace());
        assertEquals(3, result.getImageOrientation());
    }
}
