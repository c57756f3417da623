/*
 * Plays live H.264 video and AAC or MP3 audio by feeding incoming packets to Android MediaCodec
 * decoders and releasing decoded output against a wall-clock playback position. The media source
 * calls onNewStream and onNewSample, which only push onto two concurrent queues; the player
 * thread, started by the constructor, drains them in run(), always handling stream announcements
 * before packets. startDecoder builds a codec (and an AudioTrack for audio) for each announced
 * stream and resets the shared timing state. processPacket pushes one packet into its decoder
 * while pulling ready output, and restartDecoders rebuilds everything when timing or decoder
 * progress goes wrong. close() stops the loop and waits for the thread before releasing codecs.
 */
package kr.solsavel.player;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.solsavel.common.FileLog;
import kr.solsavel.common.GlobalContext;
import kr.solsavel.common.H264ConfigurationParser;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.MediaType;
import kr.solsavel.common.PacketBuffer;

/**
 * The constructor starts the thread, so every field below except the queues and running is read
 * and written only on the player thread, apart from close() after the join.
 */
public class LivePlayer extends Thread implements MediaEventListener {
	/**
	 * Cleared by close(); both the run loop and the processPacket loop test it, and volatile makes
	 * the write from the closing thread visible to the player thread.
	 */
	public volatile boolean running = true;
	
	/**
	 * Resizes the surface on the UI thread so the video fills screenRect on one axis and keeps its
	 * aspect ratio. Example: video 1920x1080 (1.778) in a 1000x1000 rect (1.0): videoAR is larger,
	 * so width 1000 and height (int)(1000 / 1.778) = 562.
	 */
	private class UpdateAspectRatio implements Runnable {
		private Activity activity = null;
		private SurfaceView surfaceView = null;
		private int videoWidth = 0;
		private int videoHeight = 0;
		private Rect screenRect = null;
		
		public UpdateAspectRatio(final Activity activity, final SurfaceView surfaceView, final Rect screenRect, final int videoWidth, final int videoHeight) {
			this.activity = activity;
			this.surfaceView = surfaceView;
			this.screenRect = screenRect;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
		}
		
		@Override
		public void run() {
			if (screenRect == null) return;
			
			final float videoAR = videoWidth / (float)videoHeight;
			final float screenAR = (screenRect.right - screenRect.left) / (float)(screenRect.bottom - screenRect.top);
			final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			if (videoAR > screenAR) {
				lp.width = screenRect.right - screenRect.left;
				lp.height = (int)(lp.width / videoAR);
			}
			else {
				lp.height = screenRect.bottom - screenRect.top;
				lp.width = (int)(videoAR * lp.height);
			}
			FileLog.Logd("LivePlayer", "New AR: %d:%d, screen %dx%d, surface size %dx%d",
				videoWidth, videoHeight,
				screenRect.right - screenRect.left, screenRect.bottom - screenRect.top,
				lp.width, lp.height);
			surfaceView.setLayoutParams(lp);
		}
	}
	
