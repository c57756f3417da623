/*
 * Captures Android camera preview frames on a background thread, converts each YV12 frame into the
 * encoder's input layout (planar or semi-planar, optionally rotated), and feeds it to a MediaCodec
 * H.264 encoder whose output goes to a MediaEventListener. Setters configure the object first;
 * startCapture launches run(), which opens the camera, derives the plane geometry, picks a preview
 * fps range and registers a preview callback that calls convertPreviewFrame. The callback and the
 * run loop share packetQueue and the volatile capturing and encoding flags: the callback pushes
 * pooled frames, and the loop pushes them into the encoder and drains encoded output. The first
 * non-empty encoder output is reported through onNewStream as codec private data, and later
 * outputs go out through onNewSample. startEncoding and stopEncoding only toggle encoding, while
 * stopCapture ends the loop and releases the camera, the encoder and any queued frames.
 */
package kr.solsavel.capture;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.SurfaceView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.solsavel.common.Codec_t;
import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.FileLog;
import kr.solsavel.common.GlobalContext;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.MediaType;
import kr.solsavel.common.PacketBuffer;
import kr.solsavel.common.PacketBufferAllocator;
import kr.solsavel.common.Rational;

public class VideoCapture extends Thread {

	/**
	 * Volatile because the flags are written by the caller's start and stop methods but read by
	 * the run loop and the preview callback on other threads.
	 */
	private volatile boolean		capturing = false;
	private volatile boolean		encoding = false;
	
	//parameters
	private int						cameraIndex = 0;
	/**
	 * Degrees; run() snaps it to 0, 90, 180 or 270 and reverses the direction for cameras that are
	 * not front-facing.
	 */
	private int						rotation = 0;
	private int						width = 0, height = 0;
	private int						framerate = 30, keyframeInterval = 1, bitrate = 128000;
	/**
	 * Zero means unspecified; checkProfileLevelSupport requires both to be zero or both to be set.
	 */
	private int						profile = 0, level = 0;
	private Codec_t					codec = Codec_t.H264;
	private SurfaceView				previewSurface = null;
	private MediaEventListener		eventListener = null;
	private PacketBufferAllocator	bufferAllocator = null;
	private Camera					camera = null;
	/**
	 * Filled by convertPreviewFrame, consumed by the run loop; each entry holds one lock from
	 * bufferAllocator that is released once its bytes are queued to the encoder or dropped.
	 */
	private ConcurrentLinkedQueue<PacketBuffer> packetQueue = new ConcurrentLinkedQueue<PacketBuffer>();
	
	/**
	 * Holds the camera range value, which is in fps times 1000, so 30 fps is stored as 30000.
	 */
	private int						previewFps = 30;
	/**
	 * Set when the camera runs faster than framerate, so convertPreviewFrame keeps only one frame
	 * per output slot.
	 */
	private boolean					fpsLocked = false;
	private long					nextFrameTime = 0;
	/**
	 * Set when no fixed fps range matched; timestamps then come from the wall clock instead of the
	 * nominal frame spacing.
	 */
	private boolean					fpsFallback = false;
	private long					baseTimeMillis = 0;
	private long					frameCount = 0, frameIndex = 0;
	/**
	 * Derived in run() from width and height before the preview starts; convertPreviewFrame
	 * indexes both the camera data and the destination buffer with them.
	 */
	private int						chromaWidth = 0, chromaHeight = 0, alignedWidth = 0; 
	private int						chromaStride = 0, ySize = 0, chromaPlaneSize = 0, frameStride = 0, halfStride = 0;
	private int						chromaOffset = 0, vPlaneOffset = 0;
	private String					mimeType = null;
	
	private int						previewFormat = ImageFormat.YV12;
	/**
	 * encoderColorFormat is the format accepted during the codec scan; inputColorFormat is what
	 * the configured encoder reports and decides between the interleaved and the planar chroma
	 * layout.
	 */
	private int						encoderColorFormat = 0, inputColorFormat = 0;
	private Hashtable<Integer, ArrayList<Integer>> profileLevelMap = null;
	
	private MediaCodec				encoder = null;
	private MediaCodec.BufferInfo	bufferInfo = null;
	/**
	 * Cached only up to KITKAT_WATCH; later levels fetch buffers by index.
	 */
	private ByteBuffer[]			inputBuffers = null, outputBuffers = null;
	/**
	 * Counts failed input dequeues and empty output polls; 100 of them, more than 5 s after the
	 * encoder started, trigger re-creation.
	 */
	private int						failCount = 0;
	/**
	 * awaitingFirstInput drops frames the encoder cannot take yet and skips output polling;
	 * awaitingMediaType marks the next non-empty output as the stream description.
	 */
	private boolean					awaitingFirstInput = true, awaitingMediaType = true;
	private long					encodedFrameCount = 0, encoderStartTime = 0;
	
