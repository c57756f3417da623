/*
 * Builds a window acknowledgement size control message. Its payload is AckSize as 4 bytes, sent on
 * chunk stream 2 with message stream 0 and timestamp 0.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageWindowAckSize extends RtmpMessage
{
    public long AckSize;
    
    public RtmpMessageWindowAckSize(long ackSize)
    {
        AckSize = ackSize;
        MessageType = RtmpIntMessageType.ProtoControlWindowAknowledgementSize;
        OrigMessageType = RtmpMessageType.WindowAcknowledgementSize;
    }
    
    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception
    {
        RtmpChunkHeader hdr = new RtmpChunkHeader();
        hdr.Format = 0;
        hdr.Timestamp = 0;
        hdr.ChunkStreamId = 2;
        hdr.MessageStreamId = 0;
        hdr.MessageLength = 4;
        hdr.MessageType = RtmpMessageType.WindowAcknowledgementSize;
        
        PacketBuffer pb = hdr.ToPacketBuffer();
        // Appends the 4 payload bytes after the header. The seek then returns to their start, and
        // AckSize is written as 4 bytes even though it is held as a long.
        pb.ActualSize(pb.ActualSize() + 4);
        
        EndianBinaryWriter wrtr = new EndianBinaryWriter(pb);
        wrtr.Seek(4, Origin.FILE_END);
        wrtr.Write(AckSize, 4);
        
        SplitToChunks(hdr, pb, chunkSize);
        return pb;
    }
}
