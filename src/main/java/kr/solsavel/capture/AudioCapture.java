/*
 * Captures 16-bit PCM from the microphone on its own thread. It either hands raw buffers to the
 * listener when codec is Unknown, or feeds them through a MediaCodec AAC encoder and emits the
 * encoded packets. The configuration setters throw IllegalStateException while running, so they
 * must be called before startCapture. The encoder's first output goes to onNewStream as stream
 * information, and later outputs go to onNewSample with timestamps worked out from frame counts.
 * stopCapture ends the loop and frees the recorder, the encoder and any queued buffers; finalize
 * calls it as well.
 */
package kr.solsavel.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import kr.solsavel.common.Codec_t;
import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.FileLog;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.MediaType;
import kr.solsavel.common.PacketBuffer;
import kr.solsavel.common.PacketBufferAllocator;
import kr.solsavel.common.Rational;

public class AudioCapture extends Thread {
	
	/**
	 * Volatile because startCapture and stopCapture write it on the caller's thread while the
	 * capture loop reads it.
	 */
	private volatile boolean 		running = false;
	
	private int						sampleRate = 44100;
	private int						channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int						bitrate = 128000;
	private Codec_t					codec = Codec_t.Unknown;
	private MediaEventListener		eventListener = null;
	/**
	 * Created in run, sized to hold about one second of PCM.
	 */
	private PacketBufferAllocator	inputAllocator = null;
	
	private AudioRecord				audioRecord = null;
	/**
	 * PCM buffers waiting for encoder input slots; each one holds an extra reference that is
	 * dropped once it has been fully copied.
	 */
	private LinkedBlockingQueue<PacketBuffer>	pendingBuffers = new LinkedBlockingQueue<PacketBuffer>();
	/**
	 * Supplies the buffers for encoded packets; unlike inputAllocator, it comes from the
	 * constructor.
	 */
	private PacketBufferAllocator	outputAllocator = null;
	private MediaCodec				encoder = null;
	private BufferInfo				bufferInfo = null;
	private ByteBuffer[]			inputBuffers = null;
	private ByteBuffer[]			outputBuffers = null;
	/**
	 * Counts consecutive failures: an input slot that is not available, or an output poll that
	 * returns TRY_AGAIN_LATER. A successful input or a non-empty output resets it. Together with
	 * encoderStartTime it decides when the encoder is rebuilt.
	 */
	private int						inputFailures = 0;
	private long					encoderStartTime = 0;
	/**
	 * While true and running, every read is treated as zero bytes, so the read loop keeps reading
	 * and discarding and emits nothing.
	 */
	private boolean					mute = false;
	
	public AudioCapture(PacketBufferAllocator outputAllocator) {
		this.outputAllocator = outputAllocator;
	}
	
	@Override
	protected void finalize() {
		// Does nothing unless the capture is still running.
		stopCapture();
	}
	
	private void createEncoder() {
		try {
			String mime = null;
			// Only AAC is mapped; codec() accepts nothing else, and run calls this method only
			// when codec isn't Unknown.
			switch (codec) {
			case AAC:
				mime = MediaFormat.MIMETYPE_AUDIO_AAC;
				break;
			default:
				break;
			}
			this.encoder = MediaCodec.createEncoderByType(mime);
			MediaFormat format = MediaFormat.createAudioFormat(mime, this.sampleRate, this.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
			format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
			this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			this.encoder.start();
			this.bufferInfo = new BufferInfo();
			// On API 20 and below, the buffer arrays are fetched once and indexed; newer levels
			// use the per-index getters.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				this.inputBuffers = this.encoder.getInputBuffers();
				this.outputBuffers = this.encoder.getOutputBuffers();
			}
			this.encoderStartTime = System.currentTimeMillis();
		} catch (Exception e) {
			// Failure is only logged; when encoder is still null, run tries createEncoder again on
			// the next captured buffer.
			FileLog.Loge("AudioCapture", "Audio encoder creation failed: %s", e.toString());
		}
	}
	
