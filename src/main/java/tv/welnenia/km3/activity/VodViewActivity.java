/*
 * Plays a recorded video in a MyVideoView while a WebView chat page replays the chat that was sent
 * during it, timed to the playback position. onCreate requests the first chat batch through
 * DataConnection.getVodChat, and init then sizes the video frame, loads the video and sets up the
 * WebView. The handler receives the chat replies and a once-a-second tick that reports the
 * position to the page and releases stored messages that have come due. The page sends commands
 * back by navigating to "wappcall" URLs, which become seek, pause, share, switch-video or close
 * actions. State is shared through the APP_DATA singleton (current video data, stored chat list,
 * this activity), and goFinish clears it.
 */
package tv.welnenia.km3.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Locale;

import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.network.DataConnection;
import tv.welnenia.km3.view.MyVideoView;

/**
 * Handles two layouts: screenType 2 is locked to portrait and fills the screen at 9:16, while
 * screenType 1 shows a 16:9 box and resizes itself on every orientation change.
 */
public class VodViewActivity extends Activity {
    /**
     * The container and both layout params are kept in fields so onConfigurationChanged can resize
     * them without looking the views up again.
     */
    FrameLayout videoBack_FL;
    FrameLayout.LayoutParams videoBackLayoutParams;
    FrameLayout.LayoutParams vodLayoutParams;
    MyVideoView vod_VV;
    /**
     * Every pause path sets this to true, so the next completed seek restarts playback and clears
     * it again.
     */
    boolean isVideoPaused = true;
    /**
     * Whole seconds, set in onPrepared. Until then it is 0, so the playset check accepts no
     * position other than 0.
     */
    int totalDuration = 0;
    int setDuration = 0;
    /**
     * The last whole second sent to the page, so playinfo is called at most once for each second.
     */
    private int currentProg_int = 0;

    FrameLayout loading_FL;
    WebView chat_WV;

