/*
 * Hosts the app's main screen: a pager of WebViews built from the server-provided URL list, whose
 * center page also acts as a bridge to native code. Startup runs onCreate, permissionCheck and
 * init, and the INIT_INFO reply on the handler continues with mainURLCheck and initMainPage. Pages
 * reach native features by navigating to wappcall links, which WebClient parses into login,
 * playback, broadcast, file-pick and page-switch actions. Playback lookups go out through
 * DataConnection and come back on the handler, which opens the live or VOD screen. State is shared
 * through the APP_DATA singleton and the RNX_TV preferences, which also hold pending push clicks.
 */
package tv.welnenia.km3.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvedex.tracking.TrackManager;
import com.pelvedex.tracking.AdTracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.igaworks.adbrix.IgawAdbrix;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import kr.alinesoft.connect.ALineConnect;

import tv.welnenia.km3.BuildConfig;
import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.Adapter_Main;
import tv.welnenia.km3.data.BROADCAST_DATA;
import tv.welnenia.km3.data.RealPathUtil;
import tv.welnenia.km3.data.URL_DATA;
import tv.welnenia.km3.data.VIDEO_DATA;
import tv.welnenia.km3.login.KakaoLoginActivity;
import tv.welnenia.km3.login.NaverLogin;
import tv.welnenia.km3.network.DataConnection;
import tv.welnenia.km3.view.CustomViewPager;

