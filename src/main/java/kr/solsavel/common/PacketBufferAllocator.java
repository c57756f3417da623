/*
 * Keeps a pool of same-size PacketBuffers: a free list, and an in-use map keyed by buffer id.
 * LockBuffer takes a buffer from the free list (or makes a new one when it is empty), adds a
 * reference and tracks it. PacketBuffer.Release calls releaseBuffer when the count reaches zero,
 * which pools the buffer again only if it is tracked and from the current generation. Reallocate
 * changes the size and bumps the generation so that older buffers are discarded when they come
 * back. After clear, LockBuffer returns null and releaseBuffer does nothing.
 */
package kr.solsavel.common;

import java.util.ArrayList;
import java.util.HashMap;

public class PacketBufferAllocator {
	private int id;
	private int bufferSize;
	private int bufferCount;
	private boolean direct;
	
	private int initialBufferCount;
	private boolean reuseBuffers;
	/**
	 * Stored but never read.
	 */
	private float maxGrowth;
	
	private volatile boolean closing;
	/**
	 * Pooled buffers are tagged with the generation current when they were made; Reallocate
	 * increments it.
	 */
	private int generation;
	
	/**
	 * volatile so FreeBufferCount can be read without the lock; it is rewritten from
	 * freeBuffers.size() under the lock.
	 */
	private volatile int freeBufferCount;
	private ArrayList<PacketBuffer> freeBuffers;
	private HashMap<Integer, PacketBuffer> inUseBuffers;
	
	private static int nextAllocatorId = 1;
	
	private static Object lock = new Object();

	
	/**
	 * Always creates heap buffers; the three-argument constructor is otherwise the same, except
	 * that it can ask for direct buffers.
	 */
	public PacketBufferAllocator(int buf_size, int count) {
		this.id = 0;
		this.bufferSize = 0;
		this.bufferCount = 0;
		this.direct = false;
		
		this.initialBufferCount = 0;
		this.reuseBuffers = true;
		this.maxGrowth = 3.0f;
		
		this.closing = false;
		this.generation = 0;
		
		this.freeBufferCount = 0;
		this.freeBuffers = new ArrayList<PacketBuffer>();
		this.inUseBuffers = new HashMap<Integer, PacketBuffer>();
		
		synchronized(lock) {
			this.id = nextAllocatorId++;
		}
		
		this.bufferSize = buf_size;
		this.bufferCount = count;
		this.freeBufferCount = count;
		this.initialBufferCount = count;
		
		for (int i = 0; i < count; ++i) {
			PacketBuffer newBuf = new PacketBuffer(this, buf_size, this.direct);
			newBuf.Generation(generation);
			this.freeBuffers.add(newBuf);
		}
		
		FileLog.Logd("PacketBufferAllocator", "Allocator %d created, initial buffer size %d, buffer count %d"
				, id, bufferSize, bufferCount);
	}
	
	public PacketBufferAllocator(int buf_size, int count, boolean direct) {
		this.id = 0;
		this.bufferSize = 0;
		this.bufferCount = 0;
		this.direct = false;
		
		this.initialBufferCount = 0;
		this.reuseBuffers = true;
		this.maxGrowth = 3.0f;
		
		this.closing = false;
		this.generation = 0;
		
		this.freeBufferCount = 0;
		this.freeBuffers = new ArrayList<PacketBuffer>();
		this.inUseBuffers = new HashMap<Integer, PacketBuffer>();
		
		synchronized(lock) {
			this.id = nextAllocatorId++;
		}
		
		this.bufferSize = buf_size;
		this.bufferCount = count;
		this.direct = direct;
		this.freeBufferCount = count;
		this.initialBufferCount = count;

		for (int i = 0; i < count; ++i) {
			PacketBuffer newBuf = new PacketBuffer(this, buf_size, this.direct);
			newBuf.Generation(this.generation);
			freeBuffers.add(newBuf);
		}
		
		FileLog.Logd("PacketBufferAllocator", "Allocator %d created (direct buffers), initial buffer size %d, buffer count %d"
				, id, bufferSize, bufferCount);
	}
	