    /**
     * Passed to every getVodChat call. A fresh fetch at start or after a seek passes
     * PRECHAT_COUNT, while the follow-up fetch in setChatHistory passes 0.
     */
    public static final int PRECHAT_COUNT = 5;
    public static final int CHAT_LIMIT = 30;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8017) {
                // incoming chat message
                setMessage((String) msg.obj);
            } else if (msg.what == 8014) {
                // Closes the activity through the same path as a page close command.
                APP_DATA.Debug("LiveViewActivity - handler(CHAT)");
                goFinish();
            } else if (msg.what == 1000) {
                // periodic playback progress tick
                if (vod_VV.isPlaying()) {
                    // Positions below one second are skipped. For example, at 2500 ms second 2 is
                    // reported once, and a later tick at 3400 ms reports 3.
                    if (vod_VV.getCurrentPosition() >= 1000) {
                        int currentSecond = vod_VV.getCurrentPosition() / 1000;
                        if (currentSecond > 0 && currentSecond != currentProg_int) {
                            chat_WV.loadUrl("javascript:playinfo(" + totalDuration + "," + currentSecond + ")");
                        }
                        currentProg_int = currentSecond;
                    }
                    // Runs on every tick while playing, even under one second, so chat stamped
                    // near the start still appears.
                    setChatHistory(vod_VV.getCurrentPosition());
                }
                // The tick reschedules itself whether or not the video plays. Only
                // removeMessages(1000) or removeCallbacksAndMessages stops the loop.
                handler.sendEmptyMessageDelayed(1000, 1000);
            } else if (msg.what == 8005) {
                // chat history loaded
                if (msg.arg1 == 1 && msg.arg2 > 0) {
                    if (vod_VV != null) {
                        setChatHistory(vod_VV.getCurrentPosition());
                    }
                }
            }
        }
    };

    private void chatWebSetting() {
        chat_WV.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        chat_WV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        chat_WV.getSettings().setAppCacheEnabled(false);
        chat_WV.getSettings().setJavaScriptEnabled(true);
        chat_WV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        chat_WV.setHorizontalScrollBarEnabled(false);
        chat_WV.setVerticalScrollBarEnabled(false);
        chat_WV.setBackgroundColor(Color.TRANSPARENT);

        // setTextZoom is called only above API 14, and it pins text at 100% so the system font
        // scale does not change the chat page's layout.
        if (Build.VERSION.SDK_INT > 14) {
            chat_WV.getSettings().setTextZoom(100);
        }
        APP_DATA.getInstance().setUserAgent(this, chat_WV.getSettings());
        chat_WV.setOverScrollMode(View.OVER_SCROLL_NEVER);

        chat_WV.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                APP_DATA.Debug("VodViewActivity - shouldOverrideUrlLoading(url) : " + url);
                // "wappcall" URLs are commands from the chat page
                if (url.startsWith("wappcall")) {
                    if (url.contains("close")) {
                        goFinish();
                    } else if (url.contains("playset")) {
                        if (url.contains("duration")) {
                            // setDuration is in seconds; seekTo and the chat fetch take
                            // milliseconds, hence the * 1000. The value ends at the next '&';
                            // one that is not a whole number of seconds is ignored.
                            String[] splitStr = url.split("duration=");
                            if (splitStr != null && splitStr.length > 1 && splitStr[1].split("&")[0].matches("\\d{1,9}")) {
                                setDuration = Integer.parseInt(splitStr[1].split("&")[0]);
                                // Positions past the end are ignored. For example, with
                                // totalDuration 600 and duration=90, the chat list is cleared, the
                                // page gets playinfo(600,90), the player seeks to 90000 ms, chat
                                // is fetched from 90000 ms and the tick restarts. Playback resumes
                                // in onSeekComplete because isVideoPaused is true.
                                if (totalDuration >= setDuration) {
                                    // Clearing the list and stopping the tick keeps messages from
                                    // the old position from being replayed while the new batch
                                    // loads.
                                    APP_DATA.getInstance().getVodChatDatas().clear();
                                    isVideoPaused = true;
                                    vod_VV.pause();
                                    APP_DATA.Debug("VodViewActivity - shouldOverrideUrlLoading(setDuration) : " + setDuration);
                                    handler.removeMessages(1000);
                                    chat_WV.loadUrl("javascript:playinfo(" + totalDuration + "," + setDuration + ")");
                                    vod_VV.seekTo(setDuration * 1000);
                                    DataConnection.getVodChat(handler, APP_DATA.getInstance().getVodData().key, setDuration * 1000, CHAT_LIMIT, PRECHAT_COUNT, APP_DATA.getInstance().getVodData().chatHost);
                                    handler.sendEmptyMessageDelayed(1000, 1000);
                                }
                            }
                        } else if (url.contains("pause")) {
                            isVideoPaused = true;
                            vod_VV.pause();
                            // Saved so that a later "play" command or onResume can seek back to
                            // this millisecond.
                            currentVideoPosition = vod_VV.getCurrentPosition();
                        } else if (url.contains("play")) {
                            // Resumes by seeking to the saved position, and onSeekComplete then
                            // starts the player because the pause branch set isVideoPaused.
                            vod_VV.seekTo(currentVideoPosition);
                        }
                    } else if (url.contains("sns")) {
                        // Everything after "msg=" is URL-decoded as UTF-8 and shared, including
                        // any later query parameters.
                        String[] splitStr = url.split("msg=");
                        if (splitStr != null && splitStr.length > 1) {
                            try {
                                String msg = URLDecoder.decode(splitStr[1], "UTF-8");
                                APP_DATA.share(VodViewActivity.this, msg);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (url.contains("play") && url.contains("vod_key=")) {
                        // Everything after "vod_key=" is stored as the clicked video before
                        // closing. The stored video data itself is cleared in goFinish.
                        String[] splitStr = url.split("vod_key=");
                        if (splitStr.length > 1) {
                            APP_DATA.getInstance().setClickVod(splitStr[1]);
                        }
                        goFinish();
                    }
                } else {
                    // Other URLs are loaded in the same WebView, and returning true stops the
                    // WebView from also handling the navigation itself.
                    view.loadUrl(url);
                }
                return true;
            }
        });
        // The page is loaded only after the client is installed, so its first wappcall commands
        // are already intercepted.
        chat_WV.loadUrl(APP_DATA.getInstance().getVodChatURL(APP_DATA.getInstance().getVodData().key, APP_DATA.getInstance().userKey));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        APP_DATA.Debug("BroadcastActivity - onConfigurationChanged()");
        // Example with deviceWidth 1080: landscape gives a 1920×1080 box and portrait gives
        // 1080×607, since 1080*9/16 = 607.5 is truncated. Other screen types keep the size set in
        // init.
        if (APP_DATA.getInstance().getVodData().screenType == 1) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                APP_DATA.Debug("BroadcastActivity - onConfigurationChanged(ORIENTATION_LANDSCAPE)");
                videoBackLayoutParams.height = APP_DATA.getInstance().deviceWidth;
                videoBackLayoutParams.width = videoBackLayoutParams.height * 16 / 9;
                videoLayoutSetting(APP_DATA.getInstance().deviceWidth * 16 / 9, APP_DATA.getInstance().deviceWidth);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                APP_DATA.Debug("BroadcastActivity - onConfigurationChanged(ORIENTATION_PORTRAIT)");
                videoBackLayoutParams.width = APP_DATA.getInstance().deviceWidth;
                videoBackLayoutParams.height = APP_DATA.getInstance().deviceWidth * 9 / 16;
                videoLayoutSetting(APP_DATA.getInstance().deviceWidth, APP_DATA.getInstance().deviceWidth * 9 / 16);
            }
            vodLayoutParams.height = videoBackLayoutParams.height;
            vodLayoutParams.width = videoBackLayoutParams.width;
            vod_VV.setDimensions(vodLayoutParams.width, vodLayoutParams.height);
            videoBack_FL.setLayoutParams(videoBackLayoutParams);
            vod_VV.setLayoutParams(vodLayoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_vod);
        // The first chat batch is requested from position 0 before any view exists. Its reply is
        // handled by the 8005 branch, which waits for vod_VV.
        DataConnection.getVodChat(handler, APP_DATA.getInstance().getVodData().key, 0L, CHAT_LIMIT, PRECHAT_COUNT, APP_DATA.getInstance().getVodData().chatHost);
        // Registers this activity in APP_DATA, and goFinish removes it again.
        APP_DATA.getInstance().setVodViewActivity(this);
        if (APP_DATA.getInstance().getVodData().screenType == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        init();
    }

    /**
     * Returns a client whose SSL socket factory is MySSLSocketFactory built on a freshly
     * initialised, empty key store. If that setup throws, the client comes back with its default
     * factory.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            client.setSSLSocketFactory(sf);
        } catch (Exception e) {
        }
        return client;
    }


    /**
     * The callbacks of the video player are posted to the main looper, so onPrepared cannot run
     * before init returns, and loading_FL and chat_WV are set by the time it uses them.
     */
    private void init() {
        videoBack_FL = (FrameLayout) findViewById(R.id.videoBack_FL);
        videoBackLayoutParams = (FrameLayout.LayoutParams) videoBack_FL.getLayoutParams();
        vod_VV = (MyVideoView) findViewById(R.id.vod_VV);
        vodLayoutParams = (FrameLayout.LayoutParams) vod_VV.getLayoutParams();
        APP_DATA.Debug("VodViewActivity - init(screenType) : " + APP_DATA.getInstance().getVodData().screenType);
        if (APP_DATA.getInstance().getVodData().screenType == 1) {
            videoBackLayoutParams.width = APP_DATA.getInstance().deviceWidth;
            videoBackLayoutParams.height = APP_DATA.getInstance().deviceWidth * 9 / 16;
            APP_DATA.Debug("VodViewActivity - init(orientation) : " + getResources().getConfiguration().orientation);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                videoBackLayoutParams.height = APP_DATA.getInstance().deviceWidth;
                videoBackLayoutParams.width = videoBackLayoutParams.height * 16 / 9;
                videoLayoutSetting(APP_DATA.getInstance().deviceWidth * 16 / 9, APP_DATA.getInstance().deviceWidth);
            }
        } else {
            // Fills the height at 9:16 and, if that is narrower than the screen, widens to the
            // full width instead. For example, 1080×1800 gives a width of 1012, which is less than
            // 1080, so the box becomes 1080×1920.
            videoBackLayoutParams.height = APP_DATA.getInstance().deviceHeight;
            videoBackLayoutParams.width = videoBackLayoutParams.height * 9 / 16;
            if (videoBackLayoutParams.width < APP_DATA.getInstance().deviceWidth) {
                videoBackLayoutParams.width = APP_DATA.getInstance().deviceWidth;
                videoBackLayoutParams.height = videoBackLayoutParams.width * 16 / 9;
            }
        }
        vodLayoutParams.height = videoBackLayoutParams.height;
        vodLayoutParams.width = videoBackLayoutParams.width;
        vod_VV.setDimensions(vodLayoutParams.width, vodLayoutParams.height);
        videoBack_FL.setLayoutParams(videoBackLayoutParams);
        vod_VV.setLayoutParams(vodLayoutParams);
        Uri vodUri = Uri.parse(APP_DATA.getInstance().getVodData().vod_url);
        vod_VV.setVideoURI(vodUri);
        vod_VV.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // goFinish may already have cleared the video data before the clip finished
                // preparing.
                if (APP_DATA.getInstance().getVodData() == null) {
                    return;
                }
                // A landscape 16:9 screen keeps the box fixed. Otherwise, for example, a 1280×720
                // clip on a 1080-wide screen gets a height of 1080*720/1280 = 607.
                if (APP_DATA.getInstance().getVodData().screenType == 1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    videoLayoutSetting(APP_DATA.getInstance().deviceWidth * 16 / 9, APP_DATA.getInstance().deviceWidth);
                } else if (mp.getVideoWidth() > 0) {
                    // Portrait height follows the clip's own aspect ratio; while the player does
                    // not know the clip's width yet (0), the size set in init() stays.
                    videoLayoutSetting(APP_DATA.getInstance().deviceWidth, APP_DATA.getInstance().deviceWidth * mp.getVideoHeight() / mp.getVideoWidth());
                }
                vod_VV.start();
                // The duration is truncated to whole seconds: 125400 ms becomes 125.
                totalDuration = mp.getDuration() / 1000;
                APP_DATA.Debug("VodViewActivity - setOnPreparedListener(totalDuration) : " + totalDuration);
                loading_FL.setVisibility(View.GONE);
                // This listener is how the playset, "play" and onResume paths resume playback:
                // each pauses or leaves the flag set and then seeks.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        APP_DATA.Debug("VodViewActivity - onSeekComplete(isVideoPaused) : " + isVideoPaused);
                        if (isVideoPaused) {
                            vod_VV.start();
                            isVideoPaused = false;
                        }
                    }
                });
            }
        });
        loading_FL = (FrameLayout) findViewById(R.id.loading_FL);
        chat_WV = (WebView) findViewById(R.id.chat_WV);
        chatWebSetting();
    }

    /**
     * The saved playback position in milliseconds, used by onResume and the "play" command.
     */
    int currentVideoPosition = 0;

    /**
     * Scans the whole shared list on every call and sends each entry whose timeStamp is strictly
     * below currentTime exactly once, because isSet marks it as sent. currentTime is the player
     * position in milliseconds and is compared directly.
     */
    private void setChatHistory(long currentTime) {
        for (int i = 0; i < APP_DATA.getInstance().getVodChatDatas().size(); i++) {
            if (currentTime > APP_DATA.getInstance().getVodChatDatas().get(i).timeStamp && !APP_DATA.getInstance().getVodChatDatas().get(i).isSet) {
                APP_DATA.getInstance().getVodChatDatas().get(i).isSet = true;
                String msg = APP_DATA.getInstance().getVodChatDatas().get(i).jsonSTR;
                APP_DATA.Debug("ReplayVideoActivity - setChatHistory(msg) : " + msg);
                setMessage(msg);
                // When the last entry is released, the next batch is fetched from currentTime with
                // a pre-count of 0. The isSet guard makes this happen once per last entry.
                if (i == APP_DATA.getInstance().getVodChatDatas().size() - 1) {
                    APP_DATA.Debug("ReplayVideoActivity - setChatHistory(lastTimeStamp) : " + APP_DATA.getInstance().getVodChatDatas().get(i).timeStamp);
                    DataConnection.getVodChat(handler, APP_DATA.getInstance().getVodData().key, currentTime, CHAT_LIMIT, 0, APP_DATA.getInstance().getVodData().chatHost);
                }
            }
        }
    }

    /**
     * Messages arriving before init has found chat_WV are dropped rather than queued.
     */
    private void setMessage(String msg) {
        APP_DATA.Debug("VodViewActivity - setMessage(msg) : " + msg);
        if (chat_WV != null) {
            msg = toJsStringLiteral(msg);
            chat_WV.loadUrl("javascript:callMsg('" + msg + "')");
            APP_DATA.Debug("VodViewActivity - javascript(setMessage)");
        }
    }

    private static String toJsStringLiteral(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Changes only the player's own size and reuses its existing params object. Unlike the resize
     * code in init and onConfigurationChanged, it leaves videoBack_FL and setDimensions alone.
     */
    private void videoLayoutSetting(int width, int height) {
        APP_DATA.Debug("VodViewActivity - videoLayoutSetting(width) : " + width);
        APP_DATA.Debug("VodViewActivity - videoLayoutSetting(height) : " + height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vod_VV.getLayoutParams();
        params.width = width;
        params.height = height;
        vod_VV.setLayoutParams(params);
    }

    /**
     * Returns 0 on xlarge screens or when the platform's status_bar_height dimen cannot be found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        boolean isXLargeScreen =
                (getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (!isXLargeScreen) {
            int resourceId =
                    getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public void goFinish() {
        APP_DATA.Debug("VodViewActivity - goFinish()");
        // Removing every pending message stops the tick, so no playinfo or chat call reaches the
        // WebView of a finishing activity.
        handler.removeCallbacksAndMessages(null);
        if (vod_VV != null) {
            vod_VV.stopPlayback();
        }
        // Clearing the shared video data is why onPrepared checks it for null.
        APP_DATA.getInstance().setVodData(null);
        APP_DATA.getInstance().setVodViewActivity(null);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        APP_DATA.Debug("VodViewActivity - onPause()");
        // Stops the tick while in the background, and onResume starts it again.
        handler.removeMessages(1000);
        if (vod_VV != null) {
            isVideoPaused = true;
            vod_VV.pause();
            currentVideoPosition = vod_VV.getCurrentPosition();
            APP_DATA.Debug("VodViewActivity - onPause(currentVideoPosition) : " + currentVideoPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        APP_DATA.Debug("VodViewActivity - onResume()");
        if (vod_VV != null) {
            APP_DATA.Debug("VodViewActivity - onResume(currentVideoPosition) : " + currentVideoPosition);
            // The seek resumes playback through onSeekComplete, since onPause set isVideoPaused.
            // On the first resume the position is 0 and the clip may still be preparing.
            vod_VV.seekTo(currentVideoPosition);
            // Removing the tick first ensures that only one self-rescheduling tick loop runs at a
            // time.
            handler.removeMessages(1000);
            handler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onBackPressed() {
        APP_DATA.Debug("VodViewActivity - onBackPressed()");
        // Back is forwarded to the page's backpress function instead of calling super, so the
        // activity stays open unless the page answers with a close command.
        chat_WV.loadUrl("javascript:backpress();");
    }
}
