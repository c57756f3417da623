/*
 * Builds a set peer bandwidth control message on chunk stream 2. Its 5-byte payload is a 4-byte
 * acknowledgement window followed by a 1-byte limit type.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageSetPeerBandwidth extends RtmpMessage
{
    /**
     * Limit type values, written as the last byte of the payload.
     */
    public static final byte LimitTypesHard = 0;
    public static final byte LimitTypesSoft = 1;
    public static final byte LimitTypesDynamic = 2;
    
    public long AckSize;
    public byte LimitType;
    
    public RtmpMessageSetPeerBandwidth(long windowAckSize, byte limitType)
    {
        AckSize = windowAckSize;
        LimitType = limitType;
        MessageType = RtmpIntMessageType.ProtoControlSetPeerBandwidth;
        OrigMessageType = RtmpMessageType.SetPeerBandwidth;
    }
    
    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception
    {
        RtmpChunkHeader hdr = new RtmpChunkHeader();
        hdr.Format = 0;
        hdr.Timestamp = 0;
        hdr.ChunkStreamId = 2;
        hdr.MessageStreamId = 0;
        hdr.MessageLength = 4 + 1;
        hdr.MessageType = RtmpMessageType.SetPeerBandwidth;
        
        PacketBuffer pb = hdr.ToPacketBuffer();
        // Grows the header buffer by the 5 payload bytes. The seek below moves back to their start
        // so that AckSize and LimitType fill them in order.
        pb.ActualSize(pb.ActualSize() + 5);
        
        EndianBinaryWriter wrtr = new EndianBinaryWriter(pb);
        wrtr.Seek(4 + 1, Origin.FILE_END);
        wrtr.Write(AckSize, 4);
        wrtr.Write(LimitType);
        
        SplitToChunks(hdr, pb, chunkSize);
        return pb;
    }
}
