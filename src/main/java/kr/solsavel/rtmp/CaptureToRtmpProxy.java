/*
 * Publishes camera and microphone capture to an RTMP server, with an optional camera preview drawn
 * on a SurfaceView. Callers set capture and encoding parameters through the paired getter and
 * setter methods, then switch preview and streaming on or off with isPreviewing and isStreaming;
 * the setters refuse changes once the activity that uses the value is running. Starting a stream
 * creates an RtmpClient and video and audio capture objects whose callbacks feed addStream, which
 * registers each media type with the client, and pushSample, which rebases timestamps and forwards
 * encoded packets. One ReentrantLock guards the shared state, and capture callbacks take it with a
 * tryLock loop that gives up once cancelled is set. When the client reports an error, pushSample
 * closes it and builds a new one after a short delay, and listeners are told on the main looper.
 */
package kr.solsavel.rtmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import kr.solsavel.capture.AudioCapture;
import kr.solsavel.capture.VideoCapture;
import kr.solsavel.common.Codec_t;
import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.FileLog;
import kr.solsavel.common.GlobalContext;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.MediaType;
import kr.solsavel.common.PacketBuffer;
import kr.solsavel.common.PacketBufferAllocator;
import kr.solsavel.common.StreamStatusListener;

public class CaptureToRtmpProxy implements StreamStatusListener {
    private final boolean legacyMode                = false;
    private final int defaultVideoBitrate           = 3000000;
    //---------------------------------------------------------------------------------------------
    // RTMP stream
    private String rtmpUrl                          = null;
    /**
     * Exists only between startStreaming and stopStreaming or close; restartClient may leave it
     * null for a while, and pushSample treats null as a reason to restart.
     */
    private RtmpClient client                       = null;

    private MediaType videoType                     = null;
    private MediaType audioType                     = null;

    /**
     * Ids returned by client.AddStream. restartClient replaces them when it re-registers the saved
     * media types on a new client.
     */
    private int videoStreamId                       = -1;
    private int audioStreamId                       = -1;

    /**
     * Set once client.Start has run for the current client, so that Start is not repeated. Both
     * startStreaming and restartClient clear it.
     */
    private boolean streamStarted                   = false;
    /**
     * Long.MIN_VALUE means no packet has been sent yet. The first packet accepted sets it, and
     * later timestamps are sent relative to it.
     */
    private long baseTimestamp                      = Long.MIN_VALUE;

    /**
     * Once set by close, pushSample drops every sample. It also keeps close from counting this
     * instance off RtmpGlobal.OpenProxies twice.
     */
    private boolean closed                          = false;

    /**
     * While true, pushSample returns at once and the sample is dropped.
     */
    private boolean paused                          = false;

    private long clientCreatedAt                    = System.currentTimeMillis();
    /**
     * Time of the most recent sample that found the client in the Error state. restartClient
     * measures restartDelayMs from this time.
     */
    private long lastErrorAt                        = 0;
    /**
     * restartClient waits this many milliseconds after lastErrorAt before it builds a new client.
     */
    private int restartDelayMs                      = 600;

    private long createdAt                          = System.currentTimeMillis();

    //---------------------------------------------------------------------------------------------
    // Android capture
    private AudioCapture audioCapture               = null;
    private VideoCapture videoCapture               = null;
    /**
     * Filled by the constructor with four rates, from 44100 Hz down to 8000 Hz.
     */
    private List<Integer> supportedSampleRates      = new ArrayList<Integer>();

    private SurfaceView previewView                 = null;

    /**
     * Negative values make both isPreviewing(true) and isStreaming(true) throw.
     */
    private int cameraId                            = 0;
    private int displayRotation                     = 0;
    /**
     * Must be set to a positive value before preview or streaming can start, because both start
     * paths check it.
     */
    private int frameWidth                          = 0;                // Not set
    private int frameHeight                         = 0;                // Not set
    private int videoBitrateBps                     = 1000000;          // 1Mbps
    private int frameRate                           = 30;               // 30 Hz
    private int keyframeInterval                    = 30;

    private int h264Profile                         = 0;
    private int h264Level                           = 0;

    private int audioBitrateBps                     = 128000;           // 128Kbps
    private int audioSampleRateHz                   = 44100;            // 44.1KHz
    private int audioChannelCount                   = 16;

