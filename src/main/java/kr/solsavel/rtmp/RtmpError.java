/*
 * Outcome codes: NoError, Unspecified or LowBandwidth.
 */
package kr.solsavel.rtmp;

public enum RtmpError {
	NoError,
	Unspecified,
	LowBandwidth
}
