/*
 * Builds user control messages on chunk stream 2 and message stream 0. Each constructor fills only
 * the fields that its event family uses: a target stream, a target plus a buffer length, or a ping
 * timestamp. ToRtmpChunk sizes the payload from the event type and writes the header. It then
 * writes the event type followed by the event-specific fields.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageUserControl extends RtmpMessage
{
    /**
     * Event type codes, written as the first payload field; code 5 has no constant here.
     */
    public static final short EventTypeStreamBegin = 0;
    public static final short EventTypeStreamEOF = 1;
    public static final short EventTypeStreamDry = 2;
    public static final short EventTypeSetBufferLength = 3;
    public static final short EventTypeStreamIsRecorded = 4;
    public static final short EventTypePingRequest = 6;
    public static final short EventTypePingResponse = 7;
    
    public short EventType;
    public int TargetMessageStreamId;
    public long BufferLength;
    public long PingTimestamp;
 
    public RtmpMessageUserControl(short eventType, int target)
    {
        EventType = eventType;
        TargetMessageStreamId = target;
        MessageType = RtmpIntMessageType.ProtoControlUserControl;
        OrigMessageType = RtmpMessageType.UserControl;
    }
    
    public RtmpMessageUserControl(short eventType, int target, long bufferLength)
    {
        EventType = eventType;
        TargetMessageStreamId = target;
        BufferLength = bufferLength;
        MessageType = RtmpIntMessageType.ProtoControlUserControl;
        OrigMessageType = RtmpMessageType.UserControl;
    }
    
    public RtmpMessageUserControl(short eventType, long pingTstamp)
    {
        EventType = eventType;
        PingTimestamp = pingTstamp;
        MessageType = RtmpIntMessageType.ProtoControlUserControl;
        OrigMessageType = RtmpMessageType.UserControl;
    }
    
    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception
    {
        // The payload is 2 bytes of event type plus 4 for the target or the ping timestamp.
        // SetBufferLength adds 4 more for the buffer length, giving 10. Unknown types are sized as
        // 6.
        int len;
        switch (EventType) {
        case EventTypeStreamBegin:
        case EventTypeStreamEOF:
        case EventTypeStreamDry:
        case EventTypeStreamIsRecorded:
            len = 2 + 4;
            break;
            
        case EventTypeSetBufferLength:
            len = 2 + 4 + 4;
            break;
            
        case EventTypePingRequest:
        case EventTypePingResponse:
            len = 2 + 4;
            break;
            
        default:
            len = 2 + 4;
            break;
        }
        
        RtmpChunkHeader hdr = new RtmpChunkHeader();
        hdr.Format = 0;
        // Only the ping constructor sets PingTimestamp, so other events carry timestamp 0 unless
        // the field is set afterwards.
        hdr.Timestamp = PingTimestamp % RtmpGlobal.RtmpTimestampWrapAround;
        hdr.ChunkStreamId = 2;
        hdr.MessageStreamId = 0;
        hdr.MessageLength = len;
        hdr.MessageType = RtmpMessageType.UserControl;
        
        PacketBuffer pb = hdr.ToPacketBuffer();
        pb.ActualSize(pb.ActualSize() + len);
        EndianBinaryWriter wrtr = new EndianBinaryWriter(pb);
        // Moves back to the start of the payload space that was appended after the header.
        wrtr.Seek(len, Origin.FILE_END);
        
        wrtr.Write(EventType);
        
        switch (EventType) {
        case EventTypeStreamBegin:
        case EventTypeStreamEOF:
        case EventTypeStreamDry:
        case EventTypeStreamIsRecorded:
            wrtr.Write(TargetMessageStreamId);
            break;
            
        case EventTypeSetBufferLength:
            wrtr.Write(TargetMessageStreamId);
            // The buffer length here and the ping timestamp below are each written as 4 bytes,
            // matching the sizes counted above.
            wrtr.Write(BufferLength, 4);
            break;
            
        case EventTypePingRequest:
        case EventTypePingResponse:
            wrtr.Write(PingTimestamp, 4);
            break;
        }
        
        SplitToChunks(hdr, pb, chunkSize);
        return pb;
    }
}
