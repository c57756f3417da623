package kr.solsavel.common;

import java.nio.ByteOrder;

public class EndianBinaryReader
{
	/* Fields
	// ------------------------------------- */
	private PacketBuffer buffer;
	
	// Our Global Endianess we will default to BigEndian (Network Order)
	private static ByteOrder defaultEndianness = ByteOrder.BIG_ENDIAN;
	
	
	/* Functions
	// ------------------------------------- */

	// EndianBinaryReader constructor
	//
	// @param	buffer 	the packet buffer we will be reading from
	public EndianBinaryReader(PacketBuffer buffer)
	{
		this.buffer = buffer;
		// The byte order is applied to the shared ByteBuffer itself, so it also affects any other
		// reader or writer on the same PacketBuffer.
		this.buffer.Buffer().order(EndianBinaryReader.defaultEndianness);
	}
	
	// Set Global Enianess
	//
	// @param	endianness	Desired global endiannes
	// @return void
	public static void GlobalEndiannes(ByteOrder endianness)
	{
		// Static and shared: it only affects readers built after the call, not existing ones.
		EndianBinaryReader.defaultEndianness = endianness;
	}
	
	// Validate that the passed array exists and is of a certain length
	//
	// @param	nRequiredSize  integer value that defines our target length
	private void checkBuffer(int nRequiredSize) throws Exception
	{
		if (buffer == null)
			throw new Exception("EndianBinaryReader::checkBuffer: byte array is NULL");

		// Bounds are checked against ActualSize, not the ByteBuffer capacity; the bit position is
		// not counted here.
		if (buffer.Position() + nRequiredSize > buffer.ActualSize())
			throw new Exception(String.format("EndianBinaryReader::checkBuffer: outbound size nRequiredSize %d, buffer.Position() %d, buffer.ActualSize() %d", nRequiredSize, buffer.Position(), buffer.ActualSize()));
		
		return;
	}
	
	// Read in a number of bits in big endian fashion, avoid bit swapping
	//
	// @param	bits	number of bits we want to read
	// @return value of the bitfield that was read in
	private long readBitsBigEndian(int bits)
	{
		// Our bit offset for this read WRT the global stream
		//
		int startOffset = buffer.Position() * 8 + buffer.BitPosition();
		
		long value = 0;
		// Bits are taken most significant first from the absolute stream offset, so a read may
		// span byte borders; e.g. bit position 6 with 4 bits takes 2 bits from each of two bytes.
		for (int i = startOffset; i < startOffset + bits; i++)
    {
			value <<= 1;
			
			int byteOffset = i / 8;
			// Bit 0 of the stream is the top bit of each byte (7 - i % 8).
			int bitOffset = 7 - (i % 8);
      
	    // Absolute get, so the ByteBuffer position does not move here; ReadBits moves it
	    // afterwards.
	    int b = this.buffer.Buffer().get(byteOffset) & 0xFF;
      b = (b >>> bitOffset) & 0x01;
      value = value | b;
    }
		
		return value;
	}
	
