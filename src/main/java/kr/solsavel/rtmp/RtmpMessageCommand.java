/*
 * AMF0 command message: the constructor classifies the command name through a name-to-token switch
 * followed by a token-to-type switch. ToRtmpChunk reserves header space, and encodeCommand then
 * writes the AMF0 payload after it and records where it stopped in payloadEnd. ToRtmpChunk writes
 * the header in front once the length is known, then splits the buffer into chunks. payloadEnd is
 * instance state shared by the two methods, so encodeCommand must run just before the length is
 * computed.
 */
package kr.solsavel.rtmp;

import java.util.ArrayList;

import kr.solsavel.common.Origin;
import kr.solsavel.common.PacketBuffer;

public class RtmpMessageCommand extends RtmpMessage {
	public String CommandName;
	public int TransactionId;
	public ArrayList<Object> Parameters;
	
	public RtmpMessageCommand(String commandName, int transactionId, ArrayList<Object> parameters) {
		OrigMessageType = RtmpMessageType.CommandAmf0;
		CommandName = commandName;
		TransactionId = transactionId;
		Parameters = parameters;
		
		// Unknown names get -1 and land on CommandUnsupported; FCUnpublish and onFCUnpublish share
		// one internal type.
		int cmdToken;
		switch (CommandName) {
		case "connect":				cmdToken = 0; break;
		case "close":				cmdToken = 1; break;
		case "createStream":		cmdToken = 2; break;
		case "releaseStream":		cmdToken = 3; break;
		case "FCPublish":			cmdToken = 4; break;
		case "onFCPublish":			cmdToken = 5; break;
		case "FCUnpublish":			cmdToken = 6; break;
		case "onFCUnpublish":		cmdToken = 7; break;
		case "onBWCheck":			cmdToken = 8; break;
		case "onBWDone":			cmdToken = 9; break;
		case "closeStream":			cmdToken = 10; break;
		case "deleteStream":		cmdToken = 11; break;
		case "publish":				cmdToken = 12; break;
		case "getStreamLength":		cmdToken = 13; break;
		case "play":				cmdToken = 14; break;
		case "onStatus":			cmdToken = 15; break;
		case "_result":				cmdToken = 16; break;
		case "_error":				cmdToken = 17; break;
		default: cmdToken = -1; break;
		}
		
		RtmpIntMessageType intType;
		
		switch(cmdToken) {
		case 0:intType = RtmpIntMessageType.CommandNetConnectionConnect; break;
		case 1:intType = RtmpIntMessageType.CommandNetConnectionClose; break;
		case 2:intType = RtmpIntMessageType.CommandNetConnectionCreateStream; break;
		case 3:intType = RtmpIntMessageType.CommandNetConnectionReleaseStream; break;
		case 4:intType = RtmpIntMessageType.CommandNetConnectionFCPublish; break;
		case 5:intType = RtmpIntMessageType.CommandNetConnectionOnFCPublish; break;
		case 6:
		case 7:intType = RtmpIntMessageType.CommandNetConnectionFCUnpublish; break;
		case 8:intType = RtmpIntMessageType.CommandNetConnectionOnBWCheck; break;
		case 9:intType = RtmpIntMessageType.CommandNetConnectionOnBWDone; break;
		case 10:intType = RtmpIntMessageType.CommandNetStreamCloseStream; break;
		case 11:intType = RtmpIntMessageType.CommandNetStreamDeleteStream; break;
		case 12:intType = RtmpIntMessageType.CommandNetStreamPublish; break;
		case 13:intType = RtmpIntMessageType.CommandNetStreamGetStreamLength; break;
		case 14:intType = RtmpIntMessageType.CommandNetStreamPlay; break;
		case 15:intType = RtmpIntMessageType.CommandNetStreamOnStatus; break;
		case 16:intType = RtmpIntMessageType.CommandResult; break;
		case 17:intType = RtmpIntMessageType.CommandError; break;
		default: intType = RtmpIntMessageType.CommandUnsupported;
		}
		MessageType = intType;
	}
	
	/**
	 * Written by encodeCommand and read by ToRtmpChunk, which resets it to 0 before each encode.
	 */
	private int payloadEnd = 0;
	private PacketBuffer encodeCommand(int payloadStart) throws Exception {
		PacketBuffer buffer = RtmpGlobal.Allocator.LockBuffer();
		// Marks the whole buffer valid so the writer can seek past the header area.
		buffer.ActualSize(buffer.Size());
		RtmpEndianBinaryWriter writer = new RtmpEndianBinaryWriter(buffer);
		// The payload starts after the space reserved for the header.
		writer.Seek(payloadStart, Origin.FILE_BEGIN);

		writer.WriteAmf0(CommandName);
		writer.WriteAmf0(TransactionId);
		writer.WriteAmf0(Parameters);
		payloadEnd=buffer.Position();
		
		return buffer;
	}
    
    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        RtmpChunkHeader rtmpChunkHeader = new RtmpChunkHeader();
        rtmpChunkHeader.Format          = 0;
        // Timestamps wrap at RtmpGlobal.RtmpTimestampWrapAround.
        rtmpChunkHeader.Timestamp       = Timestamp % RtmpGlobal.RtmpTimestampWrapAround;
        rtmpChunkHeader.ChunkStreamId   = ChunkStreamId;
        rtmpChunkHeader.MessageStreamId = MessageStreamId;
        rtmpChunkHeader.MessageType     = RtmpMessageType.CommandAmf0;

        // Header size is taken before MessageLength is set; the header written later must fill
        // exactly this space or it would overlap the payload.
        int payloadStart = rtmpChunkHeader.HeaderSize();
        payloadEnd = 0;
        PacketBuffer buffer = encodeCommand(payloadStart);
        buffer.Position(0);

        // Example: header size 12 and payloadEnd 200 give MessageLength 188.
        rtmpChunkHeader.MessageLength = payloadEnd - payloadStart;
        rtmpChunkHeader.ToPacketBuffer(buffer);
        // Trims the valid size from the full buffer down to header plus payload.
        buffer.ActualSize(payloadEnd);

        SplitToChunks(rtmpChunkHeader, buffer, chunkSize);

        return buffer;
    }
}