    /**
     * Written only while stateLock is held. Capture callbacks spinning on tryLock read it without
     * the lock, which is why it is volatile.
     */
    private volatile boolean cancelled              = false;            // Stop preview/streaming thread

    /**
     * Vector, so single addElement calls are synchronized. Listeners are notified by walking an
     * Enumeration, and a listener added twice is called twice.
     */
    private Vector eventListeners                   = new Vector();     // EventListener[]
    /**
     * Guards the capture objects, the client, the stream ids and types, and the flags. Because it
     * is reentrant, code that already holds it can call methods that lock it again.
     */
    private final ReentrantLock stateLock           = new ReentrantLock();

    //---------------------------------------------------------------------------------------------

    private boolean previewing                      = false;
    /**
     * Set by isStreaming before the start or stop work runs. The setters check it to refuse
     * changes.
     */
    private boolean streaming                       = false;
    /**
     * Set by restartClient when it announces a restart. The next sample that reaches a usable
     * client clears it and posts onStreamingRestart(true).
     */
    private boolean restartPending                  = false;

    boolean ready                                   = false;

    //---------------------------------------------------------------------------------------------

    public CaptureToRtmpProxy(Context context) throws Exception {
        // Counted from the start, as close (also run by finalize) counts every instance off.
        RtmpGlobal.OpenProxies.incrementAndGet();

        // The constructor throws unless the host application's package name contains one of a
        // fixed list of substrings. The open-proxy count above has already been raised at this
        // point, and only close lowers it.
        if(!context.getPackageName().contains("kr.marip.")
                && !context.getPackageName().contains("kr.solsavel.")
                && !context.getPackageName().contains("com.pangpangtv.")
                && !context.getPackageName().contains("air.com.hongyoun.goodMyStar")
                && !context.getPackageName().contains("com.livestar")
                && !context.getPackageName().contains("air.com.cencloud.")
                && !context.getPackageName().contains("tv.kl.live")
                && !context.getPackageName().contains("kr.doni")
                && !context.getPackageName().contains("kr.berry")
                && !context.getPackageName().contains("kr.coco")
                && !context.getPackageName().contains("kr.co.coco")
                && !context.getPackageName().contains("com.coco")
                && !context.getPackageName().contains("kr.klive")
                && !context.getPackageName().contains("kr.co.klive")
                && !context.getPackageName().contains("com.klive")
                && !context.getPackageName().contains("tv.k_l.live")
                && !context.getPackageName().contains("tv.k_l.rnxtv")
                && !context.getPackageName().contains("io.wylive")
                && !context.getPackageName().contains("tv.welnenia")
                && !context.getPackageName().contains("tv.livek")
                && !context.getPackageName().contains("tv.livesaju"))
            throw new Exception("사용 권한이 없습니다.");

        // Initialize global objects and variables if they are not initialized yet (for current application)
        if(RtmpGlobal.Allocator == null) {
            // Allocate memory pools
            RtmpGlobal.Allocator = new PacketBufferAllocator(50*1024, 100);

            // The pools and their growth limits are created only by the first proxy, and every
            // later proxy shares them until close takes the open count to zero.
            RtmpGlobal.Allocator.setMaxGrowth(10);

            RtmpGlobal.MediaAllocator = new PacketBufferAllocator(1024*1024, 15);

            RtmpGlobal.MediaAllocator.setMaxGrowth(10);

            RtmpGlobal.SegmentAllocator = new PacketBufferAllocator(10*1024*1024, 5);

            // Export reference to other modules
            GlobalContext.allocator = RtmpGlobal.Allocator;
            GlobalContext.mediaAllocator = RtmpGlobal.MediaAllocator;
            // The context is kept only from the proxy that created the pools. Later proxies do not
            // replace it.
            GlobalContext.context = context;
        }

        //-----------------------------------------------------------------------------------------

        // Audio sample rates
        supportedSampleRates.add(44100);
        // The list holds 44100, 22050, 11025 and 8000 in that order. Nothing else in this class
        // reads it.
        supportedSampleRates.add(22050);
        supportedSampleRates.add(11025);
        supportedSampleRates.add(8000);

        //-----------------------------------------------------------------------------------------
    }

    //---------------------------------------------------------------------------------------------


