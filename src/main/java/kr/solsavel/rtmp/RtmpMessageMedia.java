/*
 * Serializes one audio or video message into an RTMP chunk buffer. Each constructor sets the
 * content type and the fields that its tag bytes need. ToRtmpChunk first lets buildMediaPacket
 * write the tag bytes and the payload after room left for the chunk header. It then fills that
 * header once the payload length is known and hands the buffer to SplitToChunks. buildMediaPacket
 * reports where the data ends through the shared bufferEnd field.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageMedia extends RtmpMessage
{
    public ContentType_t ContentType = null;
    public PacketBuffer MediaData = null;
    public int MediaDataOffset = 0;
    public int PacketType = 0;
    
	public int AudioCodec = 0;
	public int SampleRate = 0, SampleSize = 0, Channels = 0;
	
	public int VideoCodec = 0;
	public int CompositionTime = 0;
	public boolean KeyFrame = false;
	
	/**
	 * End offset of the last built packet, set by buildMediaPacket and read by ToRtmpChunk to size
	 * the message.
	 */
	private int bufferEnd = 0;
	
	public RtmpMessageMedia(int audioCodec, int packetType, int sampleRate, int sampleSize, int channels, int mediaDataOffset)
	{
	    super();
	    MessageType = RtmpIntMessageType.Audio;
	    OrigMessageType = RtmpMessageType.Audio;
	    ContentType = ContentType_t.Audio;
	    
	    PacketType = packetType;
	    MediaDataOffset = mediaDataOffset;
	    
	    AudioCodec = audioCodec;
	    SampleRate = sampleRate;
	    SampleSize = sampleSize;
	    Channels = channels;
	}
	
	public RtmpMessageMedia(int videoCodec, int packetType, int compositionTime, boolean keyFrame)
	{
	    super();
	    MessageType = RtmpIntMessageType.Video;
	    OrigMessageType = RtmpMessageType.Video;
	    ContentType = ContentType_t.Video;
	    
	    PacketType = packetType;
	    CompositionTime = compositionTime;
	    MediaDataOffset = 5;
	    
	    VideoCodec = videoCodec;
	    KeyFrame = keyFrame;
	}
	
	private PacketBuffer buildMediaPacket(int startOffset) throws Exception
	{
	    // Large payloads go to the media allocator
	    PacketBuffer pb = (startOffset + 30 + MediaData.ActualSize() > RtmpGlobal.Allocator.BufferSize()
	            ? RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
	    pb.ActualSize(pb.Size());
	    EndianBinaryWriter wrtr = new EndianBinaryWriter(pb);
	    wrtr.Seek(startOffset, Origin.FILE_BEGIN);

		if (ContentType == ContentType_t.Video) 
		{
		    // Frame type goes in the high nibble (1 key frame, 2 inter frame) and the codec in the
		    // low nibble, e.g. key frame with codec 7 gives 0x17.
		    byte vc = (byte)( (KeyFrame ? 1 : 2) << 4 | (VideoCodec & 0x0F) );
		    
		    // Marks key frames so that the parser's clearMediaData keeps them when it drops queued
		    // video.
		    if (KeyFrame) pb.ProgramIndex = 1;
			wrtr.Write(vc);
			wrtr.Write((byte)PacketType);
			wrtr.Write(CompositionTime, 3);
		}
		else if (ContentType == ContentType_t.Audio) 
		{
		    // Only 11025, 22050 and 44100 map to the rate indexes 1 to 3; any other rate, such as
		    // 48000, stays 0.
		    int sr = 0;
		    switch (SampleRate) 
		    {
		    case 11025: sr = 1; break;
		    case 22050: sr = 2; break;
		    case 44100: sr = 3; break;
		    }
		    // Codec in the high nibble, then the rate index, the size bit (0 for 8-bit, else 1)
		    // and the channel bit (0 for mono, else 1). For example, codec 10 at 44100 Hz, 16-bit
		    // stereo gives 160 + 12 + 2 + 1 = 0xAF.
		    byte ac = (byte)((AudioCodec << 4) | (sr << 2) | ((SampleSize == 8 ? 0x00 : 0x01) << 1) | (Channels == 1 ? 0x00 : 0x01));
			wrtr.Write(ac);
			wrtr.Write((byte)PacketType);
		}
		
		MediaData.Position(MediaDataOffset);
		wrtr.Write(MediaData.Buffer());
		
	    bufferEnd = pb.Position();
	    // Rewinds the source so the same message can be built again.
	    MediaData.Position(0);
	    return pb;
	}
	
	@Override
	public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception
	{
	    PacketBuffer pb = null;
	    
	    RtmpChunkHeader hdr = new RtmpChunkHeader();
	    hdr.Format = 0;
	    // Timestamps at or beyond the wrap-around value restart from zero in the header.
	    hdr.Timestamp = Timestamp % RtmpGlobal.RtmpTimestampWrapAround;
	    hdr.ChunkStreamId = ChunkStreamId;
	    hdr.MessageStreamId = MessageStreamId;
	    hdr.MessageType = OrigMessageType;
	    
	    int hdrSize = hdr.HeaderSize();
	    bufferEnd = 0;
	    
	    try {
	        pb = buildMediaPacket(hdrSize);
	        // PacketType 2 for video and 1 for audio lets clearMediaData find droppable video
	        // buffers in the send queue.
	        pb.PacketType = (ContentType == ContentType_t.Video) ? 2 : 1;

	        pb.Position(0);
	        // The header is written last because its length field needs the payload size, which
	        // runs from the end of the header room to bufferEnd.
	        hdr.MessageLength = bufferEnd - hdrSize;
	        hdr.ToPacketBuffer(pb);
	        pb.ActualSize(bufferEnd);
	        
	        SplitToChunks(hdr, pb, chunkSize);
	        return pb;
	    }
	    catch (Exception ex) {
	        // Returns the locked buffer to its allocator before the exception is rethrown; any
	        // failure of the release itself is ignored.
	        try { pb.Release(); } catch (Exception exx) {}
	        throw ex;
	    }
	}
}
