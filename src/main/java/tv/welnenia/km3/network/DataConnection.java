/*
 * Sends form-encoded POST requests to a streaming backend and reports each outcome to the caller's
 * Android Handler as a Message. Each request method builds a fresh client and RequestParams,
 * posts, and in its callback parses a JSON body whose "data" object holds an integer "result". On
 * success some methods copy fields into the APP_DATA singleton (broadcast settings, live or VOD
 * video data, VOD chat lists) before sending the Message, so the receiving handler can read them
 * there. arg1 carries the server result, or -1 (0 in setPushDevice) when the request, decoding or
 * parsing fails, and obj carries any server error text.
 */
package tv.welnenia.km3.network;

import android.os.Handler;
import android.os.Message;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.CHAT_DATA;
import tv.welnenia.km3.data.VIDEO_DATA;

public class DataConnection {
    /**
     * Base for every request except getVodChat, which targets a host the caller passes in; each
     * path constant below is appended to this base.
     */
    public static final String API_URLS = "https://api.streamhub.example:8000";

    public static final String ROOM_MAKE_INFO = "/io/agora/ww/CreateRoomInfo.go";
    public static final String ROOM_INFO = "/io/agora/ww/RoomInfo.go";
    public static final String VOD_INFO = "/io/agora/ww/VodInfo.go";
    public static final String ROOM_USER_LIST = "/io/agora/ww/RoomUserList.go";
    /**
     * getVodChat appends this path to its own per-call host, not to API_URLS.
     */
    public static final String ROOM_CHAT_HISTORY = "/io/agora/ww/RoomHistoryList.go";
    public static final String USER_PUSH_DEVICE = "/io/agora/ww/PushUserDevice.go";


    /**
     * Returns a new client on each call, so no connection settings or state are shared between
     * requests.
     */
    public static AsyncHttpClient getClient()
    {
        // The default socket factory keeps certificate and hostname checks.
        return new AsyncHttpClient();
    }

