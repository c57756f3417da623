/*
 * Plays a live stream beside a web chat page. onCreate stores the activity in the shared APP_DATA
 * singleton and opens a ChatConnection. Only after the handler receives a successful join message
 * does init build the video view, the chat WebView and the WindowView, load the chat page and
 * start playback. The page sends commands by navigating to wappcall URLs: chat sends, leaving the
 * room, sharing, switching to a VOD, or detaching the video into a floating window. Player errors
 * queue delayed reloads on liveHandler, and goFinish tears everything down and clears the shared
 * chat and live data.
 */
package tv.welnenia.km3.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ksyun.media.player.IMediaPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kr.solsavel.player.widget.VideoLiveView;

import org.json.JSONObject;

import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.RTC_DATA;
import tv.welnenia.km3.network.ChatConnection;
import tv.welnenia.km3.view.WindowView;

public class LiveViewActivity extends Activity {
	AlertDialog dialog;				// 대화상자
	InputMethodManager imm;

	/**
	 * Created by windowSetting during init, so it stays null until the chat room has been joined.
	 */
	WindowView windowView;
	VideoLiveView videoView;

	FrameLayout videoBack_FL;
	FrameLayout loading_FL;

	WebView chat_WV;

	RTC_DATA currentRTCData;

	boolean isWindow = false;	// 윈도우 보기 상태인지
	int result = 0;
	/**
	 * Filled in onCreate from the live key and the user key. When it is non-empty, goFinish hands
	 * it back to the caller as the FINISH_URL extra with RESULT_OK.
	 */
	String finishURL = "";