	public int BufferCount() {
		return this.bufferCount;
	}
	
	public int BufferSize() {
		return this.bufferSize;
	}
	
	public int FreeBufferCount() {
		return this.freeBufferCount;
	}
	
	/**
	 * Returns the buffer with its reference count raised, and null once clear has run.
	 */
	public PacketBuffer LockBuffer() {
		synchronized(this) {
			if (freeBuffers == null) {
				return null;
			}
			
			// On-demand buffers are not added to inUseBuffers and do not change bufferCount, so
			// when released, releaseBuffer disposes of them rather than pooling them.
			if (freeBuffers.size() == 0) {
				// no free buffer left: create another one on demand
				PacketBuffer newBuf = new PacketBuffer(this, bufferSize, direct);
				newBuf.PacketType = PacketBuffer.Media_Not;
				newBuf.Generation(generation + 1);
				newBuf.AddRef();
				
				return newBuf;
			}

			// Takes the head of the free list and records it in inUseBuffers, so releaseBuffer
			// will recognise it later.
			PacketBuffer buffer = freeBuffers.get(0);
			buffer.PacketType = PacketBuffer.Media_Not;
			freeBuffers.remove(0);
			freeBufferCount = freeBuffers.size();
			inUseBuffers.put(buffer.Id(), buffer);
			
			buffer.AddRef();
			buffer.ProgramIndex = 0;
			return buffer;
		}
	}
	
	/**
	 * Gives the pool a new size and count. Buffers already handed out keep the old generation and
	 * are cleared when they are released.
	 */
	public void Reallocate(int buf_size, int count) {
		synchronized(this) {
			// Free buffers of the old size are simply dropped from the list.
			freeBuffers.clear();
			
			bufferSize = buf_size;
			bufferCount = count;
			++generation;
			
			for (int i = 0; i < count; ++i) {
				PacketBuffer newBuf = new PacketBuffer(this, buf_size, direct);
				newBuf.Generation(generation);
				freeBuffers.add(newBuf);
			}
			freeBufferCount = freeBuffers.size();
		}
		
		FileLog.Logd("PacketBufferAllocator", "Allocator %d re-allocated, new buffer size %d, buffer count %d"
				, id, bufferSize, bufferCount);
	}
	
	/**
	 * Buffers handed out earlier are no longer tracked, and releasing them has no effect.
	 */
	public void clear() {
		synchronized(this) {
			freeBuffers = null;
			inUseBuffers = null;
			bufferSize = 0;
			bufferCount = 0;
			freeBufferCount = 0;
		}
		
		FileLog.Logd("PacketBufferAllocator", "Allocator %d cleared", id);
	}
	
	/**
	 * Must be called with no references left, as PacketBuffer.Release does; the buffer is removed
	 * from tracking before it is pooled or disposed of.
	 */
	public void releaseBuffer(PacketBuffer buffer) {
		synchronized(this) {
			if (inUseBuffers == null) {
				return;
			}
			
			// Covers buffers made on demand by LockBuffer and buffers already returned; both lose
			// their data and are not pooled.
			if (!inUseBuffers.containsKey(buffer.Id())) {
				// not tracked by this allocator: clear and dispose of
				buffer.CleanUp();
				buffer.clearBuffer();
				return;
			}
			
			inUseBuffers.remove(buffer.Id());
			// Only buffers from the current generation go back to the free list, so every pooled
			// buffer has the current bufferSize.
			if (buffer.Generation() < generation) {
				// buffer from before the last reallocation
				buffer.clearBuffer();
			} else {
				buffer.CleanUp();
				freeBuffers.add(buffer);
				freeBufferCount = freeBuffers.size();
			}
		}
	}
	
	public void setMaxGrowth(float scale) {
		maxGrowth = scale;
	}
}