	private void releaseEncoder() {
		if (this.encoder != null) {
			try {
				// Exceptions from stop are ignored so that release still runs.
				this.encoder.stop();
			} catch (Exception e) {}
			this.encoder.release();
			this.encoder = null;
			// Clearing these counters gives the new encoder a fresh failure count and a fresh
			// five-second window.
			this.inputFailures = 0;
			this.encoderStartTime = 0;
		}
	}
	
	public int bitrate() {
		return this.bitrate;
	}
	public void bitrate(int bitrate) {
		if (running)
			throw new IllegalStateException();
		this.bitrate = bitrate;
	}
	
	public int channels() {
		// Returns a count of 1 or 2, whereas the setter takes an AudioFormat channel constant.
		return this.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
	}
	public void channels(int channels) {
		if (running)
			throw new IllegalStateException();
		if (channels != AudioFormat.CHANNEL_IN_MONO && channels != AudioFormat.CHANNEL_IN_STEREO)
			throw new IllegalArgumentException();
		this.channelConfig = channels;
	}
	
	public Codec_t codec() {
		return this.codec;
	}
	public void codec(Codec_t value) {
		if (running)
			throw new IllegalStateException();
		if (value != Codec_t.AAC)
			throw new IllegalArgumentException();
		this.codec = value;
	}
	
	public boolean isMute(){
		return this.mute;
	}

