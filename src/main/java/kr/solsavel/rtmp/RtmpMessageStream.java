/*
 * Converts RTMP media messages into elementary-stream samples for registered listeners, and also
 * queues outgoing media messages built from raw frames. On the inbound path, ProcessMetadata fills
 * in track types from an onMetaData object. ProcessMediaData sends each audio or video message to
 * a handler, where the first configuration packet of a track sets up its codec data, gives it a
 * stream index and announces it. Later media packets are repacked, AAC with an ADTS header and
 * H.264 as Annex B with SPS/PPS ahead of key frames, and stamped against a wall-clock base. On the
 * outbound path, RegisterMedia records a track and queues its configuration, PushMediaData wraps
 * frames into queued messages, and PopMediaData hands them out. The audioType and videoType fields
 * are shared by both paths and by GetMetadata and GetBandwidth; an optional FLV dump is opened by
 * parseMetadata and appended to by ProcessMediaData.
 */
package kr.solsavel.rtmp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import kr.solsavel.common.Codec_t;
import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.FileLog;
import kr.solsavel.common.H264ConfigurationParser;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.MediaType;
import kr.solsavel.common.PacketBuffer;
import kr.solsavel.common.Rational;

public class RtmpMessageStream {
	public boolean Registered;
	public int ChunkStreamId;
	public String FullPublishName;
	public int MessageStreamId;
	/**
	 * Indexed by the 4-bit AAC sampling-frequency index, giving Hz; the zero entries at indexes 13
	 * to 15 mark invalid indexes and are rejected by handleAudio.
	 */
	private final int[] sampleRates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };
	/**
	 * Indexed by channel count, giving the AAC channel-configuration value; count 7 has no
	 * configuration (0) and count 8 maps to configuration 7.
	 */
	private final int[] channelConfigTable = { 0, 1, 2, 3, 4, 5, 6, 0, 7 };

	private MediaType videoType = null;
	private MediaType audioType = null;
	/**
	 * True until the first packet of each track has been set up and announced; once cleared, later
	 * packets of that track are treated as samples.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Stays -1 until the track is announced; then takes the next value of nextStreamIndex, so the
	 * first announced track gets 0 and the second gets 1.
	 */
	private int videoStreamIndex = -1;
	private int audioStreamIndex = -1;
	private String publishName = null;
	/**
	 * Volatile so that a change made through Publishing(boolean) on one thread is seen by
	 * PushMediaData running on another.
	 */
	private volatile boolean publishing = false;

	/**
	 * RTMP codec ids for the outgoing path; -1 until RegisterMedia sets them, and GetMetadata
	 * writes them into the metadata object.
	 */
	private int audioCodecId = -1;
	private int videoCodecId = -1;
	private boolean flvDumpEnabled = false;
	private String flvDumpPath = null;
	private FileOutputStream flvDumpStream = null;
	/**
	 * FLV dump time base, taken from the first suitable media message in ProcessMediaData; while
	 * it is zero or less, only configuration tags are written.
	 */
	private long baseTimestamp = -1L;

	private RtmpMessageMetadata lastMetadata = null;
	private long timestampAnchor = Long.MIN_VALUE;
	/**
	 * Starts as wall-clock milliseconds at construction; the first media packet subtracts its own
	 * timestamp from it, so that base plus a packet's pts gives that packet's wall-clock time.
	 */
	private long baseAbsoluteTime = System.currentTimeMillis();
	private long lastTimestamp = Long.MIN_VALUE;
	private long timestampOrigin = 0L;
	/**
	 * Shared by audio and video, so only the very first media packet of either kind shifts
	 * baseAbsoluteTime.
	 */
	private boolean needsSync = true;
	private LinkedBlockingQueue<RtmpMessageMedia> mediaQueue = new LinkedBlockingQueue<RtmpMessageMedia>();
	/**
	 * Outgoing H.264 format detection: avcStarted is set by the first pushed media packet, and
	 * annexBStarted records whether that packet began with a start code and so needs conversion.
	 */
	private boolean annexBStarted = false;
	private boolean avcStarted = false;
	/**
	 * Byte width of the NAL length prefixes in incoming AVC data, read from the configuration
	 * record and passed to the Annex B conversion.
	 */
	private int nalLengthSize = 0;

	private Vector listeners = new Vector();

	private int nextStreamIndex = 0;

	/**
	 * Start code, SPS, start code and PPS, built once from the video configuration and inserted
	 * ahead of every key frame.
	 */
	private byte[] annexBHeader = null;
	/**
	 * Seven-byte ADTS template built from the AAC configuration; its frame-length field is left
	 * zero and is patched in each sample's copy.
	 */
	private byte[] adtsHeader = null;
	/**
	 * Reverse lookups of the two tables above: Hz to sampling index, and channel configuration to
	 * channel count.
	 */
	private HashMap<Integer, Integer> sampleRateIndexes = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> channelsByConfig = new HashMap<Integer, Integer>();

	public RtmpMessageStream() {
		initLookupTables();
	}

	public RtmpMessageStream(int streamId) {
		MessageStreamId = streamId;
		initLookupTables();
	}
	
	/**
	 * Zero entries are skipped, so invalid indexes and channel configuration 0 never appear as map
	 * keys and their lookups return null.
	 */
	private void initLookupTables() {
		for (int i = 0; i < sampleRates.length; i++) {
			if (sampleRates[i] != 0)
				sampleRateIndexes.put(sampleRates[i], i);
		}
		for (int i = 0; i < channelConfigTable.length; i++) {
			if (channelConfigTable[i] != 0)
				channelsByConfig.put(channelConfigTable[i], i);
		}
	}
	
	/**
	 * Calls every listener in the order it was added; a listener added twice is called twice.
	 */
	private void notifyNewStream(int index, MediaType type) {
		if (!listeners.isEmpty()) {
			Iterator<MediaEventListener> iter = listeners.iterator();
			while(iter.hasNext()) {
				iter.next().onNewStream(index, type);
			}
		}
	}
	
	private void notifySample(PacketBuffer packet) {
		if (!listeners.isEmpty()) {
			Iterator<MediaEventListener> iter = listeners.iterator();
			while(iter.hasNext()) {
				iter.next().onNewSample(packet);
			}
		}
	}
	
	/**
	 * Audio handler: the first packet sets up audioType and announces the track, and media packets
	 * become samples; MP3 may start without a configuration packet, but AAC must start with one.
	 */
	private void handleAudio(RtmpMessageMedia m) throws Exception {
		PacketBuffer sample = null;
		if (m.AudioCodec != RtmpAudioCodec.AAC
				&& m.AudioCodec != RtmpAudioCodec.MP3) {
			throw new CriticalStreamException(String.format("Command %s, unsupported audio codec %d, dropping session...", m.MessageType, m.AudioCodec));
		}
		// Values from metadata, if any, are kept; only fields still at zero are filled from the
		// message header.
		if (audioConfigPending) {
			if (this.audioType == null) {
				this.audioType = new MediaType();
				this.audioType.ContentType = ContentType_t.Audio;
			}
			switch (m.AudioCodec) {
				case RtmpAudioCodec.AAC:
					this.audioType.CodecId = Codec_t.AAC;
					break;
				case RtmpAudioCodec.MP3:
					this.audioType.CodecId = Codec_t.MP3;
					break;
			}
			if (this.audioType.SampleRate == 0) {
				this.audioType.SampleRate = m.SampleRate;
			}
			if (this.audioType.Channels == 0) {
				this.audioType.Channels = m.Channels;
			}
			if (this.audioType.BitsPerSample == 0) {
				this.audioType.BitsPerSample = m.SampleSize;
			}
			// The copy runs from ActualSize minus privateDataSize, which is the same position as
			// MediaDataOffset, so it holds everything after the RTMP audio header.
			if (m.PacketType == RtmpMediaPacketType.Configuration) {
				int privateDataSize = m.MediaData.ActualSize() - m.MediaDataOffset;
				if (privateDataSize <= 0)
					throw new CriticalStreamException(String.format("Command %s, no audio private data found", m.MessageType));
				if (privateDataSize < 2)
					throw new CriticalStreamException(String.format("Command %s, wrong audio private data format", m.MessageType));
				this.audioType.CodecPrivateData = new byte[privateDataSize];
				System.arraycopy(m.MediaData.Buffer().array(), m.MediaData.ActualSize() - privateDataSize, this.audioType.CodecPrivateData, 0, privateDataSize);
			} else if (this.audioType.CodecId == Codec_t.AAC) {
				throw new CriticalStreamException(String.format("Command %s, not audio configuration packet %d", m.MessageType, m.PacketType));
			}
			
			if (this.audioType.CodecId == Codec_t.AAC) {
				if (this.audioType.CodecPrivateData != null &&
					this.audioType.CodecPrivateData.length >= 2) {
					// Example: AudioSpecificConfig bytes 0x12 0x10 give index
					// ((0x12&7)<<1)|(0x10>>>7) = 4, which is 44100 Hz, and channel configuration
					// (0x10&0x78)>>>3 = 2, which is 2 channels.
					int sampleRateIndex = ((this.audioType.CodecPrivateData[0] & 0x07) << 1) | ((this.audioType.CodecPrivateData[1] & 0x80) >>> 7);
					if (sampleRates[sampleRateIndex] == 0)
						throw new CriticalStreamException(String.format("Command %s, wrong audio private data format", m.MessageType));
					this.audioType.SampleRate = sampleRates[sampleRateIndex];
					int channelConfig = (this.audioType.CodecPrivateData[1] & 0x78) >>> 3;
					Integer channels = channelsByConfig.get(channelConfig);
					if (channels == null)
						throw new CriticalStreamException(String.format("Command %s, wrong audio private data format", m.MessageType));
					this.audioType.Channels = channels;
				}
				// The ADTS index is looked up again from SampleRate so that it also works when no
				// private data was parsed; a rate outside the table ends the session.
				Integer adtsSampleRateIndex = sampleRateIndexes.get(this.audioType.SampleRate);
				if (adtsSampleRateIndex == null)
					throw new CriticalStreamException(String.format("Command %s, unsupported audio sample rate %d", m.MessageType, this.audioType.SampleRate));
				// Generate ADTS header
				adtsHeader = new byte[7];
				PacketBuffer adtsHeaderBuffer = new PacketBuffer(adtsHeader);
				adtsHeaderBuffer.ActualSize(adtsHeaderBuffer.Size());
				EndianBinaryWriter adtsWriter = new EndianBinaryWriter(adtsHeaderBuffer);
				// The fields add up to 16+2+4+1+3+4+13+11+2 = 56 bits, exactly filling the 7-byte
				// header.
				adtsWriter.Write(0xFFF1, 2); // sync word
				// The ADTS profile is the audio object type minus one; with 0x12 the object type
				// is 2, so the profile written is 1.
				adtsWriter.WriteBits(this.audioType.CodecPrivateData != null ? ((this.audioType.CodecPrivateData[0] & 0xF8) >>> 3) - 1 : 0, 2); // profile
				adtsWriter.WriteBits(adtsSampleRateIndex, 4); // sampling frequency index
				adtsWriter.WriteBits(0, 1); // private bit
				// Turns the channel count back into a configuration value; counts outside 0 to 8
				// write configuration 0.
				adtsWriter.WriteBits(this.audioType.Channels >= 0 && this.audioType.Channels <= 8 ? channelConfigTable[this.audioType.Channels] : 0, 3); // channel configuration
				adtsWriter.WriteBits(0, 4); // original/copy, home, copyrighted id bit, copyrighted id start
				adtsWriter.WriteBits(0, 13); // AAC frame length
				adtsWriter.WriteBits(0x07FF, 11); // ADTS buffer fullness
				adtsWriter.WriteBits(0, 2); // number of raw data blocks in frame
				this.audioType.Metadata.put("IsAdts", "1");
			}
			// The track is announced even when the first packet is MP3 media rather than
			// configuration; that same packet then goes on below as a sample.
			this.audioStreamIndex = this.nextStreamIndex++;
			this.notifyNewStream(this.audioStreamIndex, this.audioType);
			this.audioConfigPending = false;
		}
		if (m.PacketType == RtmpMediaPacketType.Media) {
			// Runs once per stream, on the first media packet of either track. Example:
			// constructed at wall time 1,000,000 with first timestamp 5000, the base becomes
			// 995,000, so timestamp 5040 gets absolute time 1,000,040.
			if (this.needsSync) {
				if (this.timestampAnchor == Long.MIN_VALUE) {
					this.baseAbsoluteTime -= m.Timestamp;
					FileLog.Logd("RtmpMessageStream", "Synchronization info: absolute time %d", this.baseAbsoluteTime);
				}
				this.needsSync = false;
			}
			long pts = m.Timestamp - this.timestampOrigin;
			long absoluteTime = this.baseAbsoluteTime + pts;
			if (m.PacketType == RtmpMediaPacketType.Media) {
				switch (this.audioType.CodecId) {
					case AAC:
						// A buffer is taken from the general allocator when its buffer size fits
						// the header plus payload, and from the media allocator otherwise.
						int neededBufferSize = this.adtsHeader.length + m.MediaData.ActualSize() - m.MediaDataOffset;
						sample = (RtmpGlobal.Allocator.BufferSize() < neededBufferSize ?
								RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
						sample.Append(this.adtsHeader);
						sample.Append(m.MediaData.Buffer(), m.MediaDataOffset, m.MediaData.ActualSize() - m.MediaDataOffset);
						// Writes the 13-bit frame length, which includes the header, into bits
						// spread over bytes 3 to 5. Example: length 207 gives byte 3 |= 0, byte 4
						// = 25, and byte 5 |= 0xE0; the OR works because the template holds zeros
						// there.
						byte aacSize = (byte) (sample.Buffer().get(3) & 0xFF | ((sample.ActualSize() >>> 11) & 0x03));
						sample.Buffer().put(3, aacSize);
						aacSize = (byte) ((sample.ActualSize() >>> 3) & 0xFF);
						sample.Buffer().put(4, aacSize);
						aacSize = (byte) (sample.Buffer().get(5) & 0xFF | ((sample.ActualSize() << 5) & 0xE0));
						sample.Buffer().put(5, aacSize);
						sample.Position(0);
						break;
					case MP3:
						// MP3 reuses the message buffer in place; AddRef balances the Release
						// after notification, so the message keeps its own reference.
						sample = m.MediaData;
						sample.AddRef();
						sample.Position(m.MediaDataOffset);
						break;
				}
				
				// Audio has no reordering here, so DTS equals PTS and every frame counts as a key
				// frame and clean point.
				sample.StreamIndex = this.audioStreamIndex;
				sample.AbsoluteTime = absoluteTime;
				sample.Pts = pts;
				sample.Dts = pts;
				sample.CleanPoint = true;
				sample.KeyFrame = true;
				notifySample(sample);
				sample.Release();
			} else if (m.PacketType == RtmpMediaPacketType.Eos)
				FileLog.Logd("RtmpMessageStream", "Received audio EOS");
			else
				FileLog.Logd("RtmpMessageStream", "Received unexpected audio packet type %d", Integer.valueOf(m.PacketType));
		}
	}

	/**
	 * Builds fresh candidate types from the first data parameter and replaces audioType or
	 * videoType only if that track had at least one recognised key; an unsupported codec id ends
	 * the session.
	 */
	private void parseMetadata(RtmpMessageMetadata m) throws IOException, CriticalStreamException {
		this.lastMetadata = m;
		RtmpAmfObject obj = (RtmpAmfObject)m.Parameters.get(m.FirstDataIndex);
		if (obj == null) {
			FileLog.Logw("RtmpMessageStream", "Command %s, metadata format not recognized", m.MessageType); 
			return;
		}
		MediaType videoType = new MediaType();
		videoType.ContentType = ContentType_t.Video;
		MediaType audioType = new MediaType();
		audioType.ContentType = ContentType_t.Audio;
		boolean hasAudio = false;
		boolean hasVideo = false;
		// A numeric id must equal the AVC id, and a string id must be exactly "avc1"; any other
		// value throws.
		if (obj.Numbers.containsKey("videocodecid")) {
			int videoCodec = (int)obj.Numbers.get("videocodecid").doubleValue();
			if (videoCodec == RtmpVideoCodec.AVC) {
				videoType.CodecId = Codec_t.H264;
				hasVideo = true;
			} else {
				throw new CriticalStreamException(String.format("Command %s, unsupported video codec %d, dropping session...", m.MessageType, videoCodec));
			}
		} else if (obj.Strings.containsKey("videocodecid")) {
			String codecId = obj.Strings.get("videocodecid");
			if (codecId.equals("avc1")) {
				videoType.CodecId = Codec_t.H264;
				hasVideo = true;
			} else {
				throw new CriticalStreamException(String.format("Command %s, unsupported video codec %s, dropping session...", m.MessageType, codecId));
			}
		}
		if (obj.Numbers.containsKey("width")) {
			videoType.Width = (int)obj.Numbers.get("width").doubleValue();
			hasVideo = true;
		}
		if (obj.Numbers.containsKey("height")) {
			videoType.Height = (int)obj.Numbers.get("height").doubleValue();
			hasVideo = true;
		}
		if (obj.Numbers.containsKey("videoframerate")) {
			// The rate is kept in thousandths. Example: 29.97 becomes Rational(29970, 1000).
			videoType.Framerate = new Rational((int)(obj.Numbers.get("videoframerate").doubleValue() * 1000), 1000);
			hasVideo = true;
		} else if (obj.Numbers.containsKey("framerate")) {
			videoType.Framerate = new Rational((int)(obj.Numbers.get("framerate").doubleValue() * 1000), 1000);
			hasVideo = true;
		} else {
			videoType.Framerate = new Rational();
		}
		if (obj.Numbers.containsKey("videodatarate")) {
			// The cast binds before the multiply, so kbps is truncated first. Example: 2500.7
			// becomes 2,500,000.
			videoType.Bitrate = (int)obj.Numbers.get("videodatarate").doubleValue() * 1000;
			hasVideo = true;
		}
		if (obj.Numbers.containsKey("audiocodecid")) {
			int audioCodec = (int)obj.Numbers.get("audiocodecid").doubleValue();
			if (audioCodec == RtmpAudioCodec.AAC) {
				audioType.CodecId = Codec_t.AAC;
				hasAudio = true;
			} else if (audioCodec == RtmpAudioCodec.MP3) {
				audioType.CodecId = Codec_t.MP3;
				hasAudio = true;
			} else {
				throw new CriticalStreamException(String.format("Command %s, unsupported audio codec %d, dropping session...", m.MessageType, audioCodec));
			}
		} else if (obj.Strings.containsKey("audiocodecid")) {
			String codecId = obj.Strings.get("audiocodecid");
			// String ids are matched by substring. Example: "mp4a.40.2" selects AAC.
			if (codecId.contains("mp3")) {
				audioType.CodecId = Codec_t.MP3;
				hasAudio = true;
			} else if (codecId.contains("aac") || codecId.contains("mp4a")) {
				audioType.CodecId = Codec_t.AAC;
				hasAudio = true;
			} else {
				throw new CriticalStreamException(String.format("Command %s, unsupported audio codec %s, dropping session...", m.MessageType, codecId));
			}
		}
		if (obj.Numbers.containsKey("audioonly")) {
			hasAudio = true;
		}
		if (obj.Numbers.containsKey("audiodatarate")) {
			audioType.Bitrate = (int)obj.Numbers.get("audiodatarate").doubleValue() * 1000;
			hasAudio = true;
		}
		if (obj.Numbers.containsKey("audiosamplerate")) {
			audioType.SampleRate = (int)obj.Numbers.get("audiosamplerate").doubleValue();
			hasAudio = true;
		}
		if (obj.Numbers.containsKey("audiosamplesize")) {
			audioType.BitsPerSample = (int)obj.Numbers.get("audiosamplesize").doubleValue();
			hasAudio = true;
		}
		if (obj.Numbers.containsKey("audiochannels")) {
			audioType.Channels = (int)obj.Numbers.get("audiochannels").doubleValue();
			hasAudio = true;
		} else if (obj.Booleans.containsKey("stereo")) {
			// stereo false gives 1 channel, and true gives 2.
			audioType.Channels = !obj.Booleans.get("stereo").booleanValue() ? 1 : 2;
			hasAudio = true;
		}
		if (hasAudio) {
			this.audioType = audioType;
		}
		if (hasVideo) {
			this.videoType = videoType;
		}
		// Truncates the dump file and writes the FLV file header, a zero previous-tag size, the
		// metadata tag, and then that tag's size as the next previous-tag size.
		if (this.flvDumpEnabled) {
			PacketBuffer headBuf = null;
			PacketBuffer metadata = null;
			try {
				this.flvDumpStream = new FileOutputStream(this.flvDumpPath, false);
				headBuf = new FlvFileHeader(hasAudio, hasVideo).ToPacketBuffer();
				metadata = this.lastMetadata.ToFlvTag();

				headBuf.Position(0);
				this.flvDumpStream.write(headBuf.Buffer().array());
				headBuf.Position(0);
				// The header buffer is reused as scratch space for the 4-byte size fields, and
				// only its first 4 bytes are written each time.
				EndianBinaryWriter writer = new EndianBinaryWriter(headBuf);
				writer.Write(0);
				this.flvDumpStream.write(headBuf.Buffer().array(), 0, 4);
				metadata.Position(0);
				this.flvDumpStream.write(metadata.Buffer().array());
				headBuf.Position(0);
				writer.Write(metadata.ActualSize());
				this.flvDumpStream.write(headBuf.Buffer().array(), 0, 4);
			} catch (Exception e) {
				// On failure the stream is closed and set to null, which also turns off the
				// per-message dump in ProcessMediaData.
				if (this.flvDumpStream != null) {
					this.flvDumpStream.close();
					this.flvDumpStream = null;
				}
				FileLog.Loge("RtmpMessageStream", "Can't open FLV dump file for writing: %s", e.toString());
			} finally {
				if (headBuf != null) {
					headBuf.Release();
				}
				if (metadata != null) {
					metadata.Release();
				}
			}
		}
	}

	/**
	 * Video handler: the first packet must be an AVC configuration record, which sets up the type,
	 * NAL length size and SPS/PPS prefix; every later packet is handled as media.
	 */
	private void handleVideo(RtmpMessageMedia m) throws CriticalStreamException {
		if (m.VideoCodec != RtmpVideoCodec.AVC) {
			throw new CriticalStreamException(String.format("Command %s, unsupported video codec %d, dropping session...", m.MessageType, m.VideoCodec));
		}
		if (videoConfigPending) {
			if (videoType == null) {
				videoType = new MediaType();
				videoType.ContentType = ContentType_t.Video;
			}
			videoType.CodecId = Codec_t.H264;
			if (m.PacketType != RtmpMediaPacketType.Configuration)
				throw new CriticalStreamException(String.format("Command %s, not video configuration packet %d", m.MessageType, m.PacketType));
			int privateDataSize = m.MediaData.ActualSize() - m.MediaDataOffset;
			if (privateDataSize <= 0)
				throw new CriticalStreamException(String.format("Command %s, no video private data found", m.MessageType));
			// Requires at least 7 bytes and configuration version 1 in the first byte.
			if (privateDataSize < 7 || m.MediaData.Buffer().get(m.MediaDataOffset) != 0x01)
				throw new CriticalStreamException(String.format("Command %s, wrong video private data format", m.MessageType));
			videoType.CodecPrivateData = new byte[privateDataSize];
			System.arraycopy(m.MediaData.Buffer().array(), m.MediaData.ActualSize() - privateDataSize, videoType.CodecPrivateData, 0, privateDataSize);

			// Forces the reserved bits of the length-size byte and the SPS-count byte to ones
			// before the record is stored and parsed.
			videoType.CodecPrivateData[4] |= 0xFC;
			videoType.CodecPrivateData[5] |= 0xE0;
			// The low two bits hold the length size minus one. Example: 0xFF gives 4-byte NAL
			// lengths.
			nalLengthSize = (videoType.CodecPrivateData[4] & 0x03) + 1;

			ArrayList spsppslist = H264ConfigurationParser.FindSpsPpsInInitString(videoType.CodecPrivateData);
			// Takes the first two entries returned by the parser as SPS and PPS; the extra 8 bytes
			// are for their two 4-byte start codes.
			this.annexBHeader = new byte[((byte[])spsppslist.get(0)).length + ((byte[])spsppslist.get(1)).length + 8];
			this.annexBHeader[0] = 0x00;
			this.annexBHeader[1] = 0x00;
			this.annexBHeader[2] = 0x00;
			this.annexBHeader[3] = 0x01;
			System.arraycopy(spsppslist.get(0), 0, this.annexBHeader, 4, ((byte[])spsppslist.get(0)).length);
			int index = 4 + ((byte[])spsppslist.get(0)).length;
			this.annexBHeader[index++] = 0x00;
			this.annexBHeader[index++] = 0x00;
			this.annexBHeader[index++] = 0x00;
			this.annexBHeader[index++] = 0x01;
			System.arraycopy(spsppslist.get(1), 0, this.annexBHeader, index, ((byte[])spsppslist.get(1)).length);
			this.videoStreamIndex = this.nextStreamIndex++;
			this.notifyNewStream(this.videoStreamIndex, this.videoType);
			this.videoConfigPending = false;
		} else {
			if (this.needsSync) {
				if (this.timestampAnchor == Long.MIN_VALUE) {
					this.baseAbsoluteTime -= m.Timestamp;
					FileLog.Logd("RtmpMessageStream", "Synchronization info: absolute time %d", baseAbsoluteTime);
				}
				this.needsSync = false;
			}
			long pts = m.Timestamp - timestampOrigin;
			long absoluteTime = baseAbsoluteTime + pts;
			if (m.PacketType == RtmpMediaPacketType.Media) {
				m.MediaData.Position(m.MediaDataOffset);
				// Adds 100 bytes of headroom because Annex B start codes and the SPS/PPS prefix
				// can make the output larger than the input.
				int nalSize = m.MediaData.ActualSize() - m.MediaData.Position() + 100;
				PacketBuffer nal = (RtmpGlobal.Allocator.BufferSize() < nalSize ? RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
				nal.ActualSize(nal.Size());

				if (m.KeyFrame) {
					// Prepend SPS/PPS to key frames
					nal.Insert(0, this.annexBHeader, 0, this.annexBHeader.length);
				}

				// Reads length-prefixed NALs from the current position, set to MediaDataOffset
				// above, and writes them with start codes into nal.
				H264ConfigurationParser.ConvertToAnnexBBitstream(m.MediaData, nal, nalLengthSize);

				nal.StreamIndex = this.videoStreamIndex;
				nal.AbsoluteTime = absoluteTime;
				nal.Pts = pts;
				nal.Dts = pts;
				// Only RTMP key frames are marked as key frames and clean points; DTS is set equal
				// to PTS.
				nal.KeyFrame = nal.CleanPoint = m.KeyFrame;
				notifySample(nal);
				nal.Release();
			} else if (m.PacketType == RtmpMediaPacketType.Eos)
				FileLog.Logd("RtmpMessageStream", "Received video EOS");
			else
				FileLog.Logd("RtmpMessageStream", "Received unexpected video packet type %d", Integer.valueOf(m.PacketType));
		}
	}

	private void handleDataTimestamp(RtmpMessageMetadata m) {
	}

	/**
	 * Sums the track bitrates in bits per second; a track whose type is still null adds nothing.
	 */
	public int GetBandwidth() {
		synchronized (this) {
			int bandwidth = 0;
			if (videoType != null)
				bandwidth += videoType.Bitrate;
			if (this.audioType != null)
				bandwidth += this.audioType.Bitrate;
			return bandwidth;
		}
	}

	public RtmpMessageMetadata GetMetadata() {
		if (videoType == null && this.audioType == null)
			return null;
		ArrayList<Object> metadataParams = new ArrayList<Object>();
		metadataParams.add("@setDataFrame");
		metadataParams.add("onMetaData");
		RtmpAmfObject metadata = new RtmpAmfObject();
		metadata.Numbers.put("duration", 0.0D);
		metadata.Numbers.put("filesize", 0.0D);
		metadata.Strings.put("encoder", "VAST.RTMP/1.0");
		if (videoType != null) {
			metadata.Numbers.put("width", (double)videoType.Width);
			metadata.Numbers.put("height", (double)videoType.Height);
			metadata.Numbers.put("videodatarate", videoType.Bitrate / 1000.0D);
			// A framerate with a zero denominator is written as 30.
			if (videoType.Framerate.Den == 0)
				metadata.Numbers.put("framerate", 30.0D);
			else
				metadata.Numbers.put("framerate", (videoType.Framerate.Num * 1.0D) / videoType.Framerate.Den);
			metadata.Numbers.put("videocodecid", (double)videoCodecId);
		}
		if (this.audioType != null) {
			metadata.Numbers.put("audiosamplerate", (double)this.audioType.SampleRate);
			metadata.Numbers.put("audiosamplesize", (double)this.audioType.BitsPerSample);
			metadata.Numbers.put("audiochannels", (double)this.audioType.Channels);
			metadata.Numbers.put("audiodatarate", this.audioType.Bitrate / 1000.0D);
			metadata.Numbers.put("audiocodecid", (double)this.audioCodecId);
		}
		metadataParams.add(metadata);
		return new RtmpMessageMetadata(metadataParams);
	}

	/**
	 * The stream and chunk ids are stamped when a message is taken, so changes made after
	 * PushMediaData still apply; returns null when the queue is empty.
	 */
	public RtmpMessageMedia PopMediaData() {
		synchronized (this) {
			if (mediaQueue.size() == 0)
				return null;
			RtmpMessageMedia m = mediaQueue.poll();
			m.MessageStreamId = MessageStreamId;
			m.ChunkStreamId = ChunkStreamId;
			return m;
		}
	}

	/**
	 * Dispatches the message, then appends it to the FLV dump if one is open; exceptions from the
	 * handlers propagate before the dump step.
	 */
	public void ProcessMediaData(RtmpMessageMedia m) throws Exception {
		switch (m.MessageType) {
			case Audio:
				handleAudio(m);
				break;
			case Video:
				handleVideo(m);
				break;
			default:
				FileLog.Logw("RtmpMessageStream", "Unexpected message type %s", m.MessageType);
				break;
		}
		if (flvDumpEnabled && flvDumpStream != null) {
			// The dump time base comes from the first audio message with a positive timestamp when
			// no video type exists, and otherwise from the first positive-timestamp video key
			// frame.
			if (baseTimestamp <= 0) {
				if (videoType == null) {
					if (m.MessageType == RtmpIntMessageType.Audio && m.Timestamp > 0)
						baseTimestamp = m.Timestamp;
				} else {
					if (m.MessageType == RtmpIntMessageType.Video && m.Timestamp > 0 && m.KeyFrame)
						baseTimestamp = m.Timestamp;
				}
			}
			// Configuration tags are written even before the base is known, always with timestamp
			// 0.
			if (baseTimestamp > 0 || m.PacketType == RtmpMediaPacketType.Configuration) {
				FlvTagHeader tagHeader = null;
				PacketBuffer tagHeaderData = null;
				try {
					tagHeader = new FlvTagHeader();
					tagHeader.TagType = m.OrigMessageType;
					tagHeader.DataSize = m.MediaData.ActualSize();
					tagHeader.StreamId = 0;
					tagHeader.Timestamp = 0L;
					if (m.PacketType != RtmpMediaPacketType.Configuration) {
						// Tag timestamps are relative to the base. Example: base 5000 and message
						// timestamp 5400 give tag time 400.
						tagHeader.Timestamp = m.Timestamp - baseTimestamp - timestampOrigin;
					}
					tagHeaderData = tagHeader.ToPacketBuffer();
					tagHeaderData.Position(0);
					this.flvDumpStream.write(tagHeaderData.Buffer().array());

					m.MediaData.Position(0);
					this.flvDumpStream.write(m.MediaData.Buffer().array());

					tagHeaderData.Position(0);
					EndianBinaryWriter writer = new EndianBinaryWriter(tagHeaderData);
					// After the tag body, writes the header plus body size as the FLV previous-tag
					// size.
					writer.Write(tagHeader.HeaderSize() + m.MediaData.ActualSize());
					this.flvDumpStream.write(tagHeaderData.Buffer().array(), 0, 4);
				} catch (Exception e) {
					if (this.flvDumpStream != null) {
						this.flvDumpStream.close();
						this.flvDumpStream = null;
					}
					FileLog.Loge("RtmpMessageStream", "FLV write failed: %s", e.toString());
				} finally {
					if (tagHeaderData != null)
						tagHeaderData.Release();
				}
			}
		}
	}

	/**
	 * Only onMetaData messages change state here; other data messages have no effect.
	 */
	public void ProcessMetadata(RtmpMessageMetadata m) throws IOException, CriticalStreamException {
		switch (m.MessageType) {
			case DataMetadata:
				parseMetadata(m);
				break;
			case DataTimestamp:
				handleDataTimestamp(m);
				break;
			default:
				break;
		}
	}

	public String PublishName() {
		return this.publishName;
	}
	
	public void PublishName(String name) {
		this.publishName = name;
	}
	
	public void Publishing(boolean pub) {
		this.publishing = pub;
	}
	
	public boolean Publishing() {
		return this.publishing;
	}
	
	/**
	 * Returns 0 when the message is queued or when media is dropped because publishing is off;
	 * configuration packets are still queued while not publishing. Returns 1 when no type has been
	 * registered for the kind of content.
	 */
	public int PushMediaData(ContentType_t type, int packetType, long pts, long dts, boolean keyFrame, int size, byte[] data) {
		if (!this.publishing && packetType == RtmpMediaPacketType.Media)
			return 0;
		RtmpMessageMedia m = null;
		PacketBuffer avcData = null;
		if (type == ContentType_t.Video) {
			if (videoType == null) {
				return 1;
			}
			m = new RtmpMessageMedia(videoCodecId, packetType, 0, keyFrame);
			m.Timestamp = pts;
			// The format of the first pushed media packet decides conversion for the rest of the
			// stream: if it starts with a start code, every later packet is converted to
			// length-prefixed AVC, and otherwise every later packet is queued as given.
			if (videoCodecId == RtmpVideoCodec.AVC) {
				if (avcStarted) {
					if (annexBStarted) {
						int neededBufferSize = size + 100;
						avcData = (RtmpGlobal.Allocator.BufferSize() < neededBufferSize ?
								RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
						H264ConfigurationParser.ConvertToAvcBitstream(data, 0, size, avcData, m.MediaDataOffset);
					}
				} else {
					// Configuration packets seen before the first media packet pass through
					// unconverted and do not set avcStarted.
					if (packetType == RtmpMediaPacketType.Media) {
						int[] nals = H264ConfigurationParser.FindNextStartCode(data, 0, size);
						if (nals[0] == 0) {
							annexBStarted = true;
							int neededBufferSize = size + 100;
							avcData = (RtmpGlobal.Allocator.BufferSize() < neededBufferSize ?
									RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
							H264ConfigurationParser.ConvertToAvcBitstream(data, 0, size, avcData, m.MediaDataOffset);
						}
					}
					if (packetType == RtmpMediaPacketType.Media)
						avcStarted = true;
				}
			}
		} else if (type == ContentType_t.Audio) {
			if (audioType == null)
				return 1;
			m = new RtmpMessageMedia(audioCodecId, packetType, audioType.SampleRate, audioType.BitsPerSample, audioType.Channels, 2);
			m.Timestamp = pts;
		} else {
			return 1;
		}
		m.MessageStreamId = MessageStreamId;
		m.ChunkStreamId = ChunkStreamId;
		if (avcData != null) {
			m.MediaData = avcData;
		} else {
			// Copied data goes after MediaDataOffset bytes, which are reserved at the front of the
			// buffer.
			int neededBufferSize = m.MediaDataOffset + size;
			m.MediaData = (RtmpGlobal.Allocator.BufferSize() < neededBufferSize ?
					RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
			m.MediaData.ActualSize(m.MediaDataOffset);
			m.MediaData.Append(data, 0, size);
		}
		// Locked so that adding here and the size check followed by poll in PopMediaData do not
		// interleave.
		synchronized (this) {
			mediaQueue.add(m);
		}
		return 0;
	}
	
	/**
	 * Accepts only AAC audio and H.264 video, stores the type, and queues a configuration message
	 * with the codec private data; returns 1 while no supported codec id has been recorded for
	 * that content type.
	 */
	public int RegisterMedia(MediaType sourceType) {
		int codecPrivateDataSize = 0;
		byte[] codecPrivateData = null;
		ContentType_t pushType = null;
		if (sourceType.ContentType == ContentType_t.Audio) {
			switch (sourceType.CodecId) {
				case AAC:
					this.audioCodecId = RtmpAudioCodec.AAC;
					if (sourceType.CodecPrivateData != null) {
						codecPrivateData = sourceType.CodecPrivateData;
						codecPrivateDataSize = sourceType.CodecPrivateData.length;
					}
					break;
				default:
					codecPrivateData = null;
					codecPrivateDataSize = 0;
					break;
			}
			if (this.audioCodecId == -1)
				return 1;
			this.audioType = sourceType;
			pushType = ContentType_t.Audio;
		} else if (sourceType.ContentType == ContentType_t.Video) {
			switch (sourceType.CodecId) {
				case H264:
					this.videoCodecId = RtmpVideoCodec.AVC;
					if (sourceType.CodecPrivateData != null) {
						// Private data that does not start with 1 is passed to
						// GenerateCodecPrivateData first; the field is read after that call, so
						// whatever it leaves there is what gets queued.
						if (sourceType.CodecPrivateData[0] != 1) {
							H264ConfigurationParser.GenerateCodecPrivateData(sourceType, sourceType.CodecPrivateData);
						}
						codecPrivateData = sourceType.CodecPrivateData;
						codecPrivateDataSize = sourceType.CodecPrivateData.length;
					}
					break;
				default:
					codecPrivateData = null;
					codecPrivateDataSize = 0;
					break;
			}
			if (videoCodecId == -1)
				return 1;
			this.videoType = sourceType;
			pushType = ContentType_t.Video;
		} else {
			return 1;
		}
		
		// The type must be stored before this call, because PushMediaData returns 1 while the type
		// is null.
		PushMediaData(pushType, RtmpMediaPacketType.Configuration, 0L, 0L, true, codecPrivateDataSize, codecPrivateData);
		
		return 0;
	}
	

	/**
	 * No duplicate check; the same listener added twice is notified twice.
	 */
	public void addEventListener(MediaEventListener eventListener) {
		this.listeners.addElement(eventListener);
	}
	
	/**
	 * Drops queued video media frames that are not key frames and releases their buffers, keeping
	 * audio, configuration and key frames; any exception during the scan is swallowed.
	 */
	public void clearMediaData() {
		synchronized(this) {
			if (this.mediaQueue.size() < 1)
				return;
			try {
				Iterator<RtmpMessageMedia> i = this.mediaQueue.iterator();
				while (i.hasNext()) {
					RtmpMessageMedia msg = i.next();
					if (msg.PacketType == RtmpMediaPacketType.Media && msg.ContentType == ContentType_t.Video && !msg.KeyFrame) {
						if (msg.MediaData != null) {
							msg.MediaData.Release();
							msg.MediaData = null;
						}
						i.remove();
					}
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Releases the buffer of every message still queued, then flushes and closes the FLV dump if
	 * it is open.
	 */
	public void close() throws IOException {
		synchronized (this) {
			while (mediaQueue.size() > 0) {
				mediaQueue.poll().MediaData.Release();
			}
		}
		if (flvDumpStream != null) {
			flvDumpStream.flush();
			flvDumpStream.close();
			flvDumpStream = null;
		}
	}
	
	/**
	 * Finalization calls close, releasing any queued buffers and the dump file if close was not
	 * called already.
	 */
	@Override
	protected void finalize() throws IOException {
		close();
	}
	
	/**
	 * Removes one occurrence of the listener; if it is not registered, nothing happens.
	 */
	public void removeEventListener(MediaEventListener eventListener) {
		if (this.listeners.contains(eventListener)) {
			this.listeners.remove(eventListener);
		}
	}

	
}
