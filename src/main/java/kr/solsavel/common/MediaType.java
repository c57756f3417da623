/*
 * Describes one media stream's format, with common codec and timing fields, video-only fields and
 * audio-only fields on one object. clone builds a new instance field by field, and equals compares
 * the common fields and then only the group that matches ContentType. GetProfileLevel and
 * GetReorderingQueueDepth fill their fields lazily from CodecPrivateData on first use. They use
 * sentinel values to tell "not yet derived" from a derived result, and cache whatever they find.
 * GetWellKnownFramerate snaps a measured rate to a standard or integer rate.
 */
package kr.solsavel.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaType {
	public ContentType_t ContentType;			// content type: video, audio, etc
	public Codec_t CodecId;						// codec id
	public int Bitrate;							// bits per second
	public int FrameSize;						// frame size: if frame size is all same (like PCM)
	public long FrameDuration;					// frame duration in timescale units, 0 if unknown
	public Rational Timescale;					// units of the duration
	public boolean Compressed;					// frame content is compressed
	public boolean FixedSizeSamples;			// samples have the same size (like PCM)
	public long ProfileLevel;					// AAC profile, h.264 profile/level
	public int ExpectedFrameSize;				// expected frame size of the sample
	
	/**
	 * Codec configuration bytes, or null for none. For H264 they go to H264ConfigurationParser;
	 * for AAC and AAC_LATM the top five bits of the first byte give the profile.
	 */
	public byte[] CodecPrivateData;
	
	public int Width;							// video
	public int Height;
	public PixelFormat_t PixelFormat;
	public Rational Framerate;
	public Rational PixelAspectRatio;
	public int ReorderingQueueDepth;
	
	public SampleFormat_t SampleFormat;			// audio
	public int SampleRate;
	public int Channels;
	public long ChannelLayout;
	public int BitsPerSample;
	
	public HashMap<String, String> Metadata;

	public MediaType() {
		ContentType = ContentType_t.Unknown;
		CodecId = Codec_t.Unknown;
		Bitrate = 0;
		
		FrameSize = 0;
		FrameDuration = 0;
		// Every new instance refers to the one static InternalTimescale object, not a private one;
		// clone gives the copy whatever Timescale.clone() returns.
		Timescale = InternalTimescale;
		Compressed = true;			// most codecs gives compressed output
		FixedSizeSamples = false;	// and most codecs use variable sample size
		// Long.MAX_VALUE marks the profile/level as not yet derived; GetProfileLevel replaces it
		// on first call.
		ProfileLevel = Long.MAX_VALUE;
		ExpectedFrameSize = 0;
		
		CodecPrivateData = null;
		
		Width = Height = 0;
		PixelFormat = PixelFormat_t.None;
		Framerate = new Rational();
		PixelAspectRatio = new Rational(1);
		// Any negative value means not yet derived; GetReorderingQueueDepth treats only values >=
		// 0 as known.
		ReorderingQueueDepth = -1;
		
		SampleFormat = SampleFormat_t.None;
		SampleRate = 0;
		Channels = 0;
		ChannelLayout = 0;
		BitsPerSample = 0;
		
		Metadata = new HashMap<String, String>();
	}
	
	@Override
	public MediaType clone() {
		MediaType newMt = new MediaType();
		
		newMt.ContentType = ContentType;
		newMt.CodecId = CodecId;
		newMt.Bitrate = Bitrate;
		
		newMt.FrameSize = FrameSize;
		newMt.FrameDuration = FrameDuration;
		newMt.Timescale = Timescale.clone();
		newMt.Compressed = Compressed;
		newMt.FixedSizeSamples = FixedSizeSamples;
		newMt.ProfileLevel = ProfileLevel;
		newMt.ExpectedFrameSize = ExpectedFrameSize;
		
		if (CodecPrivateData != null) {
			newMt.CodecPrivateData = new byte[CodecPrivateData.length];
			System.arraycopy(CodecPrivateData, 0
					, newMt.CodecPrivateData, 0, CodecPrivateData.length);
		}
		
		newMt.Width = Width;
		newMt.Height = Height;
		newMt.PixelFormat = PixelFormat;
		newMt.Framerate = Framerate.clone();
		newMt.PixelAspectRatio = PixelAspectRatio.clone();
		newMt.ReorderingQueueDepth = ReorderingQueueDepth;
		
		newMt.SampleFormat = SampleFormat;
		newMt.SampleRate = SampleRate;
		newMt.Channels = Channels;
		newMt.ChannelLayout = ChannelLayout;
		newMt.BitsPerSample = BitsPerSample;
		
		for (Map.Entry<String, String> item : Metadata.entrySet()) {
			newMt.Metadata.put(item.getKey(), item.getValue());
		}
		
		return newMt;
	}
	
	/**
	 * Compares format identity only: FrameSize, FrameDuration, Compressed, FixedSizeSamples,
	 * ProfileLevel, ExpectedFrameSize, ReorderingQueueDepth and Metadata never take part, and obj
	 * must be non-null.
	 */
	public boolean equals(MediaType obj) {
		if (ContentType != obj.ContentType) return false;
		if (!CodecId.equals(obj.CodecId)) return false;
		if (Bitrate != obj.Bitrate) return false;
		
		if (!Timescale.equals(obj.Timescale)) return false;
		
		// A null and a non-null private data block differ, while two nulls count as equal and skip
		// the content check below.
		if (CodecPrivateData != null && obj.CodecPrivateData == null
				|| (CodecPrivateData == null && obj.CodecPrivateData != null)) {
			return false;
		}
		
		if (CodecPrivateData != null && !Arrays.equals(CodecPrivateData, obj.CodecPrivateData)) {
			return false;
		}
		
		// Content-Type specific data
		if (ContentType == ContentType_t.Video) {
			// ContentType already matched above, so only this type's fields are compared; types
			// other than Video and Audio stop after the common fields.
			if (Width != obj.Width) return false;
			if (Height != obj.Height) return false;
			if (PixelFormat != obj.PixelFormat) return false;
			if (!Framerate.equals(obj.Framerate)) return false;
			if (!PixelAspectRatio.equals(obj.PixelAspectRatio)) return false;
		} else if (ContentType == ContentType_t.Audio) {
			if (SampleFormat != obj.SampleFormat) return false;
			if (SampleRate != obj.SampleRate) return false;
			if (Channels != obj.Channels) return false;
			if (ChannelLayout != obj.ChannelLayout) return false;
			if (BitsPerSample != obj.BitsPerSample) return false;
		}
		
		return true;
	}
	
	/**
	 * One tick is 1/10,000,000 s, the same unit MediaTime.Get() returns by default.
	 */
	public static final Rational InternalTimescale = new Rational(1, 10000000);
	/**
	 * Searched in this order by GetWellKnownFramerate, and the first rate within 0.01 wins; the
	 * n*1000/1001 rates sit beside their integer rates.
	 */
	public static final Rational[] WellKnownFramerates = {
		new Rational(24000, 1001),
		new Rational(24, 1),

		new Rational(25, 1),

		new Rational(30000, 1001),
		new Rational(30, 1),

		new Rational(48, 1),
		new Rational(50, 1),

		new Rational(60000, 1001),
		new Rational(60, 1),

		new Rational(100, 1),

		new Rational(120000, 1001),
		new Rational(120, 1)
	};
	
	/**
	 * Works on the double value: 29.97 is within 0.01 of 30000/1001 (29.97003) and returns that
	 * shared array element, not a new Rational.
	 */
	public static Rational GetWellKnownFramerate(Rational r) {
		double d = r.ToDouble();
		
		for (int i = 0; i < WellKnownFramerates.length; ++i) {
			if (Math.abs(d - WellKnownFramerates[i].ToDouble()) <= 0.01) {
				return WellKnownFramerates[i];
			}
		}

		// otherwise accept any near-integer rate between 1 and 120 fps
		if (d > 0.9 && d < 120.1) {
			// For example, 15.02 matches nothing listed but is within 0.1 of 15, so the result is
			// 15/1.
			if (Math.abs(d - Math.round(d)) < 0.1) {
				return new Rational((int)Math.round(d), 1);
			}
		}

		// Rates outside 0.9 to 120.1, or more than 0.1 from an integer (such as 23.5), get a
		// default-constructed Rational.
		return new Rational();
	}

	/**
	 * Returns the cached value unless it still holds the Long.MAX_VALUE sentinel; then it derives
	 * it once and stores it.
	 */
	public long GetProfileLevel() {
		if (ProfileLevel != Long.MAX_VALUE) {
			return ProfileLevel;
		}
		
		// Try to find out
		ProfileLevel = 0;
		// The 0 stored above stays if there is no private data, the codec is neither H264 nor AAC,
		// or parsing fails, so later calls return 0 without retrying.
		if (CodecPrivateData != null) {
			switch (CodecId) {
			case H264: {
				H264ConfigurationParser parser = new H264ConfigurationParser();
				if (parser.Parse(CodecPrivateData, 0) >= 0) {
					ProfileLevel = parser.GetProfileLevel();
				}
				break;
			}
			
			case AAC:
			case AAC_LATM: {
				// The top five bits are the AAC audio object type, and one less is the profile.
				// For example, first byte 0x12 gives 0x10 >>> 3 = 2, so the profile is 1.
				ProfileLevel = ((CodecPrivateData[0] & 0xF8) >>> 3) - 1;
				break;
			}
			}
		}
		
		return ProfileLevel;
	}
	
	/**
	 * Uses the same lazy pattern as GetProfileLevel: a negative value triggers one derivation,
	 * which only H264 private data can make non-zero.
	 */
	public int GetReorderingQueueDepth() {
		if (ReorderingQueueDepth >= 0) {
			return ReorderingQueueDepth;
		}
		
		// Try to find out
		ReorderingQueueDepth = 0;
		if (CodecPrivateData != null) {
			switch (CodecId) {
			case H264: {
				H264ConfigurationParser parser = new H264ConfigurationParser();
				if (parser.Parse(CodecPrivateData, 0) >= 0) {
					ReorderingQueueDepth = parser.GetReorderingQueueDepth();
				}
				break;
			}
			}
		}
		
		return ReorderingQueueDepth;
	}

	/**
	 * Storing Long.MAX_VALUE here makes the next GetProfileLevel derive the value again.
	 */
	public void SetProfileLevel(long profileLevel) {
		ProfileLevel = profileLevel;
	}

	public void SetReorderingQueueDepth(int reorderingQueueDepth) {
		ReorderingQueueDepth = reorderingQueueDepth;
	}
}