/**
 * Single activity that owns the pager, the handler on which network replies and page-switch
 * requests arrive, and the file-chooser callbacks handed over by the center WebView; most fields
 * are shared between the web bridge, the handler and onActivityResult, so changing one usually
 * affects all three.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the openFileChooser path; its result is routed back to
     * filePathCallbackNormal.
     */
    public static final int FILECHOOSER_NORMAL_REQ_CODE = 1;
    /**
     * Request code for onShowFileChooser's gallery pick; the picked item either goes straight back
     * to the page or first passes through the crop screen.
     */
    public static final int FILECHOOSER_LOLLIPOP_REQ_CODE = 2;
    /**
     * Pending single-Uri callback from openFileChooser; set to null once a result has been
     * delivered.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    /**
     * Pending Uri-array callback from onShowFileChooser; the page's file input waits until it is
     * called with the chosen Uris or with null, and it is nulled after each answer so the next
     * chooser starts clean.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    /**
     * Preferences file RNX_TV holds USER_KEY, PUSH_TOKEN, DOMAIN, CENTER_URL, referrer and the
     * push-click fields PUSH_CLICK, PUSH_TYPE and PUSH_KEY; every write goes through this editor
     * with commit().
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Intro overlay, hidden when a page navigates to a viewUpdate or loadend link, or by
     * initMainPage when an init result URL is shown.
     */
    FrameLayout intro_FL;

    CustomViewPager pagerView;
    Adapter_Main adapterMain;

    EditText userKey_ET;
    /**
     * Set in onPause so the next onResume knows the app was in the background and calls
     * reopen_app() on the center page.
     */
    boolean isPause = false;

    Context context;
    File tempFile = null;

    /**
     * Set by shouldOverrideUrlLoading from the last URL containing liveform, picChange or
     * vodUpload; chooses the pick MIME type and the crop aspect ratio.
     */
    String photoType = "";
    /**
     * Aspect code for vodUpload images, taken from the viewtype value of a vodfile img link: 1
     * gives 16:9, 2 gives 9:16, 3 gives 1:1.
     */
    String photoScreenType = "2";
    /**
     * Either video or img from the last vodfile link; reset to empty after a camera or crop result
     * is delivered.
     */
    String fileType = "";
    /**
     * Aspect code set by setview links, mapped the same way as photoScreenType but used for
     * liveform and any page that is neither picChange nor vodUpload.
     */
    String broadcastType = "1";

    boolean isEnd = false;
    /**
     * 0 while no playback lookup is pending, 1 (live) or 2 (VOD) while one is in flight; play
     * links are ignored while it is nonzero and the handler sets it back to 0 after each reply.
     */
    int infoType = 0;

    /**
     * Main-thread handler registered with APP_DATA in onCreate and passed to DataConnection and
     * Adapter_Main; msg.what selects the branch and arg1, arg2 and obj carry the status, type and
     * text or URL.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // 8001 / 8002: live or vod info result
            if (msg.what == 8001 || msg.what == 8002) {
                APP_DATA.Debug("MainActivity - handleMessage(APP_DATA.HANDLER_MSG_VOD_INFO)_msg.arg1 : " + msg.arg1);
                APP_DATA.Debug("MainActivity - handleMessage(APP_DATA.HANDLER_MSG_VOD_INFO)_infoType : " + infoType);

                if (msg.arg1 == 1) {
                    // the screen follows the type the server gave (arg2), whatever link asked for the key
                    infoType = msg.arg2;
                    // Example: a push for a live key sets infoType 1, but a reply with arg2 2
                    // still opens VodViewActivity with request code 9000, whose return is handled
                    // in onActivityResult.
                    if (infoType == 1) {
                        startActivityForResult(new Intent(MainActivity.this, LiveViewActivity.class), 9001);
                    } else if (infoType == 2) {
                        startActivityForResult(new Intent(MainActivity.this, VodViewActivity.class), 9000);
                    }
                } else if (msg.arg1 == 3) {
                    // 3: the live has ended; VodInfo has set its VOD
                    startActivityForResult(new Intent(MainActivity.this, VodViewActivity.class), 9000);
                } else if (msg.obj != null) {
                    // 2 (converting) and errors carry a message for the user
                    Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }

                // Reset in every outcome, including errors, so the next play link is accepted
                // again; the stored push type and key are cleared so stale push data is not opened
                // later.
                infoType = 0;

                editor.putString("PUSH_TYPE", "");
                editor.putString("PUSH_KEY", "");
                editor.commit();
            } else if (msg.what == APP_DATA.INIT_INFO) {
                // init info result
                APP_DATA.Debug("MainActivity - handleMessage(INIT_INFO)_msg.arg1 : " + msg.arg1);

                // arg1 1 is success: a center URL is guaranteed first, because initMainPage and
                // mainWebInit look up the isType 1 entry.
                if (msg.arg1 == 1) {
                    mainURLCheck();
                    initMainPage();
                } else if (msg.arg1 == -1) {
                    Toast.makeText(MainActivity.this, "통신상태가 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
                    finish();
                    APP_DATA.requestKillProcess(MainActivity.this);
                } else {
                    // Other statuses may carry a message. With an init result URL, OK appends it
                    // as a center entry; it is then last in urls, and initMainPage keeps the last
                    // isType 1 match, so it becomes mainPosition. Without one, OK ends the app.
                    String errorMessage = (String) msg.obj;
                    if (errorMessage != null && errorMessage.length() > 0) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (APP_DATA.getInstance().initInfoResultURL != null && APP_DATA.getInstance().initInfoResultURL.length() > 0) {
                                            URL_DATA url_data = new URL_DATA();

                                            url_data.url = APP_DATA.getInstance().initInfoResultURL;
                                            url_data.isType = 1;

                                            APP_DATA.getInstance().urls.add(url_data);

                                            initMainPage();
                                        } else {
                                            finish();
                                            APP_DATA.requestKillProcess(MainActivity.this);
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        // No message attached: startup continues exactly as on success.
                        mainURLCheck();
                        initMainPage();
                    }
                }
            } else if (msg.what == 1003) {
                // switch the pager to the page of the given type and optionally load a url there
                int position = 0;

                // Finds the first entry whose isType equals arg1 (0 left, 1 center, 2 right); with
                // no match position stays 0. Example: urls typed [0, 1, 2] and arg1 2 select item
                // 2.
                for (int i = 0; i < APP_DATA.getInstance().urls.size(); i++) {
                    if (APP_DATA.getInstance().urls.get(i).isType == msg.arg1) {
                        position = i;
                        break;
                    }
                }

                pagerView.setCurrentItem(position);

                String url = (String) msg.obj;

                if (url != null && url.length() > 0) {
                    // The WebView is fetched with the type code arg1, not with the position found
                    // above.
                    adapterMain.getWV(msg.arg1).loadUrl(url);
                }
            } else if (msg.what == 9101) {
                // room join url
                String connectUrl = (String) msg.obj;
                APP_DATA.Debug("MainActivity - handleMessage(joinUrl) : " + connectUrl);
                // Each part is checked because the join URL can arrive before initMainPage has
                // created the adapter.
                if (adapterMain != null && adapterMain.getWV(1) != null && connectUrl != null && connectUrl.length() > 0) {
                    adapterMain.getWV(1).loadUrl(connectUrl);
                }
            }
        }
    };

    /**
     * Pager index of the center page; initMainPage sets it to the last entry whose isType is 1.
     */
    int mainPosition = 0;
    /**
     * Pager index of the selected page, kept current by the page-change listener; it starts at 1
     * and onBackPressed treats 1 as the center page.
     */
    private int currentPagePosition = 1;

    /**
     * Last URL finished in the center WebView; onBackPressed matches its host to choose between
     * history back, returning to the charge page and the page's own backpress().
     */
    String currentURL = "";

    /**
     * Values stored in PUSH_TYPE: 1 opens a live and 3 opens a VOD; goPushData ignores any other
     * value.
     */
    public static final String PUSH_TYPE_LIVE = "1";
    public static final String PUSH_TYPE_VOD = "3";
    /**
     * Delivered to filePathCallbackLollipop when request 9002 returns OK.
     */
    Uri mImageCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        APP_DATA.Debug("MainActivity - onCreate()");
        // Per-package setup by application id: one package moves the intro title to the top
        // centre, while ids containing realdoll start the tracking SDKs and create mNSWTracker,
        // which the joinok link uses later.
        if (BuildConfig.APPLICATION_ID.equals("tv.livek.brunch")) {
            ImageView intro_title_IV = (ImageView) findViewById(R.id.intro_title_IV);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)intro_title_IV.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            intro_title_IV.setLayoutParams(params);
        }
        else if(BuildConfig.APPLICATION_ID.contains("realdoll")) {
            IgawAdbrix.firstTimeExperience("START_APPLICATION");
            IgawAdbrix.retention("MainActivity");
            ALineConnect.initialize_cpe(this);
            mNSWTrackManager = TrackManager.getInstance();
            mNSWTracker = mNSWTrackManager.getTracker(this, "43731");
        }

        context = this;

        // Handed to APP_DATA before any request is sent, so other classes can post to this
        // activity.
        APP_DATA.getInstance().setMainHandler(handler);

        pref = this.getSharedPreferences("RNX_TV", Context.MODE_PRIVATE);
        editor = pref.edit();

        APP_DATA.getInstance().isDebug = isDebuggable();

        // A launch from a wappcall link starts the shared-VOD lookup right away, alongside the
        // normal startup below.
        if (getIntent() != null) {
            if (getIntent().getAction() != null) {
                if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                    shareViewStart(getIntent());
                }
            }
        }

        intro_FL = (FrameLayout) findViewById(R.id.intro_FL);

        // A stored USER_KEY of 0 means logged out; swiping is enabled only when userKey is greater
        // than 0.
        APP_DATA.getInstance().userKey = pref.getInt("USER_KEY", 0);
        APP_DATA.getInstance().PUSH_TOKEN = pref.getString("PUSH_TOKEN", "");

        // Display size in pixels is stored on APP_DATA for other screens before setInfo runs.
        getScreen();
        APP_DATA.getInstance().setInfo(this);

        APP_DATA.getInstance().setMainActivity(this);

        // init runs here only when every permission is already granted; otherwise it waits for
        // onRequestPermissionsResult.
        permissionCheck();

        APP_DATA.Debug("MainActivity - APP_DATA.PUSH_TOKEN : " + APP_DATA.getInstance().PUSH_TOKEN);
        APP_DATA.Debug("MainActivity - APP_DATA.DOMAIN : " + pref.getString("DOMAIN", ""));
        APP_DATA.Debug("MainActivity - APP_DATA.CENTER_URL : " + pref.getString("CENTER_URL", ""));
        APP_DATA.Debug("MainActivity - APP_DATA.referrer : " + pref.getString("referrer", ""));
    }

    /**
     * Below API 23 permissions are granted at install time, so init runs directly. From 23 on, if
     * any of the four is missing all four are requested together with code 200.
     */
    private void permissionCheck() {
        if (Build.VERSION.SDK_INT >= 23) {
            APP_DATA.Debug("MainActivity - (Manifest.permission.CAMERA)) : " + checkSelfPermission(Manifest.permission.CAMERA));
            APP_DATA.Debug("MainActivity - (Manifest.permission.RECORD_AUDIO)) : " + checkSelfPermission(Manifest.permission.RECORD_AUDIO));
            APP_DATA.Debug("MainActivity - (Manifest.permission.READ_EXTERNAL_STORAGE)) : " + checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
            APP_DATA.Debug("MainActivity - (Manifest.permission.WRITE_EXTERNAL_STORAGE)) : " + checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            } else {
                init();
            }
        } else {
            init();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 200:
                // Any denied permission, or an empty result when the request was interrupted,
                // shows a toast and ends the app; init runs only when every result is granted.
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(MainActivity.this, "방송관련 권환(카메라, 오디오), 파일관련권한 없이 앱을 실행 할 수 없습니다", Toast.LENGTH_SHORT).show();
                            finish();
                            APP_DATA.requestKillProcess(MainActivity.this);
                            return;
                        }
                    }
                    init();
                } else {
                    Toast.makeText(MainActivity.this, "방송관련 권환(카메라, 오디오), 파일관련권한 없이 앱을 실행 할 수 없습니다", Toast.LENGTH_SHORT).show();
                    finish();
                    APP_DATA.requestKillProcess(MainActivity.this);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        APP_DATA.Debug("MainActivity - onNewIntent()");

        if (intent != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                shareViewStart(intent);
            }
        }
    }

    /**
     * Starts a VOD lookup from a share link. Example: a link ending in share?vod_key=abc splits on
     * vod_key= into two parts, so the key is abc; everything after the first vod_key= becomes the
     * key. infoType 2 marks the request pending until the handler's reply.
     */
    private void shareViewStart(Intent intent) {
        APP_DATA.Debug("MainActivity - shareViewStart()");

        Uri uri = intent.getData();

        if (uri != null && String.valueOf(uri).startsWith("wappcall")) {
            APP_DATA.Debug("MainActivity - shareViewStart(uri) : " + uri.toString());

            String url = String.valueOf(uri);

            if (url.contains("share") && url.contains("vod_key=")) {
                String[] value = url.split("vod_key=");

                if (value.length > 1) {
                    infoType = 2;
                    VIDEO_DATA video = new VIDEO_DATA();
                    video.type = 2;
                    video.key = value[1];

                    APP_DATA.getInstance().setVodData(video);

                    DataConnection.getVodInfo(handler, video.key);
                }
            }
        }
    }

    /**
     * Requests the push token and the init info; the init reply arrives on the handler as
     * INIT_INFO and startup continues there.
     */
    private void init() {
        getInstanceIdToken();
        APP_DATA.getInitInfo(this, handler, APP_DATA.getInstance().userKey, editor, pref);
    }

    /**
     * Builds the pager from APP_DATA urls. Swiping starts enabled only with more than one page and
     * a logged-in user; onPageFinished and the wslider links change it afterwards.
     */
    private void initMainPage() {
        pagerView = (CustomViewPager) findViewById(R.id.viewPager);

        if (APP_DATA.getInstance().urls != null && APP_DATA.getInstance().urls.size() > 1 && APP_DATA.getInstance().userKey > 0) {
            APP_DATA.getInstance().canSwipe = true;
        }

        // A limit of 2 keeps both neighbours of the selected page alive, so with three pages all
        // three WebViews stay created.
        pagerView.setOffscreenPageLimit(2);

        adapterMain = new Adapter_Main(this, handler);

        pagerView.setAdapter(adapterMain);

        // Keeps the last isType 1 match, so a center entry appended later wins over an earlier
        // one.
        for (int i = 0; i < APP_DATA.getInstance().urls.size(); i++) {
            if (APP_DATA.getInstance().urls.get(i).isType == 1) {
                mainPosition = i;
            }
        }

        pagerView.setCurrentItem(mainPosition);

        // With an init result URL set, the intro is hidden at once instead of waiting for a
        // loadend or viewUpdate link.
        if (APP_DATA.getInstance().initInfoResultURL != null && APP_DATA.getInstance().initInfoResultURL.length() > 0 && intro_FL.getVisibility() == View.VISIBLE) {
            intro_FL.setVisibility(View.GONE);
        }

        pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPagePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // mainWebInit ends the app if the adapter has no center WebView, so it has to run after
        // setAdapter.
        mainWebInit();
    }

    /**
     * Ensures urls holds a center entry (isType 1), appending one built from the saved CENTER_URL
     * when the list is empty or has none, and falls back to the saved DOMAIN when the server gave
     * none.
     */
    private void mainURLCheck() {
        boolean isCenterURL = false;

        if (APP_DATA.getInstance().urls.size() > 0) {
            for (int i = 0; i < APP_DATA.getInstance().urls.size(); i++) {
                if (APP_DATA.getInstance().urls.get(i).isType == 1) {
                    isCenterURL = true;
                    APP_DATA.Debug("MainActivity - mainURLCheck(url)) : " + APP_DATA.getInstance().urls.get(i).url);
                    break;
                }
            }

            APP_DATA.Debug("MainActivity - mainURLCheck(isCenterURL)) : " + isCenterURL);

            if (!isCenterURL) {
                getCenterURL();
            }
        } else {
            getCenterURL();
        }

        APP_DATA.Debug("MainActivity - mainURLCheck(DOMAIN)) : " + APP_DATA.getInstance().DOMAIN);

        if (APP_DATA.getInstance().DOMAIN.length() <= 0)
            APP_DATA.getInstance().DOMAIN = pref.getString("DOMAIN", "");
    }

    /**
     * Appends rather than replaces; when CENTER_URL was never saved, the entry's url is the empty
     * default.
     */
    private void getCenterURL() {
        URL_DATA center_url_data = new URL_DATA();

        center_url_data.url = pref.getString("CENTER_URL", "");
        center_url_data.isType = 1;

        APP_DATA.Debug("MainActivity - getCenterURL(url)) : " + center_url_data.url);
        APP_DATA.getInstance().urls.add(center_url_data);
    }

    /**
     * Wires the center WebView (getWV(1)): JS dialogs become native dialogs, file inputs open the
     * gallery or a file picker, links go through WebClient, and the first center URL is loaded.
     */
    private void mainWebInit() {
        if (adapterMain.getWV(1) == null) {
            Toast.makeText(MainActivity.this, "네트워크 연결이 원활하지 않습니다.", Toast.LENGTH_SHORT).show();
            finish();
            APP_DATA.requestKillProcess(MainActivity.this);
            return;
        }

        adapterMain.getWV(1).setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                APP_DATA.Debug("MainActivity - onCreateWindow(resultMsg) : " + resultMsg.what);
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            // Returning true tells the WebView the alert is handled here; the script stays blocked
            // until result.confirm() runs, and the dialog is not cancelable so that always
            // happens.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                APP_DATA.Debug("MainActivity - onJsAlert(url) : " + url);
                APP_DATA.Debug("MainActivity - onJsAlert(message) : " + message);

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                APP_DATA.Debug("VodListActivity - onJsConfirm");

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                APP_DATA.Debug("MainActivity - onShowFileChooser(5.0+)");

                // A callback still pending from an earlier chooser is answered with null before
                // being replaced, so the earlier file input is completed.
                if (filePathCallbackLollipop != null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                }

                filePathCallbackLollipop = filePathCallback;

                APP_DATA.Debug("MainActivity - onShowFileChooser(5.0+)_photoType : " + photoType);
                APP_DATA.Debug("MainActivity - onShowFileChooser(5.0+)_fileType : " + fileType);

                Intent openImageIntent = new Intent(Intent.ACTION_PICK);
                openImageIntent.setType(photoType.contains("vodUpload") && fileType.contains("video") && photoType.contains("vodUpload") ? "video/*" : "image/*");
                startActivityForResult(openImageIntent, FILECHOOSER_LOLLIPOP_REQ_CODE);

                return true;
            }

            // For Android below 3.0
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                APP_DATA.Debug("MainActivity - openFileChooser(3.0 <)");
                openFileChooser(uploadMsg, "");
            }

            // For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                APP_DATA.Debug("MainActivity - openFileChooser(3.0+)");

                filePathCallbackNormal = uploadMsg;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                i.setType("*/*");

                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_NORMAL_REQ_CODE);
            }

            //For Android 4.1+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                APP_DATA.Debug("MainActivity - openFileChooser(4.1+)");
                openFileChooser(uploadMsg, acceptType);
            }
        });

        // WebClient turns wappcall links into native actions and records currentURL for
        // onBackPressed.
        adapterMain.getWV(1).setWebViewClient(new WebClient());

        // Loads the first isType 1 entry into the center WebView.
        for (int i = 0; i < APP_DATA.getInstance().urls.size(); i++) {
            if (APP_DATA.getInstance().urls.get(i).isType == 1) {
                adapterMain.getWV(1).loadUrl(APP_DATA.getInstance().urls.get(i).url);
                APP_DATA.Debug("MainActivity - loadUrl(TYPE_CENTER)) : " + APP_DATA.getInstance().urls.get(i).url);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        APP_DATA.Debug("MainActivity - onBackPressed(currentURL) : " + currentURL);
        APP_DATA.Debug("MainActivity - onBackPressed(mainPosition) : " + mainPosition);

        // Off the center page, back is handed to that page's backpress() script; the pager index
        // is used as the type code, which matches when pages are ordered left, center, right.
        if (pagerView != null && currentPagePosition != 1) {
            adapterMain.getWV(currentPagePosition).loadUrl("javascript:backpress();");
            return;
        }

        if (currentURL.contains("naver.com") ||
                currentURL.contains("kakao.com") ||
                currentURL.contains("google.com") ||
                currentURL.contains("twitter.com") ||
                currentURL.contains("facebook.com")) {
            // On social-login hosts back steps through WebView history; with no history the press
            // does nothing.
            if (adapterMain != null && adapterMain.getWV(1) != null && adapterMain.getWV(1).canGoBack()) {
                adapterMain.getWV(1).goBack();
            }
        } else if (currentURL.contains("kiwoompay.co.kr") || currentURL.contains("xpay.lgdacom.net")) {
            // On payment hosts back returns to the charge page of DOMAIN instead of stepping
            // through the payment flow.
            if (adapterMain != null && adapterMain.getWV(1) != null) {
                adapterMain.getWV(1).loadUrl("http://" + APP_DATA.getInstance().DOMAIN + "/app/member/charge");
            }
        } else {
            APP_DATA.Debug("MainActivity - onBackPressed(backpress)");

            if (adapterMain != null && adapterMain.getWV(1) != null) {
                adapterMain.getWV(1).loadUrl("javascript:backpress();");

                // Any pending push type and key are dropped on back from the center page.
                editor.putString("PUSH_TYPE", "");
                editor.putString("PUSH_KEY", "");
                editor.commit();
            } else {
                finish();
                APP_DATA.requestKillProcess(MainActivity.this);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        APP_DATA.Debug("MainActivity - onActivityResult(resultCode) : " + resultCode);
        APP_DATA.Debug("MainActivity - onActivityResult(requestCode) : " + requestCode);

        // OK results are dispatched by request code; each branch that answers a file callback
        // nulls it afterwards so the next chooser starts clean.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
                if (filePathCallbackNormal == null)
                    return;
                // resultCode is already RESULT_OK here, so only a null data Intent or a null data
                // Uri gives a null result.
                Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : getAbsoluteResultUri(data.getData());

                if (result != null) {
                    filePathCallbackNormal.onReceiveValue(result);
                } else {

                    // Get an instance of ClipData from the Intent
                    ClipData clipData = data.getClipData();

                    // Without a single Uri, the path of each ClipData item is passed to the
                    // callback in turn.
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        // Get an instance of ClipData.Item from ClipData
                        ClipData.Item item = clipData.getItemAt(index);

                        // Get content Uri instance of a single item
                        Uri contentUri = item.getUri();

                        filePathCallbackNormal.onReceiveValue(getAbsoluteResultUri(contentUri));
                    }

                }
                filePathCallbackNormal = null;

            } else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
                if (filePathCallbackLollipop == null) return;
                // mkdir creates only the last folder level, under APP_DATA.SDCARD.
                File fdir = new File(APP_DATA.SDCARD + "/android/data/" + BuildConfig.APPLICATION_ID + "/");

                if (!fdir.exists())
                    fdir.mkdir();

                Uri capturedImageUri = data.getData();

                APP_DATA.Debug("MainActivity - onActivityResult(contentUri) : " + capturedImageUri);

                // A video picked for vodUpload skips cropping and goes back to the page as picked.
                if (fileType.contains("video") && photoType.contains("vodUpload")) {
                    Uri[] uris = new Uri[1];
                    uris[0] = capturedImageUri;

                    filePathCallbackLollipop.onReceiveValue(uris);
                    filePathCallbackLollipop = null;
                } else {
                    // Crop ratio x:y is chosen from the page type. Example: photoType liveform
                    // with broadcastType 2 gives 9:16; picChange is always 1:1; vodUpload uses
                    // photoScreenType; any other page uses broadcastType. An unknown code leaves
                    // both 0.
                    int x = 0;
                    int y = 0;

                    if (photoType.contains("liveform")) {
                        if (broadcastType.equals("1")) {
                            x = 16;
                            y = 9;
                        } else if (broadcastType.equals("2")) {
                            x = 9;
                            y = 16;
                        } else if (broadcastType.equals("3")) {
                            x = 1;
                            y = 1;
                        }
                    } else if (photoType.contains("picChange")) {
                        x = 1;
                        y = 1;
                    } else if (photoType.contains("vodUpload")) {
                        if (photoScreenType.equals("1")) {
                            x = 16;
                            y = 9;
                        } else if (photoScreenType.equals("2")) {
                            x = 9;
                            y = 16;
                        } else if (photoScreenType.equals("3")) {
                            x = 1;
                            y = 1;
                        }
                    } else {
                        if (broadcastType.equals("1")) {
                            x = 16;
                            y = 9;
                        } else if (broadcastType.equals("2")) {
                            x = 9;
                            y = 16;
                        } else if (broadcastType.equals("3")) {
                            x = 1;
                            y = 1;
                        }
                    }

                    APP_DATA.Debug("MainActivity - onActivityResult(photoType) : " + photoType);
                    APP_DATA.Debug("MainActivity - onActivityResult(broadcastType) : " + broadcastType);
                    APP_DATA.Debug("MainActivity - onActivityResult(x) : " + x);
                    APP_DATA.Debug("MainActivity - onActivityResult(y) : " + y);

                    // The crop screen answers with CROP_IMAGE_ACTIVITY_REQUEST_CODE, and that
                    // branch delivers the cropped Uri to the same callback.
                    if (x > 0 && y > 0) {
                        CropImage.activity(capturedImageUri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(x, y)
                                .setAllowRotation(false)
                                .setAllowFlipping(false)
                                .start(this);
                    } else {
                        // no aspect for this page: the picked image goes as it is
                        filePathCallbackLollipop.onReceiveValue(new Uri[] {capturedImageUri});
                        filePathCallbackLollipop = null;
                    }
                }

            } else if(requestCode == 9002){
                // camera capture
                Uri[] uris = new Uri[1];
                uris[0] = mImageCaptureUri;

                filePathCallbackLollipop.onReceiveValue(uris);
                filePathCallbackLollipop = null;
                fileType = "";
            }else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
                // The cropped file's Uri replaces the picked one in the answer to the page.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                Uri[] uris = new Uri[1];
                uris[0] = result.getUri();

                filePathCallbackLollipop.onReceiveValue(uris);
                filePathCallbackLollipop = null;
                fileType = "";
            }
        } else {
            // Cancel or failure of the camera, gallery or crop request answers the page with null,
            // so its file input can be used again.
            if(requestCode == 9002 || requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
                fileType = "";
            }else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                APP_DATA.Debug("MainActivity - onActivityResult(CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) : " + result.getError());
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
                fileType = "";
            }
        }

        // A VOD clicked on another screen takes priority over the refresh and push handling below:
        // its lookup is sent, the stored key is cleared so it runs once, and the method returns
        // before super is called.
        if(APP_DATA.getInstance().getClickVodKey().length() > 0){
            infoType = 2;
            VIDEO_DATA video = new VIDEO_DATA();
            video.type = 2;
            video.key = APP_DATA.getInstance().getClickVodKey();

            APP_DATA.getInstance().setVodData(video);
            DataConnection.getVodInfo(handler, video.key);

            APP_DATA.getInstance().setClickVod("");
            return;
        }

        // 9000: returned from vod view, 9001: returned from live / broadcast view
        if(requestCode == 9000){
            // Back from the VOD player the center page runs live_refresh(), then a pending push
            // click, if any, is opened.
            adapterMain.getWV(1).loadUrl("javascript:live_refresh();");

            if (pref.getBoolean("PUSH_CLICK", false)) {
                goPush();
            }
        }if (requestCode == 9001) {
            if (pref.getBoolean("PUSH_CLICK", false)) {
                goPush();
            }
        }
        // Live and broadcast screens can return FINISH_URL, which is then shown in the center
        // page.
        if (requestCode == 9001 && resultCode == Activity.RESULT_OK) {
            String refresh_url = data.getStringExtra("FINISH_URL");
            if (refresh_url != null && refresh_url.length() > 0) adapterMain.getWV(1).loadUrl(refresh_url);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a file: Uri from the path RealPathUtil resolves for a content Uri; a null input stays
     * null.
     */
    private Uri getAbsoluteResultUri(Uri result) {
        return result != null ? Uri.parse("file:"+ RealPathUtil.getRealPath(this, result)) : null;
    }

    /**
     * Reads the MediaStore DATA column for the Uri. No cursor falls back to the Uri's path, any
     * exception gives an empty string, and the cursor is closed in every case.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return contentUri.getPath();
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            return cursor.getString(column_index);
        } catch (Exception e) {
            APP_DATA.Debug("MainActivity - getRealPathFromURI(Exception) : " + e.toString());
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onResume() {
        // Only a resume after onPause tells the page the app has reopened; the first resume after
        // onCreate does not.
        if (isPause) {
            APP_DATA.Debug("MainActivity - onResume(isPause) : " + isPause);

            if (adapterMain != null && adapterMain.getWV(1) != null) {
                adapterMain.getWV(1).loadUrl("javascript:reopen_app();");
            }

            isPause = false;
        }

        // Called on every resume so a push clicked while the app was in the background opens on
        // return; goPush does nothing unless PUSH_CLICK is set.
        goPush();
        super.onResume();
    }

    @Override
    protected void onPause() {
        APP_DATA.Debug("MainActivity - onPause()");
        isPause = true;
        super.onPause();
    }

    private void getScreen() {
        Display screen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        APP_DATA.getInstance().deviceWidth = screen.getWidth();
        APP_DATA.getInstance().deviceHeight = screen.getHeight();
    }

    /**
     * Link handler for the center WebView; it records the finished URL and turns wappcall links
     * into native actions.
     */
    class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            APP_DATA.Debug("MainActivity - onPageFinished(url) : " + url);

            // Swiping is off while a login page is shown and back on after any other page
            // finishes, overriding the login check made in initMainPage.
            if(url.contains("/member/login")){
                APP_DATA.getInstance().canSwipe = false;
            } else {
                APP_DATA.getInstance().canSwipe = true;
            }

            currentURL = url;

            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(url) : " + url);

            // photoType is updated for any URL, web or wappcall, and keeps its value until another
            // matching URL passes, so it reflects the last upload-related page seen.
            if (url.contains("liveform")) {
                photoType = "liveform";
            } else if (url.contains("picChange")) {
                photoType = "picChange";
            } else if(url.contains("vodUpload")){
                photoType = "vodUpload";
            }

            if (url.contains("viewUpdate") && intro_FL.getVisibility() == View.VISIBLE) {
                intro_FL.setVisibility(View.GONE);
            }

            // Branches are tested in order with contains, so a link matching several keywords
            // takes the first match. Example: a link containing both play and live goes to the
            // play branch, never to live.
            if (url.startsWith("wappcall")) {
                if (url.contains("login")) {
                    // Example: a login link with ucs=123 sets userKey 123 and saves it as
                    // USER_KEY; if a push token is already known it is then registered for this
                    // user.
                    if (url.contains("ucs=")) {
                        String[] splitValues = url.split("ucs=");
                        if (splitValues.length > 1) {
                            APP_DATA.getInstance().userKey = Integer.parseInt(splitValues[1]);

                            editor.putInt("USER_KEY", APP_DATA.getInstance().userKey);
                            editor.commit();

                            if (APP_DATA.getInstance().urls != null && APP_DATA.getInstance().urls.size() > 1 && APP_DATA.getInstance().userKey > 0) {
                                APP_DATA.getInstance().canSwipe = true;
                            }

                            if (!APP_DATA.getInstance().PUSH_TOKEN.equals("")) {
                                DataConnection.setPushDevice(handler, APP_DATA.getInstance().PUSH_TOKEN);
                            }
                        }
                    }
                } else if(url.contains("joinok")){
                    // Conversion tracking runs only for packages whose name contains realdoll, the
                    // same builds in which onCreate created mNSWTracker.
                    if(context.getPackageName().contains("realdoll")){
                        IgawAdbrix.retention("Join");
                        mNSWTracker.trackConversion("Join");
                        APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(joinok)_realdoll");
                    }
                } else if (url.contains("logOut")) {
                    // Logout sets userKey to 0, saves it and disables swiping, the reverse of the
                    // login branch.
                    APP_DATA.getInstance().canSwipe = false;
                    APP_DATA.getInstance().userKey = 0;

                    editor.putInt("USER_KEY", APP_DATA.getInstance().userKey);
                    editor.commit();
                } else if (url.contains("sns")) {
                    // Example: a link ending in sns?msg=Hello%20there decodes to Hello there,
                    // which is passed to APP_DATA.share; a link without msg= is ignored.
                    String[] splitValues = url.split("msg=");

                    if (splitValues == null || splitValues.length <= 1)
                        return true;

                    try {
                        String message = URLDecoder.decode(splitValues[1], "UTF-8");
                        APP_DATA.share(MainActivity.this, message);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (url.contains("winopen")) {
                    // Everything after the first url= goes to WebActivity as URL without decoding.
                    String[] splitValues = url.split("url=");
                    Intent webIntent = new Intent(MainActivity.this, WebActivity.class);
                    webIntent.putExtra("URL", splitValues[1]);

                    startActivity(webIntent);
                } else if (url.contains("play")) {
                    // A second play link while a lookup is pending is ignored until the handler
                    // sets infoType back to 0.
                    if(infoType != 0) {
                        return true;
                    }

                    VIDEO_DATA video = new VIDEO_DATA();

                    // Example: play?type=vod&vod_key=55 splits on & into parts, and the part
                    // vod_key=55 gives key 55, which is stored with setVodData and looked up.
                    if (url.contains("type=vod")) {
                        infoType = 2;
                        video.type = 2;

                        String[] splitValues = url.split("&");

                        for (int i = 0; i < splitValues.length; i++) {
                            APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(type=vod)_value : " + splitValues[i]);
                            if (splitValues[i].contains("vod_key=")) {
                                String[] valueParts = splitValues[i].split("vod_key=");
                                if (valueParts.length > 1) {
                                    video.key = valueParts[1];
                                }

                                APP_DATA.getInstance().setVodData(video);
                                DataConnection.getVodInfo(handler, video.key);

                                break;
                            }
                        }
                    } else if (url.contains("type=live")) {
                        // Live links use the same vod_key parameter and the same getVodInfo call,
                        // but store the VIDEO_DATA with setLiveData.
                        infoType = 1;
                        video.type = 1;

                        String[] splitValues = url.split("&");

                        for (int i = 0; i < splitValues.length; i++) {
                            APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(type=live)_value : " + splitValues[i]);
                            if (splitValues[i].contains("vod_key=")) {
                                String[] valueParts = splitValues[i].split("vod_key=");
                                if (valueParts.length > 1) {
                                    video.key = valueParts[1];
                                }

                                APP_DATA.getInstance().setLiveData(video);
                                DataConnection.getVodInfo(handler, video.key);

                                break;
                            }
                        }

                        return true;
                    } else {
                        return true;
                    }
                } else if (url.contains("live")) {
                    // Collects st (parsed as int), title (URL-decoded) and passwd from the
                    // &-separated parts, then opens BroadcastActivity with 9001 so
                    // onActivityResult can apply FINISH_URL. Example: live?st=2&title=My%20Show
                    // gives screenType 2 and title My Show with no password.
                    BROADCAST_DATA broadcast = new BROADCAST_DATA();

                    String[] splitValues = url.split("&");

                    for (int i = 0; i < splitValues.length; i++) {
                        APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(live)_value : " + splitValues[i]);
                        if (splitValues[i].contains("st=")) {
                            String[] valueParts = splitValues[i].split("st=");
                            if (valueParts.length > 1) {
                                broadcast.screenType = Integer.parseInt(valueParts[1]);
                            }
                        } else if (splitValues[i].contains("title=")) {
                            String[] valueParts = splitValues[i].split("title=");

                            try {
                                if (valueParts.length > 1) {
                                    broadcast.title = URLDecoder.decode(valueParts[1], "UTF-8");
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (splitValues[i].contains("passwd=")) {
                            String[] valueParts = splitValues[i].split("passwd=");
                            if (valueParts.length > 1) {
                                broadcast.password = valueParts[1];
                            }
                        }
                    }

                    APP_DATA.getInstance().setBroadcastData(broadcast);
                    startActivityForResult(new Intent(MainActivity.this, BroadcastActivity.class), 9001);

                } else if (url.contains("exit")) {
                    finish();
                    APP_DATA.requestKillProcess(MainActivity.this);
                } else if (url.contains("close")) {
                    // close asks the page to run webclose() rather than closing anything natively.
                    adapterMain.getWV(1).loadUrl("javascript:webclose();");
                } else if (url.contains("setview")) {
                    // Example: setview?type=2 sets broadcastType 2, so a later liveform or default
                    // crop uses 9:16.
                    String[] splitValues = url.split("type=");
                    if (splitValues == null || splitValues.length <= 1)
                        return true;
                    try {
                        broadcastType = URLDecoder.decode(splitValues[1], "UTF-8");
                        APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(setview)_type : " + broadcastType);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (url.contains("vodfile")) {
                    // Records the file kind and echoes it back to the page through vodfile().
                    // Example: vodfile?img&viewtype=3 sets photoScreenType 3, so a vodUpload image
                    // is later cropped 1:1.
                    if (url.contains("video")) {
                        fileType = "video";
                        adapterMain.getWV(1).loadUrl("javascript:vodfile('video');");
                    } else if (url.contains("img")) {
                        fileType = "img";
                        String[] splitValues = url.split("&viewtype=");
                        if (splitValues.length > 1) {
                            photoScreenType = splitValues[1];
                        }

                        adapterMain.getWV(1).loadUrl("javascript:vodfile('img');");
                    }
                } else if (url.contains("loadend")) {
                    if (intro_FL.getVisibility() == View.VISIBLE) {
                        intro_FL.setVisibility(View.GONE);
                    }
                } else if (url.contains("update")) {
                    // Opens the store listing for this package, then ends the app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + MainActivity.this.getPackageName()));
                    startActivity(intent);

                    finish();
                    APP_DATA.requestKillProcess(MainActivity.this);
                } else if (url.contains("outurl")) {
                    // The part after outurl? is URL-decoded and opened with ACTION_VIEW, outside
                    // this WebView.
                    String[] splitValues = url.split("outurl\\?");
                    if (splitValues == null || splitValues.length <= 1)
                        return true;
                    try {
                        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(URLDecoder.decode(splitValues[1], "UTF-8")));
                        startActivity( browse );
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if(url.contains("wmove")) {
                    // page types: 0 = left, 1 = center, 2 = right
                    String[] splitValues = url.split("t=");
                    // Example: wmove?t=l splits on t= into l and posts message 1003 with arg1 0,
                    // so the handler selects the left page.
                    if(splitValues.length > 1) {
                        if(splitValues[1].equals("c")) {
                            handler.sendMessage(handler.obtainMessage(1003, 1, 0));
                        } else if(splitValues[1].equals("l")) {
                            handler.sendMessage(handler.obtainMessage(1003, 0, 0));
                        } else if(splitValues[1].equals("r")) {
                            handler.sendMessage(handler.obtainMessage(1003, 2, 0));
                        }
                    }
                } else if(url.contains("c_url")) {
                    // c_url, l_url and r_url post message 1003 with the text after u=, so the
                    // handler selects the center, left or right page and loads that text there.
                    String[] splitValues = url.split("u=");
                    if(splitValues.length > 1) {
                        handler.sendMessage(handler.obtainMessage(1003, 1, 0, splitValues[1]));
                    }
                } else if(url.contains("l_url")) {
                    String[] splitValues = url.split("u=");
                    if(splitValues.length > 1) {
                        handler.sendMessage(handler.obtainMessage(1003, 0, 0, splitValues[1]));
                    }
                } else if(url.contains("r_url")) {
                    String[] splitValues = url.split("u=");
                    if(splitValues.length > 1) {
                        handler.sendMessage(handler.obtainMessage(1003, 2, 0, splitValues[1]));
                    }
                } else if(url.contains("naverLogin")){
                    new NaverLogin(MainActivity.this);
                } else if(url.contains("kakaoLogin")){
                    Intent intent = new Intent(MainActivity.this, KakaoLoginActivity.class);
                    startActivity(intent);
                } else if(url.contains("wsliderend")){
                    APP_DATA.getInstance().canSwipe = true;
                } else if(url.contains("wslider")){
                    APP_DATA.getInstance().canSwipe = false;
                }
            } else if (url.startsWith("intent")) {
                // intent: URIs are resolved by intentSchemeParser through checkAppInstalled.
                return checkAppInstalled(webView, url, "intent");
            } else if (url != null && url.startsWith("market://")) {
                try {
                    // A market link is parsed as an intent, limited to browsable activities with
                    // component and selector cleared, and started; the WebView never loads it.
                    Intent launchIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (launchIntent != null) {
                        launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        launchIntent.setComponent(null);
                        launchIntent.setSelector(null);
                        startActivity(launchIntent);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // Plain web links are loaded in the same WebView; the true returned below stops
                // the WebView from also loading them itself.
                webView.loadUrl(url);
            } else {
                // Any other scheme is looked up in customSchemeParser's list of app schemes; an
                // unlisted one returns false and the WebView loads it.
                return checkAppInstalled(webView, url, "customLink");
            }

            // Reached for wappcall and web links, so the WebView never navigates to a wappcall
            // link.
            return true;
        }
    }

    /**
     * Dispatches on scriptKind; despite the name, the installed-package check happens inside the
     * two parsers.
     */
    private boolean checkAppInstalled(final WebView _webView, final String _url, String scriptKind) {
        if (scriptKind.equals("intent")) return intentSchemeParser(_webView, _url);
        else if (scriptKind.equals("customLink")) return customSchemeParser(_webView, _url);
        else return false;
    }

    /**
     * Maps known app-link schemes to the package that handles them. If the package is installed
     * the link is opened with ACTION_VIEW; if not, the store listing for that package opens.
     * Schemes not in the list return false so the WebView handles them.
     */
    private boolean customSchemeParser(final WebView _webView, final String _url) {
        boolean isExistPackage = false;
        String packageNm = "";

        if (_url.startsWith("shinhan-sr-ansimclick://")) {
            packageNm = "com.shcard.smartpay";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("mpocket.online.ansimclick://")) {
            packageNm = "kr.co.samsungcard.mpocket";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("hdcardappcardansimclick://")) {
            packageNm = "com.hyundaicard.appcard";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("droidxantivirusweb:")) {
            packageNm = "net.nshc.droidxantivirus";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("vguardstart://") || _url.startsWith("vguardend://")) {
            packageNm = "kr.co.shiftworks.vguardweb";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("hanaansim")) {
            packageNm = "com.ilk.visa3d";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("nhappcardansimclick://")) {
            packageNm = "nh.smart.mobilecard";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("ahnlabv3mobileplus")) {
            packageNm = "com.ahnlab.v3mobileplus";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else if (_url.startsWith("smartxpay-transfer://") ||
                _url.startsWith("lguthepay://") ||
                _url.startsWith("lguthepay-xpay://") ||
                _url.startsWith("nhappcash-acp://")) {
            packageNm = "kr.co.uplus.ecredit";
            isExistPackage = chkAppInstalled(_webView, packageNm);
        } else {
            return false;
        }

        if (isExistPackage) {
            try {
                Intent intent = Intent.parseUri(_url, Intent.URI_INTENT_SCHEME);

                // For a link that does not start with intent:, parseUri puts the whole link into
                // the data, so the same link is reopened as ACTION_VIEW.
                Uri uri = Uri.parse(intent.getDataString());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));

                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Uri uri = Uri.parse("market://details?id=" + packageNm);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));

            return true;
        }
    }

    /**
     * Parses an intent: URI. When no activity resolves it and it names a package, the store
     * listing opens instead. Otherwise only its data string is opened with ACTION_VIEW; a syntax
     * error returns false so the WebView handles the link.
     */
    private boolean intentSchemeParser(final WebView _webView, final String _url) {
        try {
            Intent intent = Intent.parseUri(_url, Intent.URI_INTENT_SCHEME);

            if (getPackageManager().resolveActivity(intent, 0) == null) {
                String packageNm = intent.getPackage();
                if (packageNm != null) {
                    Uri uri = Uri.parse("market://details?id=" + packageNm);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                }
            }

            if (intent.getDataString() == null) {
                return true; // nothing to open
            }
            Uri uri = Uri.parse(intent.getDataString());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return true; // no app on the device opens it
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean chkAppInstalled(WebView _webView, String packageName) {
        boolean isExist = false;
        PackageManager pkgMgr = getPackageManager();

        try {
            pkgMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isExist = true;
        } catch (PackageManager.NameNotFoundException e) {
            isExist = false;
        }
        return isExist;
    }

    /**
     * Static form of the same check for callers that only have a Context; a miss is logged with
     * its stack trace and returns false.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        try {
            ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads FLAG_DEBUGGABLE from this app's ApplicationInfo; onCreate stores the result as
     * APP_DATA.isDebug. Any lookup failure yields false.
     */
    private boolean isDebuggable() {
        boolean debuggable = false;

        try {
            ApplicationInfo pinfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            int flag = pinfo.flags;
            if ((ApplicationInfo.FLAG_DEBUGGABLE & flag) != 0)
                debuggable = true;
        } catch (Exception e) {
            Log.d("BaseApplication", "isDebuggable(Exception) : " + e.getMessage());
        }

        Log.d("BaseApplication", "debug mode : " + debuggable);
        return debuggable;
    }

    /**
     * Fetches the Firebase instance ID token asynchronously. On success a non-empty token replaces
     * PUSH_TOKEN in memory and preferences and is registered with the server; a failure only logs,
     * leaving the saved token in place.
     */
    public void getInstanceIdToken() {
        APP_DATA.Debug("MainActivity - getInstanceIdToken()");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            APP_DATA.Debug("MainActivity - getInstanceIdToken(failed)");
                            return;
                        }

                        String token = task.getResult().getToken();
                        APP_DATA.Debug("MainActivity - getInstanceIdToken(token) : " + token);
                        if (token != null && token.length() > 0) {
                            APP_DATA.getInstance().PUSH_TOKEN = token;
                            editor.putString("PUSH_TOKEN", APP_DATA.getInstance().PUSH_TOKEN);
                            editor.commit();
                            DataConnection.setPushDevice(handler, token);
                        }
                    }
                });
    }

    /**
     * PUSH_CLICK is cleared before anything else, so a click is handled once even though both
     * onResume and onActivityResult call this. An empty PUSH_TYPE consumes the click without
     * opening anything.
     */
    private void goPush() {
        APP_DATA.Debug("MainActivity - goPush(PUSH_CLICK) : " + pref.getBoolean("PUSH_CLICK", false));

        if (pref.getBoolean("PUSH_CLICK", false)) {
            editor.putBoolean("PUSH_CLICK", false);
            editor.commit();
            APP_DATA.Debug("MainActivity - goPush(PUSH_CLICK)");

            if (pref.getString("PUSH_TYPE", "").length() > 0) {
                goPushData(pref.getString("PUSH_TYPE", ""), pref.getString("PUSH_KEY", ""));
            }
        }
    }

    /**
     * Maps a push to a lookup. Example: type 3 with key 77 sets infoType 2, stores a VOD entry
     * with key 77 and requests its info; the handler then opens the matching screen.
     */
    private void goPushData(String type, String key) {
        APP_DATA.Debug("MainActivity - goPushData(type) : " + type);
        APP_DATA.Debug("MainActivity - goPushData(key) : " + key);

        VIDEO_DATA video = new VIDEO_DATA();

        if (type.equals(PUSH_TYPE_LIVE)) {
            infoType = 1;
            video.type = 1;
            video.key = key;

            APP_DATA.getInstance().setLiveData(video);
        } else if (type.equals(PUSH_TYPE_VOD)) {
            infoType = 2;
            video.type = 2;
            video.key = key;

            APP_DATA.getInstance().setVodData(video);
        } else {
            return;
        }

        DataConnection.getVodInfo(handler, video.key);
    }

    /**
     * Tracker fields, set only in onCreate for application ids containing realdoll.
     */
    private TrackManager mNSWTrackManager;
    private AdTracker mNSWTracker;

    /**
     * Asks the center page to create a room by calling roommake with the key; adapterMain must
     * already exist, so this works only after initMainPage.
     */
    public void makeRoom(int roomKey){
        APP_DATA.Debug("MainActivity - makeRoom(chatKey) : " + roomKey);
        adapterMain.getWV(1).loadUrl("javascript:roommake(" + roomKey + ");");
    }
}
