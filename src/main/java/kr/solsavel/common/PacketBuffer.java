/*
 * Holds a byte buffer plus timing and stream tags for one media packet. The ByteBuffer's position
 * is the read cursor, its limit is the end of valid data, and its capacity is the fixed size.
 * Append writes past the limit and extends it without moving the read cursor. Insert overwrites
 * bytes that are already valid. A synchronized reference count ties a pooled buffer to its
 * PacketBufferAllocator: Release at zero hands it back through releaseBuffer. Flush drops consumed
 * bytes, and it may return a different object.
 */
package kr.solsavel.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketBuffer {
	public static final int Media_Not = 0;
	public static final int Media_Audio = 1;
	public static final int Media_Video = 2;
	
	/**
	 * Position is the read cursor, limit is the end of valid data (ActualSize), and capacity is
	 * the fixed size (Size).
	 */
	public ByteBuffer buffer;
	public long Pts;
	public long Dts;
	public long Duration;
	public int ProgramIndex;
	public int StreamIndex;
	public boolean KeyFrame;
	public boolean CleanPoint;
	public int PacketType;
	public long AbsoluteTime;
	public MediaType NewMediaType;
	
	private PacketBufferAllocator allocator;
	/**
	 * Changed only under this object's monitor; it starts at 0, and LockBuffer raises it to 1.
	 */
	private int refCount;
	private int generation;
	private int bitPosition;
	/**
	 * Key in the allocator's inUseBuffers map; the wrapping constructors use -1.
	 */
	private int id;
	
	private static final Object lock = new Object();
	private static int idCounter = 0;


	/**
	 * Ids come from a process-wide counter under the static lock, so pooled buffers get distinct
	 * positive ids.
	 */
	public PacketBuffer(PacketBufferAllocator allocator, int size, boolean direct) {
		synchronized(lock) {
			this.id = ++idCounter;
		}
		
		this.allocator = allocator;
		this.buffer = direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
		// Starts empty, with position and limit both 0, so the first Append writes from index 0.
		this.buffer.limit(0);
		this.PacketType = Media_Not;
	}
	
	/**
	 * No allocator is set, so Release never hands this object to a pool; the wrapped buffer keeps
	 * its own position and limit.
	 */
	public PacketBuffer(ByteBuffer buffer) {
		this.id = -1;
		this.buffer = buffer;
		this.PacketType = Media_Not;
	}
	
	public PacketBuffer(byte[] buffer) {
		this.id = -1;
		this.buffer = ByteBuffer.wrap(buffer);
		this.PacketType = Media_Not;
	}
	
	public int ActualSize() {
		return this.buffer.limit();
	}
	
	public void ActualSize(int size) {
		this.buffer.limit(size);
	}
	
	public int AddRef() {
		synchronized(this) {
			return ++refCount;
		}
	}
	
	public PacketBufferAllocator Allocator() {
		return this.allocator;
	}
	
	/**
	 * Appends the source's unread bytes, from its position up to its limit.
	 */
	public boolean Append(ByteBuffer buffer) {
		return Append(buffer, buffer.position(), buffer.limit() - buffer.position());
	}
	
	public boolean Append(ByteBuffer buffer, int off, int len) {
		if (len == 0)
			return true;
		
		// Capacity is fixed and nothing grows: with capacity 100, limit 90 and len 20, 20 > 10
		// logs an error and writes nothing.
		if (len > this.buffer.capacity() - this.buffer.limit()) {
			FileLog.Log(FileLog.LOG_ERROR
					, "PacketBuffer::Append: allocator requested size %d is bigger than remaining %d (total %d)"
					, len, this.buffer.capacity() - this.buffer.limit(), this.buffer.capacity());
			return false;
		}
		
		int oldpos = this.buffer.position();
		int pos = buffer.position();
		int limit = buffer.limit();

		// Opens a window of exactly len bytes after the current data, so put fills it and the new
		// limit marks the end of the data.
		this.buffer.position(this.buffer.limit());
		this.buffer.limit(this.buffer.limit() + len);
		
		// Array-backed sources are read straight from the backing array, so the source's position
		// and limit are left untouched.
		if (buffer.hasArray()) {
			// off is an index into the source buffer, which starts arrayOffset into its array.
			this.buffer.put(buffer.array(), buffer.arrayOffset() + off, len);
		} else {
			// Otherwise the source is narrowed to off..off+len for the put and then restored,
			// because put advances the source's position.
			if (pos == off && limit == off + len) {
				this.buffer.put(buffer);
			} else {
				buffer.position(off);
				buffer.limit(off + len);
				this.buffer.put(buffer);
				buffer.limit(limit);
			}
			buffer.position(pos);
		}
		
		// Puts the read cursor back where it was, so appending never skips unread bytes.
		this.buffer.position(oldpos);

		return true;
	}
	
	public boolean Append(byte[] array) {
		return Append(array, 0, array.length);
	}

	public boolean Append(byte[] array, int off, int len) {
		if (len == 0)
			return true;
		
		if (len > this.buffer.capacity() - this.buffer.limit()) {
			FileLog.Log(FileLog.LOG_ERROR
					, "PacketBuffer::Append: allocator requested size %d is bigger than remaining %d (total %d)"
					, len, this.buffer.capacity() - this.buffer.limit(), this.buffer.capacity());
			return false;
		}
		
		int oldpos = this.buffer.position();
		this.buffer.position(this.buffer.limit());
		this.buffer.limit(this.buffer.limit() + len);
		this.buffer.put(array, off, len);
		this.buffer.position(oldpos);
		return true;
	}
	
	/**
	 * Only stored here; CleanUp and the Flush paths that keep this object reset it to 0.
	 */
	public int BitPosition() {
		return bitPosition;
	}

	public void BitPosition(int pos) {
		this.bitPosition = pos;
	}
	
	public ByteBuffer Buffer() {
		return this.buffer;
	}
	
	/**
	 * Empties the data and clears the timing and stream tags, but keeps refCount, generation,
	 * PacketType, id and the allocator.
	 */
	public void CleanUp() {
		if (this.buffer != null) {
			this.buffer.position(0);
			this.buffer.limit(0);
		}
		this.bitPosition = 0;
		this.Pts = 0;
		this.Dts = 0;
		this.Duration = 0;
		this.AbsoluteTime = 0;
		this.ProgramIndex = 0;
		this.StreamIndex = 0;
		this.KeyFrame = false;
		this.CleanPoint = false;
		this.NewMediaType = null;
	}
	
	public ByteOrder Endianness() {
		return this.buffer.order();
	}
	
	public void Endianness(ByteOrder endian) {
		this.buffer.order(endian);
	}
	
	/**
	 * Drops already-read bytes. Returns this when nothing was read or all was read, or when the
	 * buffer has no allocator, which moves the unread tail to the start in place; otherwise
	 * returns a fresh buffer holding the unread tail and releases this one, so callers must use
	 * the returned object.
	 */
	public PacketBuffer Flush() {
		// Nothing has been consumed, so there is nothing to drop.
		if (this.buffer.position() == 0)
			return this;
		
		// Everything was consumed, so the buffer just becomes empty again.
		if (this.buffer.position() == this.buffer.limit()) {
			this.buffer.position(0);
			this.buffer.limit(0);
			this.bitPosition = 0;
			return this;
		}
		
		if (this.allocator == null) {
			// compact moves the unread bytes to index 0 and flip makes them the valid range. For
			// example, position 30 and limit 100 become position 0 and limit 70.
			this.buffer.compact().flip();
			this.bitPosition = 0;
			return this;
		}
		
		// Append copies only the unread range, from position to limit, into the fresh buffer.
		// PacketType and BitPosition are not carried over.
		PacketBuffer copy = this.allocator.LockBuffer();
		copy.Append(this.buffer);
		copy.Pts = this.Pts;
		copy.Dts = this.Dts;
		copy.Duration = this.Duration;
		copy.AbsoluteTime = this.AbsoluteTime;
		copy.ProgramIndex = this.ProgramIndex;
		copy.StreamIndex = this.StreamIndex;
		copy.KeyFrame = this.KeyFrame;
		copy.CleanPoint = this.CleanPoint;
		
		// The pending format change moves to the copy, so only one buffer carries it onward.
		if (NewMediaType != null) {
			copy.NewMediaType = NewMediaType;
			this.NewMediaType = null;
		}
		
		// Drops this holder's reference; this object goes back to its allocator only if no other
		// reference remains.
		Release();

		return copy;
	}
	
	public int Generation() {
		return this.generation;
	}
	
	public void Generation(int counter) {
		this.generation = counter;
	}
	
	public int Id() {
		return this.id;
	}
	
	/**
	 * Overwrites in place, without shifting, the bytes from pos up to pos + len. The limit stays
	 * the same, and the position ends at pos + len.
	 */
	public boolean Insert(int pos, byte[] data, int off, int len) {
		if (len > this.buffer.limit() - pos) {
			FileLog.Log(FileLog.LOG_ERROR
					, "PacketBuffer::Insert: requested size %d is bigger than actual %d"
					, len, this.buffer.limit() - this.buffer.position());
			return false;
		}
		
		this.buffer.position(pos);
		this.buffer.put(data, off, len);
		return true;
	}
	
	public boolean Insert(ByteBuffer buf, int off, int len) {
		return Insert(buf, off, len, true);
	}
	
	/**
	 * Overwrites len bytes at the current position, taken from buf's range off..off+len. With
	 * advance false the position goes back to where the write started. buf's own position and
	 * limit are always restored.
	 */
	public boolean Insert(ByteBuffer buf, int off, int len, boolean advance) {
		if (len > this.buffer.limit() - this.buffer.position()) {
			FileLog.Log(FileLog.LOG_ERROR
					, "PacketBuffer::Insert: requested size %d is bigger than actual %d"
					, len, this.buffer.limit() - this.buffer.position());
			return false;
		}

		int limit = buf.limit();
		int pos = buf.position();
		
		buf.position(off);
		buf.limit(off + len);
		
		int destPosition = this.buffer.position();
		this.buffer.put(buf);
		
		if (!advance) {
			this.buffer.position(destPosition);
		}
		
		buf.position(pos);
		buf.limit(limit);

		return true;
	}
	
	public int Position() {
		return this.buffer.position();
	}
	
	public void Position(int pos) {
		this.buffer.position(pos);
	}
	
	/**
	 * Returns the new count. At zero or below, a pooled buffer goes to allocator.releaseBuffer,
	 * and a count that went negative is logged and reset to 0.
	 */
	public int Release() {
		synchronized(this) {
			int count = --refCount;
			
			if (count <= 0) {
				// put buffer back to the allocator's free list
				if (allocator != null) {
					if (refCount < 0) {
						FileLog.Log(FileLog.LOG_ERROR, "PacketBuffer::Release: negative ref count!");
						refCount = 0;
					}
					allocator.releaseBuffer(this);
				}
			}
			
			return count;
		}
	}
	
	public int Size() {
		return this.buffer.capacity();
	}

	/**
	 * Leaves buffer null; CleanUp copes with that, but the data accessors here use buffer
	 * directly.
	 */
	public void clearBuffer() {
		try {
			buffer.clear();
		} catch (Exception e) {
		}
		buffer = null;
	}
}
