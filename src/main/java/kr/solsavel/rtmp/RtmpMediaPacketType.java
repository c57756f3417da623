/*
 * Integer codes 0 to 2 tagging a media packet: Configuration, Media or Eos.
 */
package kr.solsavel.rtmp;

public class RtmpMediaPacketType {
	public static final int Configuration = 0;
	public static final int Media = 1;
	public static final int Eos = 2;
}
