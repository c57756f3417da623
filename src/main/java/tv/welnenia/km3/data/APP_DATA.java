/*
 * Keeps one lazily created instance of the app's shared state, which screens read and write
 * through getters and setters. getInitInfo posts the user key to the backend, fills DOMAIN and
 * urls, saves them to preferences and reports the outcome to a handler as one INIT_INFO message.
 * The page-address builders put DOMAIN into every URL, so they give usable addresses only after a
 * successful getInitInfo. Static helpers cover debug logging, text sharing and ending the process.
 */
package tv.welnenia.km3.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.welnenia.km3.BuildConfig;
import tv.welnenia.km3.activity.LiveViewActivity;
import tv.welnenia.km3.activity.MainActivity;
import tv.welnenia.km3.activity.VodViewActivity;
import tv.welnenia.km3.network.ChatConnection;
import tv.welnenia.km3.network.DataConnection;

/**
 * The process-wide state: session, device, current screens and data, and the page addresses.
 */
public class APP_DATA {
    public static final String TAG = "RNX_TV";

    // handler what-codes
    public static final int INIT_INFO = 1002;
    /**
     * Of these what-codes, only INIT_INFO is sent by this class.
     */
    public static final int ROOM_MAKE_INFO = 8003;
    public static final int ROOM_MAKE = 8011;
    public static final int ROOM_BYE = 8015;

    /**
     * Appended to DataConnection.API_URLS to form the getInitInfo request address.
     */
    public static final String INIT_INFO_URL = "/io/agora/ww/InitInfo.go";

    /**
     * Read once, when the class is first loaded.
     */
    public static String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static APP_DATA instance;

    public int userKey = 0;
    public String PUSH_TOKEN = "";
    public String DOMAIN = "";
    public String initInfoResultURL = "";
    /**
     * Refilled by each successful getInitInfo; Adapter_Main makes one page per entry, in this
     * order.
     */
    public ArrayList<URL_DATA> urls = new ArrayList<>();
    public boolean canSwipe = false;
    public boolean isDebug = false;
    public int deviceWidth;
    public int deviceHeight;
    public String deviceInfo = "";
    public String ROOM_MAKE_HOST = "";

    private Handler mainHandler;
    private MainActivity mainActivity;
    private ChatConnection chatConnection;
    private BROADCAST_DATA broadcastData;
    private VIDEO_DATA liveData;
    private VIDEO_DATA vodData;
    private ArrayList<CHAT_DATA> vodChatDatas = new ArrayList<>();
    private String clickVodKey = "";
    private LiveViewActivity liveViewActivity;
    private VodViewActivity vodViewActivity;

    /**
     * synchronized so that concurrent first calls cannot build two instances; every later call
     * returns the same object.
     */
    public static synchronized APP_DATA getInstance() {
        if (instance == null) {
            instance = new APP_DATA();
        }
        return instance;
    }