	/*
	 * 설정
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void chatWebSetting() {
		chat_WV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		chat_WV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		chat_WV.getSettings().setAppCacheEnabled(false);
		chat_WV.getSettings().setJavaScriptEnabled(true);
		chat_WV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		chat_WV.setHorizontalScrollBarEnabled(false);
		chat_WV.setVerticalScrollBarEnabled(false);
		chat_WV.setBackgroundColor(Color.TRANSPARENT);

		// Fixes the text zoom at 100% so the device font-size setting does not rescale the chat
		// page.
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
				APP_DATA.Debug("LiveViewActivity - shouldOverrideUrlLoading(url) : " + url);

				// A wappcall URL is an app command and is never loaded. Keywords are tested in the
				// order talk, close, sns, play, windown, so a URL containing two of them takes the
				// earlier branch.
				if (url.startsWith("wappcall")) {
					String urls[];
					if (url.contains("talk")) {
						if (url.contains("msg=")) {
							String msg = "";
							urls = url.split("msg=");
							if (urls != null && urls.length > 1) {
								try {
									APP_DATA.Debug("LiveViewActivity - shouldOverrideUrlLoading(urls[1]) : " + urls[1]);
									msg = URLDecoder.decode(urls[1], "UTF-8");
									APP_DATA.Debug("LiveViewActivity - shouldOverrideUrlLoading(msg) : " + msg);
									APP_DATA.getInstance().getChatConnection().sendMSG(msg);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
					} else if (url.contains("close")) {
						if (APP_DATA.getInstance().getChatConnection() != null) { // gone once the screen ends (goFinish)
							APP_DATA.getInstance().getChatConnection().roomOut();
						}
					} else if (url.contains("sns")) {
						String msg = "";
						urls = url.split("msg=");
						if (urls != null && urls.length > 1) {
							try {
								msg = URLDecoder.decode(urls[1], "UTF-8");
								APP_DATA.share(LiveViewActivity.this, msg);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					} else if( url.contains("play")) {
						// Without a vod_key the play command does nothing. With one, the key is
						// stored only if text follows it, and the screen closes either way.
						if( url.contains("vod_key=") ) {
							urls = url.split("vod_key=");
							if( urls.length > 1) {
								APP_DATA.getInstance().setClickVod(urls[1]);
							}
							APP_DATA.getInstance().getChatConnection().exitChat(); // leave the room before the VOD
							goFinish();
						}
					} else if (url.contains("windown")) {
						useWindowCheck();
					}
				} else {
					// Any other URL is loaded in the same WebView. Returning true keeps the
					// WebView from handling the navigation itself.
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	/**
	 * Receives callbacks from ChatConnection, VideoLiveView and WindowView, all of which are given
	 * this handler, so their results arrive on the main thread where views may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 8012) {
				APP_DATA.Debug("LiveViewActivity - handler(ROOM_JOIN)_msg.arg1 : " + msg.arg1);
				// arg1 of 1 means the join succeeded. init must run before the loadUrl call
				// because chat_WV is only assigned inside init. On failure, obj may carry a text
				// that is shown before closing.
				if (msg.arg1 == 1) {
					// 성공
					init();
					chat_WV.loadUrl(APP_DATA.getInstance().getLiveChatURL(APP_DATA.getInstance().getLiveData().key, APP_DATA.getInstance().userKey));
					videoViewSetting();
				} else {
					String result = (String) msg.obj;
					if (result != null && result.length() > 0) {
						Toast.makeText(LiveViewActivity.this, result, Toast.LENGTH_SHORT).show();
					}
					goFinish();
				}
			} else if (msg.what == 8017) {
				JSONObject data = (JSONObject) msg.obj;
				setMessage(data);
			} else if (msg.what == 8014) {
				APP_DATA.Debug("LiveViewActivity - handler(CHAT)");
				goFinish();
			} else if (msg.what == 8016) {
				APP_DATA.Debug("LiveViewActivity - handler(ROOM_CLOSE)");
				goFinish();
			} else if (msg.what == 999) {
				APP_DATA.Debug("LiveViewActivity - handler(HANDLER_MSG_WINDOW_PERMISSION)");
				if (APP_DATA.getInstance().getChatConnection() != null) {
					APP_DATA.getInstance().getChatConnection().roomOut(); // 채팅 아웃시키기
				}
			} else if (msg.what == 998) {
				APP_DATA.Debug("LiveViewActivity - handler(HANDLER_MSG_WINDOW_PERMISSION)");
				useWindowCheck();
			}
		};
	};

	/**
	 * Looks up the views and sizes the video for the screen type. It runs only after the room is
	 * joined, because it reads the live data's screenType.
	 */
	private void init() {
		videoBack_FL = (FrameLayout) findViewById(R.id.videoBack_FL);

		videoView = (VideoLiveView) findViewById(R.id.videoLiveView);
		int width;
		int height;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		APP_DATA.Debug("LiveViewActivity - init(screenType) : " + APP_DATA.getInstance().getLiveData().screenType);
		// screenType 1 fills the width at 16:9: a width of 1080 gives 1080*9/16 = 607 (607.5
		// truncated).
		if (APP_DATA.getInstance().getLiveData().screenType == 1) {
			width = APP_DATA.getInstance().deviceWidth;
			height = APP_DATA.getInstance().deviceWidth * 9 / 16;

			params.width = width;
			params.height = height;
		} else {
			height = APP_DATA.getInstance().deviceHeight;
			// Other types fill the height at 9:16. A height of 1600 gives a width of 900, which is
			// narrower than a 1080 screen, so the branch below widens the video to 1080x1920 and
			// centres it, cropping the top and bottom.
			width = height * 9 / 16;

			params.height = height;
			params.width = width;

			APP_DATA.Debug("LiveViewActivity - init(width) : " + width);
			APP_DATA.Debug("LiveViewActivity - init(height) : " + height);
			
			if( params.width < APP_DATA.getInstance().deviceWidth) { // 돋보기 표현 
				params.width = APP_DATA.getInstance().deviceWidth;
				params.height = APP_DATA.getInstance().deviceWidth * 16 / 9;
				params.gravity = Gravity.CENTER;
			}
		}
		videoView.init(this, handler, APP_DATA.getInstance().deviceWidth, APP_DATA.getInstance().deviceHeight);
		videoView.setLayoutParams(params);
		loading_FL = (FrameLayout) findViewById(R.id.loading_FL);

		// ---------------------------------------------------------------------------------------------//
		// webview
		// ---------------------------------------------------------------------------------------------//
		chat_WV = (WebView) findViewById(R.id.chat_WV);
		// chatWebSetting must come before the handler's loadUrl so the client and settings apply
		// to the chat page.
		chatWebSetting();
		windowSetting();
	}

