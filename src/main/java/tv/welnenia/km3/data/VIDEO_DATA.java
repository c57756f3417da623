package tv.welnenia.km3.data;

/**
 * A live (type 1) or VOD (type 2) video.
 */
public class VIDEO_DATA {
    public String key;
    public int type;
    public String title;
    /**
     * Like the other int fields except chatPort, this is 0 until assigned.
     */
    public int screenType;
    public int videoWidth;
    public int videoHeight;
    public String chatHost;
    // getVodInfo does not give the chat port of a live; the chat server listens on 8000
    public int chatPort = 8000;
    public String thumPath;
    public String vod_url;
    public int joinCount;
}
