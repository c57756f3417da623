/*
 * Turns received bytes into RTMP messages and queues outgoing ones. Decode appends each segment to
 * receiveBuffer and runs the handshake decoders while State is in a handshake stage. After that it
 * reads chunk headers and routes each chunk to its RtmpChunkStream until one completes a message;
 * leftover bytes stay buffered for the next call. Chunks for message streams not added through
 * RegisterMessageStream are discarded. Encode serializes each message at once into sendQueue,
 * which GetSendPacket drains oldest first and clearMediaData thins.
 */
package kr.solsavel.rtmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kr.solsavel.common.FileLog;
import kr.solsavel.common.PacketBuffer;

public class RtmpProtocolParser 
{	
    /**
     * Current chunk size; the setter also pushes it to every chunk stream, and streams created
     * later receive it too.
     */
    private int chunkSize = RtmpGlobal.RtmpDefaultChunkSize;
    /**
     * Accumulates received bytes across Decode calls.
     */
    private PacketBuffer receiveBuffer = null;
    private HashMap<Integer, RtmpChunkStream> chunkStreams = new HashMap<Integer, RtmpChunkStream>();
    private ArrayList<Integer> registeredMessageStreams = new ArrayList<Integer>();
    /**
     * True while chunks are being dropped, so each dropping episode is logged only once.
     */
    private boolean resyncing = false;
    private ArrayList<PacketBuffer> sendQueue = new ArrayList<PacketBuffer>();
    
    public RtmpSessionState State = RtmpSessionState.Uninitialized;
    
    public int ChunkSize() 
    {
        return chunkSize;
    }
    public void ChunkSize(int value) 
    {
        chunkSize = value;
        
        Iterator<RtmpChunkStream> it = chunkStreams.values().iterator();
        while (it.hasNext())
        {
            RtmpChunkStream st = it.next();
            st.ChunkSize = value;
        }
    }
    
    public RtmpProtocolParser()
    {
        // Chunk stream 2 exists from the start; the others are created when their first chunk
        // arrives.
        chunkStreams.put(2, new RtmpChunkStream(2, ChunkSize()));
        receiveBuffer = RtmpGlobal.SegmentAllocator.LockBuffer();
    }
    
    public void Abort(int chunkStreamId)
    {
    	if (chunkStreams.containsKey(chunkStreamId))
    		chunkStreams.get(chunkStreamId).Abort();
    }
    
