/*
 * Enumerates video, audio and text codecs; Unknown is declared first, so its ordinal is zero.
 */
package kr.solsavel.common;

public enum Codec_t
{
		Unknown,	// Unknown

		// Video
		MPEG1Video,
		MPEG2Video,
		MPEG4,
		H264,
		H265,

		// Audio
		PCM,
		AAC,
		AAC_LATM,
		MP1,
		MP2,
		MP3,
		AC3,
		EAC3,
		DTS,
		AMR_NB,
		AMR_WB,
		QCELP,
		G723_1,
		G729,

		// Text
		Text,
		WebVTT
};
