package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.PacketBuffer;

/**
 * FLV tag header
 */
public class FlvTagHeader {
	public int TagType				= 0xFF;
	public int DataSize				= 0;
	public long Timestamp			= 0;
	public int StreamId				= 0;
	
	/**
	 * Get the size of FLV tag header
	 * @return Size of FLV tag header
	 */
	public int HeaderSize() {
		// An FLV tag header is always 11 bytes: type 1, data size 3, timestamp 3, extended
		// timestamp 1, stream id 3.
		return(11);
	}
	
	/**
	 * Convert the tag to a packet buffer
	 * @return The packet buffer containing the tag
	 * @throws Exception
	 * @exception Exception
	 */
	public PacketBuffer ToPacketBuffer() throws Exception {
		return(ToPacketBuffer(RtmpGlobal.Allocator.LockBuffer()));
	}
	
	/**
	 * Convert the tag to a packet buffer
	 * @param buffer Packet buffer to serialize the tag into
	 * @return The packet buffer
	 * @throws Exception
     * @exception Exception
	 */
	public PacketBuffer ToPacketBuffer(PacketBuffer buffer) throws Exception {		
		
		// The actual size is grown to cover the header before writing, so the writer has room past
		// the current position.
		buffer.ActualSize(buffer.Position() + HeaderSize());
		
		EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
		writer.Write((byte)TagType);
		writer.Write(DataSize, 3);
		// The low 24 bits go first and the high byte follows as the extended byte, so a timestamp
		// of 0x12345678 is written as 34 56 78 then 12.
		writer.Write((int)(Timestamp & 0x00FFFFFFL), 3);
		writer.Write((byte)((Timestamp & 0xFF000000L) >> 24));
		writer.Write(StreamId, 3);
		
		return(buffer);
	}
}
