package kr.solsavel.rtmp;

import java.util.concurrent.atomic.AtomicInteger;

import kr.solsavel.common.PacketBufferAllocator;

public class RtmpGlobal {
	public static final byte RtmpVersion = 3;

	public static final int RtmpHandshakeSize = 1536;
	/**
	 * The handshake packet is 1536 bytes: two 4-byte time fields followed by 1528 random bytes.
	 */
	public static final int RtmpHandshakeRandomBytesSize = RtmpHandshakeSize - 8;

	public static final int RtmpTimestampWrapAround = 889192448;

	public static final int RtmpDefaultChunkSize = 128;
	/**
	 * Chunk size the peer uses until it sends a set-chunk-size message, and the chunk size we send
	 * with.
	 */
	public static final int RtmpDefaultOurChunkSize = 1024;

	// Acknowledgement window size
	public static final int RtmpDefaultAckWindowSize = 2500000;

	// Maximum number of connections
	public static final int RtmpMaxConnections = 150;
	/**
	 * Ninety seconds, expressed in milliseconds.
	 */
	public static final int RtmpSessionInactivityTimeoutMs = 90 * 1000;

	public static final int TransportBufferSize = 8192;
	public static final int OneMediaBufferSize = 1 * 1048576;
	public static final int SegmentBufferSize = 10 * 1048576;

	/**
	 * These allocators must be assigned before any handshake or chunk is built, since they are
	 * used without a null check.
	 */
	public static PacketBufferAllocator Allocator;
	public static PacketBufferAllocator MediaAllocator;
	public static PacketBufferAllocator SegmentAllocator;
	/**
	 * Player and publisher proxies not closed yet; the allocators are cleared when the last one closes.
	 */
	public static final AtomicInteger OpenProxies = new AtomicInteger();
}
