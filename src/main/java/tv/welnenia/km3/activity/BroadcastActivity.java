/*
 * Runs the live-broadcast screen: a camera preview streamed by BroadcastView, with two WebViews
 * whose pages send commands to the app by navigating to wappcall URLs. onCreate asks
 * DataConnection for room info. The handler then builds a ChatConnection, makes the streamer and
 * face filter in init, and loads the start page once the room is made. The start page's livestart
 * request begins streaming, loads the live chat page into chat_WV and hides start_WV; after that,
 * isStart sends back presses to chat_WV. Chat messages reach the chat page through JavaScript
 * calls, and picked or cropped images return to the pages through the pending file-chooser
 * callbacks. Closing goes through exitChat, and the ROOM_BYE message clears the shared APP_DATA
 * state and finishes the activity.
 */
package tv.welnenia.km3.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.draviria.ui.KwControlView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kr.solsavel.player.widget.BroadcastView;

import org.json.JSONObject;

import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.RealPathUtil;
import tv.welnenia.km3.filter.KwTrackerWrapper;
import tv.welnenia.km3.filter.KwfaceFilter;
import tv.welnenia.km3.network.ChatConnection;
import tv.welnenia.km3.network.DataConnection;

/**
 * Both WebViews run page JavaScript, which is how the pages drive the camera, chat and upload
 * flows through wappcall URLs.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BroadcastActivity extends Activity {

    /**
     * Request code for the older file chooser path, which fills filePathCallbackNormal;
     * onActivityResult tells the flows apart by this value.
     */
    public final static int FILECHOOSER_NORMAL_REQ_CODE = 1;
    /**
     * Request code for the chooser started from onShowFileChooser; its result may go through the
     * image cropper before the page gets a URI.
     */
    public final static int FILECHOOSER_LOLLIPOP_REQ_CODE = 2;
    /**
     * Pending single-URI callback from the openFileChooser hooks; onActivityResult delivers to it
     * and then clears it.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    /**
     * Pending URI-array callback from onShowFileChooser; only one is kept, so a new chooser first
     * answers the old one with null.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * URI handed to the page when a result arrives with request code 9002; the result intent
     * itself is not read in that case.
     */
    Uri mImageCaptureUri;

    BroadcastView broadcastView;
    WebView start_WV = null;
    WebView chat_WV = null;
    InputMethodManager imm;

    /**
     * Set once livestart begins streaming; before that, a mute tap only shows a notice and back
     * presses go to start_WV.
     */
    boolean isStart      = false;
    /**
     * While true, button, close and livestart requests from the pages are dropped; the handler
     * clears it on message 8018.
     */
    boolean isReady      = false;
    int rtc_userKey      = 0;
    /**
     * Camera state sent to the page as the camera button state: starts at 1 and flips between 1
     * and 0 on each switch.
     */
    int isCameraType     = 1;
    /**
     * Button states of 0 or 1, sent to the page by mute, effect and flash through setButtonState.
     */
    int isMute           = 0;
    int isEffect         = 0;
    int isFlash          = 0;
    /**
     * Set at the end of makeRtmpStreamer; until then, button and livestart requests are dropped
     * because broadcastView is not ready.
     */
    boolean isInit       = false;

    /**
     * Frame that onCreate sizes to the stream's aspect ratio.
     */
    FrameLayout sBack_FL;
    TextureView previewView;
    int        reConnectSec = 1;

    /**
     * Button type ids: the same numbers arrive as idx values in buttonAction and go back to the
     * page as the first argument of callButton.
     */
    private static final int BUTTON_TYPE_CAMERA = 1;
    private static final int BUTTON_TYPE_SOUND = 2;
    private static final int BUTTON_TYPE_EFFECT = 3;
    private static final int BUTTON_TYPE_FLASH = 4;

    /**
     * Face filter and tracker are made together in makeRtmpStreamer, and the filter holds the
     * tracker; lifecycle methods forward to the tracker only once it exists.
     */
    private KwfaceFilter mKwfaceFilter;
    private KwTrackerWrapper kwTrackerWrapper;
    private KwControlView kwControlView;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            APP_DATA.Debug("BroadcastActivity - handler(msg.what) : " + msg.what);
            // Room info has arrived. The chat connection is stored in APP_DATA before init runs,
            // because makeRtmpStreamer's failure path and the close handlers read it from there.
            if (msg.what == APP_DATA.ROOM_MAKE_INFO) {
                APP_DATA.Debug("BroadcastActivity - handler(APP_DATA.ROOM_MAKE_INFO)");
                ChatConnection chatConnection = new ChatConnection(BroadcastActivity.this, handler);
                APP_DATA.getInstance().setCurrentChat(chatConnection);
                chatConnection.makeBroadCast();
                init();
            } else if (msg.what == APP_DATA.ROOM_MAKE) {
                APP_DATA.Debug("BroadcastActivity - handler(APP_DATA.ROOM_MAKE)");
                if(isFinish){
                    // the streamer was refused while the socket was still connecting: leave now, ROOM_BYE ends the screen
                    APP_DATA.getInstance().getChatConnection().exitChat();
                } else if(msg.arg1 == 1){
                    // The start page is loaded only now, so its requests can rely on the chat
                    // connection and on the streamer made in init.
                    start_WV.loadUrl(APP_DATA.getInstance().getBroadcastStarturl(APP_DATA.getInstance().getBroadcastData().chatKey, APP_DATA.getInstance().userKey));
                } else {
                    String error = (String) msg.obj;
                    if(error != null && error.length() > 0) {
                        Toast.makeText(BroadcastActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                    // Shared room state is cleared before finishing so other screens do not see a
                    // half-made broadcast; result 0 goes back to the caller.
                    APP_DATA.getInstance().setCurrentChat(null);
                    APP_DATA.getInstance().setBroadcastData(null);
                    setResult(0);
                    finish();
                }
            } else if (msg.what == APP_DATA.ROOM_BYE) {
                APP_DATA.Debug("BroadcastActivity - handler(APP_DATA.ROOM_BYE)");
                APP_DATA.getInstance().setCurrentChat(null);
                APP_DATA.getInstance().setBroadcastData(null);
                setResult(0);
                finish();
            } else if(msg.what == 8018){

                // Marks the chat as started and lifts the isReady lock, so page requests are
                // handled again.
                isChatStart  = true;
                isReady      = false;
            } else if (msg.what == 8017) {
                // A chat message as JSON, forwarded to the chat page by setMessage.
                JSONObject msgData = (JSONObject)msg.obj;
                setMessage(msgData);

            } else if (msg.what == EVENT_START_PREVIEW) {

                APP_DATA.Debug("BroadcastActivity - handler(EVENT_START_PREVIEW)");
                // Posted from onInfo once the camera is ready. chatViewSetting runs again so the
                // chat page's clients are in place after the preview starts, and the camera-switch
                // lock is released.
                isPreViewStart = true;
                isChangeCamera = false;
                chatViewSetting();
            }

        }
    };
    /**
     * Handler code for camera init done; it is local to this activity's handler, which also
     * receives the APP_DATA codes.
     */
    public static final int EVENT_START_PREVIEW = 1;

    /**
     * isFinish is set when closing starts; while it is set, a repeat close tap is ignored and a
     * late ROOM_MAKE leaves the chat instead of loading the page. isChangeCamera blocks camera and
     * flash taps during a switch.
     */
    boolean isPreViewStart = false;
    boolean isChangeCamera = false;
    boolean isFinish       = false;
    boolean isChatStart    = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        APP_DATA.Debug("MainActivity - onActivityResult(resultCode) : " + resultCode);
        APP_DATA.Debug("MainActivity - onActivityResult(requestCode) : " + requestCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
                if (filePathCallbackNormal == null) return;
                Uri result = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    // The picked content URI is turned into a file: URI built from its real path;
                    // a null result falls back to the ClipData items below.
                    result = getAbsoluteResultUri(intent.getData());

                }

                if (result != null) {
                    filePathCallbackNormal.onReceiveValue(result);
                } else {

                    ClipData cd = intent.getClipData();

                    for (int i = 0; i < cd.getItemCount(); i++) {

                        ClipData.Item item = cd.getItemAt(i);

                        // Each item is delivered on its own, since this callback takes one URI at
                        // a time.
                        filePathCallbackNormal.onReceiveValue(getAbsoluteResultUri(item.getUri()));

                    }
                }
                filePathCallbackNormal = null;
            } else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {

                if (filePathCallbackLollipop == null) return;

                // Makes the folder if it is missing; mkdir creates only the last level, so the
                // parent folders must already exist.
                File dir = new File(APP_DATA.SDCARD + "/android/data/tv.k_l.rnxtv/");
                if (dir.exists() == false) {
                    dir.mkdir();
                }

                // Crop aspect as width to height; 0 to 0 means no crop.
                int sw = 1;
                int sh = 1;
                Uri contentUri = intent.getData();
                APP_DATA.Debug("MainActivity - onActivityResult(contentUri) : " + contentUri);

                // A video picked for vodUpload needs no crop and goes straight to the page.
                if (fileType.contains("video") && photoType.contains("vodUpload")) {

                    Uri[] tempUris = {contentUri};
                    filePathCallbackLollipop.onReceiveValue(tempUris);
                    filePathCallbackLollipop = null;
                } else {
                    // The page kind picks the aspect: liveform and the default case follow
                    // broadcastType from setview, picChange is square, and vodUpload follows
                    // photoScreenType. Each type string maps 1 to 16:9, 2 to 9:16, 3 to 1:1 and
                    // anything else to no crop. The contains checks run in this order, so a
                    // photoType holding both liveform and vodUpload takes the liveform branch.
                    if (photoType.contains("liveform")) {
                        if (broadcastType.equals("1")) {
                            sw = 16;
                            sh = 9;
                        } else if (broadcastType.equals("2")) {
                            sw = 9;
                            sh = 16;
                        } else if (broadcastType.equals("3")) {
                            sw = 1;
                            sh = 1;
                        } else {
                            sw = 0;
                            sh = 0;
                        }
                    } else if (photoType.contains("picChange")) {
                        sw = 1;
                        sh = 1;
                    } else if (photoType.contains("vodUpload")) {
                        if (photoScreenType.equals("1")) {
                            sw = 16;
                            sh = 9;
                        } else if (photoScreenType.equals("2")) {
                            sw = 9;
                            sh = 16;
                        } else if (photoScreenType.equals("3")) {
                            sw = 1;
                            sh = 1;
                        } else {
                            sw = 0;
                            sh = 0;
                        }
                    } else {
                        if (broadcastType.equals("1")) {
                            sw = 16;
                            sh = 9;
                        } else if (broadcastType.equals("2")) {
                            sw = 9;
                            sh = 16;
                        } else if (broadcastType.equals("3")) {
                            sw = 1;
                            sh = 1;
                        } else {
                            sw = 0;
                            sh = 0;
                        }
                    }

                    APP_DATA.Debug("MainActivity - onActivityResult(photoType) : " + photoType);
                    APP_DATA.Debug("MainActivity - onActivityResult(broadcastType) : " + broadcastType);
                    APP_DATA.Debug("MainActivity - onActivityResult(x) : " + sw);
                    APP_DATA.Debug("MainActivity - onActivityResult(y) : " + sh);

                    // With the default broadcastType of 1, the cropper opens fixed at 16:9, with
                    // rotation and flipping off. Its result returns here under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE, and only then is a URI delivered.
                    if (sw > 0 && sh > 0) {
                        CropImage.activity(contentUri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(sw, sh)
                                .setAllowRotation(false)
                                .setAllowFlipping(false)
                                .start(this);
                    } else {
                        // no aspect for this page: the picked image goes as it is
                        filePathCallbackLollipop.onReceiveValue(new Uri[] {contentUri});
                        filePathCallbackLollipop = null;
                    }
                }
            } else if (requestCode == 9002) {
                // The page gets mImageCaptureUri as it was set before the request.
                Uri[] tempUris = {mImageCaptureUri};
                filePathCallbackLollipop.onReceiveValue(tempUris);
                filePathCallbackLollipop = null;
                fileType = "";
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropper's output URI goes to the page, not the URI that was picked.
                CropImage.ActivityResult activityResult = CropImage.getActivityResult(intent);
                Uri imgUri = activityResult.getUri();

                Uri[] tempUris = {imgUri};
                filePathCallbackLollipop.onReceiveValue(tempUris);
                filePathCallbackLollipop = null;
                fileType = "";
            }
        } else {
            // On cancel or failure, the pending callback gets null, so the page's file input is
            // released and a later chooser can open.
            if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE || requestCode == 9002 || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
                fileType = "";
            } else {
                // Only the cropper's error result code is handled here: its exception is logged
                // and the callback is released with null.
                if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    CropImage.ActivityResult activityResult = CropImage.getActivityResult(intent);
                    Exception error = activityResult.getError();
                    APP_DATA.Debug("MainActivity - onActivityResult(CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) : " + error);
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                    fileType = "";
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        APP_DATA.Debug("BroadcastActivity - onBackPressed(PACKAGE_NAME) : tv.k_l.rnxtv");

        WebView webView = isStart   ? chat_WV : start_WV;

        // the start page is made once the room info has come
        if (webView != null) {
            webView.loadUrl("javascript:backpress();");
        }


    }

    /**
     * Builds a file: URI from the path RealPathUtil finds for a content URI. A null input gives
     * null, which sends the caller to its ClipData fallback.
     */
    private Uri getAbsoluteResultUri(Uri resultUri) {

        Uri absoluteUri = null;

        if (resultUri != null) {
            absoluteUri = Uri.parse("file:" + RealPathUtil.getRealPath(this, resultUri));
        }
        return absoluteUri;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        APP_DATA.Debug("BroadcastActivity - onConfigurationChanged()");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for the whole broadcast.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A screenType of 1 is a landscape broadcast; it also picks the 16:9 frame below, and any
        // other value uses the 9:16 portrait frame.
        if(APP_DATA.getInstance().getBroadcastData().screenType == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_broadcast);

        chat_WV   = (WebView) findViewById(R.id.chat_WV);
        previewView  = (TextureView) findViewById(R.id.camera_preview);

        sBack_FL = (FrameLayout) findViewById(R.id.surfaceBack_FL);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sBack_FL.getLayoutParams();

        int w = 0;

        // In landscape the frame width comes from deviceHeight, so 1920 gives a 1920 by 1080
        // frame; in portrait a deviceWidth of 1080 gives 1080 by 1920. Integer division rounds
        // down, so a width of 1000 gives a height of 1777.
        if(APP_DATA.getInstance().getBroadcastData().screenType == 1){
            w = APP_DATA.getInstance().deviceHeight;
            params.width = w;
            params.height = w * 9 / 16;
        } else {
            w = APP_DATA.getInstance().deviceWidth;
            params.width = w;
            params.height = w * 16 / 9;
        }

        sBack_FL.setLayoutParams(params);

        APP_DATA.Debug("BroadcastActivity - onCreate()");

        // Starts the setup chain: the room info reply comes back to handler as ROOM_MAKE_INFO,
        // which runs init.
        DataConnection.makeInfo(handler);
    }

    @Override
    protected void onDestroy() {
        // Releases the tracker, the streamer view and the chat page, each only if it was made,
        // since the activity can end before init has run.
        APP_DATA.Debug("BroadcastActivity - onDestroy()------------------------------------------");

        if(kwTrackerWrapper !=null){
            kwTrackerWrapper.onDestroy(this);
        }

        if (null != broadcastView) {
            broadcastView.release();
        }


        if(chat_WV != null){
            chat_WV.destroy();
        }


        // Clears the shared room host so the next broadcast does not start with it.
        APP_DATA.getInstance().ROOM_MAKE_HOST = "";

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The tracker and the streamer pause here and resume in onResume, each only once
        // makeRtmpStreamer has made it.
        APP_DATA.Debug("BroadcastActivity - onPause()");

        super.onPause();

        if(kwTrackerWrapper !=null){
            kwTrackerWrapper.onPause(this);
        }

        if (null != broadcastView) {
            broadcastView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        APP_DATA.Debug("BroadcastActivity - onResume()");

        if(kwTrackerWrapper !=null){
            kwTrackerWrapper.onResume(this);
        }

        if (null != broadcastView) {
            broadcastView.resume();
        }



    }


    private void buttonAction(String url){
        if (url.contains("idx=")) {
            String[] splitValues = url.split("idx=");
            if (splitValues.length > 1) {
                if(splitValues[1].equals("1")){
                    // A tap that comes while a switch is still marked in progress is dropped.
                    if(isChangeCamera){
                        return;
                    }

                    isChangeCamera = true;

                    // The face filter's mirror follows the new state: off when isCameraType
                    // becomes 0, on when it returns to 1. The return to 1 also resets the flash
                    // state to 0.
                    broadcastView.onSwitchCamera();
                    if(isCameraType == 1){
                        isCameraType = 0;
                        mKwfaceFilter.setMirror(false);
                    } else {
                        mKwfaceFilter.setMirror(true);
                        isCameraType = 1;

                        isFlash = 0;

                    }
                    isChangeCamera = false;
                    cameraChange();
                } else if(splitValues[1].equals("2")){
                    // Muting is offered only once live; before isStart, the tap only shows a
                    // notice.
                    if(!isStart){
                        startMSG();
                    } else {
                        // Currently muted means the tap unmutes, so the state sent is 0; unmuted
                        // gives 1.
                        if(broadcastView.isMute()){
                            isMute    = 0;
                        } else {
                            isMute    = 1;
                        }
                        broadcastView.muteButton();
                        mute();
                    }
                } else if(splitValues[1].equals("3")){
                    // Effect on now means the tap turns it off, so the state sent is 0.
                    if(broadcastView.getFilter()){
                        isEffect = 0;
                    } else {
                        isEffect = 1;
                    }
                    broadcastView.setFilter();
                    effect();
                } else if(splitValues[1].equals("4")){
                    // Flash taps are also dropped during a camera switch.
                    if(isChangeCamera){
                        return;
                    }
                    if(broadcastView.isFlash()){
                        isFlash = 0;
                    } else {
                        isFlash   = 1;
                    }
                    broadcastView.flashButton();
                    flash();
                }
            }
        }
    }

    /**
     * Configures chat_WV and installs its two clients. It runs from makeRtmpStreamer and again
     * when the preview starts, and each call replaces the clients set before.
     */
    private void chatViewSetting(){
        APP_DATA.Debug("BroadcastActivity - chatViewSetting()");

        chat_WV.getSettings().setJavaScriptEnabled(true);
        chat_WV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        chat_WV.setHorizontalScrollBarEnabled(false);
        chat_WV.setVerticalScrollBarEnabled(false);
        // Transparent, so whatever lies under the page in the layout shows through.
        chat_WV.setBackgroundColor(Color.TRANSPARENT);
        chat_WV.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        if(Build.VERSION.SDK_INT > 14){
            // Fixes text at 100 percent, so the system font size does not change the page layout.
            chat_WV.getSettings().setTextZoom(100);
        }

        // This setting is static and applies to every WebView in the app process.
        chat_WV.setWebContentsDebuggingEnabled(true);
        APP_DATA.getInstance().setUserAgent(this, chat_WV.getSettings());

        chat_WV.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url,
                    String message, final JsResult result) {

                APP_DATA.Debug("BroadcastActivity - onJsAlert(url) : " + url);
                APP_DATA.Debug("BroadcastActivity - onJsAlert(message) : " + message);
                // Returning true means the app shows the dialog, so the page's script waits for
                // result.confirm. The dialog cannot be cancelled, so the only way out is its
                // button, which answers the page.
                new AlertDialog.Builder(BroadcastActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            };
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }
            @Override

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                APP_DATA.Debug("BroadcastActivity - onJsConfirm");
                // YES and NO map to confirm and cancel, which the page's confirm() call sees as
                // true and false.
                new AlertDialog.Builder(BroadcastActivity.this)
                        .setMessage(message)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // The openFileChooser methods override nothing; older WebView versions call them by
            // name, so they must stay public with these exact signatures.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) { // Android 3.0 미만
                APP_DATA.Debug("BroadcastActivity - openFileChooser(3.0 <)");
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) { // Android 3.0+
                APP_DATA.Debug("BroadcastActivity - openFileChooser(3.0+)");
                // Keeps the callback for onActivityResult; the chooser accepts any file type.
                filePathCallbackNormal = uploadMsg;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_NORMAL_REQ_CODE);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) { // Android 4.1+
                APP_DATA.Debug("BroadcastActivity - openFileChooser(4.1+)");
                openFileChooser(uploadMsg, acceptType);
            }

            // Any earlier pending callback is answered with null first, since WebView waits for an
            // answer to each request and only one is kept here.
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> _filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) { // Android 5.0+

                APP_DATA.Debug("BroadcastActivity - onShowFileChooser(5.0+)");

                if (filePathCallbackLollipop != null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                }
                filePathCallbackLollipop = _filePathCallback;

                APP_DATA.Debug("BroadcastActivity - onShowFileChooser(5.0+)_photoType : "+photoType);
                APP_DATA.Debug("BroadcastActivity - onShowFileChooser(5.0+)_fileType : "+fileType);


                Intent i = new Intent(android.content.Intent.ACTION_PICK);
                String dataType = "image/*";

                // Videos are offered only when the page is vodUpload and fileType contains video;
                // everything else picks images.
                if(photoType.contains("vodUpload") && fileType.contains("video") && photoType.contains("vodUpload")){
                    dataType = "video/*";
                }

                i.setType(dataType);

                // The pick returns through onActivityResult, which may crop before answering the
                // callback.
                startActivityForResult(i, FILECHOOSER_LOLLIPOP_REQ_CODE);

                return true;

            }
        });
        chat_WV.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        chat_WV.setWebViewClient(new WebViewClient() {

            // Intercepts every navigation. A wappcall URL is an app command chosen by the first
            // matching substring, in the order talk, button, close, sns, mask, filter, so a URL
            // holding two keywords runs only the first. Any other URL loads in this same view.
            // Every path returns true.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                APP_DATA.Debug("BroadcastActivity - shouldOverrideUrlLoading(url)_chat_WV : " + url);

                if (url.startsWith("wappcall")) {
                    if (url.contains("talk")) {
                        if (url.contains("msg=")) {
                            // Sends the URL-decoded text after msg= as a chat message;
                            // msg=hi%20there sends hi there.
                            String[] splitValues = url.split("msg=");
                            try {
                                String msg = URLDecoder.decode(splitValues[1], "UTF-8");
                                APP_DATA.getInstance().getChatConnection().sendMSG(msg);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (url.contains("button")) {

                        // Buttons wait for isInit and are dropped while isReady holds.
                        if(!isInit){
                            return true;
                        }

                        if(isReady){
                            return true;
                        }

                        buttonAction(url);
                    } else if (url.contains("close")) {

                        // Before streaming, with no chat connection, the activity ends at once;
                        // with a connection, a second close while isFinish is set is ignored.
                        // Otherwise the preview stops and exitChat is sent, and the ROOM_BYE
                        // branch of handler finishes the screen.
                        if(isReady){
                            return true;
                        }

                        if(!isStart){

                            if(APP_DATA.getInstance().getChatConnection() == null){
                                APP_DATA.getInstance().setBroadcastData(null);
                                setResult(0);
                                finish();
                                return true;
                            } else {
                                if(isFinish){
                                    return true;
                                }
                            }
                        }

                        isFinish = true;
                        broadcastView.stopCameraPreview();

                        APP_DATA.getInstance().getChatConnection().exitChat();

                    } else if (url.contains("button")) {
                        if(!isInit){
                            return true;
                        }

                        if(isReady){
                            return true;
                        }

                        buttonAction(url);
                    } else if (url.contains("sns")) {

                        // Shares the decoded text after msg= through APP_DATA.share; a URL without
                        // msg= does nothing.
                        String[] splitValues = url.split("msg=");
                        if (splitValues != null && splitValues.length > 1) {
                            try {
                                String msg = URLDecoder.decode(splitValues[1], "UTF-8");
                                APP_DATA.share(BroadcastActivity.this, msg);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (url.contains("mask")) {

                        // Opens the face effect panel of the control view made in
                        // makeRtmpStreamer; filter opens its filter panel.
                        kwControlView.effectShow();

                    } else if (url.contains("filter")) {

                        kwControlView.filterShow();

                    }
                } else {

                    // Ordinary links stay inside this view instead of going to an outside browser.
                    view.loadUrl(url);
                }

                return true;
            }
        });
    }

    /**
     * Ends according to state: once live, only the stream stops; before that, the chat is left if
     * a connection exists.
     */
    private void endBroadcast(){
        APP_DATA.Debug("BroadcastActivity - endBroadcast()");
        isChatStart = false;
        if(isStart){
            APP_DATA.Debug("BroadcastActivity - endBroadcast(isStart)");
            broadcastView.stopStreaming();
        } else {
            APP_DATA.Debug("BroadcastActivity - endBroadcast(!isStart)");
            if(APP_DATA.getInstance().getChatConnection() != null){
                APP_DATA.getInstance().getChatConnection().exitChat();
            }
        }
    }

    /**
     * Creates the streaming view and everything that depends on it. The order matters: the
     * streamer must exist before the tracker reads its camera facing and before the face filter
     * takes its GL render and camera capture. If the view cannot be created, the chat is exited
     * and the method returns early, leaving isInit false so page buttons stay ignored.
     */
    private void makeRtmpStreamer() {
        try {

            broadcastView = new BroadcastView(this);


        } catch (Exception e) {
            isFinish = true;
            if(broadcastView != null){
                broadcastView.stopCameraPreview();
            }
            APP_DATA.getInstance().getChatConnection().exitChat();
            e.printStackTrace();
            return;
        }

        // Video size, frame rate, bit rates, screen type and key frame setting all come from the
        // broadcast data fetched for this room; the preview draws into previewView.
        broadcastView.init(previewView,
                APP_DATA.getInstance().getBroadcastData().videoWidth,
                APP_DATA.getInstance().getBroadcastData().videoHeight,
                APP_DATA.getInstance().getBroadcastData().fps,
                APP_DATA.getInstance().getBroadcastData().baseBitRate,
                APP_DATA.getInstance().getBroadcastData().maxBitRate,
                APP_DATA.getInstance().getBroadcastData().minBitRate,
                APP_DATA.getInstance().getBroadcastData().audioBitRate,
                APP_DATA.getInstance().getBroadcastData().screenType,
                APP_DATA.getInstance().getBroadcastData().keyFrame);

        kwTrackerWrapper = new KwTrackerWrapper(this,broadcastView.getStreamer().getCameraCapture().getCameraFacing(),APP_DATA.getInstance().getBroadcastData().screenType);
        kwTrackerWrapper.onCreate(this);

        mKwfaceFilter = new KwfaceFilter(this, broadcastView.getStreamer().getGLRender(),broadcastView.getStreamer().getCameraCapture());
        mKwfaceFilter.setKwTrackerWrapper(kwTrackerWrapper);

        // The control view's events go through the tracker. Closing hides the panel, and choosing
        // a sticker resumes the tracker and puts the face filter on the streamer.
        kwControlView = (KwControlView) findViewById(R.id.camera_control_view);
        kwControlView.setOnEventListener(kwTrackerWrapper.initUIEventListener(new KwTrackerWrapper.UIClickListener() {
            @Override
            public void onCloseCtrolView() {
                APP_DATA.Debug("BroadcastActivity - KwControlView(onCloseCtrolView)");
                kwControlView.setVisibility(View.GONE);
            }

            @Override
            public void onSetSticker() {
                APP_DATA.Debug("BroadcastActivity - KwControlView(onSetSticker)");
                if(kwTrackerWrapper!=null) {
                    kwTrackerWrapper.onResume(BroadcastActivity.this);
                }

                broadcastView.getStreamer().getImgTexFilterMgt().setFilter(mKwfaceFilter);
            }


            @Override
            public void onSwitchCamera() {
                APP_DATA.Debug("BroadcastActivity - KwControlView(onSwitchCamera)");
            }

            @Override
            public void onTakeShutter() {
                APP_DATA.Debug("BroadcastActivity - KwControlView(onTakeShutter)");
            }
        }));

        broadcastView.setOnErrorListener(new BroadcastView.OnErrorListener() {

            // Every error first resets the streamer's image filter, and then the code is only
            // logged; nothing here stops the stream or closes the screen.
            @Override
            public void onError(int what, int msg1, int msg2) {

                // 0 disables the beauty filter
                broadcastView.getStreamer().getImgTexFilterMgt().setFilter(broadcastView.getStreamer().getGLRender(), 0);


                switch (what) {
                    case -1009:
                        APP_DATA.Debug("BroadcastActivity - onError(KSY_STREAMER_ERROR_DNS_PARSE_FAILED)");
                        break;
                    case -1007:
                        APP_DATA.Debug("BroadcastActivity - onError(KSY_STREAMER_ERROR_CONNECT_BREAKED)");
                        break;
                    case -1011:
                        APP_DATA.Debug("BroadcastActivity - onError(KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN)");
                        break;
                    default:
                        APP_DATA.Debug("BroadcastActivity - onError(what) : "+what);
                        break;
                }
            }
        });
        broadcastView.setOnInfoListener(new BroadcastView.OnInfoListener() {
            @Override
            public void onInfo(int what, int msg1, int msg2) {
                // Only 1000 changes state: it posts EVENT_START_PREVIEW so the follow-up runs on
                // the handler's thread. 3001 shows a slow-network notice, and other codes are only
                // logged.
                switch (what) {
                    case 1000:
                        APP_DATA.Debug("BroadcastActivity - onInfo(KSY_STREAMER_CAMERA_INIT_DONE)");
                        handler.sendEmptyMessage(EVENT_START_PREVIEW);
                        break;
                    case 0:
                        APP_DATA.Debug("BroadcastActivity - onInfo(KSY_STREAMER_OPEN_STREAM_SUCCESS)");
                        break;
                    case 1:
                        APP_DATA.Debug("BroadcastActivity - onInfo(KSY_STREAMER_OPEN_FILE_SUCCESS)");
                        break;
                    case 2:
                        APP_DATA.Debug("BroadcastActivity - onInfo(KSY_STREAMER_FILE_RECORD_STOPPED)");
                        break;
                    case 3001:
                        APP_DATA.Debug("BroadcastActivity - onInfo(KSY_STREAMER_FRAME_SEND_SLOW)");

                        Toast.makeText(BroadcastActivity.this,"Network not good!",Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        APP_DATA.Debug("BroadcastActivity - onInfo(what) : "+what);
                        break;
                }

            }
        });

        // The chat page is set up and isInit is raised only after everything above exists, since
        // button requests use it.
        chatViewSetting();
        isInit = true;
    }

    private void startMSG(){

        Toast.makeText(this,"방송시작 후 이용 가능 합니다.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks before ending. Confirming follows the same path as a close request: mark isFinish, stop
     * the preview and exit the chat. Cancelling does nothing.
     */
    private void finishMSG(){

        new AlertDialog.Builder(this)
                .setMessage("방송을 종료 하시겠습니까?")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        isFinish = true;
                        broadcastView.stopCameraPreview();

                        APP_DATA.getInstance().getChatConnection().exitChat();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();

    }

    /**
     * Each of these four methods sends one button's current state to the chat page.
     */
    private void mute(){
        setButtonState(BUTTON_TYPE_SOUND, isMute);
    }

    private void effect(){
        setButtonState(BUTTON_TYPE_EFFECT, isEffect);
    }

    private void cameraChange(){
        setButtonState(BUTTON_TYPE_CAMERA, isCameraType);
    }

    private void flash(){
        setButtonState(BUTTON_TYPE_FLASH, isFlash);
    }

    /**
     * Runs once room info has come. It makes the streamer first, then sets up start_WV the same
     * way as chat_WV but with its own command set. The page itself is loaded later, by the
     * ROOM_MAKE branch.
     */
    private void init(){

        APP_DATA.Debug("BroadcastActivity - init()");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        makeRtmpStreamer();

        start_WV  = (WebView) findViewById(R.id.start_WV);
        start_WV.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        start_WV.getSettings().setJavaScriptEnabled(true);
        start_WV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        start_WV.setHorizontalScrollBarEnabled(false);
        start_WV.setVerticalScrollBarEnabled(false);
        start_WV.setBackgroundColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT > 14){
            start_WV.getSettings().setTextZoom(100);
        }

        start_WV.setWebContentsDebuggingEnabled(true);
        APP_DATA.getInstance().setUserAgent(this, start_WV.getSettings());

        start_WV.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        start_WV.setWebViewClient(new WebViewClient() {

            // Same dispatch as chat_WV with two more commands; the order is talk, button, close,
            // sns, livestart, setview, mask, filter.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                APP_DATA.Debug("BroadcastActivity - shouldOverrideUrlLoading(url)_start_WV : " + url);

                if (url.startsWith("wappcall")) {
                    if (url.contains("talk")) {
                        if (url.contains("msg=")) {
                            String[] splitValues = url.split("msg=");
                            try {
                                String msg = URLDecoder.decode(splitValues[1], "UTF-8");
                                APP_DATA.getInstance().getChatConnection().sendMSG(msg);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (url.contains("button")) {

                        if(!isInit){
                            return true;
                        }

                        if(isReady){
                            return true;
                        }

                        buttonAction(url);
                    } else if (url.contains("close")) {

                        // Here close first tells the room that the user left, even when isReady
                        // then drops the rest of the request.
                        if (APP_DATA.getInstance().getChatConnection() != null) {
                            APP_DATA.getInstance().getChatConnection().roomOut();
                        }

                        if(isReady){
                            return true;
                        }

                        if(!isStart){

                            if(APP_DATA.getInstance().getChatConnection() == null){
                                APP_DATA.getInstance().setBroadcastData(null);
                                setResult(0);
                                finish();
                                return true;
                            } else {
                                if(isFinish){
                                    return true;
                                }
                            }
                        }

                        isFinish = true;
                        broadcastView.stopCameraPreview();

                        APP_DATA.getInstance().getChatConnection().exitChat();

                    } else if (url.contains("sns")) {

                        String[] splitValues = url.split("msg=");
                        if (splitValues != null && splitValues.length > 1) {
                            try {
                                String msg = URLDecoder.decode(splitValues[1], "UTF-8");
                                APP_DATA.share(BroadcastActivity.this, msg);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if(url.contains("livestart")){

                        if(!isInit){
                            return true;
                        }

                        APP_DATA.Debug("BroadcastActivity - shouldOverrideUrlLoading(isStart) : " + isStart);
                        APP_DATA.Debug("BroadcastActivity - shouldOverrideUrlLoading(isReady) : " + isReady);

                        if(isReady){
                            return true;
                        }

                        broadcastView.setURL(APP_DATA.getInstance().getBroadcastData().liveURL);
                        broadcastView.startStreaming();
                        chat_WV.loadUrl(APP_DATA.getInstance().getLiveChatURL(APP_DATA.getInstance().getBroadcastData().chatKey, APP_DATA.getInstance().userKey));
                        APP_DATA.getInstance().getMainActivity().makeRoom(Integer.parseInt(APP_DATA.getInstance().getBroadcastData().chatKey));

                        isStart  = true;

                        start_WV.setVisibility(View.GONE);

                    } else if(url.contains("setview")){

                        // Stores the decoded text after type= as broadcastType, which later picks
                        // the crop aspect; for example, 2 gives 9:16.
                        String[] splitValues = url.split("type=");
                        if (splitValues != null && splitValues.length > 1) {
                            try {
                                broadcastType = URLDecoder.decode(splitValues[1], "UTF-8");

                                APP_DATA.Debug("BroadcastActivity - shouldOverrideUrlLoading(setview)_type : "+ broadcastType);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (url.contains("mask")) {

                        kwControlView.effectShow();

                    } else if (url.contains("filter")) {

                        kwControlView.filterShow();

                    }
                } else {

                    view.loadUrl(url);
                }

                return true;

            }
        });
        // Same dialog and file chooser handling as the chat page's client, plus console and
        // new-window hooks that only log or defer to the default behaviour.
        start_WV.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, final JsResult result) {

                APP_DATA.Debug("BroadcastActivity - onJsAlert(url) : "+url);
                APP_DATA.Debug("BroadcastActivity - onJsAlert(message) : "+message);

                new AlertDialog.Builder(BroadcastActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            };
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }
            @Override

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                APP_DATA.Debug("BroadcastActivity - onJsConfirm");
                new AlertDialog.Builder(BroadcastActivity.this)
                        .setMessage(message)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                APP_DATA.Debug("BroadcastActivity - onCreateWindow(resultMsg) : " + resultMsg.what);
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }



            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) { // Android 3.0 미만
                APP_DATA.Debug("BroadcastActivity - openFileChooser(3.0 <)");
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) { // Android 3.0+
                APP_DATA.Debug("BroadcastActivity - openFileChooser(3.0+)");
                filePathCallbackNormal = uploadMsg;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_NORMAL_REQ_CODE);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) { // Android 4.1+
                APP_DATA.Debug("BroadcastActivity - openFileChooser(4.1+)");
                openFileChooser(uploadMsg, acceptType);
            }

            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> _filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) { // Android 5.0+

                APP_DATA.Debug("BroadcastActivity - onShowFileChooser(5.0+)");

                if (filePathCallbackLollipop != null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                }
                filePathCallbackLollipop = _filePathCallback;

                APP_DATA.Debug("BroadcastActivity - onShowFileChooser(5.0+)_photoType : "+photoType);
                APP_DATA.Debug("BroadcastActivity - onShowFileChooser(5.0+)_fileType : "+fileType);


                Intent i = new Intent(android.content.Intent.ACTION_PICK);
                String dataType = "image/*";

                if(photoType.contains("vodUpload") && fileType.contains("video") && photoType.contains("vodUpload")){
                    dataType = "video/*";
                }

                i.setType(dataType);

                startActivityForResult(i, FILECHOOSER_LOLLIPOP_REQ_CODE);

                return true;

            }
        });

    }

    /**
     * Pushes a chat JSON object into the chat page by calling its callMsg function with the JSON
     * inside a single-quoted string.
     */
    private void setMessage(final JSONObject data){
        String msg = data.toString();
        APP_DATA.Debug("BroadcastActivity - setMessage(msg) : " + msg);
        if(chat_WV != null){
            APP_DATA.Debug("BroadcastActivity - setMessage(msg)_1 : " + msg);
            // escape for embedding in a single-quoted JavaScript string
            msg = msg.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are doubled before quotes are escaped; in the other order, the
            // backslashes just added would be doubled too. For example, {"t":"it's"} becomes
            // {"t":"it\'s"}.
            APP_DATA.Debug("LiveViewActivity - setMessage(msg)_2 : "+msg);
            chat_WV.loadUrl("javascript:callMsg('" + msg + "')");
        }
    }

    /**
     * Values the pages set, read by the chooser and crop code: broadcastType comes from setview,
     * fileType is reset to empty after each delivered pick, and photoType and photoScreenType pick
     * the crop case.
     */
    String broadcastType = "1";
    String photoType     = "";
    String photoScreenType = "2";
    String fileType       = "";

    /**
     * Calls the chat page's callButton with the button type and state; turning the flash on sends
     * callButton(4,1). It targets chat_WV even before streaming starts.
     */
    private void setButtonState(int type, int state) {

        APP_DATA.Debug("BroadcastActivity - setButtonState(type) : " + type);
        APP_DATA.Debug("BroadcastActivity - setButtonState(state) : " + state);

        chat_WV.loadUrl("javascript:callButton(" + type + "," + state+")");
    }
}