	private SurfaceView surfaceView = null;
	private Rect displayRect = null;
	/**
	 * Filled by listener callbacks from the source's thread and drained only by the player thread,
	 * hence the lock-free concurrent queues.
	 */
	private ConcurrentLinkedQueue<MediaType> pendingStreams = new ConcurrentLinkedQueue<MediaType>();
	private ConcurrentLinkedQueue<PacketBuffer> packetQueue = new ConcurrentLinkedQueue<PacketBuffer>();
	/**
	 * Time origin: the DTS of the first packet processed after a reset and the wall-clock
	 * millisecond at which it was seen. Long.MIN_VALUE means unset. Packet times sent to the
	 * decoders are relative to baseDts, and playback position is now minus baseTimeMillis.
	 */
	private long baseDts = Long.MIN_VALUE;
	private long baseTimeMillis = Long.MIN_VALUE;
	/**
	 * False until a packet has been queued to a decoder; until then non-video packets with DTS
	 * before baseDts are dropped as pre-roll. releaseDecoders clears it.
	 */
	private boolean hasQueuedInput = false;
	/**
	 * Video packets are dropped until a key frame arrives; reset to true whenever the video
	 * decoder is released.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Relative DTS of the first and latest packet queued to a decoder, and the presentation time
	 * of the last output released; processPacket uses them to detect a decoder that takes input
	 * but produces nothing.
	 */
	private long firstDecodedDts = Long.MIN_VALUE;
	private long lastDecodedDts = Long.MIN_VALUE;
	private long lastRenderedTimeMs = Long.MIN_VALUE;
	/**
	 * Stream index parsed from the StreamIndex metadata; -1 whenever no video decoder exists,
	 * which turns off all video routing in processPacket.
	 */
	private int videoStreamIndex = -1;
	private MediaType videoType = null;
	private MediaCodec videoDecoder = null;
	/**
	 * Only fetched on API 20 and lower; later versions ask the codec for each buffer by index.
	 */
	private ByteBuffer[] videoInputBuffers = null;
	private ByteBuffer[] videoOutputBuffers = null;
	private MediaCodec.BufferInfo videoBufferInfo = null;
	/**
	 * Index of a decoded buffer held back because its presentation time has not arrived yet; -1
	 * when none is held, and then the next output is dequeued.
	 */
	private int videoOutputIndex = -1;
	private int audioStreamIndex = -1;
	private MediaType audioType = null;
	private MediaCodec audioDecoder = null;
	private ByteBuffer[] audioInputBuffers = null;
	private ByteBuffer[] audioOutputBuffers = null;
	private MediaCodec.BufferInfo audioBufferInfo = null;
	private int audioOutputIndex = -1;
	private AudioTrack audioTrack = null;
	/**
	 * Buffer taken once from the global allocator and reused as the scratch array for copying PCM
	 * into the AudioTrack; close() releases it.
	 */
	private PacketBuffer pendingAudioBuffer = null;
	
	/**
	 * The thread starts immediately, so listener callbacks may be queued before the caller does
	 * anything else.
	 */
	public LivePlayer(final SurfaceView surfaceView, final Rect displayRect) {
		this.surfaceView = surfaceView;
		this.displayRect = displayRect;
		setPriority(MAX_PRIORITY);
		start();
	}
	
	/**
	 * Audio is rebuilt before video. Each startDecoder call also discards all queued packets and
	 * clears the timing state, so the next packet becomes the new time origin.
	 */
	private void restartDecoders() {
		releaseDecoders(true, true);
		if (audioType != null) startDecoder(audioType);
		if (videoType != null) startDecoder(videoType);
	}
	
