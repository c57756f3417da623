/*
 * Models the RTMP handshake messages in both directions. The static decoders build C0, C1 and C2
 * from received bytes, and the generators build the S0, S1 and S2 replies. GenerateCS2 is called
 * on a decoded C1 so that the reply echoes its time and random bytes. ToRtmpChunk turns only the S
 * kinds into buffers. ValidateCS2 compares a decoded message against an earlier handshake.
 */
package kr.solsavel.rtmp;

import java.util.Random;

import kr.solsavel.common.EndianBinaryReader;
import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.PacketBuffer;

public class RtmpHandshake extends RtmpMessage {
	public long		Time;
	public long		Time2;
	public byte 	Version;
	public byte[]	RandomBytes = new byte[RtmpGlobal.RtmpHandshakeRandomBytesSize];

	public RtmpHandshake() {
		super();
	}

	/**
	 * Returns null while nothing has arrived. Otherwise the relative get consumes the single
	 * version byte.
	 */
	public static RtmpHandshake DecodeCS0(PacketBuffer chunks) {
		if (chunks.ActualSize() == 0)
			return null;

		RtmpHandshake obj = new RtmpHandshake();
		obj.MessageType = RtmpIntMessageType.HandshakeC0;
		obj.Version = chunks.Buffer().get();

		return obj;
	}

	/**
	 * Returns null until a full 1536-byte message is buffered. Two 4-byte time fields then precede
	 * the 1528 random bytes.
	 */
	public static RtmpHandshake DecodeCS1(PacketBuffer chunks) throws Exception {
		if (chunks.ActualSize() < RtmpGlobal.RtmpHandshakeSize)
			return null;

		RtmpHandshake obj = new RtmpHandshake();
		obj.MessageType = RtmpIntMessageType.HandshakeC1;
		EndianBinaryReader in = new EndianBinaryReader(chunks);

		obj.Time = in.ReadInt64(4);
		obj.Time2 = in.ReadInt64(4);
		in.Read(obj.RandomBytes, 0, RtmpGlobal.RtmpHandshakeRandomBytesSize);

		return obj;
	}

	public static RtmpHandshake DecodeCS2(PacketBuffer chunks) throws Exception {
		if (chunks.ActualSize() < RtmpGlobal.RtmpHandshakeSize)
			return null;

		RtmpHandshake obj = new RtmpHandshake();
		obj.MessageType = RtmpIntMessageType.HandshakeC2;
		EndianBinaryReader in = new EndianBinaryReader(chunks);

		obj.Time = in.ReadInt64(4);
		obj.Time2 = in.ReadInt64(4);
		in.Read(obj.RandomBytes, 0, RtmpGlobal.RtmpHandshakeRandomBytesSize);

		return obj;
	}

	public static RtmpHandshake GenerateCS0() {
		RtmpHandshake obj = new RtmpHandshake();
		obj.MessageType = RtmpIntMessageType.HandshakeS0;
		obj.Version = RtmpGlobal.RtmpVersion;
		return obj;
	}

	public static RtmpHandshake GenerateCS1() {
		RtmpHandshake obj = new RtmpHandshake();
		obj.MessageType = RtmpIntMessageType.HandshakeS1;
		obj.Time = 0L;
		obj.Time2 = 0L;
		Random r = new Random();

		r.nextBytes(obj.RandomBytes);
		return obj;
	}

	/**
	 * RandomBytes is shared with this message rather than copied, and Time2 is reset to zero.
	 */
	public RtmpHandshake GenerateCS2() {
		RtmpHandshake obj = new RtmpHandshake();
		obj.MessageType = RtmpIntMessageType.HandshakeS2;
		obj.Time = Time;
		obj.Time2 = 0;
		obj.RandomBytes = RandomBytes;
		return obj;
	}

	@Override
	public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
		EndianBinaryWriter out;
		PacketBuffer buffer;
		switch (MessageType) {
		case HandshakeS0:
			buffer = RtmpGlobal.Allocator.LockBuffer();
			buffer.ActualSize(1);
			buffer.Buffer().put(Version);
			break;
		case HandshakeS1:
			buffer = RtmpGlobal.Allocator.LockBuffer();
			buffer.ActualSize(RtmpGlobal.RtmpHandshakeSize);
			// The eight zero bytes stand for the zeroed time fields, so 8 + 1528 random bytes fill
			// the 1536 bytes set above.
			for (int i = 0; i < 8; i++)
				buffer.Buffer().put((byte) 0);
			out = new EndianBinaryWriter(buffer);
			out.Write(RandomBytes);
			break;
		case HandshakeS2:
			buffer = RtmpGlobal.Allocator.LockBuffer();
			buffer.ActualSize(RtmpGlobal.RtmpHandshakeSize);
			out = new EndianBinaryWriter(buffer);
			out.Write(Time, 4);
			out.Write(Time2, 4);
			out.Write(RandomBytes);
			break;
		// Decoded C kinds and non-handshake types yield null.
		default:
			return null;
		}
		return buffer;
	}

	/**
	 * Time2 is not compared. A mismatch in Time or in any of the 1528 random bytes fails.
	 */
	public boolean ValidateCS2(RtmpHandshake c1) {
		if (Time != c1.Time)
			return false;
		for (int i = 0; i < RtmpGlobal.RtmpHandshakeRandomBytesSize; i++)
			if (RandomBytes[i] != c1.RandomBytes[i])
				return false;
		return true;
	}
}