	/*
	 * 채팅 방 참여
	 */
	private void joinChat() {
		APP_DATA.Debug("LiveViewActivity - joinChat()");
		// The connection is registered as the current chat before joinBroadCast, so code reached
		// through APP_DATA finds it while the join is pending. The join result comes back to the
		// handler.
		ChatConnection mConnection = new ChatConnection(this, handler);
		APP_DATA.getInstance().setCurrentChat(mConnection);
		mConnection.joinBroadCast();
	}

	
	private void reLoad() {
		Log.d("LiveView", "LiveView - reLoad()");
		if(videoView != null) {
			// Restarts the same live URL. It runs from liveHandler one second after a player
			// error.
			videoView.reload(APP_DATA.getInstance().getLiveData().vod_url);
		}
	}
	/*
	 * 채팅 메시지 받았을때
	 */
	private void setMessage(JSONObject msg) {
		String text = msg.toString();
		APP_DATA.Debug("LiveViewActivity - setMessage(msg) : " + text);
		if (chat_WV != null) {
			APP_DATA.Debug("BroadcastActivity - setMessage(msg)_1 : " + text);
			// Backslashes are doubled first and single quotes escaped second, so the JSON survives
			// inside the single-quoted JavaScript literal. For example, it's becomes it\'s.
			// Escaping the quotes first would double the backslash that was just added.
			String escaped = text.replace("\\", "\\\\").replace("'", "\\'");
			chat_WV.loadUrl("javascript:callMsg('" + escaped + "')");
			APP_DATA.Debug("LiveViewActivity - setMessage(msg)_2 : " + escaped);
			APP_DATA.Debug("LiveViewActivity - javascript(setMessage)");
		}
	}

	/**
	 * Used when the video comes back from the floating window. Unlike init, the non-16:9 branch
	 * subtracts the status bar, sets no gravity, and also passes the size to setLayoutSize.
	 */
	private void setVideoSize() {
		APP_DATA.Debug("LiveViewActivity - setVideoSize()");
		int width, height;
		if (APP_DATA.getInstance().getLiveData().screenType == 1) {
			width = APP_DATA.getInstance().deviceWidth;
			height = APP_DATA.getInstance().deviceWidth * 9 / 16;
			videoLayoutSetting(width, height);
		} else {
			height = APP_DATA.getInstance().deviceHeight - getStatusBarHeight();
			width = height * 9 / 16;
			
			if( width < APP_DATA.getInstance().deviceWidth) { // 줌인... 
				width = APP_DATA.getInstance().deviceWidth;
				height = width * 16 / 9;
			}
			APP_DATA.Debug("LiveViewActivity - setVideoSize()");
			videoLayoutSetting(width, height);
		}
	}