    /**
     * Asks the server for room creation settings for the current user. On result 1 it stores chat
     * and encoder settings in APP_DATA's broadcast data. Outcomes are reported with what =
     * APP_DATA.ROOM_MAKE_INFO.
     */
    public static void makeInfo(final Handler handler)
    {
        AsyncHttpClient client = getClient();

        RequestParams param = new RequestParams();
        // Encodes the form fields as UTF-8.
        param.setContentEncoding("UTF-8");
        // userKey is read from the APP_DATA singleton when the call is made, so it should be set
        // before this request is sent.
        param.put("user_key", APP_DATA.getInstance().userKey);

        APP_DATA.Debug("DataConnection - makeInfo(input(user_key)) : " + APP_DATA.getInstance().userKey);

        client.post(API_URLS + ROOM_MAKE_INFO, param,new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // responseBody can be null when no response body arrived, hence the check before
                // building a String from it.
                APP_DATA.Debug("DataConnection - makeInfo(onFailure(responseBody)) : " + ((responseBody == null) ? "" : new String(responseBody, 0, responseBody.length)));
                APP_DATA.Debug("DataConnection - makeInfo(onFailure(statusCode)) : " + statusCode);
                APP_DATA.Debug("DataConnection - makeInfo(onFailure(error)) : " + error.getMessage());
                // -1 is also sent for decode and parse failures below, so the receiver sees one
                // value for every error that did not come from the server.
                Message msg = handler.obtainMessage(APP_DATA.ROOM_MAKE_INFO, -1, 0);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    // An empty body falls through without sending any Message, so the handler
                    // hears nothing for that request.
                    if(response.length() > 0)
                    {
                        JSONObject jRet = new JSONObject(response);
                        // The reply is wrapped in a "data" object. A missing key makes
                        // getJSONObject throw JSONException, which the catch turns into arg1 = -1.
                        JSONObject resultObj = jRet.getJSONObject("data");

                        APP_DATA.Debug("DataConnection - makeInfo(onSuccess(resultObj)) : " + resultObj.toString());

                        int result = resultObj.getInt("result");
                        APP_DATA.Debug("DataConnection - makeInfo(onSuccess(result)) : " + result);
                        Message msg;
                        // The eight settings are written to the shared broadcast data before the
                        // Message is sent, so the handler finds them already filled in. If a later
                        // key is missing, getInt throws after some fields were already written,
                        // and the handler gets -1 instead.
                        if(result == 1) {
                            APP_DATA.getInstance().getBroadcastData().chatHost = resultObj.getString("chat_host");
                            APP_DATA.getInstance().getBroadcastData().chatPort = resultObj.getInt("chat_port");
                            APP_DATA.getInstance().getBroadcastData().fps = resultObj.getInt("fps");
                            APP_DATA.getInstance().getBroadcastData().baseBitRate = resultObj.getInt("default_bitrate");
                            APP_DATA.getInstance().getBroadcastData().minBitRate = resultObj.getInt("min_bitrate");
                            APP_DATA.getInstance().getBroadcastData().maxBitRate = resultObj.getInt("max_bitrate");
                            APP_DATA.getInstance().getBroadcastData().audioBitRate = resultObj.getInt("audio_bitrate");
                            APP_DATA.getInstance().getBroadcastData().keyFrame = resultObj.getInt("key_interval");

                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.chatHost : " + APP_DATA.getInstance().getBroadcastData().chatHost);
                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.chatPort : " + APP_DATA.getInstance().getBroadcastData().chatPort);
                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.fps : " + APP_DATA.getInstance().getBroadcastData().fps);
                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.baseBitRate : " + APP_DATA.getInstance().getBroadcastData().baseBitRate);
                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.minBitRate : " + APP_DATA.getInstance().getBroadcastData().minBitRate);
                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.maxBitRate : " + APP_DATA.getInstance().getBroadcastData().maxBitRate);
                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.audioBitRate : " + APP_DATA.getInstance().getBroadcastData().audioBitRate);
                            APP_DATA.Debug("DataConnection - makeInfo(onSuccess())lData.keyFrame : " + APP_DATA.getInstance().getBroadcastData().keyFrame);

                            msg = handler.obtainMessage(APP_DATA.ROOM_MAKE_INFO, result, 0);
                        }else{
                            // Any result other than 1 passes the server's error_msg as obj and
                            // keeps the result code in arg1. A missing error_msg ends in the -1
                            // path.
                            String errorMsg = resultObj.getString("error_msg");
                            msg = handler.obtainMessage(APP_DATA.ROOM_MAKE_INFO, result, 0, errorMsg);
                        }

                        handler.sendMessage(msg);
                    }

                } catch (UnsupportedEncodingException | JSONException e) {
                    Message msg = handler.obtainMessage(APP_DATA.ROOM_MAKE_INFO, -1, 0);
                    handler.sendMessage(msg);
                }

            }
        });
    }

    /**
     * Looks up a video by key and branches on result. 1 builds live or VOD data from type, 2
     * stores nothing, 3 builds VOD data, and any other value reports error_msg. Messages use what
     * = 8002.
     */
    public static void getVodInfo(final Handler handler, final String vod_key)
    {
        AsyncHttpClient client = getClient();

        RequestParams param = new RequestParams();
        param.setContentEncoding("UTF-8");

        param.put("vod_key", vod_key);

        APP_DATA.Debug("DataConnection - getVodInfo(input(vod_key)) : " + vod_key);
        APP_DATA.Debug("DataConnection - getVodInfo(API_URLS + VOD_INFO) : " + (API_URLS + VOD_INFO));

        client.post(API_URLS + VOD_INFO, param,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    if(response.length() > 0)
                    {

                        JSONObject jRet = new JSONObject(response);
                        JSONObject resultObj = jRet.getJSONObject("data");
                        int result = resultObj.getInt("result");

                        APP_DATA.Debug("DataConnection - getVodInfo(onSuccess(resultObj)) : " + resultObj);
                        APP_DATA.Debug("DataConnection - getVodInfo(onSuccess(result)) : " + result);

                        Message msg;
                        if(result == 1)
                        {
                            VIDEO_DATA lData = new VIDEO_DATA();
                            lData.key = vod_key;

                            // 1 = live, 2 = VOD
                            int type = resultObj.getInt("type");
                            // Any type other than 1 is stored as 2, so a type of 3, for example,
                            // is handled as VOD.
                            if(type == 1)
                                lData.type = 1;
                            else
                                lData.type = 2;

                            lData.title = resultObj.getString("subject");
                            lData.screenType = resultObj.getInt("screen_type");
                            // A size such as "1280x720" splits into ["1280", "720"], giving width
                            // 1280 and height 720. A value without 'x' yields one element and
                            // leaves both sizes unset.
                            String[] sizes = resultObj.getString("quality_size").split("x");

                            if(sizes.length > 1)
                            {
                                lData.videoWidth =  Integer.parseInt(sizes[0]);
                                lData.videoHeight = Integer.parseInt(sizes[1]);
                            }

                            lData.chatHost = resultObj.getString("chat_host");

                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.title : " + lData.title);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.screenType : " + lData.screenType);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.videoWidth : " + lData.videoWidth);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.videoHeight : " + lData.videoHeight);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.chatHost : " + lData.chatHost);

                            // Live data gets a URL made by joining stream_url and live_target with
                            // a slash ("a" and "b" give "a/b") and goes to setLiveData. VOD data
                            // gets vod_img and vod_url and goes to setVodData.
                            if(lData.type == 1) {
                                lData.vod_url = resultObj.getString("stream_url") +"/"+ resultObj.getString("live_target");
                                APP_DATA.getInstance().setLiveData(lData);
                            }else {
                                lData.thumPath = resultObj.getString("vod_img");
                                lData.vod_url = resultObj.getString("vod_url");
                                APP_DATA.getInstance().setVodData(lData);
                            }
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.vod_url : " + lData.vod_url);
                            // arg2 carries the stored type, so the receiver knows whether to read
                            // the live or the VOD data from APP_DATA.
                            msg = handler.obtainMessage(8002, result, lData.type);
                        }else if(result == 2)
                        {
                            // Result 2 stores nothing and passes a fixed user-facing text as obj.
                            msg = handler.obtainMessage(8002, result, 0, "영상을 변환중입니다.");
                        }else if(result == 3)
                        {
                            // Result 3 always builds VOD data without reading the type field, and
                            // it reports arg2 = 0 rather than a type.
                            VIDEO_DATA lData = new VIDEO_DATA();
                            lData.key = vod_key;
                            lData.type = 2;

                            lData.title = resultObj.getString("subject");
                            lData.screenType = resultObj.getInt("screen_type");
                            String[] sizes = resultObj.getString("quality_size").split("x");

                            if(sizes.length > 1)
                            {
                                lData.videoWidth =  Integer.parseInt(sizes[0]);
                                lData.videoHeight = Integer.parseInt(sizes[1]);
                            }

                            lData.chatHost = resultObj.getString("chat_host");
                            lData.thumPath = resultObj.getString("vod_img");
                            lData.vod_url = resultObj.getString("vod_url");

                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.title : " + lData.title);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.screenType : " + lData.screenType);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.videoWidth : " + lData.videoWidth);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.videoHeight : " + lData.videoHeight);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.chatHost : " + lData.chatHost);

                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.thumPath : " + lData.thumPath);
                            APP_DATA.Debug("DataConnection - getVodInfo(onSuccess())lData.vod_url : " + lData.vod_url);

                            APP_DATA.getInstance().setVodData(lData);

                            msg = handler.obtainMessage(8002, result, 0);
                        }
                        else
                        {
                            String errorMsg = resultObj.getString("error_msg");
                            msg = handler.obtainMessage(8002, result, 0, errorMsg);
                        }

                        handler.sendMessage(msg);
                    }

                } catch (UnsupportedEncodingException e) {
                    APP_DATA.Debug("DataConnection - getVodInfo(UnsupportedEncodingException) : " + e.getMessage());
                    // Both catch branches log the cause and send -1, matching the onFailure path.
                    Message msg = handler.obtainMessage(8002, -1, 0);
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    APP_DATA.Debug("DataConnection - getVodInfo(JSONException) : " + e.getMessage());
                    Message msg = handler.obtainMessage(8002, -1, 0);
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                APP_DATA.Debug("DataConnection - getVodInfo(onFailure(responseBody)) : " + ((responseBody == null) ? "" : new String(responseBody, 0, responseBody.length)));
                APP_DATA.Debug("DataConnection - getVodInfo(onFailure(statusCode)) : " + statusCode);
                APP_DATA.Debug("DataConnection - getVodInfo(onFailure(error)) : " + error.getMessage());
                Message msg = handler.obtainMessage(8002, -1, 0);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Requests the room user list for the current user. On result 1 the count and the list are
     * read and logged, and the Message (what = 8004) carries only the result code. Nothing is
     * stored in APP_DATA.
     */
    public static void getUserList(final Handler handler)
    {
        AsyncHttpClient client = getClient();

        RequestParams param = new RequestParams();
        param.setContentEncoding("UTF-8");

        param.put("user_key", APP_DATA.getInstance().userKey);

        APP_DATA.Debug("DataConnection - makeInfo(input(user_key)) : " + APP_DATA.getInstance().userKey);

        client.post(API_URLS + ROOM_USER_LIST, param,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    if(response.length() > 0)
                    {

                        JSONObject jRet = new JSONObject(response);
                        JSONObject resultObj = jRet.getJSONObject("data");

                        int result = resultObj.getInt("result");
                        APP_DATA.Debug("DataConnection - getUserList(onSuccess(result)) : " + result);

                        Message msg;
                        if(result == 1)
                        {
                            // Both keys must be present. If either is missing, getInt or getString
                            // throws, and the handler gets -1 even though result was 1.
                            int totalCount = resultObj.getInt("room_user_count");
                            String userList = resultObj.getString("user_list");

                            APP_DATA.Debug("DataConnection - getUserList(onSuccess(totalCount)) : " + totalCount);
                            APP_DATA.Debug("DataConnection - getUserList(onSuccess(userList)) : " + userList);
                            msg = handler.obtainMessage(8004, result, 0);
                        }
                        else
                        {
                            String errorMsg = resultObj.getString("error_msg");
                            msg = handler.obtainMessage(8004, result, 0, errorMsg);
                        }

                        handler.sendMessage(msg);

                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    Message msg = handler.obtainMessage(8004, -1, 0);
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                APP_DATA.Debug("DataConnection - getUserList(onFailure(responseBody)) : " + ((responseBody == null) ? "" : new String(responseBody, 0, responseBody.length)));
                APP_DATA.Debug("DataConnection - getUserList(onFailure(statusCode)) : " + statusCode);
                APP_DATA.Debug("DataConnection - getUserList(onFailure(error)) : " + error.getMessage());
                Message msg = handler.obtainMessage(8004, -1, 0);
                handler.sendMessage(msg);
            }
        });

    }
    /**
     * Fetches chat history for a VOD by sending startTime, listCount and bufferCount as the form
     * fields ms, ls and bc. Outcomes are reported with what = 8005.
     */
    public static void getVodChat(final Handler handler, final String vod_key, final long startTime, final int listCount, final int bufferCount, final String chatApi)
    {
        AsyncHttpClient client = getClient();

        RequestParams param = new RequestParams();
        param.setContentEncoding("UTF-8");

        param.put("vod_key", vod_key);
        param.put("ms", startTime);
        param.put("ls", listCount);
        param.put("bc", bufferCount);

        // The base is built from the caller-supplied chatApi host, with scheme and port 8000 fixed
        // here, and ROOM_CHAT_HISTORY is then appended.
        String apiUrl = ("http://" + chatApi + ":8000");

        APP_DATA.Debug("DataConnection - getChatHistory(apiUrl) : " + apiUrl + ROOM_CHAT_HISTORY);
        APP_DATA.Debug("DataConnection - getChatHistory(vodKey) : " + vod_key);
        APP_DATA.Debug("DataConnection - getChatHistory(ms) : " + startTime);
        APP_DATA.Debug("DataConnection - getChatHistory(ls) : " + listCount);
        APP_DATA.Debug("DataConnection - getChatHistory(bc) : " + bufferCount);

        client.post(apiUrl + ROOM_CHAT_HISTORY, param,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    if(response.length() > 0)
                    {

                        JSONObject jRet = new JSONObject(response);
                        JSONObject resultObj = jRet.getJSONObject("data");

                        APP_DATA.Debug("DataConnection - getChatHistory(resultObj) : " + resultObj);

                        int result = resultObj.getInt("result");
                        APP_DATA.Debug("DataConnection - getChatHistory(onSuccess(result)) : " + result);



                        Message msg;
                        if(result == 1)
                        {
                            JSONObject subObj;
                            CHAT_DATA chatData;
                            ArrayList<CHAT_DATA> list = new ArrayList<>();

                            // A missing "list" key throws and reports -1. An empty array gives an
                            // empty list, which still replaces the stored chats when bufferCount >
                            // 0.
                            JSONArray jChat = resultObj.getJSONArray("list");



                            for(int i= 0; i < jChat.length(); i++) {
                                subObj = jChat.getJSONObject(i);
                                chatData = new CHAT_DATA();
                                // Each entry keeps its whole JSON text plus its timestamp, so the
                                // full message stays available while the time can be read without
                                // re-parsing.
                                chatData.jsonSTR = subObj.toString();
                                chatData.timeStamp = subObj.getLong("timestamp");
                                APP_DATA.Debug("VodViewActivity - getChatHistory(onSuccess(chatData.jsonSTR)) : " + chatData.jsonSTR);
                                APP_DATA.Debug("VodViewActivity - getChatHistory(onSuccess(chatData.timeStamp)) : " + chatData.timeStamp);
                                list.add(chatData);
                            }


                            APP_DATA.Debug("VodViewActivity - getChatHistory(onSuccess(listCount)) : " + listCount);


                            // first page (asked with pre-chat lines) replaces the stored chats, later pages are appended
                            if(bufferCount > 0)
                                APP_DATA.getInstance().setVodChatDatas(list);
                            else {
                                // Appending in place relies on getVodChatDatas returning the
                                // stored list itself.
                                for(int i = 0; i < list.size(); i ++)
                                    APP_DATA.getInstance().getVodChatDatas().add(list.get(i));
                            }
                            // arg1 is fixed at 1, and arg2 is the requested listCount, not the
                            // number of entries received. For example, asking for 50 and receiving
                            // 12 still reports 50.
                            msg = handler.obtainMessage(8005, 1, listCount, null);

                        }
                        else
                        {
                            String errorMsg = resultObj.getString("error_msg");
                            msg = handler.obtainMessage(8005, result, 0, errorMsg);
                        }

                        handler.sendMessage(msg);

                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    Message msg = handler.obtainMessage(8005, -1, 0);
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                APP_DATA.Debug("DataConnection - getUserList(onFailure(responseBody)) : " + ((responseBody == null) ? "" : new String(responseBody, 0, responseBody.length)));
                APP_DATA.Debug("DataConnection - getUserList(onFailure(statusCode)) : " + statusCode);
                APP_DATA.Debug("DataConnection - getUserList(onFailure(error)) : " + error.getMessage());
                Message msg = handler.obtainMessage(8005, -1, 0);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Registers a push device id for the current user with site_key 1 and device_type "A". The
     * Message (what = 8006) carries the server result in arg1.
     */
    public static void setPushDevice(final Handler handler, String pushKey)
    {
        AsyncHttpClient client = getClient();

        RequestParams param = new RequestParams();
        param.setContentEncoding("UTF-8");
        param.put("site_key", 1);
        param.put("device_type", "A");
        param.put("device_id", pushKey);
        param.put("user_key", APP_DATA.getInstance().userKey);

        APP_DATA.Debug("DataConnection - setPushDevice(input(SITE_KEY)) : " + 1);
        APP_DATA.Debug("DataConnection - setPushDevice(input(pushKey)) : " + pushKey);
        APP_DATA.Debug("DataConnection - setPushDevice(input(userKey)) : " + APP_DATA.getInstance().userKey);

        client.post(API_URLS + USER_PUSH_DEVICE, param,new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                APP_DATA.Debug("DataConnection - setPushDevice(onFailure(responseBody)) : " + ((responseBody == null) ? "" : new String(responseBody, 0, responseBody.length)));
                APP_DATA.Debug("DataConnection - setPushDevice(onFailure(statusCode)) : " + statusCode);
                APP_DATA.Debug("DataConnection - setPushDevice(onFailure(error)) : " + error.getMessage());
                // Failures here report arg1 = 0, not -1 as in the other requests.
                Message msg = handler.obtainMessage(8006, 0, 0);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    if(response.length() > 0){
                        JSONObject jRet = new JSONObject(response);
                        JSONObject resultObj = jRet.getJSONObject("data");

                        int result = resultObj.getInt("result");
                        APP_DATA.Debug("DataConnection - setPushDevice(onSuccess(result)) : " + result);

                        // Every result code, not only 1, is forwarded as is, and no error text is
                        // attached.
                        Message msg = handler.obtainMessage(8006, result, 0);
                        handler.sendMessage(msg);

                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    Message msg = handler.obtainMessage(8006, 0, 0);
                    handler.sendMessage(msg);
                }

            }


        });
    }
}
