/*
 * Wraps an AMF0 data message, such as stream metadata, and encodes it either as an FLV tag or as
 * RTMP chunks. The constructor inspects the leading parameters to classify the message and to
 * record where the data object starts. Both encoders build the AMF0 body after room for their
 * header. They then write the header, using a length measured through bufferEnd.
 */
package kr.solsavel.rtmp;

import java.util.ArrayList;

import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageMetadata extends RtmpMessage
{
    public ArrayList<Object> Parameters;
    public int FirstDataIndex = 0;
    private int bufferEnd;
    
    public RtmpMessageMetadata(ArrayList<Object> parameters)
    {
    	bufferEnd = 0;
    	
        Parameters = parameters;
        // Default classification, kept when the first parameter is not a recognised name or when
        // the expected object is missing.
        MessageType = RtmpIntMessageType.DataUnsupported;
        OrigMessageType = RtmpMessageType.DataAmf0;
        
        if (Parameters.size() > 0 && Parameters.get(0) instanceof String) 
        {
            String dataFrameOnMetaData = (String)Parameters.get(0);
            switch (dataFrameOnMetaData) {
                case "onMetaData":
                    if (Parameters.size() >= 2 && Parameters.get(1) instanceof RtmpAmfObject) {
                        FirstDataIndex = 1;
                        MessageType = RtmpIntMessageType.DataMetadata;
                    }
                    break;
                    
                case "@setDataFrame":
                    // For example, ["@setDataFrame", "onMetaData", {...}] becomes metadata with
                    // the object at index 2, while a two-element list stays unsupported.
                    if (Parameters.size() >= 3 && Parameters.get(1) instanceof String && ((String)Parameters.get(1)).equals("onMetaData") && Parameters.get(2) instanceof RtmpAmfObject) {
                        FirstDataIndex = 2;
                        MessageType = RtmpIntMessageType.DataMetadata;
                    }
                    break;
                    
                case "onFI":
                    if (Parameters.size() >= 2 && Parameters.get(1) instanceof RtmpAmfObject) {
                        FirstDataIndex = 1;
                        MessageType = RtmpIntMessageType.DataTimestamp;
                    }
                    break;
            }
        }
    }
    
    private PacketBuffer buildMetadataPacket(int startOffset) throws Exception
    {
        PacketBuffer pb = RtmpGlobal.Allocator.LockBuffer();
        pb.ActualSize(pb.Size());
        
        RtmpEndianBinaryWriter wrtr = new RtmpEndianBinaryWriter(pb);
        wrtr.Seek(startOffset, Origin.FILE_BEGIN);
        
        // Every parameter from index 0 is encoded, so the leading name strings are written as
        // well.
        if (Parameters.size() > 0 && Parameters.get(0) instanceof String && ((String)Parameters.get(0)).equals("@setDataFrame") == true)
        	wrtr.WriteAmf0(Parameters, 0);
        else wrtr.WriteAmf0(Parameters, 0);
        
        bufferEnd = pb.Position();
        return pb;
    }
    
    @Override
    public PacketBuffer ToFlvTag() throws Exception
    {
        FlvTagHeader hdr = new FlvTagHeader();
        hdr.TagType = RtmpMessageType.DataAmf0;
        // FLV tags carry stream id 0 regardless of MessageStreamId.
        hdr.StreamId = 0;
        hdr.Timestamp = Timestamp % RtmpGlobal.RtmpTimestampWrapAround;
        
        int hdrSize = hdr.HeaderSize();
        bufferEnd = 0;
        
        PacketBuffer pb = buildMetadataPacket(hdrSize);
        pb.Position(0);
        // DataSize counts only the AMF0 body, from the end of the header room to bufferEnd.
        hdr.DataSize = bufferEnd - hdrSize;
        hdr.ToPacketBuffer(pb);
        pb.ActualSize(bufferEnd);
        
        return pb;
    }
    
    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception
    {
        RtmpChunkHeader hdr = new RtmpChunkHeader();
        hdr.Format = 0;
        hdr.Timestamp = Timestamp % RtmpGlobal.RtmpTimestampWrapAround;
        hdr.ChunkStreamId = ChunkStreamId;
        hdr.MessageStreamId = MessageStreamId;
        // The header type is set to DataAmf0 directly rather than taken from OrigMessageType.
        hdr.MessageType = RtmpMessageType.DataAmf0;
        
        int hdrSize = hdr.HeaderSize();
        bufferEnd = 0;
        
        PacketBuffer pb = buildMetadataPacket(hdrSize);
        pb.Position(0);
        hdr.MessageLength = bufferEnd - hdrSize;
        hdr.ToPacketBuffer(pb);
        pb.ActualSize(bufferEnd);
        
        SplitToChunks(hdr, pb, chunkSize);
        return pb;
    }
}
