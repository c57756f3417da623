/*
 * Acknowledgement control message carrying the received byte count, decoded by RtmpMessage.Decode
 * and encodable as a chunk.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageAck extends RtmpMessage {
	public long ReceivedBytes;
	
	public RtmpMessageAck(long receivedBytes) {
		ReceivedBytes = receivedBytes;
		OrigMessageType = RtmpMessageType.Acknowledgement;
		MessageType = RtmpIntMessageType.ProtoControlAknowledgement;
	}
    
    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        // Same fixed control header as the abort message, with the acknowledgement type.
        RtmpChunkHeader rtmpChunkHeader = new RtmpChunkHeader();
        rtmpChunkHeader.Format          = 0;
        rtmpChunkHeader.Timestamp       = 0;
        rtmpChunkHeader.ChunkStreamId   = 2;
        rtmpChunkHeader.MessageStreamId = 0;
        rtmpChunkHeader.MessageLength   = 4;
        rtmpChunkHeader.MessageType     = RtmpMessageType.Acknowledgement;

        PacketBuffer buffer = rtmpChunkHeader.ToPacketBuffer();
        buffer.ActualSize(buffer.ActualSize() + 4);
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        writer.Seek(4, Origin.FILE_END);
        // The count is written as 4 bytes in the 4-byte slot opened after the header.
        writer.Write(ReceivedBytes, 4);

        SplitToChunks(rtmpChunkHeader, buffer, chunkSize);

        return buffer;
    }
}
