/*
 * Abort control message naming the chunk stream whose partly received message should be dropped,
 * with encoding into a chunk buffer.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageAbort extends RtmpMessage {
	public int TargetChunkStreamId;

	public RtmpMessageAbort(int targetChunkStreamId) {
		TargetChunkStreamId = targetChunkStreamId;
		OrigMessageType = RtmpMessageType.Abort;
		MessageType = RtmpIntMessageType.ProtoControlAbort;
	}

    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        // Control messages get a full format-0 header on chunk stream 2 and message stream 0, with
        // timestamp 0 and a 4-byte payload.
        RtmpChunkHeader rtmpChunkHeader = new RtmpChunkHeader();
        rtmpChunkHeader.Format          = 0;
        rtmpChunkHeader.Timestamp       = 0;
        rtmpChunkHeader.ChunkStreamId   = 2;
        rtmpChunkHeader.MessageStreamId = 0;
        rtmpChunkHeader.MessageLength   = 4;
        rtmpChunkHeader.MessageType     = RtmpMessageType.Abort;

        PacketBuffer buffer = rtmpChunkHeader.ToPacketBuffer();
        // The header buffer grows by 4 bytes and the writer seeks 4 back from its end, so the id
        // lands right after the header.
        buffer.ActualSize(buffer.ActualSize() + 4);
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        writer.Seek(4, Origin.FILE_END);
        writer.Write(TargetChunkStreamId);

        SplitToChunks(rtmpChunkHeader, buffer, chunkSize);

        return buffer;
    }
}
