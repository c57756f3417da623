package tv.welnenia.km3.data;

/**
 * One stored chat line of a VOD; timeStamp is its offset into the video in ms.
 */
public class CHAT_DATA {
    public String jsonSTR;
    public long timeStamp;
    /**
     * False for every newly made line.
     */
    public boolean isSet = false;
}