	// Read in a number of bits in little endian, And reverse the bit order
	//
	// @param	bits	number of bits to be read
	// @return value of the bitfield that was read in
	private long readBitsLittleEndian(int bits)
	{
		int startOffset = buffer.Position() * 8 + buffer.BitPosition();
		
		long value = 0;
		// Same bit walk but from the last bit back, so the first stream bit ends up as the least
		// significant bit of the result.
		for (int i = startOffset + bits - 1; i >= startOffset; i--)
    {
			value <<= 1;
			
			int byteOffset = i / 8;
			int bitOffset = 7 - (i % 8);
      
      int b = this.buffer.Buffer().get(byteOffset) & 0xFF;
      b = (b >>> bitOffset) & 0x01;
      value = value | b;
    }
		
		return value;
	}
	
	
	// Getters && Setters
	// ------------------------------------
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
	}
	
	
	
	/* Reader Functions
	// ------------------------------------- */
	// @param	byteArray	byte array we wish to read into
	// @param	offset		location we want to start reading into the array
	// @param	length		amount we want to read
	public void Read(byte[] byteArray, int offset, int length) throws Exception
	{
		checkBuffer(length);
		// Byte reads always start on a byte border; any pending bit offset is dropped, not skipped
		// over.
		buffer.BitPosition(0);
		
		// Read in the bytes
		buffer.Buffer().get(byteArray, offset, length);
	}
	
	// Read a number of bits and advance the stream position past them
	//
	// @return value of the bitfield that was read
	public long ReadBits(int bits) throws Exception
	{
		// How much do we need to read?
		int nBytes = (buffer.BitPosition() + bits + 7) / 8;
		
		// Check
		checkBuffer(nBytes);
		
		int startPosition = buffer.Position();
		int startBitPosition = buffer.BitPosition();
		
		long value = 0;
		// Any order other than big or little endian leaves the result at 0 but still advances the
		// position.
		if (buffer.Endianness().equals(ByteOrder.BIG_ENDIAN) == true)
			value = readBitsBigEndian(bits);
		else if (buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN) == true)
			value = readBitsLittleEndian(bits);
		
		// Move ahead 
		buffer.Position(startPosition + (startBitPosition + bits) / 8);
		buffer.BitPosition((startBitPosition + bits) % 8);
		
		return value;
	}
	
	
	// Read in a boolean value
	//
	// @return true/false 
	public boolean ReadBoolean() throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(1);
		buffer.BitPosition(0);
		
		// We are good, actually read the value
		return this.buffer.Buffer().get() != 0;
	}
	
	// Read in a byte value
	//
	// @return 8bit integer with respect to the endianess of the stream
	public byte ReadByte() throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(1);
		buffer.BitPosition(0);
		
		// We are good, actually read the value
		return this.buffer.Buffer().get();
	}
	
	// Read in a Double value
	//
	// @return 64bit double with respect to the endianess of the stream
	public double ReadDouble() throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(8);
		buffer.BitPosition(0);
		
		// We are good, actually read the value
		return this.buffer.Buffer().getDouble();
	}
	
	// Read in an Int16 value
	//
	// @return 16bit integer with respect to the endianess of the stream
	public short ReadInt16() throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(2);
		buffer.BitPosition(0);
		
		// We are good, actually read the value
		return this.buffer.Buffer().getShort();
	}
	
	// Read in an Int32 value
	//
	// @return 32bit int with respect to the endianess of the stream
	public int ReadInt32() throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(4);
		buffer.BitPosition(0);
		
		// We are good, actually read the value
		return this.buffer.Buffer().getInt();
	}
	
	// Read in an Int32 value made of a given number of bytes
	//
	// @param	length  the number of bytes we wish to read
	// @return 32bit int with respect to the endianess of the stream
	public int ReadInt32(int length) throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(length);
		buffer.BitPosition(0);
		
		// Assembled in a long so up to 4 bytes stay unsigned before the final cast; length above 4
		// loses the high bytes in the cast.
		long n = 0;
		
		// Depending on the state of BigEndian we are going to read the bytes
		// differently
		if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN) == true)
		{
			for (int i = 0; i < length; i++)
				n = (n << 8) | (this.buffer.Buffer().get() & 0xFF);
		}
		else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN) == true)
		{
			for (int i = 0; i < length; i++)
				n |= (long)(this.buffer.Buffer().get() & 0xFF) << (i * 8);
		}
		
		return (int)n;
	}
	
	// Read in an Int32 value made of a given number of bytes
	//
	// @param	length  the number of bytes we wish to read
	// @param	endianess  byte order to read these bytes in
	// @return 32bit int with respect to the given byte order
	public int ReadInt32(int length, ByteOrder endianess) throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(length);

		// Set the new Byte Ordering of our buffer
		ByteOrder byteOrder = this.buffer.Endianness();
		// Changes the order of the shared PacketBuffer for this call; it is only put back on the
		// normal return path, not when an exception is thrown.
		this.buffer.Endianness(endianess);
		buffer.BitPosition(0);
		
		long n = 0;
		if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN) == true)
		{
			for (int i = 0; i < length; i++)
				n = (n << 8) | (this.buffer.Buffer().get() & 0xFF);
		}
		else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN) == true)
		{
			for (int i = 0; i < length; i++)
				n |= (long)(this.buffer.Buffer().get() & 0xFF) << (i * 8);
		}
		
		// Restore the previous endianess
		if (endianess.equals(byteOrder) == false) { this.buffer.Endianness(byteOrder); }
		
		return (int)n;
	}
	
	// Read in an Int64 value
	//
	// @return 64bit int with respect to the endianess of the stream
	public long ReadInt64() throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(8);
		buffer.BitPosition(0);
		
		// We are good, actually read the value
		return this.buffer.Buffer().getLong();
	}
	
	// Read in an Int64 value made of a given number of bytes
	//
	// @param	length  the number of bytes we wish to read
	// @return 64bit int with respect to the endianess of the stream
	public long ReadInt64(int length) throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(length);
		buffer.BitPosition(0);
		
		// Length above 8 shifts the early bytes out of the 64-bit result.
		long n = 0;
		if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN) == true)
		{
			for (int i = 0; i < length; i++)
				n = (n << 8) | (this.buffer.Buffer().get() & 0xFF);
		}
		else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN) == true)
		{
			for (int i = 0; i < length; i++)
				n |= (long)(this.buffer.Buffer().get() & 0xFF) << (i * 8);
		}
		
		return n;
	}
	
	// Read in a Float value
	//
	// @return 32bit float with respect to the endianess of the stream
	public float ReadSingle() throws Exception
	{
		// Check to make sure our buffer isn't null and is the correct size
		checkBuffer(4);
		buffer.BitPosition(0);
		
		// We are good, actually read the value
		return this.buffer.Buffer().getFloat();
	}
	
	// Move the Stream
	//
	// @param	offset  amount to move the position
	// @param origin    starting location for the move
	public void Seek(int offset, Origin origin)
	{
		switch (origin)
		{
			case FILE_BEGIN:
				
				// Offsets past the end are clamped to ActualSize; a negative offset is not clamped
				// in this branch.
				if (offset > buffer.ActualSize())
					offset = buffer.ActualSize();
				
				this.buffer.Position(offset);
				buffer.BitPosition(0); 
				
				break;
				
			case FILE_END:
				// Offset counts back from the end; more than the size clamps to the start.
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
				buffer.BitPosition(0); 
				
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
				// Rounds the bit count up to whole bytes and then steps forward the remainder,
				// e.g. 12 bits from the end with size 10 gives byte 8, bit 4.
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
}