	@Override
	public void run() {
		try {
			int bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			int channelCount = this.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
			int bufferSamples = bufferSize / (2 * channelCount);
			// enough buffers to hold about one second of audio
			int bufferCount = (this.sampleRate + bufferSamples - 1) / bufferSamples;
			// At least two buffers are kept so that one can be filled while another is still in
			// use.
			if (bufferCount == 1)
				bufferCount = 2;
			this.inputAllocator = new PacketBufferAllocator(bufferSize, bufferCount, true);
			
			if (this.codec != Codec_t.Unknown)
				createEncoder();
			
			this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, this.channelConfig, 
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			this.audioRecord.startRecording();
			
			long baseTime = 0;
			long totalBytes = 0;
			boolean configSent = false;
			long checkpointTime = 0;
			long encoderSamples = 0;
			while (running) {
				if (Thread.interrupted())
					break;
				
				PacketBuffer pbuf = this.inputAllocator.LockBuffer();
				pbuf.ActualSize(pbuf.Size());
				int bytesRead;
				long currentTime = 0, duration = 0, pts = 0;
				while (true) {
					bytesRead = this.audioRecord.read(pbuf.Buffer(), pbuf.Size());
					if(mute)
						bytesRead = 0;
					if (running && bytesRead == 0)
						continue;
					break;
				}
				// A negative value is an AudioRecord error code, and the thread ends here; only
				// stopCapture stops and releases the recorder.
				if (bytesRead < 0) {
					FileLog.Loge("AudioCapture", "Read error %d, stopping the capture", bytesRead);
					pbuf.Release();
					break;
				}
				pbuf.ActualSize(bytesRead);
				
				currentTime = System.currentTimeMillis();
				// Buffer length in milliseconds, truncated: 3584 mono bytes at 44100 Hz is 1792
				// samples, which gives 40 ms.
				duration = bytesRead * 1000L / (2 * channelCount) / this.sampleRate;
				if (baseTime == 0) {
					// Moving the base back by the first buffer's length makes that buffer's pts
					// its approximate start time.
					baseTime = currentTime - duration;
					checkpointTime = currentTime;					
				}
				// Timestamps follow the amount of audio, not the wall clock; after 35840 mono
				// bytes at 44100 Hz the next pts is baseTime + 406.
				pts = baseTime + totalBytes * 1000L / (2 * channelCount) / this.sampleRate;
				pbuf.Position(0);
				pbuf.ActualSize(bytesRead);
				pbuf.Pts = pts;
				pbuf.Dts = pbuf.Pts;
				
				if (this.codec == Codec_t.Unknown) {
					if (this.eventListener != null)
						this.eventListener.onNewSample(pbuf);
				} else {
					this.pendingBuffers.add(pbuf);
					// The queue's own reference keeps the buffer alive after the loop's Release
					// further down.
					pbuf.AddRef();
					
					// The encoder is rebuilt only after at least 100 straight failures and at
					// least 5 s after it was created.
					if (this.inputFailures >= 100 && currentTime - this.encoderStartTime >= 5000) {
						FileLog.Logd("AudioCapture", "Too many buffer fails, re-creating encoder...");
						releaseEncoder();
					}
					
					if (this.encoder == null)
						createEncoder();
					if (this.encoder != null) {
						// Fills as many free input slots as there are; the first slot that is
						// unavailable stops the loop, and the rest stays queued for the next pass.
						while (running && this.pendingBuffers.size() > 0) {
							try {
								int index = this.encoder.dequeueInputBuffer(0);
								if (index < 0) {
									this.inputFailures++;
									break;
								}
								this.inputFailures = 0;
								ByteBuffer ibuf;
								if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
									ibuf = this.inputBuffers[index];
								else
									ibuf = this.encoder.getInputBuffer(index);
								ibuf.clear();
								
								PacketBuffer sample = this.pendingBuffers.peek();
								int sleft = sample.ActualSize() - sample.Position();
								int ibsize = ibuf.capacity();
								// A sample larger than the slot is copied in slot-sized pieces
								// through a duplicate with a limit. Example: 3584 bytes left with
								// a 2048-byte slot copies 2048, then 1536 on the next pass, which
								// polls the sample off the queue. The AddRef balances the Release
								// below, so the sample stays queued.
								if (sleft > ibsize) {
									sample.AddRef();
									ByteBuffer part = sample.Buffer().duplicate();
									part.limit(sample.Position() + ibsize);
									ibuf.put(part);
									sample.Position(sample.Position() + ibsize);
								} else {
									sample = this.pendingBuffers.poll();
									ibuf.put(sample.Buffer());
								}
								ibuf.flip();
								
								try {
									// All pieces of a split sample carry that sample's Dts.
									this.encoder.queueInputBuffer(index, 0, ibuf.limit(), sample.Dts, 0);
								} catch (Exception e) {
									FileLog.Logd("AudioCapture", "Queueing input buffer failed, sample %d: %s", sample.Dts, e.toString());
								}
								// Drops either the extra reference added for a partial copy or,
								// after poll, the queue's reference.
								sample.Release();
							} catch (Exception e) {
								FileLog.Logd("AudioCapture", "Failed to deque input buffer: %s", e.toString());
								// The encoder is dropped here and rebuilt on the next captured
								// buffer.
								releaseEncoder();
								break;
							}
						}
							
						int index = 0;
						// Drains output until none is ready, the encoder is gone or capture stops.
						while (running && this.encoder != null && index != MediaCodec.INFO_TRY_AGAIN_LATER) {
							try {
								index = this.encoder.dequeueOutputBuffer(this.bufferInfo, 0);
							} catch (Exception e) {
								// Treating an exception as try-again ends the drain loop.
								index = MediaCodec.INFO_TRY_AGAIN_LATER;
							}
							switch (index) {
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								this.inputFailures++;
								break;
								
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								FileLog.Logd("AudioCapture", "INFO_OUTPUT_FORMAT_CHANGED: %s", this.encoder.getOutputFormat().toString());
								break;
								
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								FileLog.Logd("AudioCapture", "INFO_OUTPUT_BUFFERS_CHANGED");
								if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
									this.outputBuffers = this.encoder.getOutputBuffers();
								break;
								
							default:
								// An output with zero size is still handed back to the codec below
								// without being used.
								if (this.bufferInfo.size > 0) {
									this.inputFailures = 0;
									ByteBuffer obuf;
									if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
										obuf = this.outputBuffers[index];
									else
										obuf = this.encoder.getOutputBuffer(index);
									// the first encoder output carries the codec configuration
									if (!configSent) {
										// Timescale 1/1000 matches the millisecond Pts/Dts set on
										// all packets.
										MediaType streamInfo = new MediaType();
										streamInfo.ContentType = ContentType_t.Audio;
										streamInfo.CodecId = this.codec;
										streamInfo.CodecPrivateData = new byte[this.bufferInfo.size];
										obuf.get(streamInfo.CodecPrivateData, 0, this.bufferInfo.size);
										streamInfo.Bitrate = this.bitrate;
										streamInfo.Timescale = new Rational(1, 1000);
										streamInfo.SampleRate = this.sampleRate;
										streamInfo.Channels = this.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
										streamInfo.BitsPerSample = 16;
										
										if (this.eventListener != null)
											this.eventListener.onNewStream(0, streamInfo);
										configSent = true;
									} else {
										PacketBuffer outBuf = this.outputAllocator.LockBuffer();
										// When the buffer's limit differs from the reported size,
										// only size bytes are copied.
										if (obuf.limit() != this.bufferInfo.size)
											outBuf.Append(obuf, 0, this.bufferInfo.size);
										else
											outBuf.Append(obuf);
										obuf.clear();
										// Each output frame counts as 1024 samples; at 44100 Hz,
										// frame 10 gets baseTime + 232.
										outBuf.Dts = baseTime + encoderSamples * 1024 * 1000 / this.sampleRate;
										outBuf.Pts = outBuf.Dts;
										outBuf.KeyFrame = true;
										encoderSamples++;
										if (this.eventListener != null)
											this.eventListener.onNewSample(outBuf);
										// Released as soon as the listener returns.
										outBuf.Release();
									}
								}
								this.encoder.releaseOutputBuffer(index, false);
								break;
							}
						}
					}
				}					
				// Drops this loop's reference; in encoder mode the queue's extra reference keeps
				// the data until it has been copied.
				pbuf.Release();
				
				totalBytes += bytesRead;
				
				// Once a second, if the expected next time has drifted 100 ms or more from the
				// wall clock, timing restarts from now, with the byte count starting over.
				long nextTime = pts + duration;
				if (currentTime - checkpointTime > 1000) {
					if (Math.abs(nextTime - currentTime) >= 100) {
						baseTime = currentTime;
						totalBytes = 0;
						// encoderSamples is reset as well, so encoded timestamps restart from the
						// same new base as PCM timestamps.
						encoderSamples = 0;
					}
					checkpointTime = currentTime;
				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			// Any unexpected exception ends the thread after logging its stack trace.
			FileLog.Loge("AudioCapture", "Unexpected capture thread exception: %s\n%s", e.toString(), sw.toString());
		}
	}
	
	public int sampleRate() {
		return this.sampleRate;
	}
	public void sampleRate(int value) {
		if (running)
			throw new IllegalStateException();
		this.sampleRate = value;
	}
	
	public void setEventListener(MediaEventListener value) {
		if (running)
			throw new IllegalStateException();
		this.eventListener = value;
	}
	
	/**
	 * Unlike the other setters, this one may be called while running.
	 */
	public void setMute(boolean value){
		this.mute = value;
	}
	
	public void startCapture() {
		if (running)
			return;
		// Set before start so that the loop's first check passes; a Thread can be started only
		// once, so capturing again needs a new instance.
		running = true;
		start();
	}
	
	public void stopCapture() {
		if (!running)
			return;
		running = false;
		try {
			// Waits up to 500 ms for the loop to notice the flag, then interrupts it and waits
			// once more. Cleanup below goes ahead even if the thread has not ended.
			join(500);
		} catch (Exception e) {}
		try {
			interrupt();
		} catch (Exception e) {}
		try {
			join(500);
		} catch (Exception e) {}
		if (this.audioRecord != null) {
			try {
				this.audioRecord.stop();
			} catch (Exception e) {}
			this.audioRecord.release();
			this.audioRecord = null;
		}
		
		releaseEncoder();
		
		// Drops the queue's references to samples the encoder never took.
		while (this.pendingBuffers.size() > 0) {
			PacketBuffer sample = this.pendingBuffers.poll();
			sample.Release();
		}
	}
}