	/*
	 * 영상보기
	 */
	private void useWindowCheck() {
		APP_DATA.Debug("LiveViewActivity - useWindowCheck(SDK_INT) : " + android.os.Build.VERSION.SDK_INT);
		// On Android 6.0+ without overlay permission, the settings screen is opened instead. Its
		// result returns to onActivityResult under request 9003, which calls this method again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			onObtainingPermissionOverlayWindow();
		} else {
			// isWindow is set before goWindow and rolled back if goWindow returns false. onPause
			// and onResume rely on it being right.
			isWindow = true;
			boolean isCheck = windowView.goWindow(); // 영상 분리
			APP_DATA.Debug("LiveViewActivity - goWindow(isCheck) : " + isCheck);
			if (!isCheck) {
				isWindow = false;
			}
		}
	}

	/*
	 * 크기 설정
	 */
	private void videoLayoutSetting(int width, int height) {
		// Sets both the view's layout params and the player's own layout size, so the two stay the
		// same.
		APP_DATA.Debug("LiveViewActivity - videoLayoutSetting(width) : " + width);
		APP_DATA.Debug("LiveViewActivity - videoLayoutSetting(height) : " + height);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		params.width = width;
		params.height = height;
		videoView.setLayoutParams(params);

		videoView.setLayoutSize(width, height);
	}
	/**
	 * Player errors since the last successful reload. It is cleared only when the player reports a
	 * reload finished.
	 */
	int errorCount = 0;
	/**
	 * A separate handler so that removeMessages(990) cancels only pending reloads, not chat
	 * messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler liveHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 990) {
				Log.d("LiveView", "LiveView - liveHandler(HANDLER_MSG_CHAT_RECONNECT)");
				reLoad();
			}
		}
	};
	/**
	 * True while a player-suggested reload is in progress, so repeated suggestions do not start
	 * more reloads.
	 */
	boolean isReload  = false;
	/*
	 * 영상 데이터 세팅
	 */
	private void videoViewSetting() {
		// If setDataSource throws, the screen shows the error and leaves the room. No listeners
		// are attached and play is never called.
		try {
			videoView.setDataSource(APP_DATA.getInstance().getLiveData().vod_url);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			APP_DATA.getInstance().getChatConnection().roomOut();
			return;
		}

		videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			public boolean onInfo(IMediaPlayer player, int what, int extra) {
				switch (what) {
				case 700:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_VIDEO_TRACK_LAGGING)");
					break;
				case 701:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_BUFFERING_START)");
					break;
				case 702:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_BUFFERING_END)");
					break;
				case 703:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_NETWORK_BANDWIDTH)");
					break;
				case 800:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_BAD_INTERLEAVING)");
					break;
				case 801:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_NOT_SEEKABLE)");
					break;
				case 802:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_METADATA_UPDATE)");
					break;
				case 901:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_UNSUPPORTED_SUBTITLE)");
					break;
				case 902:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_SUBTITLE_TIMED_OUT)");
					break;
				case 10001:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_VIDEO_ROTATION_CHANGED)");
					break;
				case 10002:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_AUDIO_RENDERING_START)");
					break;
				case 3:
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_VIDEO_RENDERING_START)");
					// The loading overlay is hidden only when the first video frame renders.
					loading_FL.setVisibility(View.GONE);
					break;
				case 40020:
					// This reload is skipped while one is already in progress. isReload is cleared
					// only by the reloaded event.
					if(isReload) {
						break;
					}
					videoView.reload(APP_DATA.getInstance().getLiveData().vod_url);
					isReload = true;
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_SUGGEST_RELOAD)");
					break;
				case 50001:
					isReload = false;
					errorCount = 0;
					APP_DATA.Debug("LiveViewActivity - onInfo(MEDIA_INFO_RELOADED)");
					break;
				default:
					break;
				}

				return false;
			}
		});

		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			public void onCompletion(IMediaPlayer player) {
				APP_DATA.Debug("LiveViewActivity - onCompletion()");
				// When a live stream ends or drops, playback reloads the same URL rather than
				// closing the screen.
				videoView.reload(APP_DATA.getInstance().getLiveData().vod_url);
			}
		});
		// The window height keeps the video's aspect ratio. A 1280x720 stream on a 1080-wide
		// screen gives 1080*720/1280 = 607.
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			public void onPrepared(IMediaPlayer player) {
				APP_DATA.Debug("LiveViewActivity - onPrepared(deviceWidth) : " + APP_DATA.getInstance().deviceWidth);
				APP_DATA.Debug("LiveViewActivity - onPrepared(deviceHeight) : " + APP_DATA.getInstance().deviceHeight);
				APP_DATA.Debug("LiveViewActivity - onPrepared(getVideoWidth) : " + player.getVideoWidth());
				APP_DATA.Debug("LiveViewActivity - onPrepared(getVideoHeight) : " + player.getVideoHeight()); 
				// a width of 0 (no picture size yet) makes WindowView take the screen type's size
				windowView.initWindowView(videoView, player.getVideoWidth() > 0 ? APP_DATA.getInstance().deviceWidth : 0, player.getVideoWidth() > 0 ? APP_DATA.getInstance().deviceWidth * player.getVideoHeight() / player.getVideoWidth() : 0);
			}
		});
		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				APP_DATA.Debug("LiveViewActivity - onError(what) : " + what);
				// The check happens before the increment, so the 11th error and every later one
				// also leave the chat. A reload is still scheduled either way.
				if(errorCount >= 10) {
					if (APP_DATA.getInstance().getChatConnection() != null) {
						APP_DATA.getInstance().getChatConnection().exitChat();
					}
				}
				// Removing pending reloads first turns a burst of errors into a single reload, one
				// second after the last error.
				liveHandler.removeMessages(990);
				liveHandler.sendEmptyMessageDelayed(990, 1000);
				errorCount++;
				return false;
			}
		});
		videoView.play();
	}

	/*
	 * 윈도우 설정
	 */
	private void windowSetting() {
		windowView = new WindowView(this, handler);
	}

	/*
	 * 상태바 높이
	 */
	public int getStatusBarHeight() {
		// XLARGE screens count as having no status bar. Otherwise the system dimen
		// status_bar_height is used, or 0 if it is not defined.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			int result = 0;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
			return result;
		} else {
			return 0;
		}
	}

	/*
	 * 종료하기
	 */
	public void goFinish() {
		// The floating window is closed first so the video is not left in it after the activity
		// finishes.
		if (isWindow) {
			windowView.close(false);
			isWindow = false;
		}

		if (videoView != null) {
			videoView.finish();
		}
		liveHandler.removeMessages(990); // a reload after a stream error would read the live info cleared below

		APP_DATA.getInstance().setCurrentChat(null); // 현재 채팅 방 정보 지우기
		APP_DATA.getInstance().setLiveData(null); // 라이브 정보 지우기
		// An empty finishURL leaves the result at its default, so the caller gets no FINISH_URL.
		if (finishURL.length() > 0) {
			Intent intent = new Intent();
			intent.putExtra("FINISH_URL", finishURL);
			setResult(RESULT_OK, intent);
		}

		APP_DATA.getInstance().setLiveViewActivity(null);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// the overlay settings screen answers cancelled even when the user allowed it
		if (resultCode == Activity.RESULT_OK || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
			// 9003 is the request code used by onObtainingPermissionOverlayWindow. Retrying
			// re-checks the permission, so a refusal just opens the settings screen again.
			if (requestCode == 9003) {
				useWindowCheck();
			}
		}
	}
	/*
	 * 뒤로가기는 웹 페이지에서 처리
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so back never finishes the activity here. The page's backpress()
		// script handles it.
		if (chat_WV != null) {
			chat_WV.loadUrl("javascript:backpress();");
		}
	}

	/**
	 * Only screenType 1 is resized on rotation. Other types were locked to portrait in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		APP_DATA.Debug("LiveViewActivity - onConfigurationChanged()");

		// the video is made once the chat room is joined (init)
		if (videoView != null && APP_DATA.getInstance().getLiveData().screenType == 1) {
			int width, height;
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				APP_DATA.Debug("LiveViewActivity - onConfigurationChanged(ORIENTATION_LANDSCAPE)");
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
				// Landscape swaps the stored device width and height. With a width of 1080 and a
				// status bar of 63, the height is 1017 and the layout size is 1017*16/9 = 1808
				// wide.
				params.width = APP_DATA.getInstance().deviceHeight;
				params.height = APP_DATA.getInstance().deviceWidth - getStatusBarHeight();
				params.gravity = Gravity.CENTER;
				videoView.setLayoutParams(params);

				width = (APP_DATA.getInstance().deviceWidth - getStatusBarHeight()) * 16 / 9;
				height = APP_DATA.getInstance().deviceWidth - getStatusBarHeight();
				videoView.setLayoutSize(width, height);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				APP_DATA.Debug("LiveViewActivity - onConfigurationChanged(ORIENTATION_PORTRAIT)");
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
				// Portrait goes back to the 16:9, top-aligned size that init sets.
				params.width = APP_DATA.getInstance().deviceWidth;
				params.height = APP_DATA.getInstance().deviceWidth * 9 / 16;
				params.gravity = Gravity.TOP;
				videoView.setLayoutParams(params);

				width = APP_DATA.getInstance().deviceWidth;
				height = APP_DATA.getInstance().deviceWidth * 9 / 16;
				videoView.setLayoutSize(width, height);
			}
		}
	}

	/*
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The live data must already be set in APP_DATA before this activity starts, since its
		// screenType and key are read here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_live);

		APP_DATA.Debug("LiveViewActivity - onCreate(screenType) : " + APP_DATA.getInstance().getLiveData().screenType);
		// screenType 2 is locked to portrait. Other types may rotate and are resized in
		// onConfigurationChanged.
		if (APP_DATA.getInstance().getLiveData().screenType == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		APP_DATA.getInstance().setLiveViewActivity(this);

		/*
		 * 채팅 연결
		 */
		joinChat();

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		finishURL = APP_DATA.getInstance().getFinishURL(APP_DATA.getInstance().getLiveData().key, APP_DATA.getInstance().userKey);
	}

	/**
	 * Opens this app's own overlay permission settings page with request code 9003.
	 */
	public void onObtainingPermissionOverlayWindow() {
		APP_DATA.Debug("LiveViewActivity - onObtainingPermissionOverlayWindow()");
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 9003);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("CamTV", "LiveViewActivity - onPause()");
		// Playback continues while the video is in the floating window.
		if (videoView != null && !isWindow) {
			videoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("CamTV", "LiveViewActivity - onResume()");
		if (videoView != null) {
			// Coming back while the video is detached pulls it out of the window instead of just
			// resuming.
			if (isWindow) {
				returnWindow();
			} else {
				videoView.resume();
			}
		}
	}

	/*
	 * 윈도우에서 돌아오기
	 */
	public void returnWindow() {
		APP_DATA.Debug("LiveViewActivity - returnWindow()");
		// The video is removed from the window only if it still has a parent, so it can be added
		// here without belonging to two parents.
		if (videoView.getParent() != null) {
			windowView.remove();
		}

		// Index 0 puts the video beneath the layout's other children.
		videoBack_FL.addView(videoView, 0);
		setVideoSize();

		isWindow = false;

		videoView.resume();
	}
}