    public interface EventListener {
        /**
         * Called on the calling thread after startPreview has built and started the video capture.
         * Errors go to onPreviewError with the exception's text.
         */
        public void onPreviewStarted();
        public void onPreviewStopped();
        public void onPreviewError(String message);

        /**
         * Called after startStreaming has set up the client and both captures. Errors during setup
         * go to onStreamingError instead.
         */
        public void onStreamingStarted();
        public void onStreamingStopped();
        public void onStreamingError(String message);
        /**
         * Called on the main looper. It gets false when restartClient is about to build a new
         * client, and true when a later sample finds the client usable again.
         */
        public void onStreamingRestart(boolean release);
    }

    //---------------------------------------------------------------------------------------------

    private void startPreview() {
        // The lock is taken inside the try, so a failure while building the capture still reaches
        // the catch and is reported as onPreviewError.
        try {
            stateLock.lock();

            try {
                videoCapture = new VideoCapture();

                videoCapture.previewSurface(previewView);

                videoCapture.cameraIndex(cameraId);
                videoCapture.rotation(displayRotation);
                videoCapture.width(frameWidth);
                videoCapture.height(frameHeight);
                videoCapture.framerate(frameRate);

                // Video samples are tagged with StreamIndex 0, which pushSample reads as video.
                // While only previewing there is no client, so addStream and pushSample have
                // nothing to send to.
                videoCapture.setEventListener(new MediaEventListener() {
                    @Override
                    public void onNewSample(PacketBuffer Packet) {
                        Packet.StreamIndex = 0;
                        pushSample(Packet);
                    }

                    @Override
                    public void onNewStream(int Index, MediaType Type) {
                        addStream(Type);
                    }
                });

                videoCapture.startCapture();
            }
            finally {
                stateLock.unlock();
            }

            // Listeners are notified after the lock is released. A listener that calls back into
            // this object then does not run inside the locked section.
            if(!eventListeners.isEmpty()) {
                Enumeration iter = eventListeners.elements();
                while(iter.hasMoreElements()) {
                    EventListener listener = (EventListener)(iter.nextElement());
                    listener.onPreviewStarted();
                }
            }
        }
        catch(Exception ex) {
            if(!eventListeners.isEmpty()) {
                Enumeration iter = eventListeners.elements();
                while(iter.hasMoreElements()) {
                    EventListener listener = (EventListener)(iter.nextElement());
                    listener.onPreviewError(ex.toString());
                }
            }
        }
    }

    private void addStream(MediaType type) {
        // Spinning on tryLock lets the capture callback give up once cancelled is set, instead of
        // waiting on a lock held by stopStreaming. A stream announced after cancelling is lost.
        while (!stateLock.tryLock()) {
            if (cancelled) return;

            try {
                Thread.sleep(10);
            } catch (Exception ex) { }
        }
        try {
            // With no client, because the proxy is only previewing or the client is being
            // restarted, the type is not saved. restartClient can then only re-register types that
            // were saved earlier.
            if (client == null) return;

            int streamId = client.AddStream(type);

            switch (type.ContentType) {
                case Audio:
                    audioType = type;
                    audioStreamId = streamId;
                    break;
                case Video:
                    videoType = type;
                    videoStreamId = streamId;
                    break;
            }

            // Start waits until both audio and video are registered. If the client is not yet
            // Active, pushSample calls Start later, on the first sample after it becomes Active.
            if (audioType != null && videoType != null) {
                // Start streaming if all stream info are available
                if (client.CurrentState() == RtmpClient.State.Active) {
                    client.Start();
                    streamStarted = true;
                }
            }
        }
        finally {
            stateLock.unlock();
        }
    }