	private boolean					flashOn = false;//flash control variable
	private boolean					useFlash = true;

	/**
	 * Throws if no installed encoder offers a usable color format for the default H.264 codec.
	 */
	public VideoCapture() throws Exception {
		queryEncoderCapabilities();
	}

	/**
	 * Scans the installed encoders for one that handles mimeType with an acceptable color format.
	 * Because encoderColorFormat is not cleared here, a repeat call after a success skips the scan
	 * and keeps the earlier result.
	 */
	private void queryEncoderCapabilities() throws Exception {
		
		mimeType = null;
		switch(codec) {
		case H264:
			mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
			break;
		default:
			throw new IllegalArgumentException("Unsupported video codec");
		}
		
		for(int i=0; i<MediaCodecList.getCodecCount() && encoderColorFormat == 0; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if(!codecInfo.isEncoder())
				continue;
			
			String[] types = codecInfo.getSupportedTypes();
			for(int j=0; j<types.length && encoderColorFormat == 0; j++) {
				if(types[j].equalsIgnoreCase(mimeType)) {
					// A type whose capability query throws is skipped silently and the scan moves
					// on.
					try {
						MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
						for(int k=0; k<capabilities.colorFormats.length; k++) {
							int colorFormat = capabilities.colorFormats[k];
							// Below LOLLIPOP only YUV420Planar is accepted, from LOLLIPOP on only
							// YUV420Flexible; createEncoder then requests semi-planar input and
							// reads back the real format.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar){
									encoderColorFormat = colorFormat;
									FileLog.Logd("VideoCapture", "Found supported encoder pixel format %d", colorFormat);
									break;
								}
							}
							else {
								if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
									encoderColorFormat = colorFormat;
									FileLog.Logd("VideoCapture", "Found supported encoder pixel format %d", colorFormat);
									break;
								}
							}
						}
						
						// The map is rebuilt for every matching type that reports levels, and
						// duplicate levels are kept once per profile.
						if(capabilities.profileLevels != null && capabilities.profileLevels.length > 0) {
							profileLevelMap = new Hashtable<Integer, ArrayList<Integer>>();
							for(MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
								if(!profileLevelMap.containsKey(profileLevel.profile))
									profileLevelMap.put(profileLevel.profile, new ArrayList<Integer>());
								
								ArrayList<Integer> list = profileLevelMap.get(profileLevel.profile);
								if(!list.contains(profileLevel.level))
									list.add(profileLevel.level);
							}
						}
					}
					catch(Exception e) {}
				}
			}
		}
		
		// Failing here aborts construction, codec() or startEncoding.
		if(encoderColorFormat == 0) {
			FileLog.Loge("VideoCapture", "No compatible encoder pixel format found");
			throw new Exception("No compatible encoder pixel format found");
		}
	}
	
	/**
	 * Runs on the camera callback thread: it timestamps the frame in milliseconds, drops frames
	 * for rate limiting, copies the frame into a pooled buffer in encoder layout and queues it.
	 * Frames arriving while not encoding are ignored.
	 */
	private void convertPreviewFrame(byte[] data) {
		if(!encoding)
			return;
		
		long now = System.currentTimeMillis();
		if(baseTimeMillis == 0) {
			baseTimeMillis = now;
			FileLog.Logd("VideoCapture", "Preview buffer size %d", data.length);
		}
		
		long pts = now;
		if(!fpsFallback) {
			// Nominal time is base plus frameCount × 1000000 / previewFps; at 30000 (30 fps) the
			// third frame after the base is 3000000 / 30000 = 100 ms. A gap of 100 ms or more from
			// the wall clock restarts the timeline at now.
			pts = baseTimeMillis + frameCount * 1000000 / previewFps;
			if(pts - now >= 100 || now - pts >= 100) {
				baseTimeMillis = now;
				frameCount = frameIndex = 0;
			}
		}
		
		// Incremented after pts is computed, so the first frame after a reset sits at offset 0.
		frameCount++;
		
		// Worked example with framerate 10 and a 30 fps camera: pts 0 takes slot 0 and sets
		// nextFrameTime to 100, frames at 33 and 66 are dropped, and pts 100 takes slot 100 × 10 /
		// 1000 = 1 with the next slot at 200.
		if(fpsLocked) {
			if(pts < nextFrameTime)
				return;
			
			frameIndex = (pts - baseTimeMillis) * framerate / 1000;
			pts = baseTimeMillis + frameIndex * 1000 / framerate;
			frameIndex++;
			nextFrameTime = baseTimeMillis + frameIndex * 1000 / framerate;
		}
		
		// Returns null when the pool has no free buffer; the frame is then lost instead of
		// blocking the camera thread.
		PacketBuffer buffer = bufferAllocator.LockBuffer();
		if(buffer == null) {
			FileLog.Logd("VideoCapture", "No more empty capture buffers, dropping frame %d", pts);
			return;
		}
		
		if(previewFormat != ImageFormat.YV12) {
			buffer.Append(data);
		}
		else {
			// Source YV12 holds Y (ySize bytes), then V, then U, each chroma plane being
			// chromaPlaneSize bytes; the destination holds Y at frameStride per row, then chroma
			// from chromaOffset.
			switch(rotation) {
			case 0:
				buffer.Append(data, 0, ySize);
				buffer.ActualSize(buffer.Size());
				
				// Semi-planar output interleaves U then V per pixel pair; at width 176 each of the
				// 88 U and 88 V samples of a chroma row fills one 176-byte destination row.
				if(inputColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					int s = ySize, uidx = ySize + chromaPlaneSize, idx = chromaOffset;
					final int step = halfStride << 1;
					byte[] buf = buffer.Buffer().array();
					for(int y=0; y<chromaHeight; y++) {
						for(int x=0; x<chromaWidth; x++) {
							buf[(x << 1) + idx + 1] = data[s + x];
							buf[(x << 1) + idx] = data[uidx + x];
						}
						s += chromaStride;
						uidx += chromaStride;
						idx += step;
					}
				}
				else {
					// Planar output writes U first and then V at vPlaneOffset; whole planes are
					// copied only when source and destination chroma strides match.
					if(chromaStride == halfStride) {
						buffer.Insert(chromaOffset, data, ySize+chromaPlaneSize, chromaPlaneSize);
						buffer.Insert(chromaOffset + vPlaneOffset, data, ySize, chromaPlaneSize);
					}
					else {
						for(int y=0; y<chromaHeight; y++) {
							// At width 176 the source stride is 96 and the destination stride 88,
							// so each of the 72 rows copies 88 bytes and skips 8 bytes of padding.
							buffer.Insert(chromaOffset + halfStride * y, data, ySize + chromaPlaneSize + chromaStride * y, chromaWidth);
							buffer.Insert(chromaOffset + vPlaneOffset + halfStride * y, data, ySize + chromaStride * y, chromaWidth);
						}
					}
				}
				break;
				
			case 90: {
				// Rotated frames are height pixels wide; source pixel at row r, column c goes to
				// destination row width-1-c, column r, starting from the last destination row at
				// idx. Each inner step moves one 2×2 luma block and one chroma pair.
				int s = 0, vs = ySize, uvidx, idx = height * (width-1);
				buffer.ActualSize(buffer.Size());
				byte[] buf = buffer.Buffer().array();
				if(inputColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					uvidx = chromaOffset + height * (chromaWidth-1);
					for(int y=0; y<chromaHeight; y++) {
						int di = idx + (y << 1), ui = uvidx + (y << 1);
						for(int x=0; x<chromaWidth; x++) {
							int lumaIndex = (x << 1) + s;
							buf[di] = data[lumaIndex];
							buf[di - height] = data[lumaIndex + 1];
							buf[di + 1] = data[lumaIndex + alignedWidth];
							buf[di - height + 1] = data[lumaIndex + alignedWidth + 1];
							buf[ui + 1] = data[vs + x];
							buf[ui] = data[vs + x + chromaPlaneSize];
							di -= height << 1;
							ui -= height;
						}
						s += alignedWidth << 1;
						vs += chromaStride;
					}
				}
				else {
					// Planar chroma planes are chromaHeight wide after rotation, so uvidx starts
					// on the last row of the rotated U plane and each step moves up one row by
					// chromaHeight.
					uvidx = chromaOffset + chromaHeight * (chromaWidth-1);
					for(int y=0; y<chromaHeight; y++) {
						int di = (y << 1) + idx, ui = uvidx + y;
						for(int x=0; x<chromaWidth; x++) {
							int lumaIndex = (x << 1) + s;
							buf[di] = data[lumaIndex];
							buf[di - height] = data[lumaIndex + 1];
							buf[di + 1] = data[lumaIndex + alignedWidth];
							buf[di - height + 1] = data[lumaIndex + alignedWidth + 1];
							buf[vPlaneOffset + ui] = data[vs + x];
							buf[ui] = data[vs + x + chromaPlaneSize];
							di -= height << 1;
							ui -= chromaHeight;
						}
						s += alignedWidth << 1;
						vs += chromaStride;
					}
				}
				break;
			}
			
			case 180: {
				int s = 0, vs = ySize, uvidx, idx;
				buffer.ActualSize(buffer.Size());
				byte[] buf = buffer.Buffer().array();
				if(inputColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					// Source pixel at row r, column c goes to destination row height-1-r, column
					// frameStride-1-c, so writing starts at the last luma byte and walks
					// backwards.
					idx = height * frameStride - 1;
					uvidx = chromaOffset + chromaHeight * width - 2;
					for(int y=0; y<chromaHeight; y++) {
						for(int x=0; x<chromaWidth; x++) {
							int lumaIndex = (x << 1) + s;
							buf[idx - (x << 1)] = data[lumaIndex];
							buf[idx - (x << 1) - 1] = data[lumaIndex + 1];
							buf[idx - (x << 1) - frameStride] = data[lumaIndex + alignedWidth];
							buf[idx - (x << 1) - 1 - frameStride] = data[lumaIndex + alignedWidth + 1];
							buf[uvidx - (x << 1) + 1] = data[vs + x];
							buf[uvidx - (x << 1)] = data[vs + x + chromaPlaneSize];
						}
						s += alignedWidth << 1;
						vs += chromaStride;
						idx -= frameStride << 1;
						uvidx -= halfStride << 1;
					}
				}
				else {
					idx = height * frameStride - 1;
					uvidx = chromaOffset + chromaHeight * halfStride - 1;
					for(int y=0; y<chromaHeight; y++) {
						for(int x=0; x<chromaWidth; x++) {
							int lumaIndex = (x << 1) + s;
							buf[idx - (x << 1)] = data[lumaIndex];
							buf[idx - (x << 1) - 1] = data[lumaIndex + 1];
							buf[idx - (x << 1) - frameStride] = data[lumaIndex + alignedWidth];
							buf[idx - (x << 1) - 1 - frameStride] = data[lumaIndex + alignedWidth + 1];
							buf[vPlaneOffset + uvidx - x] = data[vs + x];
							buf[uvidx - x] = data[vs + x + chromaPlaneSize];
						}
						s += alignedWidth << 1;
						vs += chromaStride;
						idx -= frameStride << 1;
						uvidx -= halfStride;
					}
				}
				break;
			}
				
			case 270: {
				int s = 0, vs = ySize;
				buffer.ActualSize(buffer.Size());
				byte[] buf = buffer.Buffer().array();
				if(inputColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					for(int y=0; y<chromaHeight; y++) {
						// Source pixel at row r, column c goes to destination row c, column
						// height-1-r; each source row pair fills two destination columns from the
						// right edge inward.
						int di = height - 1 - (y << 1), ui = chromaOffset + height - 1 - (y << 1);
						for(int x=0; x<chromaWidth; x++) {
							int lumaIndex = (x << 1) + s;
							buf[di] = data[lumaIndex];
							buf[di + height] = data[lumaIndex + 1];
							buf[di - 1] = data[lumaIndex + alignedWidth];
							buf[di + height - 1] = data[lumaIndex + alignedWidth + 1];
							buf[ui] = data[vs + x];
							buf[ui - 1] = data[vs + x + chromaPlaneSize];
							di += height << 1;
							ui += height;
						}
						s += alignedWidth << 1;
						vs += chromaStride;
					}
				}
				else {
					for(int y=0; y<chromaHeight; y++) {
						int di = height - 1 - (y << 1), ui = chromaOffset + chromaHeight - 1 - y;
						for(int x=0; x<chromaWidth; x++) {
							int lumaIndex = (x << 1) + s;
							buf[di] = data[lumaIndex];
							buf[di + height] = data[lumaIndex + 1];
							buf[di - 1] = data[lumaIndex + alignedWidth];
							buf[di + height - 1] = data[lumaIndex + alignedWidth + 1];
							buf[vPlaneOffset + ui] = data[vs + x];
							buf[ui] = data[vs + x + chromaPlaneSize];
							di += height << 1;
							ui += chromaHeight;
						}
						s += alignedWidth << 1;
						vs += chromaStride;
					}
				}
				break;
			}
			}
		}
		
		// Rewound so the run loop copies from the start; timestamps are in milliseconds, matching
		// the 1/1000 timescale reported later.
		buffer.Position(0);
		buffer.Dts = buffer.Pts = pts;
		packetQueue.add(buffer);
	}
	
	/**
	 * Both zero means no constraint; exactly one set is rejected; otherwise the pair must appear
	 * in profileLevelMap from the last capability scan.
	 */
	private void checkProfileLevelSupport() {
		if(profile == 0 && level == 0)
			return;
		if(profile == 0 || level == 0)
			throw new IllegalArgumentException("Both profile and level must be specified");
		
		boolean matched = false;
		if(profileLevelMap != null &&
				profileLevelMap.containsKey(profile) && profileLevelMap.get(profile).contains(level))
			matched = true;
		
		if(!matched)
			throw new IllegalArgumentException("Specified profile or level is not supported by local encoder");
	}
	
	/**
	 * Configures and starts the encoder with width and height swapped for 90 and 270 so they match
	 * the rotated frames. On any failure the encoder is released and left null, and the run loop
	 * retries on its next pass.
	 */
	private void createEncoder() {
		try {
			encoder = MediaCodec.createEncoderByType(mimeType);
			MediaFormat format = (rotation == 90 || rotation == 270) ?
					MediaFormat.createVideoFormat(mimeType, height, width) : MediaFormat.createVideoFormat(mimeType, width, height);
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
			// From LOLLIPOP on, semi-planar input is requested even though the scan accepted the
			// flexible format; the format the encoder actually chose is read back below.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar : encoderColorFormat);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if(profile > 0) {
					format.setInteger(MediaFormat.KEY_PROFILE, profile);
					format.setInteger(MediaFormat.KEY_LEVEL, level);
				}
			}
			
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			bufferInfo = new MediaCodec.BufferInfo();
		
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				inputBuffers = encoder.getInputBuffers();
				outputBuffers = encoder.getOutputBuffers();
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				inputColorFormat = encoder.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
				FileLog.Logd("VideoCapture", "Created encoder real input pixel format: %d", inputColorFormat);
			}
			else
				inputColorFormat = encoderColorFormat;
			
			// Until the first input buffer is accepted, frames the encoder cannot take are
			// dropped; encoderStartTime starts the 5 s grace period before failures force
			// re-creation.
			awaitingFirstInput = true;
			encoderStartTime = System.currentTimeMillis();
		}
		catch(Exception e) {
			FileLog.Loge("VideoCapture", "Video encoder creation failed: %s", e.toString());
			releaseEncoder();
		}
	}
	
	/**
	 * Flush and stop errors are ignored so release is always reached; a null encoder makes this a
	 * no-op.
	 */
	private void releaseEncoder() {
		if(encoder != null) {
			try {
				encoder.flush();
			}
			catch(Exception e) {}
			try {
				encoder.stop();
			}
			catch(Exception e) {}
			encoder.release();
			encoder = null;
			failCount = 0;
			encoderStartTime = 0;
		}
	}
	
	/**
	 * Encoder settings are read when the encoder is created, so they are rejected while encoding;
	 * camera settings such as cameraIndex are rejected while capturing.
	 */
	public void bitrate(int bitrate) {
		if(encoding)
			throw new IllegalStateException();
		this.bitrate = bitrate;
	}
	
	public int bitrate() {
		return bitrate;
	}
	
	public void cameraIndex(int value) {
		if(capturing)
			throw new IllegalStateException();
		cameraIndex = value;
	}
	
	public int cameraIndex() {
		return cameraIndex;
	}
	
	//flash control method
	public boolean checkFlash(){
		return flashOn;
	}
	
	/**
	 * Only H264 is accepted; the capability query is rerun for it.
	 */
	public void codec(Codec_t value) throws Exception {
		if(encoding)
			throw new IllegalStateException();
		if(value != Codec_t.H264)
			throw new IllegalArgumentException();
		
		codec = value;
		queryEncoderCapabilities();
	}
	
	public Codec_t codec() {
		return codec;
	}

	/**
	 * Stops the capture thread and frees the camera if the object is collected while still
	 * capturing.
	 */
	@Override
	protected void finalize() {
		stopCapture();
	}
	
	/**
	 * Accepts 1 to 60 fps; the value also limits the initial buffer pool to at most 10.
	 */
	public void framerate(int value) {
		if(capturing)
			throw new IllegalStateException();
		if(value > 60 || value < 1)
			throw new IllegalArgumentException();
		framerate = value;
	}
	
	public int framerate() {
		return framerate;
	}

	public void height(int value) {
		if(capturing)
			throw new IllegalStateException();
		height = value;
	}
	
	public int height() {
		return height;
	}
	
	public void keyframeInterval(int value) {
		if(encoding)
			throw new IllegalStateException();
		keyframeInterval = value;
	}
	
	public int keyframeInterval() {
		return keyframeInterval;
	}

	public void level(int value) {
		if(encoding)
			throw new IllegalStateException();
		level = value;
	}
	
	public int level() {
		return level;
	}
	
	public SurfaceView previewSurface() {
		return previewSurface;
	}
	
	public void previewSurface(SurfaceView value) {
		if(capturing)
			throw new IllegalStateException();
		previewSurface = value;
	}

	public void profile(int value) {
		if(encoding)
			throw new IllegalStateException();
		profile = value;
	}
	
	public int profile() {
		return profile;
	}
	
	public void rotation(int value) {
		if(capturing)
			throw new IllegalStateException();
		rotation = value;
	}
	
	public int rotation() {
		return rotation;
	}

	/**
	 * Camera thread body: opens the camera, derives geometry, configures the preview, then loops
	 * feeding queued frames to the encoder and draining its output until capturing is cleared or
	 * the thread is interrupted. Any exception ends the thread after logging.
	 */
	@Override
	public void run() {
		try {	
			camera = Camera.open(cameraIndex);
			
			if(rotation != 0) {
				// Snaps to a multiple of 90 below 360: 100 becomes 90 and 450 becomes 90; for a
				// back camera 90 then becomes 270.
				rotation = (rotation / 90 * 90) % 360;
				
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraIndex, info);
				
				if(info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
					rotation = (360 - rotation) % 360;
			}
			
			// Worked example for 176×144: alignedWidth 176, chromaStride 96, ySize 25344,
			// chromaPlaneSize 6912, chromaOffset 25344, vPlaneOffset 6336, and bufSize 38016,
			// which is 25344 + 2 × 6336.
			alignedWidth = width/16 * 16;
			chromaStride = ((alignedWidth/2 + 15) / 16) * 16;
			ySize = alignedWidth * height;
			chromaPlaneSize = chromaStride * height / 2;
			frameStride = width;
			halfStride = frameStride / 2;
			chromaOffset = frameStride * height;
			vPlaneOffset = halfStride * height / 2;
			chromaHeight = height / 2;
			chromaWidth = width / 2;
			int bufSize = width * height * 3 / 2;
			int maxCount = framerate > 10 ? 10 : framerate;
			bufferAllocator = new PacketBufferAllocator(bufSize, maxCount);
			bufferAllocator.setMaxGrowth(5.0f);
			
			// The encoder is built here even before encoding starts, so inputColorFormat is known
			// when frames arrive; it is released again at once if encoding is off.
			if(codec != Codec_t.Unknown) {
				createEncoder();
				if(!encoding)
					releaseEncoder();
			}
			
			FileLog.Logd("VideoCapture", "Video params: %dx%d, rotation %d, camera pixel format %d", width, height, rotation, previewFormat);
			Camera.Parameters params = camera.getParameters();
			params.setPreviewFormat(previewFormat);
			params.setPreviewSize(width, height);
			
			if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			
			// First choice is a fixed range [f, f] with f at or above the target; with a 15 fps
			// target, [15000, 15000] runs unthrottled and [30000, 30000] sets fpsLocked.
			int matched = -1, index = 0;;
			List<int[]> range = params.getSupportedPreviewFpsRange();
			for(int[] r : range) {
				if(r[0] == r[1] && r[1] >= framerate*1000) {
					if(r[1] > framerate*1000)
						fpsLocked = true;
					previewFps = r[1];
					matched = index;
					break;
				}
				index++;
			}
			// Otherwise the first range whose maximum reaches the target is used; its variable
			// rate makes the nominal timeline unusable, so wall-clock timestamps are used instead.
			if(matched < 0) {
				index = 0;
				for(int[] r : range) {
					if(r[1] >= framerate*1000) {
						if(r[1] > framerate*1000)
							fpsLocked = true;
						fpsFallback = true;
						matched = index;
						break;
					}
					index++;
				}
			}
			
			// If no range reaches the target, the camera keeps its default and frames are both
			// rate-limited and stamped with wall-clock time.
			if(matched >= 0)
				params.setPreviewFpsRange(range.get(matched)[0], range.get(matched)[1]);
			else {
				fpsLocked = true;
				fpsFallback = true;
			}
			
			camera.setParameters(params);
			if(previewSurface != null) {
				try {
					camera.setPreviewDisplay(previewSurface.getHolder());
				} catch(Exception e) {
					FileLog.Loge("VideoCapture", "setPreviewDisplay failed: %s", e.toString());
				}
			}
			
			// This thread has no Looper, so the camera delivers callbacks on another thread's
			// looper, and convertPreviewFrame runs concurrently with this loop.
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					convertPreviewFrame(data);
				}
			});
			camera.startPreview();
			
			while(capturing && !interrupted()) {
				long timeNow = System.currentTimeMillis();
				
				boolean sleep = true;
				if(encoding && codec != Codec_t.Unknown) {
					// Re-creation needs both 100 consecutive failures and 5 s since the encoder
					// started, so a slow-starting encoder is not torn down early.
					if(failCount >= 100 && timeNow - encoderStartTime >= 5000) {
						FileLog.Logd("VideoCapture", "Too many buffer fails, re-creating encoder...");
						releaseEncoder();
					}
					
					if(encoder == null)
						createEncoder();
					
					//enqueue camera frames in packet queue
					if(encoder != null) {
						sleep = true;
						// Drains packetQueue into encoder input buffers until none is free or
						// capture stops.
						while(capturing && packetQueue.size() > 0) {
							try {
								int idx = encoder.dequeueInputBuffer(0);
								if(idx >= 0) {
									ByteBuffer ibuf = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH ? inputBuffers[idx] : encoder.getInputBuffer(idx);
									ibuf.clear();
									
									if(awaitingFirstInput)
										FileLog.Logd("VideoCapture", "Input video buffer size %d", ibuf.capacity());
									
									awaitingFirstInput = false;
									failCount = 0;
									sleep = false;
									
									PacketBuffer packet = packetQueue.peek();
									// A frame larger than the input buffer is split: AddRef
									// balances the Release below so the frame stays queued, and
									// the next buffer resumes at the advanced position with the
									// same timestamp.
									if(packet.ActualSize() - packet.Position() > ibuf.capacity()) {
										packet.AddRef();
										ibuf.put(packet.Buffer().array(), packet.Position(), ibuf.capacity());
										packet.Position(packet.Position() + ibuf.capacity());
									}
									else {
										// The remainder fits, so the frame leaves the queue and
										// its lock is dropped after queueing.
										packet = packetQueue.poll();
										ibuf.put(packet.Buffer());
									}
									
									ibuf.flip();
									try {
										encoder.queueInputBuffer(idx, 0, ibuf.limit(), packet.Dts * 1000l, 0);
									}
									catch (Exception e) {
										FileLog.Logd("VideoCapture", "Queueing input buffer failed, sample %d: %s", packet.Dts, e.toString());
									}
									packet.Release();
								}
								else {
									// Before the first input is accepted, the oldest frame is
									// dropped on each miss so the queue does not back up while the
									// encoder warms up.
									failCount++;
									if(awaitingFirstInput) {
										PacketBuffer packet = packetQueue.poll();
										FileLog.Logd("VideoCapture", "Encoder is not ready, dropping frame %d", packet.Dts);
										packet.Release();
									}
									sleep = false;
									break;
								}
							}
							catch (Exception e) {
								// The encoder is released and rebuilt on the next pass.
								FileLog.Logd("VideoCapture", "Failed to deque input buffer: %s", e.toString());
								releaseEncoder();
								if(awaitingFirstInput) {
									PacketBuffer packet = packetQueue.poll();
									FileLog.Logd("VideoCapture", "Encoder is not ready, dropping frame %d", packet.Dts);
									packet.Release();
								}
								sleep = false;
								break;
							}
						}
					}
					
					//retrieve encoded samples from encoder
					if(encoder != null && !awaitingFirstInput) {
						// Polls without waiting until the encoder reports INFO_TRY_AGAIN_LATER; an
						// exception is treated the same way and ends the drain.
						int outputIndex = 0;
						while(capturing && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
							try {
								outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
							}
							catch (Exception e) {
								FileLog.Logd("VideoCapture", "Dequeue output buffer exception %s", e.toString());
								outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
							}
							
							switch(outputIndex) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								FileLog.Logd("VideoCapture", "INFO_OUTPUT_BUFFERS_CHANGED");
								if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
									outputBuffers = encoder.getOutputBuffers();
								break;
								
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								FileLog.Logd("VideoCapture", "INFO_OUTPUT_FORMAT_CHANGED: %s", encoder.getOutputFormat().toString());
								break;
							
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								// Empty polls count toward the re-creation threshold, just like
								// failed input dequeues.
								failCount++;
								break;
								
							default:
								if(bufferInfo.size > 0) {
									failCount = 0;
									ByteBuffer obuf = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH ? outputBuffers[outputIndex] : encoder.getOutputBuffer(outputIndex);
									
									// The first non-empty output after startEncoding becomes
									// CodecPrivateData of the announced stream; only later outputs
									// go out as samples.
									if(awaitingMediaType) {
										awaitingMediaType = false;
										MediaType mediaType = new MediaType();
										mediaType.ContentType = ContentType_t.Video;
										mediaType.CodecId = codec;
										mediaType.CodecPrivateData = new byte[bufferInfo.size];
										obuf.get(mediaType.CodecPrivateData, 0, bufferInfo.size);
										
										mediaType.Bitrate = bitrate;
										mediaType.Timescale = new Rational(1, 1000);
										// Reported dimensions follow the rotated frame, matching
										// the format given to the encoder.
										if(rotation == 90 || rotation == 270) {
											mediaType.Width = height;
											mediaType.Height = width;
										}
										else {
											mediaType.Width = width;
											mediaType.Height = height;
										}
										mediaType.Framerate = new Rational(framerate, 1);
										FileLog.Logd("VideoCapture", "Encoded video media type is ready: codec %s, profile/level %X", mediaType.CodecId, mediaType.GetProfileLevel());
										
										if(eventListener != null)
											eventListener.onNewStream(0, mediaType);
									}
									else {
										PacketBuffer sample = null;
										try {
											// The smaller shared pool is used when its buffers fit
											// the output, else the media pool; the sample is
											// released after onNewSample, so a listener that keeps
											// it must take its own reference.
											PacketBufferAllocator allocator = GlobalContext.allocator;
											if(allocator.BufferSize() < bufferInfo.size)
												allocator = GlobalContext.mediaAllocator;
											sample = allocator.LockBuffer();
											
											if(obuf.limit() != bufferInfo.size)
												sample.Append(obuf, 0, bufferInfo.size);
											else
												sample.Append(obuf);
												
											obuf.clear();
											// Encoder timestamps are in microseconds; dividing by
											// 1000 returns to the millisecond timeline of the
											// input.
											sample.Dts = sample.Pts = bufferInfo.presentationTimeUs / 1000 ;
											sample.KeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
											encodedFrameCount++;
											if(eventListener != null)
												eventListener.onNewSample(sample);
										}
										catch(Exception e) {
											FileLog.printStackTrace(e);
										}
										finally {
											if(sample != null)
												sample.Release();
										}
									}
								}
								else
									FileLog.Logd("VideoCapture", "Lock output buffer size is 0");
								
								// Every real output index is returned to the encoder, including
								// empty ones.
								encoder.releaseOutputBuffer(outputIndex, false);
								break;
							}
						}
					}
				}
				else {
					// Capture and preview continue when encoding stops; only the encoder is freed.
					if(encoder != null) {
						FileLog.Logd("VideoCapture", "Releasing encoder, encoding %d, video codec %s", encoding ? 1 : 0, codec);
						releaseEncoder();
					}
				}
				
				// Sleeps 10 ms only when no input was fed and no dequeue failed this pass.
				if(sleep) {
					try {
						sleep(10);
					}
					catch(Exception e) {
					}
				}
			}
		}
		catch(Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			FileLog.Loge("VideoCapture", "Unexpected capture thread exception: %s\n%s", e.toString(), sw.toString());
		}
	}

	/**
	 * Must be set before capture, since the thread reads it without synchronization.
	 */
	public void setEventListener(MediaEventListener listener) {
		if(capturing)
			throw new IllegalStateException();
		
		eventListener = listener;
	}
	
	//flash control method
	public boolean setFlash() {
		// Works only while the camera opened by run() exists. Toggles the torch when the camera
		// lists FLASH_MODE_TORCH and returns the new state; without torch support it returns false
		// and leaves flashOn unchanged.
		FileLog.Logd("VideoCapture","setFlash(useFlash) : "+useFlash);
		
		useFlash = false;
		List<String> flashModes = camera.getParameters().getSupportedFlashModes();
		if(flashModes != null){
			FileLog.Logd("VideoCapture","setFlash(flashModes) : "+flashModes.size());
		}
		if(flashModes != null){
			FileLog.Logd("VideoCapture","setFlash(flashModes != null)");
			for (String mode: flashModes) {
				FileLog.Logd("VideoCapture","setFlash(mode) : "+mode);
				if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					useFlash = true;
					break;
				}
			}
		}
		else
			FileLog.Logd("VideoCapture","setFlash(flashModes == null)");
		
		FileLog.Logd("VideoCapture","checkFlash(useFlash) : "+useFlash);
		if(!useFlash)
			return false;
		
		flashOn = !flashOn;
		
		FileLog.Logd("VideoCapture","setFlash(isFlash) : "+flashOn);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		
		return flashOn;
	}
	
	/**
	 * Thread.start runs only once per instance, so capture cannot restart on this object after
	 * stopCapture.
	 */
	public void startCapture() {
		if(capturing)
			return;
		
		FileLog.Logd("VideoCapture", "Starting capture...");
		capturing = true;
		start();
	}
	
	/**
	 * Can be called before or during capture; flags are reset before encoding is set, so the
	 * thread and callback see a fresh session with a new stream announcement.
	 */
	public void startEncoding() throws Exception {
		if(encoding)
			return;
		
		FileLog.Logd("VideoCapture", "Starting encoding...");
		queryEncoderCapabilities();
		checkProfileLevelSupport();
		
		awaitingFirstInput = true;
		awaitingMediaType = true;
		encodedFrameCount = 0;
		encoding = true;
	}
	
	/**
	 * Waits up to 500 ms for the loop to exit, interrupts it, and waits again before touching the
	 * camera. The callback is cleared before the preview stops so no frame is queued after the
	 * drain below.
	 */
	public void stopCapture() {
		if(!capturing)
			return;
		
		FileLog.Logd("VideoCapture", "Stopping capture...");
		capturing = false;
		try {
			join(500);
		}
		catch(Exception e) {}
		try {
			interrupt();
		}
		catch(Exception e) {}
		try {
			join(500);
		}
		catch(Exception e) {}
		
		if(camera != null) {
			try {
				camera.setPreviewCallback(null);
			}
			catch(Exception e) {
				FileLog.Loge("VideoCapture", "Failed to reset preview callback: " + e.toString());
			}
			try {
				camera.stopPreview();
			}
			catch(Exception e) {
				FileLog.Loge("VideoCapture", "Failed to stop preview: " + e.toString());
			}
			camera.release();
			camera = null;
		}
		
		releaseEncoder();
		
		while(packetQueue.size() > 0) {
			PacketBuffer packet = packetQueue.poll();
			packet.Release();
		}
	}
	
	/**
	 * Only clears the flag; the run loop releases the encoder on its next pass.
	 */
	public void stopEncoding() {
		if(!encoding)
			return;
		
		FileLog.Logd("VideoCapture", "Stopping encoding...");
		encoding = false;
	}

	public void width(int value) {
		if(capturing)
			throw new IllegalStateException();
		width = value;
	}
	
	public int width() {
		return width;
	}
}