    /**
     * Silent unless isDebug has been set to true. String.valueOf turns a null message into the
     * text "null".
     */
    public static void Debug(String msg) {
        if (getInstance().isDebug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void requestKillProcess(Activity activity) {
        activity.moveTaskToBack(true);
        // Ends this process, so no code after this call runs; the task is moved to the back first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void share(Context context, String msg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        // A null title gives the system chooser's default title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Asks the backend for the pages and domain. Ends with one handler message 1002:
     * arg1 1 = ok, -1 = network failure, else the server's result with its error text in obj.
     */
    public static void getInitInfo(Context context, final Handler handler, int userKey, final SharedPreferences.Editor editor, SharedPreferences pref) {
        RequestParams param = new RequestParams();
        param.setContentEncoding("UTF-8");
        param.put("user_key", userKey);

        Debug("APP_DATA - getInitInfo(input(user_key)) : " + userKey);

        // Returns at once; later exactly one of onSuccess or onFailure sends the single INIT_INFO
        // message.
        DataConnection.getClient().post(DataConnection.API_URLS + INIT_INFO_URL, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Message msg;
                try {
                    // Expects the fields inside a "data" object; a missing key or bad JSON throws
                    // JSONException and ends as arg1 -1.
                    JSONObject resultObj = new JSONObject(new String(responseBody, "UTF-8")).getJSONObject("data");
                    Debug("APP_DATA - getInitInfo(onSuccess(resultObj)) : " + resultObj);

                    int result = resultObj.getInt("result");
                    // Stored for every parsed response, whether result is 1 or not.
                    getInstance().initInfoResultURL = resultObj.optString("result_url", "");

                    // Example: result 1 gives arg1 1 with no obj; result 3 with error_msg "x"
                    // gives arg1 3 and obj "x".
                    if (result == 1) {
                        getInstance().DOMAIN = resultObj.getString("domain");
                        editor.putString("DOMAIN", getInstance().DOMAIN);

                        // Cleared before refilling, so repeated calls do not duplicate pages.
                        getInstance().urls.clear();
                        JSONArray jUrls = resultObj.getJSONArray("urls");
                        for (int i = 0; i < jUrls.length(); i++) {
                            URL_DATA url_data = new URL_DATA();
                            url_data.url = jUrls.getJSONObject(i).getString("url");
                            url_data.isType = jUrls.getJSONObject(i).getInt("type");
                            getInstance().urls.add(url_data);

                            // If several entries have type 1, the last one's url ends up saved as
                            // CENTER_URL.
                            if (url_data.isType == 1) {
                                editor.putString("CENTER_URL", url_data.url);
                            }
                        }
                        // If parsing throws partway through the loop, this commit is skipped,
                        // while DOMAIN and the urls added so far stay in memory.
                        editor.commit();

                        msg = handler.obtainMessage(INIT_INFO, 1, 0);
                    } else {
                        msg = handler.obtainMessage(INIT_INFO, result, 0, resultObj.optString("error_msg", ""));
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    Debug("APP_DATA - getInitInfo(Exception) : " + e.getMessage());
                    msg = handler.obtainMessage(INIT_INFO, -1, 0);
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Debug("APP_DATA - getInitInfo(onFailure(statusCode)) : " + statusCode);
                // A failed request or an error status gives arg1 -1 with no obj, the same as a
                // parse failure.
                handler.sendMessage(handler.obtainMessage(INIT_INFO, -1, 0));
            }
        });
    }

    public void setInfo(Context context) {
        // For example, model M on release 12 gives "M/12".
        deviceInfo = Build.MODEL + "/" + Build.VERSION.RELEASE;
    }

    public void setUserAgent(Context context, WebSettings settings) {
        // Appends to the WebView's default agent; for example, versionName 1.0 adds "
        // RNX_TV_APP/1.0".
        settings.setUserAgentString(settings.getUserAgentString() + " " + TAG + "_APP/" + BuildConfig.VERSION_NAME);
    }

    private String pageURL(String path, String key, int userKey) {
        return "http://" + DOMAIN + path + "?vod_key=" + encode(key) + "&user_key=" + userKey;
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into the text "null". UTF-8 is a charset every
            // Java runtime supports, so the catch is not reached in practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public String getJoinURL(String snsId, String type) {
        // Both values are URL-encoded, as in pageURL.
        return "http://" + DOMAIN + "/app/member/snsjoin?sns_id=" + encode(snsId) + "&sns_type=" + encode(type);
    }

    public String getBroadcastStarturl(String chatKey, int userKey) {
        // The chat key goes in the vod_key parameter like the other page keys.
        return pageURL("/app/live/start", chatKey, userKey);
    }

    public String getLiveChatURL(String key, int userKey) {
        return pageURL("/app/live/chat", key, userKey);
    }

    public String getVodChatURL(String key, int userKey) {
        return pageURL("/app/vod/chat", key, userKey);
    }

    public String getFinishURL(String key, int userKey) {
        return pageURL("/app/live/finish", key, userKey);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public ChatConnection getChatConnection() {
        return chatConnection;
    }

    public void setCurrentChat(ChatConnection chatConnection) {
        this.chatConnection = chatConnection;
    }

    public BROADCAST_DATA getBroadcastData() {
        return broadcastData;
    }

    public void setBroadcastData(BROADCAST_DATA broadcastData) {
        this.broadcastData = broadcastData;
    }

    public VIDEO_DATA getLiveData() {
        return liveData;
    }

    public void setLiveData(VIDEO_DATA liveData) {
        this.liveData = liveData;
    }

    public VIDEO_DATA getVodData() {
        return vodData;
    }

    public void setVodData(VIDEO_DATA vodData) {
        this.vodData = vodData;
    }

    public ArrayList<CHAT_DATA> getVodChatDatas() {
        // Returns the stored list itself, so changes made by a caller are seen by every other
        // reader.
        return vodChatDatas;
    }

    public void setVodChatDatas(ArrayList<CHAT_DATA> vodChatDatas) {
        // Replaces the reference; anyone holding the old list keeps that list.
        this.vodChatDatas = vodChatDatas;
    }

    public String getClickVodKey() {
        return clickVodKey;
    }

    public void setClickVod(String clickVodKey) {
        this.clickVodKey = clickVodKey;
    }

    public LiveViewActivity getLiveViewActivity() {
        return liveViewActivity;
    }

    public void setLiveViewActivity(LiveViewActivity liveViewActivity) {
        this.liveViewActivity = liveViewActivity;
    }

    public VodViewActivity getVodViewActivity() {
        return vodViewActivity;
    }

    public void setVodViewActivity(VodViewActivity vodViewActivity) {
        this.vodViewActivity = vodViewActivity;
    }
}
