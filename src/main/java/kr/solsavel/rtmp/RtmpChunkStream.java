/*
 * Reassembles RTMP messages for one chunk stream. Decode fills in the fields a compressed header
 * (formats 1 to 3) leaves out, using values kept from earlier headers, and checks the result for
 * plausibility. It then either decodes a message that fits in one chunk straight from the input,
 * or appends chunk payloads to a pooled partial buffer until MessageLength bytes have been
 * collected. When the input is too short, it rewinds past the chunk header and clears canContinue
 * so the caller can wait for more data; Abort and close release the partial buffer.
 */
package kr.solsavel.rtmp;

import kr.solsavel.common.FileLog;
import kr.solsavel.common.PacketBuffer;

public class RtmpChunkStream {

	private int chunkStreamId				= 0;
	
	private long lastTimestamp 				= -1;
	private long timestampDelta				= -1;
	private int messageLength				= -1;
	private int messageType					= 0xFF;	

	private RtmpChunkHeader lastHeader 		= null;
	
	private PacketBuffer partialBuffer		= null;
	
	public int ChunkSize					= 0;
	public int MessageStreamId				= 0;
	
	public RtmpChunkStream(int chunkStreamId, int chunkSize) {		
		this.chunkStreamId = chunkStreamId;
		ChunkSize = chunkSize;
		MessageStreamId = -1;
	}

	/**
	 * message is set only when a whole message has been decoded; canContinue starts as the
	 * caller's leastHeaderValid and is cleared when more input is needed.
	 */
	public static class DecodeResult {
		public RtmpMessage message 			= null;
		public boolean canContinue			= false;
		
		public DecodeResult(boolean canContinue) {
			this.canContinue = canContinue;
		}
	}
	
	public void Abort() {
		if(partialBuffer != null) {
			partialBuffer.Release();
			partialBuffer = null;
			lastHeader = null;
		}
	}
	
