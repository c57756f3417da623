/*
 * Parses and writes RTMP chunk headers: a basic header carrying a 2-bit format and the chunk
 * stream id in one to three bytes, a message header of 11, 7, 3 or 0 bytes depending on the
 * format, and an optional 4-byte extended timestamp. Decode reads from the buffer's current
 * position, and whenever bytes run out it rewinds to where it began and returns null, so the
 * caller can retry once more data has arrived. HeaderSize predicts the encoded length, and
 * ToPacketBuffer uses it to size the buffer before writing.
 */
package kr.solsavel.rtmp;

import java.nio.ByteOrder;

import kr.solsavel.common.EndianBinaryReader;
import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpChunkHeader {
	public int ChunkStreamId;
	public byte Format;
	public long Timestamp 			= -1;
	public long TimestampDelta		= -1;
	public int MessageLength		= -1;
	public int MessageType			= 0xFF;
	public int MessageStreamId		= -1;
	
	public static RtmpChunkHeader Decode(PacketBuffer buffer) throws Exception {
		
		if(buffer.ActualSize() - buffer.Position() < 1) {
			return(null);
		}
		
		byte headerByte = buffer.Buffer().get();
		int headerSize = 1;
		
		RtmpChunkHeader chunkHeader = new RtmpChunkHeader();
		// The top two bits give the format and the low six bits the id, where the values 0 and 1
		// mean a longer id follows.
		chunkHeader.Format = (byte)((headerByte & 0xC0) >> 6);
		chunkHeader.ChunkStreamId = headerByte & 0x3F;
		
		// 0 ~ 63 chunk stream id
		// 64 ~ 319 chunk stream id range
		// 320 ~ chunk stream id range
		switch(chunkHeader.ChunkStreamId) {
		case 0:
			if(buffer.ActualSize() - buffer.Position() < 1) {
				buffer.Position(buffer.Position() - 1);
				return(null);
			}
			// For example, a second byte of 0x0A gives id 74.
			chunkHeader.ChunkStreamId = 64 + (buffer.Buffer().get() & 0xFF);
			headerSize = 2;
			break;
		case 1:
			if(buffer.ActualSize() - buffer.Position() < 2) {
				buffer.Position(buffer.Position() - 1);
				return(null);
			}
			// The low byte comes first, so the bytes 0x10 and 0x01 give 64 + 16 + 256 = 336.
			chunkHeader.ChunkStreamId = 64 + (buffer.Buffer().get() & 0xFF) + (buffer.Buffer().get() & 0xFF) * 256;
			headerSize = 3;
			break;
		}

		int messageHeaderSize = 0;
		
		// Format 3 leaves messageHeaderSize at 0, so it passes the length check without reading
		// anything.
		switch(chunkHeader.Format) {
		case 0:
			messageHeaderSize = 11;
			break;
		case 1:
			messageHeaderSize = 7;
			break;
		case 2:
			messageHeaderSize = 3;
			break;
		}
		
		// Format 3 needs no further bytes. The extended timestamp is checked once the timestamp
		// field has been read.
		if(messageHeaderSize > buffer.ActualSize() - buffer.Position()) {
			buffer.Position(buffer.Position() - headerSize);
			return(null);
		}
		
		EndianBinaryReader reader = new EndianBinaryReader(buffer);		
		if(chunkHeader.Format <= 2) {
			// Formats 0 to 2 all begin with the 3-byte timestamp; it is stored as absolute for
			// format 0 and as a delta for the others.
			long timestamp = reader.ReadInt32(3);
			if(chunkHeader.Format <= 1) {
				chunkHeader.MessageLength = reader.ReadInt32(3);
				chunkHeader.MessageType = reader.ReadByte() & 0xFF;
				if(chunkHeader.Format == 0) {
					// The message stream id is the one field read little-endian.
					chunkHeader.MessageStreamId = reader.ReadInt32(4, ByteOrder.LITTLE_ENDIAN);
				}
			}
			// 0xFFFFFF means the real value follows as a 4-byte field after the message header; if
			// that field has not arrived yet, both the basic and the message header are rewound.
			if(timestamp == 0xFFFFFF) {
				if(buffer.ActualSize() - buffer.Position() < 4) {
					buffer.Position(buffer.Position() - headerSize - messageHeaderSize);
					return(null);
				}
				timestamp = reader.ReadInt32();
			}
			if(chunkHeader.Format == 0) {
				chunkHeader.Timestamp = timestamp;
			}
			else {
				chunkHeader.TimestampDelta = timestamp;
			}
		}
		
		return(chunkHeader);
	}
	
	/**
	 * Mirrors the layout ToPacketBuffer writes; for example, format 0 on id 3 with timestamp 1000
	 * gives 1 + 11 = 12 bytes, and with timestamp 0x1000000 it gives 16.
	 */
	public int HeaderSize() {
		int size = 0;
		// Above 0x13F (319) the three-byte id form is needed, and from 0x40 (64) the two-byte form.
		if(this.ChunkStreamId > 0x13F) {
			size += 3;
		}
		else if(this.ChunkStreamId >= 0x40) {
			size += 2;
		}
		else {
			size += 1;
		}
		if(this.Format <= 2) {
			long timestamp = (int)this.TimestampDelta;
			if(this.Format == 0) {
				timestamp = (int)this.Timestamp;
			}
			if(timestamp >= 0xFFFFFF) {
				size += 4;
			}
			switch(this.Format) {
			case 0:
				size += 4 + 3 + 1 + 3;
				break;
			case 1:
				size += 3 + 1 + 3;
				break;
			case 2:
				size += 3;
				break;
			}
		}
		else {
			// For format 3 the extended field is still counted whenever Timestamp needs it.
			if((int)this.Timestamp >= 0xFFFFFF) {
				size += 4;
			}
		}
		
		return(size);
	}
	
	public PacketBuffer ToPacketBuffer() throws Exception {
		return(ToPacketBuffer(RtmpGlobal.Allocator.LockBuffer()));
	}
	
	public PacketBuffer ToPacketBuffer(PacketBuffer buffer) throws Exception {
		
		// The buffer's size is extended to cover the header before writing, so ActualSize ends
		// exactly at the header's end.
		buffer.ActualSize(buffer.Position() + HeaderSize());
		
		EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
		writer.Seek(buffer.Position(), Origin.FILE_BEGIN);
		
		// 0 ~ 63 chunk stream id
		// 64 ~ 319 chunk stream id range
		// 320 ~ chunk stream id range
		if(this.ChunkStreamId > 0x13F) {
			// For ids above 319 the flag value 1 is written, then (id - 64) low byte and high
			// byte; for example, 336 writes format|0x01, 0x10 and 0x01.
			writer.Write((byte)((this.Format << 6) | 0x01));
			writer.Write((byte)((this.ChunkStreamId - 64) % 256));
			writer.Write((byte)((this.ChunkStreamId - 64) / 256));
		}
		else if(this.ChunkStreamId >= 0x40) {
			// Low six bits of zero flag the two-byte form; for example, id 100 writes 36 as the
			// second byte.
			writer.Write((byte)((this.Format << 6)));
			writer.Write((byte)(this.ChunkStreamId - 64));
		}
		else {
			writer.Write((byte)((this.Format << 6) | this.ChunkStreamId));
		}

		if(this.Format <= 2) {
			long timestamp = (int)this.TimestampDelta;
			if(this.Format == 0) {
				timestamp = (int)this.Timestamp;
			}
			int secondTimestamp = 0;
			// A value that needs more than 24 bits is written as 0xFFFFFF in the 3-byte slot and
			// in full in the trailing 4-byte field, which Decode reads back.
			if(timestamp >= 0xFFFFFF) {
				secondTimestamp = (int)timestamp;
				timestamp = 0xFFFFFF;
			}			
			writer.Write((int)timestamp, 3);
			if(this.Format <= 1) {				
				writer.Write(this.MessageLength, 3);
				writer.Write((byte)this.MessageType);
				if(this.Format == 0) {
					writer.Write(this.MessageStreamId, 4, ByteOrder.LITTLE_ENDIAN);
				}
			}
			if(timestamp == 0xFFFFFF) {
				writer.Write(secondTimestamp);
			}
		}
		else {
			if((int)this.Timestamp >= 0xFFFFFF) {
				writer.Write((int)this.Timestamp);
			}
		}
		
		return(buffer);		
	}
}