    public RtmpMessage Decode(PacketBuffer segment) throws Exception
    {
        RtmpMessage decoded = null;

        // Append new segment
        if (segment != null)
            receiveBuffer.Append(segment.Buffer(), 0, segment.ActualSize());
        // With no buffered bytes there is nothing to parse, while a null segment still lets
        // already buffered data be parsed.
        if (receiveBuffer.ActualSize() == 0) return null;

        receiveBuffer.Position(0);
        // Parse multiple chunks until a whole message is received
        switch (State) 
        {
        case Uninitialized: decoded = RtmpHandshake.DecodeCS0(receiveBuffer); break;
        case HanshakeVersionSent: decoded = RtmpHandshake.DecodeCS1(receiveBuffer); break;
        case HanshakeAckSent: decoded = RtmpHandshake.DecodeCS2(receiveBuffer); break;
        default:
            {
                boolean moreDataNeeded = false;
                do 
                {
                    // Parse chunk header
                    RtmpChunkHeader hdr = RtmpChunkHeader.Decode(receiveBuffer);
                    // A null header stops parsing for this call.
                    if (hdr == null) break;
                    

                    // Retrieve chunk stream
                    RtmpChunkStream stream = null;
                    if (chunkStreams.containsKey(hdr.ChunkStreamId))
                            stream = chunkStreams.get(hdr.ChunkStreamId);
                    else 
                    {
                            stream = new RtmpChunkStream(hdr.ChunkStreamId, ChunkSize());
                            chunkStreams.put(hdr.ChunkStreamId, stream);
                    }
                    // Resynchronization if message stream id is unknown
                    int msgStrm = hdr.MessageStreamId;
                    // A negative id is replaced by the message stream recorded on the chunk
                    // stream.
                    if (msgStrm < 0) msgStrm = stream.MessageStreamId;
                    if (registeredMessageStreams.contains(msgStrm) == false)
                    {
                        if (resyncing == false)
                        {
                            FileLog.Loge("RtmpProtocolParser", "Received unknown message stream %d", msgStrm);
                            FileLog.Loge("RtmpProtocolParser", "Dropping %d bytes and re-aligning to the next chunk...", (receiveBuffer.ActualSize() - receiveBuffer.Position()) + hdr.HeaderSize());
                            resyncing = true;
                        }
                        // Skips everything buffered, not just this chunk, so parsing resumes with
                        // the next appended segment.
                        receiveBuffer.Position(receiveBuffer.ActualSize());
                    }
                    else 
                    {
                        if (resyncing == true)
                        {
                                FileLog.Loge("RtmpProtocolParser", "Re-aligned to the chunk start");
                                resyncing = false;
                        }
                        // Add chunk to the corresponding stream
                        RtmpChunkStream.DecodeResult dr = chunkStreams.get(hdr.ChunkStreamId).Decode(hdr, receiveBuffer, true);
                        decoded = dr.message;
                        moreDataNeeded = dr.canContinue;
                    }
                } 
                while (decoded == null && moreDataNeeded == true && receiveBuffer.Position() < receiveBuffer.ActualSize());
                break;
            }
        }

        // Compact buffer
        receiveBuffer = receiveBuffer.Flush();
        
        return decoded;
    }
    
    public void Encode(RtmpMessage msg, int chunkSize) throws Exception
    {
        // Serialization happens here, so later changes to msg do not affect the queued bytes.
        PacketBuffer pb = msg.ToRtmpChunk(chunkSize);
        sendQueue.add(pb);
    }
    
    public PacketBuffer GetSendPacket()
    {
        // Removes and returns the oldest packet, or returns null when the queue is empty.
        if (sendQueue.size() > 0) {
            PacketBuffer pb = sendQueue.get(0);
            sendQueue.remove(0);
            return pb;
        }
        else return null;
    }
    
    public boolean IsMessageStreamRegistered(int messageStreamId)
    {
        return registeredMessageStreams.contains(messageStreamId);
    }
    
    public void RegisterMessageStream(int messageStreamId)
    {
        if (registeredMessageStreams.contains(messageStreamId) == false)
            registeredMessageStreams.add(messageStreamId);
    }
    
    public void UnregisterMessageStream(int messageStreamId)
    {
        if (registeredMessageStreams.contains(messageStreamId) == true)
            registeredMessageStreams.remove(Integer.valueOf(messageStreamId));
    }
    
    public void clearMediaData()
    {
    	if (sendQueue.size() < 1) return;
    	
    	for (int i = 0; i < sendQueue.size(); ++i)
        {
    		PacketBuffer pb = null;
            try 
            {
                pb = sendQueue.get(i);
                // Only non-key video frames are dropped
                if (pb.PacketType != 2 || pb.ProgramIndex != 0) continue;
                sendQueue.remove(i);
                // Steps back so that the element shifted into slot i is checked next.
                --i;
            } catch (Exception ex) {}
            try {
                // Only removed buffers reach this line, since continue skips the release.
                if (pb != null) pb.Release();
            } catch (Exception ex) {}
        }
    }
    
    public void close()
    {
        if (receiveBuffer != null) {
            receiveBuffer.Release();
            // Nulling the buffer makes a second close, such as the one from finalize, skip it; the
            // cleared collections turn the rest into a no-op too.
            receiveBuffer = null;
        }
        
        for (RtmpChunkStream st : chunkStreams.values())
            st.close();
        chunkStreams.clear();
        
        for (PacketBuffer pb : sendQueue)
            pb.Release();
        sendQueue.clear();
    }
    
    @Override
    protected void finalize()
    {
        close();
    }
    
}
