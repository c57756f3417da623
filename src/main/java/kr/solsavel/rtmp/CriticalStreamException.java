package kr.solsavel.rtmp;

/**
 * 회복 불가능 미디어 스트림 에러
 */
public class CriticalStreamException extends Exception {
    public CriticalStreamException() {}

    public CriticalStreamException(String message) {
        super(message);
    }
}
