/*
 * Turns one reassembled RTMP message payload into a typed message object, and provides the
 * in-place chunk splitting that outgoing messages finish with. Decode dispatches on the chunk
 * header's message type to one of three readers: fixed-field readers for control messages, a
 * tag-header reader for audio and video, or the AMF0 parser for commands and data. It then copies
 * chunk stream, message stream and timestamp from the header onto the result. When Decode returns
 * null it leaves the buffer positioned at the end of the message. Subclasses build a buffer
 * holding one header plus the whole payload and pass it to SplitToChunks as their last step.
 */
package kr.solsavel.rtmp;

import java.util.ArrayList;
import java.util.Stack;

import kr.solsavel.common.EndianBinaryReader;
import kr.solsavel.common.FileLog;
import kr.solsavel.common.PacketBuffer;

/**
 * Base class: each subclass constructor fills both type fields, and subclasses that can be sent
 * override ToRtmpChunk(int).
 */
public class RtmpMessage {
	/**
	 * Copied from the chunk header by Decode; outgoing commands reduce it modulo
	 * RtmpGlobal.RtmpTimestampWrapAround.
	 */
	public long Timestamp;
	/**
	 * Internal classification chosen by the subclass constructor; OrigMessageType keeps the RTMP
	 * wire type id.
	 */
	public RtmpIntMessageType MessageType;
	public int OrigMessageType;
	public int MessageStreamId;
	public int ChunkStreamId;
	
