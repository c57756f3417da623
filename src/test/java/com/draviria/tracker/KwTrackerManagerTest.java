/*
 * Drives KwTrackerManager under Robolectric through its lifecycle and checks what reaches its
 * filter group, sticker manager, sound player and YUV renderer. Each test first calls start(),
 * which attaches the shared settings and replays the host callbacks in order before any frame is
 * drawn or rendered. Private state of the manager and its helpers is read by reflection through
 * field(). liveGroup() reads the filter group that the draws go through. Sticker loading runs off
 * the test thread, so sticker tests poll with bounded waits. RecordingGLES20 stands in for GLES20
 * in two tests to record uniform writes and the thread of each GL delete.
 */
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
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.opengl.GLES20;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KwTrackerManagerTest {
    private Activity activity;
    /**
     * Shared with the manager through start(), so tests can read back what the manager stored in
     * it, such as the blend image and watermark textures.
     */
    private KwTrackerSettings settings;
    /**
     * Set by start(); it stays null until a test calls start().
     */
    private KwTrackerManager manager;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the manager's callbacks
        // get a live, resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        settings = new KwTrackerSettings();
    }

    /**
     * Builds the manager with the shared settings and replays the callbacks in this order: create,
     * resume, surface created, then surface changed. Surface changed gets a 720x1280 pair and the
     * 640x480 pair that draw() also uses.
     */
    private void start(KwTrackerManager m) {
        manager = m.setTrackerSetting(settings).build();
        manager.onCreate(activity);
        manager.onResume(activity);
        manager.onSurfaceCreated(activity);
        manager.onSurfaceChanged(720, 1280, 640, 480);
    }

    /**
     * Draws input texture id 7 at 640x480. Tests compare the returned id with 7 to tell whether
     * the group produced its own output or the input came back unchanged.
     */
    private int draw() {
        return manager.onDrawTexture2D(7, 640, 480, 0);
    }

    /**
     * Looks up a field by name on the owner's class, then on each superclass in turn, and returns
     * its value with access forced. If no class declares the name, the chain runs past Object. The
     * next lookup then throws a NullPointerException, which fails the test.
     */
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

    /**
     * The group is read afresh on each call instead of being cached, so each assertion sees the
     * group as it stands after the latest draw.
     */
    private FilterGroup liveGroup() throws Exception {
        return (FilterGroup) field(field(manager, "filterProcessor"), "filter");
    }

    /**
     * All three beauty switches are turned on before the first draw. The face filters have no face
     * to act on, so only the skin, colour and eye filters' stored values are checked.
     */
    @Test
    public void drawsThroughTheGroupAndBeautyLevelsReachItsFilters() throws Exception {
        start(new KwTrackerManager(activity));
        manager.setBeautyEnabled(true);
        manager.setBeauty2Enabled(true);
        manager.setBeautyFaceEnabled(true); // face filters: passed over, no face is found

        int out = draw();
        FilterGroup group = liveGroup();
        // The output must differ from the input id 7 and equal the group's output texture. This
        // shows the frame went through the group rather than being handed back.
        assertNotEquals(7, out);
        assertEquals(group.getOutputTextureId(), out);

        // A draw comes between the setters and the reads, so the new values have a render pass in
        // which to reach the filters.
        manager.adjustBeauty(0.4f);
        manager.setSkinWhitening(100);
        manager.setEyeMagnifying(0.1f);
        draw();
        assertEquals(0.4f, (float) field(group.getFilter(BeautySkinFilter.class), "level"), 0f);
        // A whitening of 100 is expected to give exactly KwTrackerSettings.WHITE_END as the hue
        // value, within 1e-6.
        assertEquals(KwTrackerSettings.WHITE_END, (float) field(group.getFilter(BeautyAdjustFilter.class), "hueValue"), 1e-6f);
        assertEquals(0.1f, (float) field(group.getFilter(EyeEnlargeFilter.class), "scaleValue"), 0f);

        // Tears down in reverse order of start(), pause before destroy.
        manager.onPause(activity);
        manager.onDestory(activity);
    }

    @Test
    public void switchStickerLoadsTheFolderAndNoStickerReleasesIt() throws Exception {
        StickerMgr stickerMgr = new StickerMgr();
        start(new KwTrackerManager(activity).setStickerMgr(stickerMgr));
        // Builds a one-frame sticker named cat under the sticker path. It has an 8x4 PNG in
        // frames/ and a config.json whose single item points at that folder with the same frame
        // size.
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
        // Loading runs on another thread. The loop polls every 20 ms, for up to 5 seconds, until
        // one sticker is present with all its bitmaps loaded. A timeout shows up in the asserts
        // below, not in the loop.
        long end = System.currentTimeMillis() + 5000;
        List<Sticker> stickers = stickerMgr.getCurrentStickers();
        while ((stickers.isEmpty() || !stickers.get(0).isBitmapLoadedAll()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            stickers = stickerMgr.getCurrentStickers();
        }
        assertEquals(1, stickers.size());
        // The filter and the texture are checked only after a draw, since the draw is what puts
        // the loaded sticker into the group.
        draw();
        assertNotNull(liveGroup().getFilter(StickerFilter.class));
        Sticker sticker = stickers.get(0);
        assertNotEquals(Sticker.NO_TEXTURE, sticker.getCurrentTexture());

        // After the switch to no sticker, the test sleeps 300 ms, then advances the main looper by
        // 2 seconds so any work posted there runs. Only the draw after that is checked for the
        // filter's removal and the unloaded bitmaps.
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
        // An NV21 frame takes width*height*3/2 bytes: a 64*48 = 3072 byte luma plane plus a
        // half-size interleaved chroma plane, 4608 bytes in all.
        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        // Filled with 0x55 so that any write-back shows up as a change.
        Arrays.fill(nv21, (byte) 0x55);
        KwYuvFrame frame = new KwYuvFrame(ByteBuffer.wrap(nv21), 64, 48, 0, 1);
        // A 10-byte buffer is far short of the 4608 bytes a 64x48 frame needs, so the call returns
        // the invalid-buffer code.
        assertEquals(KwRenderResult.RETCODE_INVALID_INPUT_BUFFER,
                manager.renderYuvFrame(new KwYuvFrame(ByteBuffer.wrap(new byte[10]), 64, 48, 0, 1)).getRetCode());
        // The first three valid frames are answered with IGNORE_FRAME and the buffer is left as it
        // was. Only the fourth call renders.
        for (int i = 0; i < 3; i++) {
            assertEquals(KwRenderResult.RETCODE_IGNORE_FRAME, manager.renderYuvFrame(frame).getRetCode());
            assertEquals(0x55, nv21[0]);
        }
        KwRenderResult result = manager.renderYuvFrame(frame);
        assertTrue(result.isRenderOK());
        // the read-back of a GL that draws nothing is black: Y 16, chroma 128
        assertEquals(16, nv21[0]);
        // The chroma plane starts at offset 64*48 = 3072, right after luma. The expected 128 is
        // cast because Java bytes are signed, so (byte) 128 is -128.
        assertEquals((byte) 128, nv21[64 * 48]);
    }

    @Test
    public void blendImageAndWaterMarkReachTheGroup() throws Exception {
        start(new KwTrackerManager(activity));
        RectF blendRect = new RectF(0.1f, 0.1f, 0.5f, 0.5f);
        RectF markRect = new RectF(0.7f, 0.8f, 0.95f, 0.95f);
        // Each setter takes an enable flag, a bitmap and a rect. After one draw, the blend filter
        // is expected in the group, and both settings hold a texture id other than -1 along with
        // the same rect that was passed in.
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
        // Tracks a blank 64x48 NV21 frame with a row stride of 64 and rotation 270. The result is
        // code 0 with no face, and the rotation 270 comes back as orientation 3.
        KwTrackResult result = manager.track(new byte[64 * 48 * 3 / 2], 64, 48, 64, 270, ImageFormat.NV21);
        assertEquals(0, result.getRetCode());
        assertFalse(result.isTrackedFace());
        assertEquals(3, result.getImageOrientation());
    }

    /**
     * Records the uniform locations asked for by name, the vec2 writes to them, and the thread of
     * each GL delete.
     */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * The list of uniform names doubles as a location table: a name's index is the location
         * handed out, so glUniform2fv can map a location back to its name. All three lists are
         * static and live across tests. Only vec2Writes and deleteThreads are cleared by the
         * tests, so uniform locations stay stable for the whole run.
         */
        static final CopyOnWriteArrayList<String> uniforms = new CopyOnWriteArrayList<>();
        static final List<String> vec2Writes = new CopyOnWriteArrayList<>();
        static final List<String> deleteThreads = new CopyOnWriteArrayList<>();

        /**
         * The first request for a name appends it, and later requests return the same index. The
         * program argument is ignored, so two programs asking for the same name share one
         * location.
         */
        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            uniforms.addIfAbsent(name);
            return uniforms.indexOf(name);
        }

        /**
         * Maps the location back to a name. Only locations handed out by glGetUniformLocation
         * above are valid here.
         */
        @Implementation
        protected static void glUniform2fv(int location, int count, float[] v, int offset) {
            vec2Writes.add(uniforms.get(location));
        }

        /**
         * This delete and the two below record only the calling thread's name. No GL object is
         * deleted.
         */
        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            deleteThreads.add(Thread.currentThread().getName());
        }

        @Implementation
        protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
            deleteThreads.add(Thread.currentThread().getName());
        }

        @Implementation
        protected static void glDeleteProgram(int program) {
            deleteThreads.add(Thread.currentThread().getName());
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RecordingGLES20.class)
    public void skinFilterGetsTheTexelStepInItsOwnUniform() {
        // Cleared because the static list is shared with the other test that uses this shadow.
        RecordingGLES20.vec2Writes.clear();
        start(new KwTrackerManager(activity));
        manager.setBeautyEnabled(true);
        draw();
        // The skin filter's vec2 write must go to the uniform named texelStep, and no vec2 write
        // may go to level.
        assertTrue(RecordingGLES20.vec2Writes.contains("texelStep"));
        assertFalse(RecordingGLES20.vec2Writes.contains("level"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RecordingGLES20.class)
    public void renderYuvFrameRebuildsItsFbosOnTheRenderThreadAndReleasesAllAtDestroy() throws Exception {
        start(new KwTrackerManager(activity));
        KwYuvFrame large = new KwYuvFrame(ByteBuffer.wrap(new byte[64 * 48 * 3 / 2]), 64, 48, 0, 1);
        // Four 64x48 frames. As in the earlier YUV test, the first three are ignored and the
        // fourth renders, so the renderer is set up at 64x48 before the size changes.
        for (int i = 0; i < 4; i++) {
            manager.renderYuvFrame(large);
        }
        // Deletes recorded during setup are dropped, so only those from the size change onward are
        // checked.
        RecordingGLES20.deleteThreads.clear();
        // A second onResume runs before the smaller frame. The 32x24 frame is then expected to
        // render on its first call rather than be ignored.
        manager.onResume(activity);
        byte[] nv21 = new byte[32 * 24 * 3 / 2];
        Arrays.fill(nv21, (byte) 0x55);
        KwYuvFrame small = new KwYuvFrame(ByteBuffer.wrap(nv21), 32, 24, 0, 1);
        assertTrue(manager.renderYuvFrame(small).isRenderOK());
        // black at the new size: its chroma plane starts right after its 32x24 luma plane
        assertEquals(16, nv21[0]);
        // Here the chroma plane starts at 32*24 = 768, in a buffer of 32*24*3/2 = 1152 bytes.
        assertEquals((byte) 128, nv21[32 * 24]);

        // The renderer is taken before onDestory so its fields can be checked once the GL executor
        // has finished.
        Object render = field(manager, "yuvFrameRender");
        manager.onDestory(activity);
        // Waits up to 5 seconds for the GL executor to terminate, which means its queued release
        // work has run before the fields are read.
        assertTrue(((ExecutorService) field(manager, "glExecutorService")).awaitTermination(5, TimeUnit.SECONDS));
        for (String name : new String[]{"eglCore", "nv21ToRgbaFBO", "rgbaToNv21FBO", "context"}) {
            assertNull(name, field(render, name));
        }
        // Once destroyed, the manager answers a frame with NO_WORK.
        assertEquals(KwRenderResult.RETCODE_NO_WORK, manager.renderYuvFrame(small).getRetCode());
        // There must be at least one delete, and every delete recorded since the size change must
        // have run on the thread named KwGLRenderThread.
        assertFalse(RecordingGLES20.deleteThreads.isEmpty());
        for (String thread : RecordingGLES20.deleteThreads) {
            assertEquals("KwGLRenderThread", thread);
        }
    }

    /**
     * Writes only config.json into a named folder under the sticker path. No frame images are
     * created.
     */
    private static void writeStickerConfig(String name, String json) throws Exception {
        File dir = new File(Config.getStickerPath(), name);
        dir.mkdirs();
        Files.write(new File(dir, "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A sticker with a sound and no frame folder; returns the sound's path. */
    private static String soundSticker(String name) throws Exception {
        // The config names a sound file, name.mp3, and an item whose frames folder is never
        // created.
        writeStickerConfig(name, "{\"soundName\":\"" + name + ".mp3\",\"itemList\":[{\"type\":0,\"facePos\":1,"
                + "\"frameFolder\":\"frames\",\"frameWidth\":8,\"frameHeight\":4}]}");
        // The returned path is where the sound sits, sticker path/name/name.mp3. No file is
        // written there; the test instead signals the load to the SoundPool shadow by this path.
        return Config.getStickerPath() + File.separator + name + File.separator + name + ".mp3";
    }

    /** Waits (bounded) until the current stickers are a non-empty list other than before. */
    private static List<Sticker> awaitOtherStickers(StickerMgr stickerMgr, List<Sticker> before) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        List<Sticker> now = stickerMgr.getCurrentStickers();
        while ((now.isEmpty() || now.equals(before)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            now = stickerMgr.getCurrentStickers();
        }
        return now;
    }

    @Test
    public void stickerSoundsAreReleasedOnSwitchResumedOnReturnAndLoadedAgainAfterNone() throws Exception {
        StickerMgr stickerMgr = new StickerMgr();
        start(new KwTrackerManager(activity).setStickerMgr(stickerMgr));
        // The manager's sound player is read once. Its soundPool field is read again later because
        // the player replaces the pool.
        Object sounds = field(manager, "soundPlayer");
        String bell = soundSticker("bell");
        String drum = soundSticker("drum");
        manager.switchSticker(new StickerConfig("bell"));
        List<Sticker> shown = awaitOtherStickers(stickerMgr, Collections.<Sticker>emptyList());
        // Robolectric's SoundPool shadow does not load files. notifyPathLoaded fires the load
        // callback for that path, after which the player must have played it.
        SoundPool bellPool = (SoundPool) field(sounds, "soundPool");
        shadowOf(bellPool).notifyPathLoaded(bell, true);
        assertTrue(shadowOf(bellPool).wasPathPlayed(bell));

        // paused in the background, playing again on return
        manager.onPause(activity);
        manager.onResume(activity);
        // The player's playing flag must be true after resume.
        assertTrue((boolean) field(sounds, "playing"));

        // another sound: the old pool is released
        manager.switchSticker(new StickerConfig("drum"));
        shown = awaitOtherStickers(stickerMgr, shown);
        // The first pool's internal state must equal the platform's PLAYER_STATE_RELEASED.
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, field(bellPool, "mState"));

        // no sticker, then the same sound again: it is loaded and played anew
        manager.switchSticker(StickerConfig.NO_STICKER);
        manager.switchSticker(new StickerConfig("drum"));
        awaitOtherStickers(stickerMgr, shown);
        // The pool is read afresh here, since the earlier one was released. The load of drum is
        // signalled to this new pool.
        SoundPool again = (SoundPool) field(sounds, "soundPool");
        assertNotNull(again);
        shadowOf(again).notifyPathLoaded(drum, true);
        assertTrue(shadowOf(again).wasPathPlayed(drum));
    }

    @Test
    public void noStickerDropsTheSetReleasesOneWithoutFramesAndPauseEndsTheParkedLoader() throws Exception {
        StickerMgr stickerMgr = new StickerMgr();
        start(new KwTrackerManager(activity).setStickerMgr(stickerMgr));
        // A sticker with one item whose frames folder does not exist, and no sound.
        writeStickerConfig("ghost", "{\"itemList\":[{\"type\":0,\"facePos\":1,"
                + "\"frameFolder\":\"frames\",\"frameWidth\":8,\"frameHeight\":4}]}");
        manager.switchSticker(new StickerConfig("ghost"));
        // The sticker manager still lists one sticker for it.
        assertEquals(1, awaitOtherStickers(stickerMgr, Collections.<Sticker>emptyList()).size());

        manager.switchSticker(StickerConfig.NO_STICKER);
        // Polls every 20 ms, for up to 2 seconds, until the current list empties.
        long end = System.currentTimeMillis() + 2000;
        while (!stickerMgr.getCurrentStickers().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(stickerMgr.getCurrentStickers().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        draw(); // the ghost sticker is released here

        // The sticker manager's loader thread. The test waits up to 2 seconds for it to reach
        // WAITING, then onPause must end it: after a join of up to 2 seconds it is no longer
        // alive.
        Thread loader = (Thread) field(stickerMgr, "loadStickerThread");
        end = System.currentTimeMillis() + 2000;
        while (loader.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        manager.onPause(activity);
        loader.join(2000);
        assertFalse(loader.isAlive());
    }
}
