/*
 * Names the integer video codec identifiers used by the RTMP code, with -1 as Undefined.
 */
package kr.solsavel.rtmp;

public class RtmpVideoCodec {
	public static final int Undefined = -1;
	public static final int FLV1 = 2;
	public static final int ScreenVideo = 3;
	public static final int VP6 = 4;
	public static final int VP6Alpha = 5;
	public static final int ScreenVideo2 = 6;
	public static final int AVC = 7;
}