	/**
	 * Reads one message starting at the buffer's current position, which must be the first payload
	 * byte, with header.MessageLength bounding the payload. Returns null for unsupported types,
	 * refused media or failed AMF0 parsing.
	 */
	public static RtmpMessage Decode(RtmpChunkHeader header, PacketBuffer buffer) throws Exception {
		RtmpMessage ret = null;
		
		// Kept so media copies and the skip-on-failure step can address the payload from its first
		// byte.
		int bufferStart = buffer.Position();
		
		switch(header.MessageType) {
		case RtmpMessageType.SetChunkSize:
			// Misplaced control messages are only logged, not rejected; the payload is still
			// parsed.
			if (header.ChunkStreamId != 2) FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0) FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			ret = new RtmpMessageSetChunkSize(new EndianBinaryReader(buffer).ReadInt32());
			break;
		case RtmpMessageType.Abort:
			if (header.ChunkStreamId != 2) FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0) FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			ret = new RtmpMessageAbort(new EndianBinaryReader(buffer).ReadInt32());
			break;
		case RtmpMessageType.Acknowledgement:
			if (header.ChunkStreamId != 2) FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0) FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			ret = new RtmpMessageAck(new EndianBinaryReader(buffer).ReadInt32());
			break;
		case RtmpMessageType.UserControl:
			if (header.ChunkStreamId != 2) FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0) FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			ret = parseUserControl(buffer);
			break;
		case RtmpMessageType.WindowAcknowledgementSize:
			if (header.ChunkStreamId != 2) FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0) FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			ret = new RtmpMessageWindowAckSize(new EndianBinaryReader(buffer).ReadInt32());
			break;
		case RtmpMessageType.SetPeerBandwidth:
			if (header.ChunkStreamId != 2) FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0) FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			EndianBinaryReader reader = new EndianBinaryReader(buffer);
			// Window size is a 4-byte value widened into a long, followed by the one-byte limit
			// type.
			ret = new RtmpMessageSetPeerBandwidth(reader.ReadInt64(4), reader.ReadByte());
			break;
		case RtmpMessageType.Audio:
			// Media on message stream 0 is dropped; the null result makes the final step skip the
			// payload.
			if (header.MessageStreamId == 0) {
				FileLog.Loge("RtmpMessage", "Audio data received on wrong message stream %d", header.MessageStreamId);
				break;
			}
			// The AAC path reads two tag bytes, so payloads of two bytes or fewer are refused.
			if (header.MessageLength <= 2) {
				FileLog.Loge("RtmpMessage", "Audio data unexpected size %d", header.MessageLength);
				break;
			}
			// One tag byte packs four fields. Example 0xAF: codec 10, rate code 3 giving 44100,
			// 16-bit samples, 2 channels.
			byte b = buffer.Buffer().get();
			int codec		= (b & 0xF0) >> 4;
			int rate		= (b & 0x0C) >> 2;
			// Rate code 0 falls through to 8000.
			rate			= (rate == 3 ? 44100 : (rate == 2 ? 22050 : (rate == 1 ? 11025 : 8000)));
			int bps			= ((b & 0x02) == 0 ? 8 : 16);
			int stereo		= ((b & 0x01) == 0 ? 1 : 2);
			// A second tag byte is read only for AAC; other codecs get 1.
			byte aacPacket	= (codec == RtmpAudioCodec.AAC ? buffer.Buffer().get() : 1);
			
			// Counts the tag-header bytes consumed since the payload start (1 or 2); MP3 forces 0.
			int decoderDataOffset = buffer.Position() - bufferStart;
			if (codec == RtmpAudioCodec.MP3) decoderDataOffset = 0;
			RtmpMessageMedia rtmpMessageMedia = new RtmpMessageMedia(codec, aacPacket, rate, bps, stereo, decoderDataOffset);
			// With StreamIndex -1 the incoming buffer itself becomes MediaData with an extra
			// reference, and its position stays just after the tag header.
			if (buffer.StreamIndex == -1) {
				rtmpMessageMedia.MediaData = buffer;
				rtmpMessageMedia.MediaData.AddRef();
			} else {
				// Otherwise the whole payload, tag header included, is copied from bufferStart
				// into a new buffer. Messages larger than the regular allocator's buffer size take
				// one from MediaAllocator, and the source is then moved past the message.
				rtmpMessageMedia.MediaData = ((header.MessageLength > RtmpGlobal.Allocator.BufferSize()) ? RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
				rtmpMessageMedia.MediaData.Append(buffer.Buffer(), bufferStart, header.MessageLength);
				buffer.Position(header.MessageLength + bufferStart);
			}
			ret = rtmpMessageMedia;
			break;
		case RtmpMessageType.Video:
			if (header.MessageStreamId == 0) {
				FileLog.Loge("RtmpMessage", "Video data received on wrong message stream %d", header.MessageStreamId);
				break;
			}
			// Frame byte, packet type byte and 3-byte composition time need at least 6 bytes.
			if (header.MessageLength <= 5) {
				FileLog.Loge("RtmpMessage", "Video data unexpected size %d", header.MessageLength);
				break;
			}
			// Upper nibble is frame type, 1 meaning key frame; lower nibble is codec. Example
			// 0x17: key frame, codec 7.
			b = buffer.Buffer().get();
			boolean isKeyFrame = (((b & 0xF0) >> 4) == 1);
			int videoCodec = (b & 0x0F);
			byte avcPacket = buffer.Buffer().get();
			int compositionTime = new EndianBinaryReader(buffer).ReadInt32(3);
			rtmpMessageMedia = new RtmpMessageMedia(videoCodec, avcPacket, compositionTime, isKeyFrame);
			if (buffer.StreamIndex == -1) {
				rtmpMessageMedia.MediaData = buffer;
				rtmpMessageMedia.MediaData.AddRef();
			} else {
				rtmpMessageMedia.MediaData = ((header.MessageLength > RtmpGlobal.Allocator.BufferSize()) ? RtmpGlobal.MediaAllocator : RtmpGlobal.Allocator).LockBuffer();
				rtmpMessageMedia.MediaData.Append(buffer.Buffer(), bufferStart, header.MessageLength);
				buffer.Position(header.MessageLength + bufferStart);
			}
			ret = rtmpMessageMedia;
			break;
		case RtmpMessageType.DataAmf0:
			if (header.MessageStreamId == 0) {
				FileLog.Loge("RtmpMessage", "Metadata received on wrong message stream %d", header.MessageStreamId);
				break;
			}
			// falls through to the AMF0 parser
		case RtmpMessageType.CommandAmf0:
			ret = parseAmf0Message(header, buffer);
			break;
		default:
			FileLog.Logw("RtmpMessage", "Received unsupported message: type %d, format %d, chunk stream %d, msg stream %d, timestamp %d, length %d",
					header.MessageType,
					header.Format,
					header.ChunkStreamId,
					header.MessageStreamId,
					header.Timestamp,
					header.MessageLength
					);
		}
		
		// Only parsed messages inherit addressing and timestamp from the header.
		if (ret != null) {
			ret.ChunkStreamId = header.ChunkStreamId;
			ret.MessageStreamId = header.MessageStreamId;
			ret.Timestamp = header.Timestamp;
		} else {
			// Whatever a failed parser consumed, the full payload is skipped so the next message
			// starts at the right offset.
			buffer.Position(bufferStart + header.MessageLength);
		}
		
		return ret;
	}
	
	/**
	 * Rewrites the buffer in place into an RTMP chunk sequence. The buffer must hold a header of
	 * HeaderSize bytes at offset 0 followed by the full payload. Its backing array must have room
	 * for growth, because each chunk after the first adds a continuation header. Payloads that fit
	 * one chunk are returned untouched, position included.
	 */
	public static void SplitToChunks(RtmpChunkHeader header, PacketBuffer buffer, int chunkSize) throws Exception {
		int headerSizeBase = header.HeaderSize();
		
		if ((buffer.ActualSize() - headerSizeBase) <= chunkSize) return;
		
		// Continuation headers use format 3 on the same chunk stream.
		RtmpChunkHeader headerNext = new RtmpChunkHeader();
		headerNext.Format		= 3;
		headerNext.ChunkStreamId = header.ChunkStreamId;
		headerNext.Timestamp	= header.Timestamp;
		int headerSizeNext = headerNext.HeaderSize();
		
		// First split point: the end of the first chunk's payload.
		buffer.Position(headerSizeBase + chunkSize);

		// Example with a 12-byte first header, 1-byte continuation headers, chunk size 128 and 300
		// payload bytes: gaps open at 140 and 269 and the size grows from 312 to 314, leaving
		// chunks of 128, 128 and 44 bytes.
		while (buffer.Position() < buffer.ActualSize()) {
			int newSize = buffer.ActualSize() + headerSizeNext;
			buffer.ActualSize(newSize);
			
			int pos = buffer.Position();
			
			// shift the remaining payload to make room for a continuation chunk header
            buffer.Position(pos + headerSizeNext);
			// Moves the tail after the split point forward by one header size, copying from the
			// buffer's own array.
			buffer.Buffer().put(buffer.Buffer().array(), pos, buffer.ActualSize() - buffer.Position());  
			buffer.Position(pos);
			
			// The header fills the gap; ActualSize is then set again to the grown total.
			headerNext.ToPacketBuffer(buffer);
			
			buffer.ActualSize(newSize);
			pos = pos + headerSizeNext + chunkSize;
			
			// Stops once the next split point would lie past the data, i.e. the last chunk is
			// shorter than chunkSize.
			if (pos <= newSize)
				buffer.Position(pos);
			else
				break;
		}
		
		// Rewound to the first header byte.
		buffer.Position(0);
        
	}
	
	/**
	 * Reads AMF0 values until MessageLength bytes past the start are consumed. Top-level values
	 * collect in parameters, while values inside objects go onto the innermost open object under
	 * its current property name. Any exception, an unknown type marker included, yields null.
	 */
	private static RtmpMessage parseAmf0Message(RtmpChunkHeader header, PacketBuffer buffer) {
		ArrayList<Object> parameters = new ArrayList<Object>();
		long bufferStart = buffer.Position();
		EndianBinaryReader reader = new EndianBinaryReader(buffer);
		try {
			Stack<RtmpAmfObject> objStack = new Stack<RtmpAmfObject>();
			
			
			while (buffer.Position() < bufferStart + header.MessageLength) {
				// Inside an object every value is preceded by a name with a 2-byte length, read
				// one byte per char; the empty name before the object-end marker is consumed here
				// too.
				if (objStack.size() != 0) {	
					int stringLen = reader.ReadInt32(2);
					String currentProperty = "";
					while(stringLen > 0) {
						currentProperty += (char)reader.ReadByte();
						--stringLen;
					}
					objStack.peek().CurrentProperty = currentProperty;
				}
				byte type = reader.ReadByte();
				Object val = 0;
				switch (type) {
				case RtmpAmf0Types.Number:
				{
					val = reader.ReadDouble();
					if (objStack.size() != 0) {
						objStack.peek().Numbers.put(objStack.peek().CurrentProperty, (Double) val);
						// continue skips parameters.add, so nested values never reach the top
						// level.
						continue;
					}
				}
					break;
				case RtmpAmf0Types.Boolean:
				{
					val = reader.ReadBoolean();
					if (objStack.size() != 0) {
						objStack.peek().Booleans.put(objStack.peek().CurrentProperty, (Boolean) val);
						continue;
					}
				}
					break;
				case RtmpAmf0Types.String:
				{
					int len = reader.ReadInt32(2);
					byte[] strBuffer = new byte[len];
					reader.Read(strBuffer, 0, len);
					val = new String(strBuffer, "UTF-8");
					if (objStack.size() != 0) {
						objStack.peek().Strings.put(objStack.peek().CurrentProperty, (String) val);
						continue;
					}
				}
					break;
				case RtmpAmf0Types.Object:
				case RtmpAmf0Types.EcmaArray:
				{
					if (type == RtmpAmf0Types.EcmaArray) {
						// The ECMA array's 4-byte count is skipped; its entries are read like
						// object properties until the end marker.
						reader.ReadInt32();
					}

					objStack.push(new RtmpAmfObject());
					continue;
				}
				case RtmpAmf0Types.ObjectEnd:
				{
					// Closing the outermost object makes it a top-level parameter. Closing a
					// nested one stores it in its parent under the parent's current property,
					// which is the name read before the nested object began. An end marker with no
					// open object is ignored.
					if (objStack.size() == 1) {
						val = objStack.pop();
					} else {
						if (objStack.size() > 1) {
							RtmpAmfObject objBuf = objStack.pop();
							objStack.peek().Objects.put(objStack.peek().CurrentProperty, objBuf);
						}
						continue;
					}
				}
					break;
				case RtmpAmf0Types.Null:
				{
					if (objStack.size() != 0) {
						// Nulls inside objects are only counted, not keyed.
						objStack.peek().Nulls++;
						continue;
					} else {
						val = new RtmpAmfNull();
					}
				}
					break;
				case RtmpAmf0Types.StrictArray:
				{
					int count = reader.ReadInt32();
					long remaining = bufferStart + header.MessageLength - buffer.Position();
					// Each element takes at least 9 bytes (type byte plus 8-byte double), so the
					// count is capped by the bytes left. Example: 90 remaining bytes allow at most
					// 10 elements; negative counts are refused.
					if (count < 0 || count > remaining / 9) {
						throw new Exception("Unexpected strict array count " + count);
					}
					double[] array = new double[count];
					for(int i = 0; i < count; i++) {
						int arrayType = reader.ReadByte();
						
						if (arrayType == RtmpAmf0Types.Number) {
							array[i] = reader.ReadDouble();
						} else {
							throw new Exception("Unexpected strict array value type " + arrayType);
						}
					}
					if (objStack.size() != 0) {
						objStack.peek().Objects.put(objStack.peek().CurrentProperty, new RtmpAmfObject(array));
						continue;
					}
					val = new RtmpAmfObject(array);
				}
					break;
				default:
					throw new IllegalArgumentException();
				}
				parameters.add(val);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLog.Loge("RtmpMessage", "AMF0 parser failed: %s", ex.toString());
			return null;
		}
		
		RtmpMessage ret = null;
		
		// Commands are a name string, a transaction id number, then arguments. Example: "connect",
		// 1.0, an object gives name connect, id 1 and a one-element parameter list.
		if (header.MessageType == RtmpMessageType.CommandAmf0) {
			if ((parameters.size() < 2)
				|| !(parameters.get(0) instanceof String)
				|| !(parameters.get(1) instanceof Double))
			{
				FileLog.Loge("RtmpMessage", "Unexpected command parameters: count %d, par0 type %s, par1 type %s",
						parameters.size(),
						parameters.size() > 0 ? parameters.get(0).getClass().getName() : "Missing",
						parameters.size() > 1 ? parameters.get(1).getClass().getName() : "Missing");
				return null;
			}
			
			String commandName = (String)parameters.get(0);
			// The double is truncated toward zero.
			int transactionId = (int)(double)((Double)parameters.get(1));
			
			parameters.remove(0);
			parameters.remove(0);
			
			ret = new RtmpMessageCommand(commandName, transactionId, parameters);
		} else if (header.MessageType == RtmpMessageType.DataAmf0) {
			// Data messages need at least two values with a string first; the full list, name
			// included, is kept.
			if ((parameters.size() < 2)
				|| !(parameters.get(0) instanceof String))
			{
				FileLog.Loge("RtmpMessage", "Unexpected metadata parameters: count %d, par0 type %s",
						parameters.size(),
						parameters.size() > 0 ? parameters.get(0).getClass().getName() : "Missing"
						);
				return null;
			}
			
			ret = new RtmpMessageMetadata(parameters);
		}
		return ret;
	}
	
	/**
	 * Reads the 2-byte event type, then the fields that type carries. Unknown event types return
	 * null, which makes Decode skip the payload.
	 */
	private static RtmpMessageUserControl parseUserControl(PacketBuffer buffer) throws Exception {
		EndianBinaryReader reader = new EndianBinaryReader(buffer);
		
		short eventType = reader.ReadInt16();
		
		switch(eventType) {
		case RtmpMessageUserControl.EventTypeStreamBegin:
		{
			int streamId = reader.ReadInt32();
			return new RtmpMessageUserControl(eventType, streamId);
		}
		case RtmpMessageUserControl.EventTypeStreamEOF:
		case RtmpMessageUserControl.EventTypeStreamDry:
		case RtmpMessageUserControl.EventTypeStreamIsRecorded:
		{
			int streamId = reader.ReadInt32();
			return new RtmpMessageUserControl(eventType, streamId);
		}
		case RtmpMessageUserControl.EventTypeSetBufferLength:
		{
			int streamId = reader.ReadInt32();
			// Buffer length is a 4-byte value read into a long.
			long bufferLenth = reader.ReadInt64(4);
			return new RtmpMessageUserControl(eventType, streamId, bufferLenth);
		}
		case RtmpMessageUserControl.EventTypePingRequest:
		case RtmpMessageUserControl.EventTypePingResponse:
		{
			// Ping events carry only a 4-byte timestamp, no stream id.
			long time = reader.ReadInt64(4);
			return new RtmpMessageUserControl(eventType, time);
		}
		}
		
		return null;
	}
	
	/**
	 * Returns null unless a subclass overrides it.
	 */
	public PacketBuffer ToFlvTag() throws Exception {
		return null;
	}

	/**
	 * Uses the default outgoing chunk size.
	 */
	public PacketBuffer ToRtmpChunk() throws Exception {
		return ToRtmpChunk(RtmpGlobal.RtmpDefaultOurChunkSize);
	}
    
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        return null;
    }
}
