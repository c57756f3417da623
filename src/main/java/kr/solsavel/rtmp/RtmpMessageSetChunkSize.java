/*
 * Builds a protocol control message that announces a new chunk size, carried as a 4-byte payload
 * on chunk stream 2 and message stream 0.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageSetChunkSize extends RtmpMessage
{
    private int chunkSize = RtmpGlobal.RtmpDefaultChunkSize;
    
    public int ChunkSize() { return chunkSize; }
    public void ChunkSize(int value)
    {
        // Clears the sign bit and then caps the value at 0xFFFFFF; for example, -1 becomes
        // 0x7FFFFFFF and then 0xFFFFFF.
        chunkSize = value & 0x7FFFFFFF;
        if (chunkSize > 0xFFFFFF) chunkSize = 0xFFFFFF;
    }
    
    public RtmpMessageSetChunkSize(int size)
    {
        ChunkSize(size);
        MessageType = RtmpIntMessageType.ProtoControlSetChunkSize;
        OrigMessageType = RtmpMessageType.SetChunkSize;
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
        hdr.MessageType = RtmpMessageType.SetChunkSize;
        
        PacketBuffer pb = hdr.ToPacketBuffer();
        pb.ActualSize(pb.ActualSize() + 4);
        
        EndianBinaryWriter wrtr = new EndianBinaryWriter(pb);
        // Steps back over the 4 bytes just added after the header and writes the size there. The
        // chunkSize parameter only controls splitting, while the payload is the stored size.
        wrtr.Seek(4, Origin.FILE_END);
        wrtr.Write(ChunkSize());
        
        SplitToChunks(hdr, pb, chunkSize);
        return pb;
    }
}
