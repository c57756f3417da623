package kr.solsavel.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EndianBinaryWriter
{
	/* Fields
	// ------------------------------------- */
	private ByteBuffer scratchBuffer;
	private PacketBuffer buffer;
	
	// Our Global Endianess we will default to BigEndian (Network Order)
	private static ByteOrder defaultEndianness = ByteOrder.BIG_ENDIAN;
	
	
	/* Functions
	// ------------------------------------- */
	// EndianBinaryWriter constructor
	//
	// @param	buffer 	the packet buffer we will be writing to
	public EndianBinaryWriter(PacketBuffer buffer)
	{
		this.buffer = buffer;
		// Byte order is applied to the shared ByteBuffer, affecting any reader on the same
		// PacketBuffer too.
		this.buffer.Buffer().order(EndianBinaryWriter.defaultEndianness);
		
		// This exists simply to allow us to convert primitives into byte arrays
		// for writing, 8 bytes will cover us for now ( long, double, etc )
		scratchBuffer = ByteBuffer.allocate(8);
		scratchBuffer.order(EndianBinaryWriter.defaultEndianness);
	}
	
	// Set Global Enianess
	//
	// @param	endianness	Desired global endiannes
	// @return void
	public static void GlobalEndiannes(ByteOrder endianness)
	{
		// Static and shared: only writers built after the call pick it up.
		EndianBinaryWriter.defaultEndianness = endianness;
	}
	
	
	// Validate that the passed array exists and is of a certain length
	//
	// @param	nRequiredSize  integer value that defines our target length
	private void checkBuffer(int nRequiredSize) throws Exception
	{
		if (buffer == null)
			throw new Exception("EndianBinaryWriter::checkBuffer: byte array is NULL");

		// Bounds are checked against ActualSize; writing never grows the buffer.
		if (buffer.Position() + nRequiredSize > buffer.ActualSize())
			throw new Exception(String.format("EndianBinaryWriter::checkBuffer: outbound size nRequiredSize %d, buffer.Position() %d, buffer.ActualSize() %d", nRequiredSize, buffer.Position(), buffer.ActualSize()));
		
		return;
	}
	
	
	// Write the value to a position in the stream without adjusting the stream position.
	//
	// @param	value	value to be written to the bitfield
	// @param	bits  the number of bits we need to write
	private void writeBitsBigEndian(long value, int bits)
	{
		int startOffset = buffer.Position() * 8 + buffer.BitPosition();
		
		// Value bits are consumed from the lowest up while walking the stream offset backwards, so
		// the most significant of the bits lands first in the stream.
		for (int i = startOffset + bits - 1; i >= startOffset; i--)
    {
      int b = (int)(value & 0x01) << (7 - (i % 8));
      value = value >>> 1;
      int byteOffset = i / 8;
      int temp = this.buffer.Buffer().get(byteOffset) & 0xFF;
      int bitOffset = 7 - (i % 8);
      // XOR with the masked bit clears the target bit, then OR sets it from the value; other bits
      // of the byte are kept.
      byte r = (byte)(((1 << bitOffset) & (temp)) ^ (temp) | b);
      this.buffer.Buffer().put(byteOffset, r);
    }
	}
	
	// Write the value to a position in the stream without adjusting the stream position.
	//
	// @param	value	value to be written to the bitfield
	// @param	bits  the number of bits we need to write
	private void writeBitsLittleEndian(long value, int bits)
	{
		int startOffset = buffer.Position() * 8 + buffer.BitPosition();
		
		// Walks forward, so the lowest value bit is written first in the stream, matching
		// readBitsLittleEndian.
		for (int i = startOffset; i < startOffset + bits; i++)
    {
      int b = (int)(value & 0x01) << (7 - (i % 8));
      value = value >>> 1;
      int byteOffset = i / 8;
      int temp = this.buffer.Buffer().get(byteOffset) & 0xFF;
      int bitOffset = 7 - (i % 8);
      byte r = (byte)(((1 << bitOffset) & (temp)) ^ (temp) | b);

      this.buffer.Buffer().put(byteOffset, r);
    }
	}
	
	
	/* Getters & Setters
	// ------------------------------------- */
	public PacketBuffer Buffer()
	{
		return buffer;
	}
	
	public void Buffer(PacketBuffer buffer)
	{
		this.buffer = buffer;
	}
	
	public ByteOrder Endianness()
	{
		return buffer.Endianness();
	}
	
	public void Endianness(ByteOrder endianness)
	{
		this.buffer.Endianness(endianness);
		// The scratch buffer must follow the stream order so the partial int and long writes pick
		// the right bytes.
		this.scratchBuffer.order(endianness);
	}
	
	
	
	/* Writer Functions
	// ------------------------------------- */
	// Move the Stream
	//
	// @param	offset  amount to move the position
	// @param origin    starting location for the move
	public void Seek(int offset, Origin origin)
	{
		switch (origin)
		{
			case FILE_BEGIN:
				
				// Past-end offsets clamp to ActualSize; negative offsets are not clamped here.
				if (offset > buffer.ActualSize())
					offset = buffer.ActualSize();
				
				this.buffer.Position(offset);
				this.buffer.BitPosition(0);
				break;
				
			case FILE_END:
				if (offset > buffer.ActualSize())
					offset = 0;
				else
					offset = buffer.ActualSize() - offset;
				
				this.buffer.Position(offset);
				buffer.BitPosition(0); 
				break;
				
			case FILE_CURRENT:
				offset += this.buffer.Position();
				if (offset < 0)
					offset = 0;
				
				if (offset > this.buffer.ActualSize())
					offset = this.buffer.ActualSize();
				
				this.buffer.Position(offset);
				this.buffer.BitPosition(0);
				break;
		}
		
	}
	
	// Seek the Stream
	//
	// @param	offset  amount of bits to move the position
	// @param origin    starting location for the move
	public void SeekBits(int offset, Origin origin)
	{
		int byteOffset = 0;
		int bitPosition = 0;
		
		switch (origin)
		{
			case FILE_BEGIN:
				byteOffset = offset / 8;
				bitPosition = offset % 8;
				break;
				
			case FILE_END:
				// Bytes are rounded up from the end, then the remaining bits step forward, e.g. 12
				// bits back with size 10 gives byte 8, bit 4.
				byteOffset = buffer.ActualSize() - (offset + 7) / 8;
				bitPosition = 8 - (offset % 8);
				
				if (bitPosition == 8)
					bitPosition = 0;
				
				break;
				
			case FILE_CURRENT:
				byteOffset = (buffer.Position() * 8 + buffer.BitPosition() + offset) / 8;
				bitPosition = (buffer.Position() * 8 + buffer.BitPosition() + offset) % 8;
				break;
		}
		
		if (byteOffset < 0)
		{
			byteOffset = 0;
			bitPosition = 0;
		}
		else if (byteOffset >= buffer.ActualSize())
		{
			byteOffset = buffer.ActualSize();
			bitPosition = 0;
		}
		
		buffer.Position(byteOffset);
		buffer.BitPosition(bitPosition);
	}
	
	// Write a byte array to stream and update the stream position accordingly
	//
	// @param	sourceBuffer  N-sized buffer to be written to current stream position
	public void Write(byte[] sourceBuffer) throws Exception
	{
		Write(sourceBuffer, 0, sourceBuffer.length);
	}
	
	// Write a byte to stream and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	public void Write(byte value) throws Exception
	{
		checkBuffer(1);
		// Byte writes start on a byte border; a pending bit offset is discarded.
		buffer.BitPosition(0);
		
		buffer.Buffer().put(value);
	}
	
	// Write a float to stream and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	public void Write(float value) throws Exception
	{
		checkBuffer(4);
		buffer.BitPosition(0);
		
		buffer.Buffer().putFloat(value);
	}
	
	// Write a double to stream and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	public void Write(double value) throws Exception
	{
		checkBuffer(8);
		buffer.BitPosition(0);
		
		buffer.Buffer().putDouble(value);
	}
	
	// Write a boolean as a single byte and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	public void Write(boolean value) throws Exception
	{
		checkBuffer(1);
		buffer.BitPosition(0);
		
    // Booleans take a full byte, 1 or 0, matching ReadBoolean which treats any nonzero byte as
    // true.
    byte b = value ? (byte) 0x01 : 0x00;
    this.buffer.Buffer().put(b);
	}
	
	// Write a short to stream and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	public void Write(short value) throws Exception
	{
		checkBuffer(2);
		buffer.BitPosition(0);
		
		buffer.Buffer().putShort(value);
	}
	
	// Write an int to stream and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	public void Write(int value) throws Exception
	{
		checkBuffer(4);
		buffer.BitPosition(0);
		
		buffer.Buffer().putInt(value);
	}
	
	// Write the low nLength bytes of an int and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	// @param	nLength  number of bytes to write
	public void Write(int value, int nLength) throws Exception  // 맞는지 다시 한번 확인필요
	{
		checkBuffer(nLength);
		buffer.BitPosition(0);
		
		// Clear and prepare the buffer for writing
		((Buffer) scratchBuffer).position(0);
		((Buffer) scratchBuffer).limit(4);
		
    scratchBuffer.putInt(value);

		if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN) == true)
		{
			// Skip the high order bytes so only the last nLength bytes are written
      ((Buffer) scratchBuffer).position(4 - nLength);
		}
		else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN) == true)
		{
			((Buffer) scratchBuffer).position(0);
			((Buffer) scratchBuffer).limit(nLength);
		}
		else{ return; } // We have no support for middle/pdp endian

		// Only the bytes between the scratch position and limit are copied.
		this.buffer.Buffer().put(scratchBuffer);
	}
	
	// Write the low nLength bytes of an int in the given byte order and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	// @param	nLength  number of bytes to write
	// @param	byteOrder  byte order to write the bytes in
	public void Write(int value, int nLength, ByteOrder byteOrder) throws Exception // 맞는지 다시 한번 확인필요
	{
		// Checked before the bit position is cleared, so the pending bit offset is not counted.
		checkBuffer(nLength);
		
		// Store the current byteOrder states we want to restore it
		ByteOrder currentByteOrder = scratchBuffer.order();
		
		// Brute force, set the new order and reset it
		scratchBuffer.order(byteOrder);
		
		buffer.BitPosition(0);
		
		// Clear and prepare the buffer for writing
		((Buffer) scratchBuffer).position(0);
		((Buffer) scratchBuffer).limit(4);
		scratchBuffer.putInt(value);
		
		// Write out only the requested bytes
		if (byteOrder.equals(ByteOrder.BIG_ENDIAN) == true)
		{
			//@NOTE position of a ByteBuffer array is relative to the left (ie, the highest order bytes)
			((Buffer) scratchBuffer).position(4 - nLength);
			this.buffer.Buffer().put(scratchBuffer);
		}
		else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN) == true)
		{
			((Buffer) scratchBuffer).position(0);
			((Buffer) scratchBuffer).limit(nLength);
			this.buffer.Buffer().put(scratchBuffer);
		}
		
		// Restores the scratch order; skipped if an exception is thrown earlier.
		if (byteOrder.equals(currentByteOrder) == false) { scratchBuffer.order(currentByteOrder); }
	}
	
	// Write a long to stream and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	public void Write(long value) throws Exception
	{
		checkBuffer(8);
		buffer.BitPosition(0);
		
		buffer.Buffer().putLong(value);
	}
	
	// Write the low nLength bytes of a long and update the stream position accordingly
	//
	// @param	value  value to be written to current stream position
	// @param	nLength  number of bytes to write
	public void Write(long value, int nLength) throws Exception
	{
		checkBuffer(nLength);
		buffer.BitPosition(0);
		
		// Clear and prepare the buffer for writing
		((Buffer) scratchBuffer).position(0);
		((Buffer) scratchBuffer).limit(8);		
		scratchBuffer.putLong(value);
		
		// Write out only the requested bytes
		if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN) == true)
		{
      //@NOTE position of a ByteBuffer array is relative to the left (ie, the highest order bytes)
			((Buffer) scratchBuffer).position(8 - nLength);
		}
		else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN) == true)
		{
			((Buffer) scratchBuffer).position(0);
			((Buffer) scratchBuffer).limit(nLength);
		}
		else{ return; } // We have no support for middle/pdp endian
		
		this.buffer.Buffer().put(scratchBuffer);
	}
	
	// Write a byte array to stream and update the stream position accordingly
	//
	// @param	sourceBuffer  buffer to be written to current stream position
	// @param	offset  start offset in the source buffer
	// @param	count  number of bytes to write
	public void Write(byte[] sourceBuffer, int offset, int count) throws Exception
	{
		checkBuffer(count);
		buffer.BitPosition(0);
		
		buffer.Buffer().put(sourceBuffer, offset, count);
	}
	
	public void Write(ByteBuffer sourceBuffer) throws Exception
	{
		// Remaining bytes of the source are checked; put also advances the source position to its
		// limit.
		checkBuffer(sourceBuffer.limit() - sourceBuffer.position());
		buffer.BitPosition(0);
		
		buffer.Buffer().put(sourceBuffer);
	}
	
	// Write a number of bits and advance the stream position past them
	//
	// @param	value  value of the bitfield to write
	// @param	bits  number of bits to write
	public void WriteBits(long value, int bits) throws Exception
	{
		// How much do we need to write?
		int nBytes = (buffer.BitPosition() + bits + 7) / 8;
		
		// Check
		checkBuffer(nBytes);
		
		int startPosition = buffer.Position();
		int startBitPosition = buffer.BitPosition();
		
		if (buffer.Endianness().equals(ByteOrder.BIG_ENDIAN) == true)
			writeBitsBigEndian(value, bits);
		else if (buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN) == true)
			writeBitsLittleEndian(value, bits);
		
		// Move ahead 
		buffer.Position(startPosition + (startBitPosition + bits) / 8);
		buffer.BitPosition((startBitPosition + bits) % 8);
	}
}
