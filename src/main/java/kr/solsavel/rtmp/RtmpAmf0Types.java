/*
 * Integer type markers for the AMF0 value kinds this package handles; RtmpAmfObject.Type holds one
 * of them to say which of its fields carries the value.
 */
package kr.solsavel.rtmp;

public class RtmpAmf0Types {
	public static final int Number      = 0x00;
	public static final int Boolean     = 0x01;
	public static final int String      = 0x02;
	public static final int Object      = 0x03;
	public static final int Null        = 0x05;
	public static final int EcmaArray   = 0x08;
	public static final int ObjectEnd   = 0x09;
	public static final int StrictArray = 0x0A;	
}
