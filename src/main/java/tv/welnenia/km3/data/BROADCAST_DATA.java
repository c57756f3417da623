package tv.welnenia.km3.data;

/**
 * The broadcast being made: the page's choices, then CreateRoomInfo's settings, then CreateRoom's answer.
 */
public class BROADCAST_DATA {
    public String title;
    public String password;
    // 1 = landscape, 2 = portrait (MakeActivity sets none)
    public int screenType = 2;
    /**
     * 720x1280 is a portrait size, matching the default screenType 2.
     */
    public int maxUserCount = 100;
    public int videoWidth = 720;
    public int videoHeight = 1280;

    /**
     * Filled from CreateRoomInfo's settings.
     */
    public String chatHost;
    public int chatPort;
    public int fps;
    public int baseBitRate;
    public int minBitRate;
    public int maxBitRate;
    public int audioBitRate;
    public int keyFrame;

    public String chatKey;
    public String liveURL;
}