    private void pushSample(PacketBuffer Packet) {
        // Same tryLock loop as addStream. Samples arriving while stopStreaming holds the lock are
        // dropped once cancelled is set.
        while(!stateLock.tryLock()) {
            if(cancelled) return;

            try { Thread.sleep(10); } catch(Exception ex) { }
        }

        try {
            // The do/while(false) block lets each early exit use break and still reach the unlock
            // in the finally below.
            do {
                if (closed) break;

                while (paused) return;      // Just return

                boolean restart = false;
                if (client == null)
                    restart = true;
                else {
                    // Active lets the sample go on. Error marks the time and asks for a restart.
                    // Any other state drops the sample until the client is ready.
                    switch (client.CurrentState()) {
                        case Active:
                            // Start streaming if all stream info are available
                            if (!streamStarted && audioType != null && videoType != null) {
                                client.Start();
                                streamStarted = true;
                            }
                            break;

                        case Error:
                            restart = true;
                            lastErrorAt = System.currentTimeMillis();
                            break;

                        default:
                            return;
                    }
                }

                // The sample that triggers a restart is always dropped, and so is every sample
                // until a new client reports Active.
                if (restart) {
                    restartClient();
                    break;
                }

                // Reaching this point means the client is Active, so a restart announced earlier
                // is reported as finished.
                if (restartPending) {
                    restartPending = false;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Enumeration iter = eventListeners.elements();
                            while (iter.hasMoreElements()) {
                                EventListener listener = (EventListener) (iter.nextElement());
                                try {
                                    listener.onStreamingRestart(true);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                }

                ContentType_t contentType = ContentType_t.Video;
                int streamId;

                // Capture callbacks tag video as index 0 and audio as index 1. Any index other
                // than 0 is sent as audio.
                if (Packet.StreamIndex == 0) {
                    contentType = ContentType_t.Video;
                    streamId = videoStreamId;

                    // Detect a first key frame to start streaming
                    if (baseTimestamp == Long.MIN_VALUE && !Packet.KeyFrame) break;
                } else {
                    contentType = ContentType_t.Audio;
                    streamId = audioStreamId;
                }

                // For example, if the first audio Dts is 1000, later video at Dts 1033 is sent
                // with dts 33. A packet at Dts 990 moves the base to 990 and is sent at 0, while
                // packets already sent keep their old offsets.
                if (baseTimestamp == Long.MIN_VALUE || Packet.Dts < baseTimestamp)
                    baseTimestamp = Packet.Dts;

                long dts = Packet.Dts - baseTimestamp;
                long pts = Packet.Pts - baseTimestamp;

                // The whole backing array of the buffer is passed, together with ActualSize, which
                // tells the client how many bytes in it are valid.
                client.PushMediaData(streamId, contentType, pts, dts,
                        Packet.KeyFrame, Packet.ActualSize(), Packet.Buffer().array());

            } while(false);
        }
        finally {
            stateLock.unlock();
        }
    }

    /**
     * Listeners hear onPreviewStopped even if stopCapture threw, because the error is only logged
     * and the reference is cleared anyway.
     */
    private void stopPreview() {
        stateLock.lock();

        try {
            try {
                if (videoCapture != null) {
                    videoCapture.stopCapture();
                    videoCapture = null;
                }
            } catch (Exception ex) {
                FileLog.Loge("CaptureToRtmpProxy", "Failed to stop video capture: " + ex.toString());
                ex.printStackTrace();

                videoCapture = null;
            }
        }
        finally {
            stateLock.unlock();
        }

        if (!eventListeners.isEmpty()) {
            Enumeration iter = eventListeners.elements();
            while (iter.hasMoreElements()) {
                EventListener listener = (EventListener) (iter.nextElement());
                listener.onPreviewStopped();
            }
        }
    }

    private void startStreaming() {
        try {
            stateLock.lock();

            try {

                cancelled = false;      // The cancelled variable can be changed only when state lock is
                                        // held (to keep preview and streaming thread safe).
                                        // SO... Use it after stateLock.lock() call only.

                streamStarted = false;
                // Each start gets a new client, which reports its status back to this object
                // through the StreamStatusListener interface.
                client = new RtmpClient(rtmpUrl, this);

                // During preview the capture that startPreview built is reused, so preview keeps
                // running and only encoding is added. Otherwise a capture without a preview
                // surface is built here.
                if (videoCapture == null) {
                    videoCapture = new VideoCapture();

                    if (previewing)
                        videoCapture.previewSurface(previewView);

                    videoCapture.cameraIndex(cameraId);
                    videoCapture.rotation(displayRotation);
                    videoCapture.width(frameWidth);
                    videoCapture.height(frameHeight);
                    videoCapture.framerate(frameRate);

                    videoCapture.setEventListener(new MediaEventListener() {
                        @Override
                        public void onNewSample(PacketBuffer Packet) {
                            Packet.StreamIndex = 0;
                            pushSample(Packet);
                        }

                        @Override
                        public void onNewStream(int Index, MediaType Type) {
                            addStream(Type);
                        }
                    });

                    videoCapture.startCapture();
                }

                // A new session starts with no timestamp base, so pushSample again waits for a key
                // frame or an audio packet to set one.
                baseTimestamp = Long.MIN_VALUE;

                // Encoder settings are applied to the capture whether it was reused or newly
                // built, and must be set before startEncoding.
                videoCapture.codec(Codec_t.H264);
                videoCapture.keyframeInterval(keyframeInterval);
                videoCapture.bitrate(videoBitrateBps);
                videoCapture.profile(h264Profile);
                videoCapture.level(h264Level);

                videoCapture.startEncoding();

                // Audio capture lives only while streaming, and it draws its buffers from the
                // shared small-packet pool.
                audioCapture = new AudioCapture(RtmpGlobal.Allocator);

                audioCapture.codec(Codec_t.AAC);
                audioCapture.channels(audioChannelCount);
                audioCapture.sampleRate(audioSampleRateHz);
                audioCapture.bitrate(audioBitrateBps);

                audioCapture.setEventListener(new MediaEventListener() {
                    @Override
                    public void onNewSample(PacketBuffer Packet) {
                        // Index 1 marks these samples as audio for pushSample.
                        Packet.StreamIndex = 1;
                        pushSample(Packet);
                    }

                    @Override
                    public void onNewStream(int Index, MediaType Type) {
                        addStream(Type);
                    }
                });

                audioCapture.startCapture();
            }
            finally {
                stateLock.unlock();
            }

            if(!eventListeners.isEmpty()) {
                Enumeration iter = eventListeners.elements();
                while(iter.hasMoreElements()) {
                    EventListener listener = (EventListener)(iter.nextElement());
                    listener.onStreamingStarted();
                }
            }
        }
        catch(Exception ex) {
            if(!eventListeners.isEmpty()) {
                Enumeration iter = eventListeners.elements();
                while(iter.hasMoreElements()) {
                    EventListener listener = (EventListener)(iter.nextElement());
                    listener.onStreamingError(ex.toString());
                }
            }
        }
    }

    private void stopStreaming() {
        stateLock.lock();

        try {
            // Setting cancelled while holding the lock makes any capture callback spinning on
            // tryLock return instead of pushing into captures and a client that are being torn
            // down.
            cancelled = true;

            try {
                if (audioCapture != null) {
                    audioCapture.stopCapture();
                    audioCapture = null;
                }
            } catch (Exception ex) {
                FileLog.Loge("CaptureToRtmpProxy", "Failed to stop audio capture: " + ex.toString());
                ex.printStackTrace();

                audioCapture = null;
            }

            // Clearing the saved types keeps restartClient from re-registering streams from the
            // session that is ending.
            audioType = null;

            try {
                if (videoCapture != null) {
                    // During preview only encoding is stopped, so the camera and preview stay
                    // alive and videoCapture stays set for stopPreview to use.
                    if (previewing)
                        videoCapture.stopEncoding();
                    else {
                        videoCapture.stopCapture();
                        videoCapture = null;
                    }
                }
            } catch (Exception ex) {
                FileLog.Loge("CaptureToRtmpProxy", "Failed to stop video capture: " + ex.toString());
                ex.printStackTrace();

                // Don't set videoCapture to null when preview is running.
                // If videoCapture is null, preview control won't work.
                if (!previewing)
                    videoCapture = null;
            }

            videoType = null;

            // Errors from closing the client are ignored, so the reference is always cleared and
            // onStreamingStopped is always sent.
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ex) {
                }

                client = null;
            }
        }
        finally {
            stateLock.unlock();
        }

        if(!eventListeners.isEmpty()) {
            Enumeration iter = eventListeners.elements();
            while(iter.hasMoreElements()) {
                EventListener listener = (EventListener)(iter.nextElement());
                listener.onStreamingStopped();
            }
        }
    }

