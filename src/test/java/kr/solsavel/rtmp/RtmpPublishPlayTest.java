package kr.solsavel.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import kr.solsavel.capture.AudioCapture;
import kr.solsavel.capture.VideoCapture;
import kr.solsavel.common.Codec_t;
import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.GlobalContext;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.MediaType;
import kr.solsavel.common.PacketBuffer;
import kr.solsavel.common.PacketBufferAllocator;
import kr.solsavel.player.LivePlayer;
import kr.solsavel.transport.SocketTransport;
import kr.solsavel.transport.SocketTransportEventListener;
import kr.solsavel.transport.TransportArgs;

/** Publishes camera and microphone through nginx-rtmp and plays the stream back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RtmpPublishPlayTest.OpenedCamera.class, RtmpPublishPlayTest.EncoderKeyFrames.class})
public class RtmpPublishPlayTest {
    private static final int WIDTH = 320, HEIGHT = 240, FPS = 15;
    // SPS and PPS of a 320x240 Baseline stream
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0d, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] START = {0, 0, 0, 1};

    /** The camera the capture thread opened, so the test can hand it preview frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        static volatile Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            camera = ShadowCamera.open(cameraId);
            return camera;
        }
    }

    /** Like a device encoder, flags outputs that hold an IDR slice as key frames. */
    @Implements(MediaCodec.class)
    public static class EncoderKeyFrames extends ShadowMediaCodec {
        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0) {
                ByteBuffer out = getBuffer(false, index);
                if (out.limit() > 4 && out.get(0) == 0 && out.get(1) == 0 && out.get(2) == 0 && out.get(3) == 1
                        && (out.get(4) & 0x1f) == 5)
                    info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            return index;
        }
    }

    private static byte[] bytes(ByteBuffer in) {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    /**
     * Asserts that got holds units of expected in their order. The player drops what it has queued
     * when a decoder starts (LivePlayer.startDecoder), so one gap is allowed.
     */
    private static void assertInOrder(List<byte[]> expected, List<byte[]> got) {
        int at = -1, gaps = -1;
        for (byte[] unit : got) {
            int next = at + 1;
            while (next < expected.size() && !Arrays.equals(expected.get(next), unit)) next++;
            assertTrue("unit " + (at + 1) + " not produced by the encoder in this order", next < expected.size());
            if (next != at + 1) gaps++;
            at = next;
        }
        assertTrue(gaps + " gaps", gaps <= 1);
    }

    /** A loopback port nothing listens on now. */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Process startNginx(File dir, int port) throws Exception {
        dir.mkdirs();
        new File(dir, "error.log").delete();
        File conf = new File(dir, "nginx.conf");
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off;\nmaster_process off;\npid nginx.pid;\nerror_log error.log debug;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { access_log off; server { listen 127.0.0.1:" + port + "; ack_window 16384;\n"
                + "application live { live on; } } }\n").getBytes(StandardCharsets.UTF_8));
        Process nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", dir.getAbsolutePath() + "/",
                "-c", conf.getAbsolutePath(), "-e", "error.log")
                .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
        long until = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return nginx;
            } catch (IOException e) {
                if (System.currentTimeMillis() > until) {
                    nginx.destroy();
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void publishedCameraAndMicPlayBackFromNginx() throws Exception {
        // the device: a back camera, an H.264 and an AAC encoder, and their decoders
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT);
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        for (boolean encoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "test.avc.encoder" : "test.avc.decoder").setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(avc).setIsEncoder(encoder)
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                            .build())
                    .build());
        }
        List<byte[]> encodedVideo = Collections.synchronizedList(new ArrayList<>());
        List<byte[]> encodedAudio = Collections.synchronizedList(new ArrayList<>());
        List<byte[]> decodedVideo = Collections.synchronizedList(new ArrayList<>());
        List<byte[]> decodedAudio = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 64 * 1024,
                (in, out) -> {
                    byte[] frame = bytes(in);
                    byte[] unit;
                    if (encodedVideo.isEmpty()) {
                        unit = cat(START, SPS, START, PPS);
                    } else {
                        // an IDR every FPS frames; the slice carries luma bytes of the frame
                        boolean idr = encodedVideo.size() % FPS == 1;
                        byte[] slice = new byte[idr ? 3000 : 600];
                        slice[0] = (byte) (idr ? 0x65 : 0x41);
                        for (int i = 1; i < slice.length; i++) slice[i] = (byte) (frame[i % 64] | 1);
                        unit = cat(START, slice);
                    }
                    encodedVideo.add(unit);
                    out.put(unit);
                }));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 4096,
                (in, out) -> {
                    byte[] pcm = bytes(in);
                    // AAC LC, 44100 Hz, mono, then one frame per buffer made from its samples
                    byte[] unit = encodedAudio.isEmpty() ? new byte[]{0x12, 0x08}
                            : cat(ByteBuffer.allocate(4).putInt(encodedAudio.size()).array(), Arrays.copyOf(pcm, 200));
                    encodedAudio.add(unit);
                    out.put(unit);
                }));
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(256 * 1024, 16,
                (in, out) -> {
                    decodedVideo.add(bytes(in));
                    out.put(new byte[16]);
                }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64 * 1024, 4096,
                (in, out) -> {
                    decodedAudio.add(bytes(in));
                    out.put(new byte[4096]);
                }));
        int[] audioReads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // 2048 samples (44100 Hz mono) per read, returned once their time has passed; each read
                // is twice the encoder's input buffer, so it goes to the encoder in two parts
                try {
                    Thread.sleep(46);
                } catch (InterruptedException e) {
                    return 0;
                }
                audioReads[0]++;
                for (int i = 0; i < 4096; i++) buffer.put(i, (byte) (audioReads[0] * 31 + i * 7 | 1));
                return 4096;
            }
        });

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalContext.mainActivity = activity;
        GlobalContext.context = RuntimeEnvironment.getApplication();

        int port = freePort();
        File dir = new File("target/nginx-rtmp");
        Process nginx = startNginx(dir, port);
        String url = "rtmp://127.0.0.1:" + port + "/live/k1";
        RtmpToPlayerProxy player = new RtmpToPlayerProxy();
        CaptureToRtmpProxy publisher = null;
        try {
            SurfaceView playView = new SurfaceView(activity);
            playView.setLayoutParams(new ViewGroup.LayoutParams(WIDTH, HEIGHT));
            player.playbackSurface(playView);
            player.playbackSurfaceRect(new Rect(0, 0, 640, 480));
            player.rtmpUri(url);
            player.play();

            publisher = new CaptureToRtmpProxy(RuntimeEnvironment.getApplication());
            publisher.rtmpUri(url);
            publisher.previewSurface(new SurfaceView(activity));
            publisher.videoWidth(WIDTH);
            publisher.videoHeight(HEIGHT);
            publisher.videoFramerate(FPS);
            publisher.videoKeyframeInterval(1);
            publisher.videoBitrate(500000);
            publisher.audioSampleRate(44100);
            publisher.audioBitrate(64000);
            publisher.isStreaming(true);

            // camera frames (YV12) at the preview rate until the player has had two seconds of them
            long begin = System.currentTimeMillis();
            byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
            for (int n = 0; decodedVideo.size() < 2 * FPS || decodedAudio.size() < 40; n++) {
                assertTrue("playback timed out", n < 10 * FPS);
                Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) (n * 8));
                for (int i = 0; i < 64; i++) frame[i] = (byte) (n + i);
                Camera camera = OpenedCamera.camera;
                if (camera != null) shadowOf(camera).invokePreviewCallback(frame.clone());
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(Math.max(0, begin + (n + 1) * 1000L / FPS - System.currentTimeMillis()));
            }
            publisher.isStreaming(false);

            // video: access units as encoded, key frames with the SPS and PPS in front
            List<byte[]> expected = new ArrayList<>();
            for (byte[] unit : encodedVideo.subList(1, encodedVideo.size()))
                expected.add((unit[4] & 0x1f) == 5 ? cat(START, SPS, START, PPS, unit) : unit);
            List<byte[]> video = new ArrayList<>(decodedVideo);
            assertEquals(7, video.get(0)[4] & 0x1f);
            assertInOrder(expected, video);

            // audio: the encoder's AAC frames, each in an ADTS frame
            List<byte[]> aac = new ArrayList<>();
            for (byte[] adts : new ArrayList<>(decodedAudio)) {
                assertEquals(0xfff1, ((adts[0] & 0xff) << 8) | (adts[1] & 0xff));
                assertEquals(adts.length, ((adts[3] & 3) << 11) | ((adts[4] & 0xff) << 3) | ((adts[5] & 0xff) >> 5));
                aac.add(Arrays.copyOfRange(adts, 7, adts.length));
            }
            assertInOrder(encodedAudio.subList(1, encodedAudio.size()), aac);

            // the server goes away: the player notices the closed connection and starts over
            boolean[] restarting = {false};
            player.addEventListener(new RtmpToPlayerProxy.EventListener() {
                @Override public void onStarted() {}
                @Override public void onStopped() {}
                @Override public void onError(String message) {}
                @Override public void onRestart(boolean success) {
                    restarting[0] |= !success;
                }
            });
            nginx.destroy();
            nginx.waitFor();
            for (long until = System.currentTimeMillis() + 5000; !restarting[0]; Thread.sleep(20)) {
                assertTrue("no reconnect", System.currentTimeMillis() < until);
                shadowOf(Looper.getMainLooper()).idle();
            }
            player.stop();

            // what the server was told: the application's URL, a live-or-recorded play start, and an
            // acknowledgement once the player had received the 16 KB window the server set
            String log = new String(Files.readAllBytes(new File(dir, "error.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("tc_url='rtmp://127.0.0.1:" + port + "/live'"));
            assertTrue(log.contains("play: name='k1' args='' start=-2000"));
            assertTrue(log.contains("receive ack seq="));
        } finally {
            if (publisher != null) publisher.close();
            player.close();
            nginx.destroy();
            nginx.waitFor();
        }
    }

    @Test
    public void microphoneTimestampsFollowTheClockAfterAStall() throws Exception {
        // 1024 samples (44100 Hz mono) per read, once their time has passed; the 50th read comes
        // 300 ms late, so the byte count falls behind the clock and the capture resyncs
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(++reads[0] == 50 ? 323 : 23);
                } catch (InterruptedException e) {
                    return 0;
                }
                return 2048;
            }
        });
        GlobalContext.context = RuntimeEnvironment.getApplication();
        // how far each buffer's end time is from the clock when the buffer arrives
        List<Long> gaps = Collections.synchronizedList(new ArrayList<>());
        AudioCapture capture = new AudioCapture(null);
        capture.setEventListener(new MediaEventListener() {
            @Override public void onNewStream(int streamIndex, MediaType mediaType) {}
            @Override public void onNewSample(PacketBuffer data) {
                gaps.add(data.Pts + data.ActualSize() * 1000L / 2 / 44100 - System.currentTimeMillis());
            }
        });
        capture.startCapture();
        try {
            Thread.sleep(4000);
        } finally {
            capture.stopCapture();
        }
        assertTrue(gaps.size() + " buffers", gaps.size() > 90);
        for (long gap : new ArrayList<>(gaps))
            assertTrue("buffer time off the clock by " + gap + " ms", Math.abs(gap) < 700);
    }

    @Test
    public void cameraFrameLargerThanTheEncoderInputReachesItWhole() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // input buffers of 64 KB, less than a 320x240 frame (115200 bytes)
        List<byte[]> inputs = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 1024,
                (in, out) -> inputs.add(bytes(in))));
        GlobalContext.context = RuntimeEnvironment.getApplication();
        OpenedCamera.camera = null;
        VideoCapture capture = new VideoCapture();
        capture.width(WIDTH);
        capture.height(HEIGHT);
        capture.framerate(FPS);
        capture.startCapture();
        capture.startEncoding();
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < WIDTH * HEIGHT; i++) frame[i] = (byte) (i / 7);
        try {
            for (int n = 0; inputs.size() < 2; n++) {
                assertTrue("no frame reached the encoder", n < 3 * FPS);
                Camera camera = OpenedCamera.camera;
                if (camera != null) shadowOf(camera).invokePreviewCallback(frame.clone());
                Thread.sleep(1000 / FPS);
            }
        } finally {
            capture.stopCapture();
        }
        // the frame in two parts, each as large as it is: first the buffer's worth of luma, then the rest
        assertArrayEquals(Arrays.copyOf(frame, 64 * 1024), inputs.get(0));
        assertEquals(WIDTH * HEIGHT * 3 / 2 - 64 * 1024, inputs.get(1).length);
        assertArrayEquals(Arrays.copyOfRange(frame, 64 * 1024, WIDTH * HEIGHT),
                Arrays.copyOf(inputs.get(1), WIDTH * HEIGHT - 64 * 1024));
    }

    @Test
    public void playerDecodesStreamsAsTheirTypesDescribeThem() throws Exception {
        // H.264 whose SPS and PPS come only in the configuration record, and 5.1 AAC at 48 kHz
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT)).setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        List<byte[]> parameterSets = Collections.synchronizedList(new ArrayList<>());
        List<byte[]> decodedVideo = Collections.synchronizedList(new ArrayList<>());
        List<byte[]> decodedAudio = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        for (String key : new String[]{"csd-0", "csd-1"})
                            if (format.containsKey(key)) parameterSets.add(bytes(format.getByteBuffer(key).duplicate()));
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decodedVideo.add(bytes(in));
                        out.put(new byte[16]);
                    }
                }));
        // 1024 samples of 6 channels per frame; the device's smallest track buffer is one such frame
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64 * 1024, 12288,
                (in, out) -> {
                    decodedAudio.add(bytes(in));
                    out.put(new byte[12288]);
                }));
        ShadowAudioTrack.setMinBufferSize(12288);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalContext.mainActivity = activity;
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.allocator = new PacketBufferAllocator(51200, 10);
        MediaType video = new MediaType();
        video.ContentType = ContentType_t.Video;
        video.CodecId = Codec_t.H264;
        video.Width = WIDTH;
        video.Height = HEIGHT;
        video.CodecPrivateData = cat(new byte[]{1, SPS[1], SPS[2], SPS[3], (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length},
                SPS, new byte[]{1, 0, (byte) PPS.length}, PPS);
        MediaType audio = new MediaType();
        audio.ContentType = ContentType_t.Audio;
        audio.CodecId = Codec_t.AAC;
        audio.SampleRate = 48000;
        audio.Channels = 6;
        audio.CodecPrivateData = new byte[]{0x11, (byte) 0xb0};
        SurfaceView view = new SurfaceView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        LivePlayer player = new LivePlayer(view, new Rect(0, 0, 640, 480));
        try {
            player.onNewStream(0, video);
            player.onNewStream(1, audio);
            long begin = System.currentTimeMillis();
            for (int n = 0; decodedVideo.isEmpty() || decodedAudio.isEmpty(); n++) {
                assertTrue(decodedVideo.size() + " video and " + decodedAudio.size() + " audio frames decoded", n < 100);
                byte[] slice = new byte[600];
                slice[0] = 0x65;
                PacketBuffer frame = new PacketBuffer(cat(START, slice));
                PacketBuffer aac = new PacketBuffer(new byte[300]);
                aac.StreamIndex = 1;
                frame.KeyFrame = aac.KeyFrame = true;
                frame.Dts = frame.Pts = aac.Dts = aac.Pts = System.currentTimeMillis() - begin;
                player.onNewSample(frame);
                player.onNewSample(aac);
                Thread.sleep(40);
            }
        } finally {
            player.close();
        }
        // the decoder had the parameter sets, each behind a start code as codec-specific data must be
        assertEquals(2, parameterSets.size());
        assertArrayEquals(cat(START, SPS), parameterSets.get(0));
        assertArrayEquals(cat(START, PPS), parameterSets.get(1));
    }

    @Test
    public void packetBufferAppendsASliceAndFlushesWithoutAllocator() {
        // parameter sets sliced out of a received segment, into a buffer made from an array
        ByteBuffer segment = ByteBuffer.wrap(cat(START, SPS, PPS));
        segment.position(START.length);
        PacketBuffer pb = new PacketBuffer(new byte[64]);
        pb.ActualSize(0);
        assertTrue(pb.Append(segment.slice()));
        assertArrayEquals(cat(SPS, PPS), bytes(pb.Buffer().duplicate()));

        // the SPS read, the PPS kept at the front
        pb.Position(SPS.length);
        pb = pb.Flush();
        assertEquals(0, pb.Position());
        assertArrayEquals(PPS, bytes(pb.Buffer()));
    }

    @Test
    public void publisherEncodesChunkHeadersAndVideoTagsAndWaitsForWholeHeaders() throws Exception {
        CaptureToRtmpProxy publisher = new CaptureToRtmpProxy(RuntimeEnvironment.getApplication());
        try {
            // no audio capture before streaming: not muted
            assertFalse(publisher.isMute());

            // video tags: frame type 1 for a key frame, 2 for an inter frame, then codec 7
            for (boolean key : new boolean[]{true, false}) {
                RtmpMessageMedia video = new RtmpMessageMedia(7, 1, 0, key);
                video.ChunkStreamId = 4;
                video.MediaData = new PacketBuffer(new byte[5 + 8]);
                PacketBuffer chunk = video.ToRtmpChunk(128);
                assertEquals(key ? 0x17 : 0x27, chunk.Buffer().get(12));
                chunk.Release();
            }

            // chunk stream 64 takes the two-byte id form, a timestamp past 24 bits the extended field
            RtmpChunkHeader header = new RtmpChunkHeader();
            header.ChunkStreamId = 64;
            header.Format = 0;
            header.Timestamp = 0x1000000;
            header.MessageLength = 9;
            header.MessageType = 9;
            header.MessageStreamId = 1;
            PacketBuffer out = header.ToPacketBuffer(new PacketBuffer(ByteBuffer.allocate(32)));
            out.Position(0);
            byte[] encoded = bytes(out.Buffer());
            assertEquals(2 + 11 + 4, encoded.length);

            // it arrives in pieces after a one-byte header (format 3, chunk stream 4): each
            // incomplete header leaves the buffer where it starts
            PacketBuffer received = new PacketBuffer(ByteBuffer.allocate(32));
            received.ActualSize(0);
            received.Append(new byte[]{(byte) 0xC4, encoded[0]});
            assertEquals(4, RtmpChunkHeader.Decode(received).ChunkStreamId);
            assertNull(RtmpChunkHeader.Decode(received));
            received.Append(encoded, 1, encoded.length - 5);
            assertNull(RtmpChunkHeader.Decode(received));
            assertEquals(1, received.Position());
            received.Append(encoded, encoded.length - 4, 4);
            RtmpChunkHeader decoded = RtmpChunkHeader.Decode(received);
            assertEquals(0, decoded.Format);
            assertEquals(64, decoded.ChunkStreamId);
            assertEquals(0x1000000, decoded.Timestamp);
            assertEquals(9, decoded.MessageLength);
            assertEquals(1 + encoded.length, received.Position());
        } finally {
            publisher.close();
        }
    }

    @Test
    public void transportSendsALargePacketWholeWhenTheSocketBufferFills() throws Exception {
        byte[] data = new byte[8 << 20];
        new Random(26).nextBytes(data);
        SocketTransport transport = new SocketTransport();
        CountDownLatch connected = new CountDownLatch(1);
        transport.addSocketTransportEventListener(new SocketTransportEventListener() {
            @Override public void onConnected(TransportArgs args) {
                connected.countDown();
            }
            @Override public void onReceived(TransportArgs args) {}
            @Override public void onSent(TransportArgs args) {}
            @Override public void onDisconnected(TransportArgs args) {}
        });
        transport.initialize();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
            transport.connect(address);
            try (Socket peer = server.accept()) {
                assertTrue(connected.await(5, TimeUnit.SECONDS));
                transport.send(address, new PacketBuffer(data));
                // the peer reads late, so the packet goes out in several writes
                Thread.sleep(200);
                peer.setSoTimeout(5000);
                byte[] got = new byte[data.length];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertArrayEquals(data, got);
            }
        } finally {
            transport.uninitialize();
        }
    }

    @Test
    public void playerWithCredentialsInItsUrlPlaysAfterAnotherPlayerAndAPublisherClose() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalContext.mainActivity = activity;
        int port = freePort();
        File dir = new File("target/nginx-rtmp");
        Process nginx = startNginx(dir, port);
        RtmpToPlayerProxy other = new RtmpToPlayerProxy();
        RtmpToPlayerProxy player = new RtmpToPlayerProxy();
        CaptureToRtmpProxy publisher = new CaptureToRtmpProxy(activity);
        try {
            other.close();
            publisher.close();
            SurfaceView playView = new SurfaceView(activity);
            playView.setLayoutParams(new ViewGroup.LayoutParams(WIDTH, HEIGHT));
            player.playbackSurface(playView);
            player.playbackSurfaceRect(new Rect(0, 0, 640, 480));
            // the password "p%ss+1", percent-encoded in the URL
            player.rtmpUri("rtmp://viewer:p%25ss+1@127.0.0.1:" + port + "/live/k2");
            player.play();
            File log = new File(dir, "error.log");
            for (long until = System.currentTimeMillis() + 5000;
                    !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("play: name='k2'");
                    Thread.sleep(50)) {
                assertTrue("no play command", System.currentTimeMillis() < until);
            }
        } finally {
            player.close();
            nginx.destroy();
            nginx.waitFor();
        }
    }

    @Test
    public void stopFromTheStartedListenerReturns() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalContext.mainActivity = activity;
        int port = freePort();
        RtmpToPlayerProxy player = new RtmpToPlayerProxy();
        player.playbackSurface(new SurfaceView(activity));
            player.playbackSurfaceRect(new Rect(0, 0, 640, 480));
        player.rtmpUri("rtmp://127.0.0.1:" + port + "/live/k3");
        // a listener that stops playback once it has started, while the worker loop is waiting
        // for the lock that play holds
        player.addEventListener(new RtmpToPlayerProxy.EventListener() {
            @Override public void onStarted() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                player.stop();
            }
            @Override public void onStopped() {}
            @Override public void onError(String message) {}
            @Override public void onRestart(boolean success) {}
        });
        Thread playing = new Thread(player::play);
        playing.setDaemon(true);
        playing.start();
        playing.join(5000);
        assertFalse("stop did not return", playing.isAlive());
        player.close();
    }
}
