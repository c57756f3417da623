/*
 * Message type ids written into chunk headers and FLV tags. The messages hold them in
 * OrigMessageType, separately from the RtmpIntMessageType values held in MessageType.
 */
package kr.solsavel.rtmp;

public class RtmpMessageType
{
    public final static int SetChunkSize = 1;
    public final static int Abort = 2;
    public final static int Acknowledgement = 3;
    public final static int WindowAcknowledgementSize = 5;
    public final static int SetPeerBandwidth = 6;
	public final static int Audio = 8;
	public final static int Video = 9;
	public final static int SharedObjectAmf3 = 16;
	public final static int CommandAmf3 = 17;
	public final static int DataAmf3 = 15;
	public final static int DataAmf0 = 18;
	public final static int SharedObjectAmf0 = 19;
	public final static int CommandAmf0 = 20;
	public final static int Aggregate = 22;
	/**
	 * Sentinel that lies outside the range of the other ids.
	 */
	public final static int Undefined = 0xFF;
	
	public final static int UserControl = 4;
}
