package kr.solsavel.rtmp;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.PacketBuffer;

/**
 * FLV 파일 헤더 데이터
 */
public class FlvFileHeader {

    public byte FileVersion = 1;
    public boolean HaveAudio = false;
    public boolean HaveVideo = false;

    /**
     * 생성자 - 헤더 설정용 매개변수들 지정 필수
     * @param haveAudio 오디오 사용 여부
     * @param haveVideo 비디오 사용 여부
     */
    public FlvFileHeader(boolean haveAudio, boolean haveVideo) {
        HaveAudio = haveAudio;
        HaveVideo = haveVideo;
    }

    /**
     * 파일 헤더 크기
     * @return 파일 헤더 크기
     */
    public int HeaderSize() { return 9; }               // Fixed size

    public PacketBuffer ToPacketBuffer() throws Exception {
        PacketBuffer Buffer = RtmpGlobal.Allocator.LockBuffer();
        // Buffer size is fixed before writing, so the writer's output matches HeaderSize exactly.
        Buffer.ActualSize(HeaderSize());

        EndianBinaryWriter Writer = new EndianBinaryWriter(Buffer);

        Writer.Write((byte)0x46);          // 70 -> F
        Writer.Write((byte)0x4C);          // 76 -> L
        Writer.Write((byte)0x56);          // 86 -> V
        Writer.Write(FileVersion);

        // BitmaskFlag
        byte BitmaskFlag = (byte)((HaveAudio ? (byte)0x04 : (byte)0x00) | (HaveVideo ? (byte)0x01 : (byte)0x00));    // R R R R R A R V
        Writer.Write(BitmaskFlag);

        // The header size field is written as a 4-byte int, and its value of 9 also marks where
        // the body starts.
        Writer.Write(HeaderSize());      // FLV Header Size

        return Buffer;
    }
}