    /**
     * Called only from pushSample, which holds stateLock. The client is dropped first, so while
     * the delay has not passed every later sample comes back here.
     */
    private void restartClient() {
        streamStarted = false;
        if (client != null) {
            client.close();
            client = null;
        }

        // For example, with an error at 1000 ms, calls up to 1599 ms only leave the client null.
        // lastErrorAt is not updated while the client is null, so the first sample at 1600 ms or
        // later builds a new client.
        if((System.currentTimeMillis() - lastErrorAt) < restartDelayMs)
            return;

        // restartPending is set only when someone is listening, so the matching true notification
        // is posted only after a false one was sent.
        if (!eventListeners.isEmpty()) {
            restartPending = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Enumeration iter = eventListeners.elements();
                    while (iter.hasMoreElements()) {
                        EventListener listener = (EventListener) (iter.nextElement());
                        try {
                            listener.onStreamingRestart(false);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        try {
            // If this throws, the client stays null, so the next sample retries after the same
            // delay check.
            client = new RtmpClient(rtmpUrl, this);
        }
        catch(Exception ex) {
            FileLog.Loge("CaptureToRtmpProxy", "Failed to create RTMP client: " + ex.toString());
            return;
        }

        clientCreatedAt = System.currentTimeMillis();

        // Streams are registered again from the saved types, and the new ids replace the old ones.
        // streamStarted is false, so pushSample calls Start once the new client is Active.
        if(videoType != null)
            videoStreamId = client.AddStream(videoType);

        if (audioType != null)
            audioStreamId = client.AddStream(audioType);
    }

    //---------------------------------------------------------------------------------------------

    public void addEventListener(EventListener listener) {
        // No check for duplicates; a listener added twice gets every event twice.
        eventListeners.addElement(listener);
    }


    //---------------------------------------------------------------------------------------------

    public int audioBitrate() {
        int val;

        // Getters hold the lock only long enough to read one field, so they may return a value
        // that a setter changes right afterwards.
        stateLock.lock();
        val = audioBitrateBps;
        stateLock.unlock();

        return val;
    }

    public void audioBitrate(int Value) {
        stateLock.lock();

        try {
            // Audio settings are used only when startStreaming builds the audio capture, so they
            // are locked only while streaming and may change during preview.
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            audioBitrateBps = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int audioChannels() {
        int val;

        stateLock.lock();
        val = audioChannelCount;
        stateLock.unlock();

        return val;
    }

    public void audioChannels(int Value) {
        stateLock.lock();

        try {
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            audioChannelCount = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int audioSampleRate() {
        int val;

        stateLock.lock();
        val = audioSampleRateHz;
        stateLock.unlock();

        return val;
    }

    public void audioSampleRate(int Value) {
        stateLock.lock();

        try {
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            audioSampleRateHz = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int cameraIndex() {
        int idx;

        stateLock.lock();
        idx = cameraId;
        stateLock.unlock();

        return idx;
    }

    public void cameraIndex(int Value) {
        stateLock.lock();

        try {
            // The camera is opened for preview as well as for streaming, so the index is frozen
            // while either one is running.
            if(streaming || previewing)
                throw new IllegalStateException("Value can't be changed after the preview or streaming started");

            cameraId = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public boolean checkFlash() {
        // Works only while previewing or streaming, because videoCapture is null at other times.
        return videoCapture.checkFlash();
    }

    public void close() {
        // Stops both captures and the client whatever state the proxy is in. Any exception inside
        // the block is caught by the empty handler below.
        stateLock.lock();

        try {
            try {
                if (audioCapture != null) {
                    audioCapture.stopCapture();
                    audioCapture = null;
                }
            } catch (Exception ex) {
                FileLog.Loge("CaptureToRtmpProxy", "Failed to stop audio capture: " + ex.toString());
                ex.printStackTrace();

                audioCapture = null;
            }

            try {
                if (videoCapture != null) {
                    videoCapture.stopCapture();
                    videoCapture = null;
                }
            } catch (Exception ex) {
                FileLog.Loge("CaptureToRtmpProxy", "Failed to stop video capture: " + ex.toString());
                ex.printStackTrace();

                videoCapture = null;
            }

            if (client != null) {
                client.close();
                client = null;
            }

            // Counted off once; the shared allocators go when no other player or publisher proxy is open.
            if (!closed && RtmpGlobal.OpenProxies.decrementAndGet() == 0 && RtmpGlobal.Allocator != null) {
                // Clearing the shared pools and their GlobalContext copies lets the next proxy
                // built create new ones.
                RtmpGlobal.Allocator = null;
                RtmpGlobal.MediaAllocator = null;
                RtmpGlobal.SegmentAllocator = null;

                GlobalContext.allocator = null;
                GlobalContext.mediaAllocator = null;
            }

            // Set last, so a second close, for example from finalize after an explicit close, does
            // not lower the open count again.
            closed = true;
        }
        catch (Exception ex) {
            // Failures while releasing resources are ignored
        }
        finally {
            stateLock.unlock();
        }
    }

    @Override
    protected void finalize() {
        // Runs close when the object is collected. The closed flag keeps the counter right if
        // close was already called.
        close();
    }

    /**
     * Not muted while there is no audio capture, before streaming starts or after it stops.
     */
    public boolean isMute() {
        AudioCapture capture = audioCapture;
        return capture != null && capture.isMute();
    }


    /**
     * Checks run under the lock before the flag changes, so a failed check leaves previewing
     * unchanged.
     */
    public void isPreviewing(boolean Value) {
        stateLock.lock();

        try {
            if(Value) {
                if(previewing) return;

                if(streaming)
                    throw new IllegalStateException("Preview can't be started if streaming is active");

                // The checks test only that values are set, not that the camera or surface can
                // actually be used; startPreview reports such failures through onPreviewError.
                if(cameraId < 0)
                    throw new IllegalArgumentException("Camera is not set");

                if(previewView == null)
                    throw new IllegalArgumentException("Preview surface is not set");

                if(frameWidth <= 0)
                    throw new IllegalArgumentException("Video width is not set");

                if(frameHeight <= 0)
                    throw new IllegalArgumentException("Video height is not set");

                // The flag is set before startPreview runs, and it stays true even if startPreview
                // then reports onPreviewError.
                previewing = Value;

                // Calling run rather than start executes startPreview on the calling thread, while
                // this lock is held; the reentrant lock lets startPreview lock again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startPreview();
                    }
                }).run();
            }
            else {
                if(!previewing) return;

                // Preview cannot stop while streaming, because stopStreaming reads previewing to
                // decide whether to keep the video capture.
                if(streaming)
                    throw new IllegalStateException("Preview can't be stopped if streaming is active");

                previewing = Value;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stopPreview();
                    }
                }).run();
            }
        }
        finally {
            stateLock.unlock();
        }
    }

    public boolean isPreviewing() {
        boolean val;

        stateLock.lock();
        val = previewing;
        stateLock.unlock();

        return val;
    }

    /**
     * Same pattern as isPreviewing: check, set the flag, then run the work synchronously through
     * Thread.run while holding the reentrant lock.
     */
    public void isStreaming(boolean Value) {
        stateLock.lock();

        try {
            if(Value) { // Start streaming
                if(streaming) return;   // Already streaming

                if(cameraId < 0)
                    throw new IllegalArgumentException("Camera is not set");

                if(rtmpUrl == null || rtmpUrl.isEmpty())
                    throw new IllegalArgumentException("RTMP URI is not set");

                if(frameWidth <= 0)
                    throw new IllegalArgumentException("Video width is not set");

                if(frameHeight <= 0)
                    throw new IllegalArgumentException("Video height is not set");

                if(videoBitrateBps <= 0)
                    throw new IllegalArgumentException("Video bitrate is not set");

                if(audioBitrateBps <= 0)
                    throw new IllegalArgumentException("Video bitrate is not set");

                // streaming is set before startStreaming runs, so setters reject changes from this
                // point even if startup then fails.
                streaming = Value;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting here and in startStreaming means the first packet of the new
                        // session sets the base.
                        baseTimestamp = Long.MIN_VALUE;
                        startStreaming();
                    }
                }).run();
            }
            else {      // Stop streaming
                if(!streaming) return;  // Already stopped

                // Cleared before stopStreaming runs, so isStreaming reports false as soon as the
                // stop begins.
                streaming = Value;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stopStreaming();
                        // Reset after teardown so that no leftover base carries into the next
                        // session.
                        baseTimestamp = Long.MIN_VALUE;
                    }
                }).run();
            }
        }
        finally {
            stateLock.unlock();
        }
    }

    public boolean isStreaming() {
        boolean val;

        stateLock.lock();
        val = streaming;
        stateLock.unlock();

        return val;
    }

    public SurfaceView previewSurface() {
        SurfaceView view;

        stateLock.lock();
        view = previewView;
        stateLock.unlock();

        return view;
    }

    /**
     * The surface is handed to the capture only when preview or streaming starts, so it is frozen
     * while either one runs.
     */
    public void previewSurface(SurfaceView Value) {
        stateLock.lock();

        try {
            if(previewing || streaming)
                throw new IllegalStateException("Value can't be changed after the preview or streaming started");

            previewView = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int rotation() {
        int val;
        stateLock.lock();
        val = displayRotation;
        stateLock.unlock();

        return val;
    }

    public void rotation(int Value) {
        stateLock.lock();

        try {
            if(streaming || previewing)
                throw new IllegalStateException("Value can't be changed after the preview or streaming started");

            displayRotation = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public String rtmpUri() {
        String val;

        stateLock.lock();
        val = rtmpUrl;
        stateLock.unlock();

        return val;
    }

    /**
     * Read by startStreaming and by every client restart, so it cannot change while streaming. It
     * must be set and non-empty before streaming can start.
     */
    public void rtmpUri(String Value) {
        stateLock.lock();

        try {
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            rtmpUrl = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public boolean setFlash() {
        // Like checkFlash, this needs an existing videoCapture, which exists only while previewing
        // or streaming.
        return videoCapture.setFlash();
    }

    public void setMute(boolean value) {
        // Mute lives in the audio capture, which exists only while streaming. A call made at any
        // other time is dropped and is not kept for the next start.
        AudioCapture capture = audioCapture;
        if(capture == null)
            return;

        capture.setMute(value);
    }

    public int videoBitrate() {
        stateLock.lock();
        int value = videoBitrateBps;
        stateLock.unlock();
        return value;
    }

    /**
     * Must be positive before streaming starts. It is given to the video capture together with
     * profile, level and keyframe interval just before encoding starts.
     */
    public void videoBitrate(int Value) {
        stateLock.lock();

        try {
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            videoBitrateBps = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int videoFramerate() {
        int val;

        stateLock.lock();
        val = frameRate;
        stateLock.unlock();

        return val;
    }

    /**
     * The frame rate is set when the video capture is built, which can happen for preview as well,
     * so it is frozen during either.
     */
    public void videoFramerate(int Value) {
        stateLock.lock();

        try {
            if(streaming || previewing)
                throw new IllegalStateException("Value can't be changed after the preview or streaming started");

            frameRate = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int videoHeight() {
        int val;

        stateLock.lock();
        val = frameHeight;
        stateLock.unlock();

        return val;
    }

    /**
     * Width and height must both be positive before either preview or streaming can start.
     */
    public void videoHeight(int Value) {
        stateLock.lock();

        try {
            if(streaming || previewing)
                throw new IllegalStateException("Value can't be changed after the preview or streaming started");

            frameHeight = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int videoKeyframeInterval() {
        int val;

        stateLock.lock();
        val = keyframeInterval;
        stateLock.unlock();

        return val;
    }

    /**
     * Applied only by startStreaming when it configures the encoder, so it is frozen only while
     * streaming.
     */
    public void videoKeyframeInterval(int Value) {
        stateLock.lock();

        try {
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            keyframeInterval = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int videoLevel() {
        int val;

        stateLock.lock();
        val = h264Level;
        stateLock.unlock();

        return val;
    }

    /**
     * Passed unchanged to the video capture's level setting when streaming starts; the default is
     * 0.
     */
    public void videoLevel(int Value) {
        stateLock.lock();

        try {
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            h264Level = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int videoProfile() {
        int val;

        stateLock.lock();
        val = h264Profile;
        stateLock.unlock();

        return val;
    }

    /**
     * Passed unchanged to the video capture's profile setting when streaming starts; the default
     * is 0.
     */
    public void videoProfile(int Value) {
        stateLock.lock();

        try {
            if(streaming)
                throw new IllegalStateException("Value can't be changed after the streaming started");

            h264Profile = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    public int videoWidth() {
        int val;

        stateLock.lock();
        val = frameWidth;
        stateLock.unlock();

        return val;
    }

    /**
     * Frozen during preview as well, because both startPreview and startStreaming pass it to the
     * capture they build.
     */
    public void videoWidth(int Value) {
        stateLock.lock();

        try {
            if(streaming || previewing)
                throw new IllegalStateException("Value can't be changed after the preview or streaming started");

            frameWidth = Value;
        }
        finally {
            stateLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------
}