	public RtmpChunkStream.DecodeResult Decode(RtmpChunkHeader header, PacketBuffer buffer, boolean leastHeaderValid) throws Exception {
		RtmpChunkStream.DecodeResult result = new RtmpChunkStream.DecodeResult(leastHeaderValid);
		RtmpMessage message = null;
		
		// Format 0 resets the stored state with a delta of 0, format 1 updates length, type and
		// delta, format 2 updates only the delta, and format 3 reuses everything; header.Timestamp
		// here is the last absolute timestamp, and the delta is added further down.
		switch(header.Format) {
		case 0:
			lastTimestamp = header.Timestamp;
			timestampDelta = 0;
			messageLength = header.MessageLength;
			messageType = header.MessageType;
			MessageStreamId = header.MessageStreamId;
			break;
		case 1:
			timestampDelta = header.TimestampDelta;
			messageLength = header.MessageLength;
			messageType = header.MessageType;			
			header.Timestamp = lastTimestamp;
			header.MessageStreamId = MessageStreamId;
			break;
		case 2:
			timestampDelta = header.TimestampDelta;
			header.Timestamp = lastTimestamp;
			header.MessageLength = messageLength;
			header.MessageType = messageType;
			header.MessageStreamId = MessageStreamId;
			break;
		case 3:
			header.Timestamp = lastTimestamp;
			header.TimestampDelta = timestampDelta;
			header.MessageLength = messageLength;
			header.MessageType = messageType;
			header.MessageStreamId = MessageStreamId;
			break;
		}
		
		// Is the chunk header valid?
		// Try to re-align message if not!!
		boolean isHeaderValid = false;
		// Because of the -1 defaults, every header fails until a format 0 header has set the
		// timestamp; length caps are below 1 MiB for audio, below 10 MiB for video and below 10
		// KiB for all other types.
		if(header.Timestamp >= 0 && header.MessageLength >= 0 && header.MessageType != RtmpMessageType.Undefined) {
			switch(header.MessageType) {
			case RtmpMessageType.Audio:
				isHeaderValid = header.MessageLength < 1048576;
				break;
			case RtmpMessageType.Video:
				isHeaderValid = header.MessageLength < 10485760;				
				break;			
			default:
				isHeaderValid = header.MessageLength < 10240;				
				break;
			}
		}
		if(!isHeaderValid) {
			FileLog.Loge("RtmpChunkStream", "Received corrupted chunk header");
			FileLog.Loge("RtmpChunkStream", "Dropping %d bytes and re-aligning to the next chunk...",
					buffer.ActualSize() - buffer.Position() + header.HeaderSize());
			// Jumping to the end discards all the remaining input, not only this chunk; the logged
			// count also adds the header bytes already consumed.
			buffer.Position(buffer.ActualSize());
			return(result);
		}
		
		// Determine if the message is single-chunk
		boolean isSingleChunk = true;
		// A header that matches the message in progress in type, stream id and length is treated
		// as a continuation, even when its length would fit in one chunk.
		if(lastHeader != null && lastHeader.MessageType == header.MessageType &&
			lastHeader.MessageStreamId == header.MessageStreamId &&
			lastHeader.MessageLength == header.MessageLength) {
			isSingleChunk = false;
		}
		
		if(header.MessageLength > ChunkSize || !isSingleChunk) {
			if(partialBuffer == null) {
				// Reallocate media buffer to hold the new message
				if(header.MessageLength > RtmpGlobal.MediaAllocator.BufferSize()) {
					// Buffers are regrown to 1.5 times the length; for example, a 200000-byte
					// message makes 300000-byte buffers.
					RtmpGlobal.MediaAllocator.Reallocate(header.MessageLength * 3 / 2, 
							RtmpGlobal.MediaAllocator.BufferCount());
				}
				partialBuffer = RtmpGlobal.MediaAllocator.LockBuffer();
				partialBuffer.StreamIndex = -1;

				// The first chunk's header is kept and its timestamp is advanced by the delta
				// once, so continuation chunks do not add the delta again.
				lastHeader = header;
				if(timestampDelta > 0) {
					lastTimestamp += timestampDelta;
					lastHeader.Timestamp = lastTimestamp;
				}
			}
			// Each chunk carries at most ChunkSize bytes of what is left; for example, length
			// 10000, chunk size 4096 and 8192 bytes collected give 1808.
			int dataLength = Math.min(header.MessageLength - partialBuffer.ActualSize(), ChunkSize);			
			if(dataLength > buffer.ActualSize() - buffer.Position()) {
				result.canContinue = false;
				buffer.Position(buffer.Position() - header.HeaderSize());				
				return(result);
			}
			
			partialBuffer.Append(buffer.Buffer(), buffer.Position(), dataLength);
			buffer.Position(buffer.Position() + dataLength);
			
			if(partialBuffer.ActualSize() >= header.MessageLength) {
				partialBuffer.Position(0);
				// Decoding uses the first chunk's header and reads the partial buffer from its
				// start.
				message = RtmpMessage.Decode(lastHeader, partialBuffer);
				partialBuffer.Release();
				partialBuffer = null;
				lastHeader = null;
			}
		}
		else {
			if(header.MessageLength > buffer.ActualSize() - buffer.Position()) {
				result.canContinue = false;
				buffer.Position(buffer.Position() - header.HeaderSize());
				return(result);
			}
			// Here the delta is applied once per message; for example, a last timestamp of 1000
			// and a delta of 40 give 1040.
			if(timestampDelta > 0) {
				lastTimestamp += timestampDelta;
				header.Timestamp = lastTimestamp;
			}
			message = RtmpMessage.Decode(header, buffer);
		}		
		
		result.message = message;
		return(result);
	}	

	public void close() {
		if(partialBuffer != null) {
			partialBuffer.Release();
			partialBuffer = null;
		}
	}

	/**
	 * Releases any partial buffer if the object is collected without close having been called.
	 */
	@Override
	protected void finalize() {
		this.close();
	}
}