	private void startDecoder(final MediaType streamType) {
		// Reset the clock and flush pending packets, releasing each to balance the AddRef taken in
		// onNewSample.
		baseDts = Long.MIN_VALUE;
		baseTimeMillis = Long.MIN_VALUE;
		lastRenderedTimeMs = Long.MIN_VALUE;
		firstDecodedDts = Long.MIN_VALUE;
		lastDecodedDts = Long.MIN_VALUE;
		while (!packetQueue.isEmpty()) {
			final PacketBuffer packetBuffer = packetQueue.poll();
			packetBuffer.Release();
		}
		
		switch (streamType.ContentType) {
		case Audio: {
			// Only the old audio decoder and track go; a running video decoder keeps going.
			releaseDecoders(false, true);
		
			String codecName = null;
			switch (streamType.CodecId) {
			// AAC and AAC_LATM share one MIME type; an unsupported codec only logs, leaving audio
			// without a decoder since the old one is already released.
			case AAC: codecName = MediaFormat.MIMETYPE_AUDIO_AAC; break;
			case AAC_LATM: codecName = MediaFormat.MIMETYPE_AUDIO_AAC; break;
			case MP3: codecName = MediaFormat.MIMETYPE_AUDIO_MPEG; break;
			default:
				FileLog.Logd("LivePlayer", "Unsupported audio codec %s", streamType.CodecId.toString());
			}
			
			if (codecName != null) {
				try {
					audioType = streamType;
					// StreamIndex is the key onNewStream stores; a missing or non-numeric value
					// throws into the catch below and disables audio.
					audioStreamIndex = Integer.parseInt(streamType.Metadata.get("StreamIndex"));
					audioDecoder = MediaCodec.createDecoderByType(codecName);
					final MediaFormat mediaFormat = new MediaFormat();
					mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, streamType.Channels);
					mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, streamType.SampleRate);
					mediaFormat.setString(MediaFormat.KEY_MIME, codecName);
					// Only the key's presence is checked; its value is ignored.
					if (streamType.Metadata.containsKey("IsAdts"))
						mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
					if (streamType.CodecPrivateData != null)
						mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(streamType.CodecPrivateData));
					audioDecoder.configure(mediaFormat, null, null, 0);
					
					int channelMap = 0;
					switch (streamType.Channels) {
					case 1: channelMap = AudioFormat.CHANNEL_OUT_MONO; break;
					case 2: channelMap = AudioFormat.CHANNEL_OUT_STEREO; break;
					case 6: channelMap = AudioFormat.CHANNEL_OUT_5POINT1; break;
					case 8: channelMap = AudioFormat.CHANNEL_OUT_7POINT1; break;
					}
					
					// 4096 bytes, or the device's minimum for this format where that is larger.
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, streamType.SampleRate, channelMap, AudioFormat.ENCODING_PCM_16BIT,
							Math.max(4096, AudioTrack.getMinBufferSize(streamType.SampleRate, channelMap, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
					FileLog.Logd("LivePlayer", "Audio decoder has been created");
					audioDecoder.start();
					audioBufferInfo = new MediaCodec.BufferInfo();
					// On API 20 and older the buffer arrays must be fetched after start() and are
					// indexed directly in processPacket.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
						audioInputBuffers = audioDecoder.getInputBuffers();
						audioOutputBuffers = audioDecoder.getOutputBuffers();
					}
					// Playback starts now so PCM written later in processPacket plays as it
					// arrives.
					audioTrack.play();
					FileLog.Logd("LivePlayer", "Audio decoder has been started");
				}
				catch (Exception ex) {
					FileLog.Logd("LivePlayer", "Audio decoder creation exception: %s", ex.toString());
					// Clearing audioType means restartDecoders will not try this stream again.
					releaseDecoders(false, true);
					audioType = null;
				}
			}
			
			break; }
		case Video: {
			// Only the old video decoder goes; audio keeps running.
			releaseDecoders(true, false);
			
			String codecName = null;
			switch (streamType.CodecId) {
			case H264: codecName = MediaFormat.MIMETYPE_VIDEO_AVC; break;
			default:
				FileLog.Logd("LivePlayer", "Unsupported video codec %s", streamType.CodecId);
			}
			
			if (codecName != null) {
				try {
					videoType = streamType;
					// Same metadata rule as audio; parse failure disables video.
					videoStreamIndex = Integer.parseInt(streamType.Metadata.get("StreamIndex"));
					// Entry 0 is passed as csd-0 and entry 1 as csd-1, each behind the start code
					// 00 00 00 01 that codec-specific data for H.264 must begin with. A list with
					// fewer than two entries throws here and disables video.
					final ArrayList<byte[]> configData = H264ConfigurationParser.FindSpsPpsInInitString(streamType.CodecPrivateData);
					final ByteBuffer csd0 = ByteBuffer.allocate(4 + configData.get(0).length).putInt(1).put(configData.get(0));
					final ByteBuffer csd1 = ByteBuffer.allocate(4 + configData.get(1).length).putInt(1).put(configData.get(1));
					// flip sets the limit to the bytes written and the position to 0, so the codec
					// reads the start code and parameter set from the beginning.
					csd0.flip();
					csd1.flip();
					final int videoWidth = streamType.Width;
					final int videoHeight = streamType.Height;
					// Display width is scaled by the pixel aspect ratio in integer math,
					// multiplying first. Example: 720x576 with PAR 16/15 gives 720 * 16 / 15 =
					// 768, so the surface is shaped for 768:576.
					int screenWidth = videoWidth;
					if (!streamType.PixelAspectRatio.IsNull())
						screenWidth = streamType.Width * streamType.PixelAspectRatio.Num / streamType.PixelAspectRatio.Den;
					final MediaFormat mediaFormat = new MediaFormat();
					mediaFormat.setInteger(MediaFormat.KEY_WIDTH, streamType.Width);
					mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, streamType.Height);
					mediaFormat.setString(MediaFormat.KEY_MIME, codecName);
					String decoderName = "unknown (SDK v20 or earlier)";
					// On API 21 and later the decoder is picked from the codec list; on every
					// version csd-0/csd-1 go into the format.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						final MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
						decoderName = codecList.findDecoderForFormat(mediaFormat);
						videoDecoder = MediaCodec.createByCodecName(decoderName);
					}
					else {
						videoDecoder = MediaCodec.createDecoderByType(codecName);
					}
					mediaFormat.setByteBuffer("csd-0", csd0);
					mediaFormat.setByteBuffer("csd-1", csd1);
					// Frames are rendered straight onto the surface, so its holder must already
					// have a valid surface here.
					videoDecoder.configure(mediaFormat, surfaceView.getHolder().getSurface(), null, 0);
					videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
					FileLog.Logd("LivePlayer", "Video decoder has been created, codec: %s", decoderName);
					videoDecoder.start();
					videoBufferInfo = new MediaCodec.BufferInfo();
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
						videoInputBuffers = videoDecoder.getInputBuffers();
						videoOutputBuffers = videoDecoder.getOutputBuffers();
					}
					FileLog.Logd("LivePlayer", "Video decoder has been started");
					// Layout changes must run on the UI thread, so the resize is posted there.
					GlobalContext.mainActivity.runOnUiThread(new UpdateAspectRatio(GlobalContext.mainActivity, surfaceView, displayRect, screenWidth, videoHeight));
				}
				catch (Exception ex) {
					FileLog.Logd("LivePlayer", "Video decoder creation exception: %s", ex.toString());
					releaseDecoders(true, false);
					videoType = null;
				}
			}
			
			break; }
		}
	}
	
	/**
	 * Loops on one packet until it is queued to a decoder, dropped, or the loop is cut short by a
	 * timeout or restart; every pass also drains at most one audio and one video output buffer.
	 * The caller's reference is always released at the end.
	 */
	private void processPacket(final PacketBuffer packetBuffer) {
		final long startTime = System.currentTimeMillis();
		PacketBuffer currentPacket = packetBuffer;
		// counts iterations without decoder progress, reset whenever something was decoded or rendered
		int idleIters = 0;
		while (running && !Thread.interrupted() && currentPacket != null) {
			final long t = System.currentTimeMillis();
			// Hang check: at least 1000 passes with no decoder progress and 5 s spent on this
			// packet; independently, any packet taking over 10 s restarts everything.
			if (idleIters >= 1000 && t - startTime >= 5000) {
				restartDecoders();
				FileLog.Logd("LivePlayer", "Decoder has been hanged, restarting it...");
				break;
			}
			else if (t - startTime > 10000) {
				restartDecoders();
				FileLog.Logd("LivePlayer", "Too long packet processing time %d, restarting decoders...", t - startTime);
				break;
			}
			
			// First packet after a reset sets the origin; a negative DTS ends processing of this
			// packet.
			if (baseDts == Long.MIN_VALUE) {
				baseDts = currentPacket.Dts;
				if (baseDts < 0) break;
				baseTimeMillis = t;
				FileLog.Logd("LivePlayer", "Set base timestamp %d, track %d", baseDts, currentPacket.StreamIndex);
			}
			
			// Non-video packets while video exists: drop pre-roll, and drop packets a second or
			// more behind the clock. Example: clock 5000 ms, packet at 3900 gives 3900 + 1000 <=
			// 5000, dropped; a packet at 4100 is kept.
			if (currentPacket.StreamIndex != videoStreamIndex && videoStreamIndex >= 0) {
				final long curDuration = t - baseTimeMillis;
				final long buffDuration = currentPacket.Dts - baseDts;
				if (!hasQueuedInput && currentPacket.Dts < baseDts) {
					FileLog.Logd("LivePlayer",
						"Skipping stream %d sample %d from decoding (pre-roll)",
						currentPacket.StreamIndex, currentPacket.Dts);
					break;
				}
				if (buffDuration + 1000 <= curDuration) {
					FileLog.Logd("LivePlayer",
						"Skipping stream %d sample %d from decoding (too behind), current playback time %d, gap %d",
						currentPacket.StreamIndex, buffDuration, curDuration, curDuration - buffDuration);
					break;
				}
			}
			else {
				// Video packets, or any packet when there is no video: resync if the clock or
				// packet is before the origin, or they differ by more than 60 s.
				final long curDuration = t - baseTimeMillis;
				final long buffDuration = currentPacket.Dts - baseDts;
				if (curDuration < 0 || buffDuration < 0 || Math.abs(curDuration - buffDuration) > 60000) {
					FileLog.Logd("LivePlayer", "Resetting synchronization: playback duration %d, timestamp duration %d, gap %d",
						curDuration, buffDuration, curDuration - buffDuration);
					restartDecoders();
					break;
				}
			}
			
			// Polls every 1 ms when video exists so frames are released close to time; audio-only
			// polls every 10 ms.
			long sleepTimeout = 10;
			if (videoStreamIndex >= 0) sleepTimeout = 1;
			boolean sleepWaiting = true;
			
			ByteBuffer[] inputBuffers = null;
			MediaCodec decoder = null;
			if (videoStreamIndex >= 0 && currentPacket.StreamIndex == videoStreamIndex) {
				if (waitingForKeyFrame) {
					if (!currentPacket.KeyFrame) break;
					waitingForKeyFrame = false;
				}
				decoder = videoDecoder;
				inputBuffers = videoInputBuffers;
			}
			else if (audioStreamIndex >= 0 && currentPacket.StreamIndex == audioStreamIndex) {
				decoder = audioDecoder;
				inputBuffers = audioInputBuffers;
			}
			
			if (decoder != null) {
				// Times are relative to baseDts and treated as milliseconds, so pts * 1000 gives
				// the microseconds queueInputBuffer takes, matching the presentationTimeUs / 1000
				// comparisons below.
				final long dts = currentPacket.Dts - baseDts;
				final long pts = currentPacket.Pts - baseDts;
				final int inputIndex;
				try {
					// Timeout 0 never blocks; a negative index means no free input buffer this
					// pass.
					inputIndex = decoder.dequeueInputBuffer(0);
				} catch (Exception ex) {
					FileLog.Logd("LivePlayer", "Failed to deque input buffer: %s", ex.toString());
					restartDecoders();
					break;
				}
				if (inputIndex >= 0) {
					hasQueuedInput = true;
					ByteBuffer inputBuffer = null;
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
						inputBuffer = inputBuffers[inputIndex];
					else
						inputBuffer = decoder.getInputBuffer(inputIndex);
					inputBuffer.put(currentPacket.Buffer());
					inputBuffer.position(0);
					final long curDuration = t - baseTimeMillis;
					lastDecodedDts = dts;
					if (firstDecodedDts == Long.MIN_VALUE) {
						firstDecodedDts = lastDecodedDts;
						FileLog.Logd("LivePlayer",
							"Decoding track %d first frame DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
							currentPacket.StreamIndex,
							lastDecodedDts, currentPacket.Dts, pts, currentPacket.Pts, currentPacket.ActualSize(), currentPacket.KeyFrame ? 1 : 0, currentPacket.Id(), inputIndex,
							curDuration, curDuration - lastDecodedDts);
					}
					
					try {
						// A queue failure is only logged; the packet still counts as consumed.
						decoder.queueInputBuffer(inputIndex, 0, currentPacket.ActualSize(), pts * 1000, 0);
					}
					catch (Exception ex) {
						FileLog.Logd("LivePlayer", "Decoding failed track %d, sample %d: %s", currentPacket.StreamIndex, lastDecodedDts, ex.toString());
					}
					
					if (curDuration - lastDecodedDts > 1000) {
						FileLog.Logd("LivePlayer",
							"Decoding track %d, DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
							currentPacket.StreamIndex, lastDecodedDts, currentPacket.Dts,
							pts, currentPacket.Pts, currentPacket.ActualSize(), currentPacket.KeyFrame ? 1 : 0,
							currentPacket.Id(), inputIndex, curDuration, curDuration - lastDecodedDts);
					}

					idleIters = 0;
					sleepWaiting = false;
					currentPacket = null;
				}
				else {
					// No free input buffer: count an idle pass, and restart if this packet jumped
					// more than 60 s from the last queued one.
					++idleIters;
					if (lastDecodedDts != Long.MIN_VALUE && Math.abs(dts - lastDecodedDts) > 60000) {
						FileLog.Logd("LivePlayer", "Re-creating decoders (too big timestamp jump), last decoded timestamp %d current %d", lastDecodedDts, dts);
						restartDecoders();
						break;
					}
				}
			}
			else {
				// no decoder for this stream, drop the packet
				currentPacket = null;
			}
			
			if (audioStreamIndex >= 0) {
				if (audioOutputIndex < 0) {
					// Stays TRY_AGAIN_LATER if the dequeue throws.
					int retval = MediaCodec.INFO_TRY_AGAIN_LATER;
					try {
						retval = audioDecoder.dequeueOutputBuffer(audioBufferInfo, 0);
					} 
					catch (Exception ex) {}
					
					switch (retval) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						FileLog.Logd("LivePlayer", "Audio INFO_OUTPUT_BUFFERS_CHANGED");
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
							audioOutputBuffers = audioDecoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						FileLog.Logd("LivePlayer", "Audio New format %s", audioDecoder.getOutputFormat().toString());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						++idleIters;
						break;
					default:
						audioOutputIndex = retval;
					}
					
					// The end-of-stream flag stops work on this packet.
					if (audioBufferInfo != null && (audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						FileLog.Logd("LivePlayer", "audioInfo.flags == BUFFER_FLAG_END_OF_STREAM");
						break;
					}
				}
				
				if (audioOutputIndex >= 0) {
					final long t1 = System.currentTimeMillis();
					final long curDuration = t1 - baseTimeMillis;

					// Output is released once its time has come. Example: clock 5000 ms and a
					// buffer at 3800 gives a 1200 ms gap, so it is dropped without being played;
					// at 4500 its PCM is copied through the scratch array into the AudioTrack.
					if (audioBufferInfo.presentationTimeUs / 1000L <= curDuration) {
						lastRenderedTimeMs = audioBufferInfo.presentationTimeUs / 1000L;
						if (curDuration - lastRenderedTimeMs > 1000) {
							FileLog.Logd("LivePlayer",
								"Skipping audio sample %d from rendering, flags %d, size %d, current playback time %d, gap %d",
								lastRenderedTimeMs, audioBufferInfo.flags, audioBufferInfo.size, curDuration, curDuration - lastRenderedTimeMs);
						}
						else if (audioBufferInfo.size > 0) {
							ByteBuffer outputBuffer = null;
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
								outputBuffer = audioOutputBuffers[audioOutputIndex];
							else
								outputBuffer = audioDecoder.getOutputBuffer(audioOutputIndex);
							if (pendingAudioBuffer == null) {
								pendingAudioBuffer = GlobalContext.allocator.LockBuffer();
								pendingAudioBuffer.ActualSize(pendingAudioBuffer.Size());
							}
							outputBuffer.get(pendingAudioBuffer.Buffer().array(), 0, audioBufferInfo.size);
							outputBuffer.clear();
							audioTrack.write(pendingAudioBuffer.Buffer().array(), 0, audioBufferInfo.size);
						}
						audioDecoder.releaseOutputBuffer(audioOutputIndex, false);
						audioOutputIndex = -1;
						idleIters = 0;
						sleepWaiting = false;
					}
					else {
						idleIters = 0;
					}
				}
			}
			
			if (videoStreamIndex >= 0) {
				if (videoOutputIndex < 0) {
					int retval = MediaCodec.INFO_TRY_AGAIN_LATER;
					try {
						retval = videoDecoder.dequeueOutputBuffer(videoBufferInfo, 0);
					} 
					catch (Exception ex) {}
					
					switch (retval) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						FileLog.Logd("LivePlayer", "Video INFO_OUTPUT_BUFFERS_CHANGED");
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
							videoOutputBuffers = videoDecoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						FileLog.Logd("LivePlayer", "Video New format %s", videoDecoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						++idleIters;
						break;
					default:
						videoOutputIndex = retval;
					}
					
					if (videoBufferInfo != null && (videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						FileLog.Logd("LivePlayer", "videoInfo.flags == BUFFER_FLAG_END_OF_STREAM");
						break;
					}
				}
				
				// Same timing rule as audio: more than 1 s late is released without rendering,
				// otherwise released with render set to true so it shows on the surface. Any held
				// buffer resets idleIters.
				if (videoOutputIndex >= 0) {
					final long t1 = System.currentTimeMillis();
					final long curDuration = t1 - baseTimeMillis;

					if (videoBufferInfo.presentationTimeUs / 1000L <= curDuration) {
						lastRenderedTimeMs = videoBufferInfo.presentationTimeUs / 1000L;
						if (curDuration - lastRenderedTimeMs > 1000) {
							videoDecoder.releaseOutputBuffer(videoOutputIndex, false);
							FileLog.Logd("LivePlayer",
								"Skipping video sample %d from rendering, flags %d, current playback time %d, gap %d",
								lastRenderedTimeMs, videoBufferInfo.flags, curDuration, curDuration - lastRenderedTimeMs);
							sleepWaiting = false;
						}
						else {
							videoDecoder.releaseOutputBuffer(videoOutputIndex, true);
						}
						videoOutputIndex = -1;
					}
					idleIters = 0;
				}
			}
			
			// Sleeps only when nothing advanced this pass, so busy work keeps polling without
			// delay.
			if (sleepWaiting) {
				try {
					sleep(sleepTimeout);
				} catch (Exception ex) {}
			}
		}
		
		// Drops the reference taken in onNewSample whatever happened above.
		packetBuffer.Release();
		// Over a second of input queued but nothing ever released means the decoder is stuck, so
		// everything is rebuilt.
		if (lastRenderedTimeMs == Long.MIN_VALUE && lastDecodedDts - firstDecodedDts >= 1000) {
			FileLog.Logd("LivePlayer", "Re-creating decoders (no output), first decoded timestamp %d last %d", firstDecodedDts, lastDecodedDts);
			restartDecoders();
		}
	}
	
	/**
	 * Releases a held output buffer before stopping the codec and ignores stop failures. Stream
	 * indices go to -1 so processPacket stops routing to a missing decoder, while audioType and
	 * videoType are kept so restartDecoders can rebuild them.
	 */
	private void releaseDecoders(final boolean video, final boolean audio) {
		hasQueuedInput = false;
		if (video && videoDecoder != null) {
			if (videoOutputIndex >= 0) {
				try {
					videoDecoder.releaseOutputBuffer(videoOutputIndex, true);
				}
				catch (Exception ex) {}
				videoOutputIndex = -1;
			}
			try {
				videoDecoder.stop();
			} catch (Exception ex) {}
			videoDecoder.release();
			videoDecoder = null;
			videoStreamIndex = -1;
			waitingForKeyFrame = true;
		}
		if (audio && audioDecoder != null) {
			if (audioOutputIndex >= 0) {
				try {
					audioDecoder.releaseOutputBuffer(audioOutputIndex, true);
				}
				catch (Exception ex) {}
				audioOutputIndex = -1;
			}
			try {
				audioDecoder.stop();
			} catch (Exception ex) {}
			audioDecoder.release();
			audioDecoder = null;
			audioStreamIndex = -1;
			if (audioTrack != null) {
				try {
					audioTrack.stop();
				} catch (Exception ex) {}
				audioTrack.release();
				audioTrack = null;
			}
		}
	}
	
	/**
	 * join waits until the player thread exits after its own releaseDecoders; called from the
	 * player thread itself, join would wait on its own thread forever.
	 */
	public void close() {
		running = false;
		try {
			join();
		} catch (Exception ex) {}
		releaseDecoders(true, true);
		if (pendingAudioBuffer != null) {
			pendingAudioBuffer.Release();
			pendingAudioBuffer = null;
		}
	}
	
	/**
	 * Runs close() if the player is garbage-collected without an explicit close.
	 */
	@Override
	protected void finalize() {
		close();
	}
	
	@Override
	public void onNewSample(PacketBuffer sample) {
		sample.AddRef();
		packetQueue.add(sample);
	}

	@Override
	public void onNewStream(final int streamIndex, final MediaType streamType) {
		FileLog.Logd("LivePlayer", "New stream %d, content %s, codec %s", streamIndex, streamType.ContentType, streamType.CodecId);
		final MediaType newStream = streamType.clone();
		newStream.Metadata.put("StreamIndex", Integer.toString(streamIndex));
		pendingStreams.add(newStream);
	}

	@Override
	public void run() {
		FileLog.Logd("LivePlayer", "Player thread started");
		
		while (running && !Thread.interrupted()) {
			if (!pendingStreams.isEmpty()) {
				final MediaType newStream = pendingStreams.poll();
				startDecoder(newStream);
				continue;
			}
			if (!packetQueue.isEmpty()) {
				processPacket(packetQueue.poll());
				continue;
			}
			
			try { sleep(10); }
			catch (InterruptedException ex) {}
		}
		releaseDecoders(true, true);
		
		FileLog.Logd("LivePlayer", "Player thread finished");
	}
}
