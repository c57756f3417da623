/*
 * Shows the web page named by the "URL" intent extra in a WebView and connects it to the app. Page
 * dialogs become native dialogs, and file inputs open a picker and, for images, a crop screen.
 * Links starting with "wappcall" are caught in WebClient and run app actions instead of loading.
 * Those links set shared fields (photoType, broadcastType, photoScreenType, fileType) that
 * onActivityResult reads later to choose the MIME type and crop ratio, so they must arrive before
 * the page opens its file input. A "play" link sends a request through DataConnection with
 * handler, and the reply opens the live or VOD screen.
 */
package tv.welnenia.km3.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.UnsupportedEncodingException;

import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.RealPathUtil;
import tv.welnenia.km3.data.VIDEO_DATA;
import tv.welnenia.km3.network.DataConnection;

public class WebActivity extends Activity
{
	/**
	 * Page address taken from the intent. When it is null or empty, the activity finishes before
	 * any WebView is set up.
	 */
	String url;
	/**
	 * Assigned only when a URL was given. onBackPressed and the vodfile links use it.
	 */
	WebView  webView;
	
	// FileUpload
	public final static int FILECHOOSER_NORMAL_REQ_CODE		= 1;
	/**
	 * Request codes for the two chooser paths. onActivityResult uses them to tell which pending
	 * callback to answer.
	 */
	public final static int FILECHOOSER_LOLLIPOP_REQ_CODE	= 2;
	/**
	 * Pending callback from the older openFileChooser overloads. It is set to null once answered,
	 * so a non-null value means the page is still waiting.
	 */
	private ValueCallback<Uri> filePathCallbackNormal;
	/**
	 * Pending callback from onShowFileChooser. It stays pending through the crop step until the
	 * cropped image or a cancel arrives.
	 */
	private ValueCallback<Uri[]> filePathCallbackLollipop;
	
	/**
	 * Marks a play request in flight: 0 idle, 1 live, 2 VOD. Any non-zero value makes later play
	 * links return early until handler resets it to 0.
	 */
	int infoType		= 0;
	/**
	 * Set by the setview link. "1", "2" and "3" give crop ratios 16:9, 9:16 and 1:1; any other
	 * value gives 0:0, which skips cropping.
	 */
	String broadcastType	= "1";
	/**
	 * Same ratio mapping as broadcastType, but used only on vodUpload pages. It is set from the
	 * viewtype part of a vodfile img link.
	 */
	String photoScreenType	= "2";
	/**
	 * "video" or "img", set by the vodfile link. It is cleared after a crop or 9002 result is
	 * delivered, or after a cancel, so the next chooser defaults to images.
	 */
	String fileType		= "";
	/**
	 * Last page kind seen in a URL passing through shouldOverrideUrlLoading. Nothing resets it, so
	 * it carries over to later pages that match none of the three words.
	 */
	String photoType	= "";
	/**
	 * Uri handed to the page when a result with request code 9002 comes back.
	 */
	Uri mImageCaptureUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_web);
		
		// Reads the page address from the intent. A missing or empty value sends control to
		// finish().
		url = getIntent().getStringExtra("URL");

		if (url != null && url.length() > 0)
		{
			webView = (WebView)findViewById(R.id.webview);	
			webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

			// JavaScript and script-opened windows are allowed. Window creation still goes through
			// onCreateWindow, which falls back to the default handling.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			// Transparent background, so the layout behind the WebView shows while the page draws.
			webView.setBackgroundColor(Color.TRANSPARENT);
		    webView.getSettings().setDomStorageEnabled(true);
		    // Fixes text at 100% so the system font scale does not resize the page.
		    webView.getSettings().setTextZoom(100);

		    // Remote WebView debugging is turned on only for debuggable builds.
		    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		    	WebView.setWebContentsDebuggingEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
            {
                // These WebSettings and CookieManager calls exist from API 21 on, hence the
                // version check. Mixed http content is blocked, and first- and third-party cookies
                // are accepted.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            	CookieManager cookieManager = CookieManager.getInstance();
            	cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }

            // APP_DATA sets the user agent from these settings before the first load.
            APP_DATA.getInstance().setUserAgent(WebActivity.this, webView.getSettings());
			
		    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);		    
		    
		    // Handles file choosers and JavaScript dialogs for the page; the other overrides only
		    // log or defer to the defaults.
		    webView.setWebChromeClient(new WebChromeClient() {
		    	@Override
		    	public void onProgressChanged(WebView view, int newProgress) 
		    	{
		    		super.onProgressChanged(view, newProgress);
				}
		    	
		    	@Override
		    	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		    		return super.onConsoleMessage(consoleMessage);
		    	}
		    	
		    	@Override
		    	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		    		APP_DATA.Debug("WebActivity - onCreateWindow(resultMsg) : " + resultMsg.what);
		    		return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		    	}
		    	
		    	// The three openFileChooser overloads are not part of the public WebChromeClient
		    	// API, and only this one carries @Override. Older WebView versions call them, and
		    	// all of them lead into the two-argument form.
		    	@Override
		    	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		    		APP_DATA.Debug("MainActivity - openFileChooser(4.1+)");
		    		openFileChooser(uploadMsg, acceptType);
		    	}
		    	
		    	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		    		APP_DATA.Debug("MainActivity - openFileChooser(3.0+)");
		    		filePathCallbackNormal = uploadMsg;
			        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			        intent.setType("*/*");
			        startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_NORMAL_REQ_CODE);
		    	}
		    	
				public void openFileChooser(ValueCallback<Uri> uploadMessage) {
					APP_DATA.Debug("MainActivity - openFileChooser(3.0 <)");
					openFileChooser(uploadMessage, "");
				}
				
				// fileChooserParams is ignored. The picker type comes from fields set earlier by
				// wappcall links.
				@Override
				public boolean onShowFileChooser(		
						WebView webView, ValueCallback<Uri[]> filePathCallback,
						FileChooserParams fileChooserParams) 
				{
					APP_DATA.Debug("MainActivity - onShowFileChooser(5.0+)");
					// A request still waiting is answered with null first, so the page's earlier
					// input is closed before the new callback replaces it.
					if(filePathCallbackLollipop != null) 
					{
						filePathCallbackLollipop.onReceiveValue(null);
						filePathCallbackLollipop = null;
					}         
					filePathCallbackLollipop = filePathCallback;

					APP_DATA.Debug("MainActivity - onShowFileChooser(5.0+)_photoType : " + photoType);
					APP_DATA.Debug("MainActivity - onShowFileChooser(5.0+)_fileType : " + fileType);
					
					
					Intent i = new Intent(Intent.ACTION_PICK);
					String type = "image/*";
					if( photoType.contains("vodUpload") && fileType.contains("video") && photoType.contains("vodUpload") )
						type = "video/*";

					i.setType(type);
					startActivityForResult(i, FILECHOOSER_LOLLIPOP_REQ_CODE);
									
					// Returning true tells the WebView the app owns the chooser and will answer
					// the callback.
					return true;
				}
				
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
				{		
					APP_DATA.Debug("WebActivity - onJsAlert(url) : " + url);				
					APP_DATA.Debug("WebActivity - onJsAlert(message) : " + message);
					
					// The dialog cannot be cancelled, so the only way out is OK, which calls
					// result.confirm() and lets the page's waiting alert() return.
					new AlertDialog.Builder(WebActivity.this)
				    .setMessage(message)
				    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	result.confirm();
				        	return;
				        }
				    })
				    .setCancelable(false)
				    .create()
				    .show();
					return true;
				};
				
				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
				{
					APP_DATA.Debug("WebActivity - onJsConfirm");
					
					// YES calls confirm(), so the page's confirm() returns true; NO calls
					// cancel(), so it returns false. Back cannot dismiss the dialog without an
					// answer.
					new AlertDialog.Builder(WebActivity.this)
						.setMessage(message)
					    .setPositiveButton("YES", new DialogInterface.OnClickListener() 
					    {
					        public void onClick(DialogInterface dialog, int which) {
					        	result.confirm();
					        	return;
					        }
					    })
					    .setNegativeButton("NO", new DialogInterface.OnClickListener() 
					    {
					        public void onClick(DialogInterface dialog, int which) {
					        	result.cancel();
					        	return;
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
				};
				
				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
					return super.onJsPrompt(view, url, message, defaultValue, result);
				}
		    });
		    
		    // WebClient intercepts every navigation, including the custom wappcall links.
		    webView.setWebViewClient(new WebClient());
		    webView.loadUrl(url);
            
		}
		else
			finish();

	}
    
	/**
	 * Turns a picked Uri into a "file:" Uri built from the path RealPathUtil returns; e.g. a path
	 * "/a/b.jpg" gives "file:/a/b.jpg". A null Uri comes back as null.
	 */
	private Uri getAbsoluteResultUri(Uri result) {
        if (result != null) {
            String realPath = RealPathUtil.getRealPath(this, result);
            result = Uri.parse("file:" + realPath);
        }
        return result;
    }
    	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only RESULT_OK results are delivered here. Any other result code falls to the cancel
		// branches below.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == FILECHOOSER_NORMAL_REQ_CODE)
            {
                // Returning here also skips the super.onActivityResult call at the end.
                if (filePathCallbackNormal == null) return;

                Uri result = null;
                if (data != null && resultCode == RESULT_OK) {
                    result = getAbsoluteResultUri(data.getData());
                }

                // With no single Uri, each clip item is passed to the callback one by one, after
                // being turned into a file Uri.
                if(result == null)
                {
                    ClipData cd = data.getClipData();

                    for(int i = 0 ; i < cd.getItemCount() ; i++)
                    {
                        ClipData.Item item = cd.getItemAt(i);
                        Uri temp = item.getUri();
                        filePathCallbackNormal.onReceiveValue(getAbsoluteResultUri(temp));
                    }
                }
                else
                    filePathCallbackNormal.onReceiveValue(result);

                // Cleared so a later result cannot answer the same page request twice.
                filePathCallbackNormal = null;
            }
            else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) 
            {
                // Returning here also skips super.onActivityResult.
                if (filePathCallbackLollipop == null) return;
                
        		// Makes sure this directory under APP_DATA.SDCARD exists. mkdir creates only the
        		// last level of the path.
        		File file = new File(APP_DATA.SDCARD + "/android/data/tv.k_l.rnxtv/");
        		if ( !file.exists() ) 
        			file.mkdir();
        		
                Uri contentUri = data.getData();
                APP_DATA.Debug("MainActivity - onActivityResult(contentUri) : " + contentUri);
                
                // A video picked on a vodUpload page goes straight to the page with no crop step.
                if( fileType.contains("video") && photoType.contains("vodUpload") )
                {
                	Uri[] arr = new Uri[1];
                	arr[0] = contentUri;
                	
                	filePathCallbackLollipop.onReceiveValue(arr);
                	filePathCallbackLollipop = null;
                }else {
                    
                	// The crop ratio is chosen from the page kind. Example: a liveform page after
                	// setview type=2 gives 9:16; picChange is always 1:1; vodUpload uses
                	// photoScreenType; any other page uses broadcastType.
                	int x = 1;
                	int y = 1;
                	
                    if( photoType.contains("liveform") )
                    {                    	
                    	if( broadcastType.equals("1") )
                    	{
                    		x = 16;
                    		y = 9;
                    	}
                    	else if( broadcastType.equals("2") )
                    	{
                    		x = 9;
                    		y = 16;
                    	}
                    	else if( broadcastType.equals("3") )
                    	{
                    		x = 1;
                    		y = 1;
                    	}
                    	else
                    	{
                    		x = 0;
                    		y = 0;
                    	}
                    }
                    else if( photoType.contains("picChange") )
                    {
                    	x = 1;
                    	y = 1;
                    }
                    else if( photoType.contains("vodUpload") )
                    {
        				if( photoScreenType.equals("1") )
        				{
        					x = 16;
                    		y = 9;
        				}
        				else if( photoScreenType.equals("2") )
        				{
        					x = 9;
                    		y = 16;
        				}
        				else if( photoScreenType.equals("3") )
        				{
        					x = 1;
                    		y = 1;
        				}
        				else
        				{
        					x = 0;
        					y = 0;
        				}
                    }
                    else
                    {

                    	if( broadcastType.equals("1") )
                    	{
                    		x = 16;
                    		y = 9;
                    	}
                    	else if( broadcastType.equals("2") )
                    	{
                    		x = 9;
                    		y = 16;
                    	}
                    	else if( broadcastType.equals("3") )
                    	{
                    		x = 1;
                    		y = 1;
                    	}
                    	else
                    	{
                    		x = 0;
                    		y = 0;
                    	}
                    }       
                    
                    APP_DATA.Debug("MainActivity - onActivityResult(photoType) : " + photoType);
                    APP_DATA.Debug("MainActivity - onActivityResult(broadcastType) : " + broadcastType);
                    APP_DATA.Debug("MainActivity - onActivityResult(x) : " + x);
                    APP_DATA.Debug("MainActivity - onActivityResult(y) : " + y);
                    
                    // 이미지크롭
                    if( x>0 && y>0 )
                    {
                        // Starts the crop screen at the fixed ratio x:y. Its result returns with
                        // CROP_IMAGE_ACTIVITY_REQUEST_CODE, and filePathCallbackLollipop stays
                        // pending until then.
                        CropImage.activity(contentUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(x,y)
                        .setAllowRotation(false)
                        .setAllowFlipping(false)
                        .start(this);
                    }
                    else
                    {
                    	// no aspect for this page: the picked image goes as it is
                    	filePathCallbackLollipop.onReceiveValue(new Uri[] { contentUri });
                    	filePathCallbackLollipop = null;
                    }
                }
            }
			else if (requestCode == 9002)
			{
				// 파일 업로드
            	Uri[] arr = new Uri[1];
            	// Delivers mImageCaptureUri as the single upload result and resets fileType.
            	arr[0] = mImageCaptureUri;
            	
            	filePathCallbackLollipop.onReceiveValue(arr);
            	filePathCallbackLollipop = null;
            	
            	fileType = "";
			}
            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped image's Uri from the crop library's result is what the page
                // receives.
                Uri contentUri = CropImage.getActivityResult(data).getUri();
                
            	Uri[] arr = new Uri[1];
            	arr[0] = contentUri;
            	
            	filePathCallbackLollipop.onReceiveValue(arr);
            	filePathCallbackLollipop = null;
            	
            	fileType = "";
            }
		}
		else if (requestCode == FILECHOOSER_NORMAL_REQ_CODE && filePathCallbackNormal != null)
		{
			// cancelled: the page's file input gets nothing and can open again
			filePathCallbackNormal.onReceiveValue(null);
			// Cleared so the next chooser starts fresh.
			filePathCallbackNormal = null;
		}
		else if ((requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE || requestCode == 9002 || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) && filePathCallbackLollipop != null)
		{
			// Covers a cancelled picker, a cancelled 9002 request and a cancelled crop. In each
			// case the page's input gets null and fileType resets.
			filePathCallbackLollipop.onReceiveValue(null);
			filePathCallbackLollipop = null;
			fileType = "";
		}

		// Reached on every path except the two early returns above.
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	
	/**
	 * Routes navigation. wappcall links run app actions and are never loaded; every other URL
	 * loads inside this same WebView.
	 */
	class WebClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			APP_DATA.Debug("WebActivity - shouldOverrideUrlLoading(url) : " + url);
			
			// Any URL checked here, wappcall or not, can update photoType. The words are tested in
			// this order, and the first match wins.
			if( url.contains("liveform") )
				photoType = "liveform";
			else if( url.contains("picChange") )
				photoType = "picChange";
			else if( url.contains("vodUpload") )
				photoType = "vodUpload";
			
			/************************************
			 * 	wappcall
			 ************************************/
			// 웹에서 앱 실행 커스텀 URL
			if( url.startsWith("wappcall") )
			{
				// exit
				if( url.contains("exit") ) 
				{
					finish();
				}
				// sns
				else if( url.contains("sns") ) 
				{
					// The text after "msg=" is URL-decoded and shared; e.g. "msg=hi%20there" gives
					// "hi there". Only the part up to a second "msg=", if any, is used.
					String[] arr = url.split("msg=");
					
					if( arr != null && arr.length > 1 )
					{
						try
	                    {
	                        String message = java.net.URLDecoder.decode(arr[1], "UTF-8");
	                        APP_DATA.share(WebActivity.this, message);
	                    }
	                    catch(UnsupportedEncodingException e)
	                    {
	                        e.printStackTrace();
	                    }
					}
					
				}
				// outurl
				else if( url.contains("outurl") ) 
				{
					// Everything after "outurl?" is URL-decoded and opened by whatever app handles
					// ACTION_VIEW for it.
					String[] arr = url.split("outurl\\?");
					if( arr != null && arr.length > 1 )
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						try
	                    {
	                        String link = java.net.URLDecoder.decode(arr[1], "UTF-8");
	    					intent.setData(Uri.parse(link));
	    					startActivity(intent);
	                    }
	                    catch(UnsupportedEncodingException e)
	                    {
	                        e.printStackTrace();
	                    }
					}
				} 				
				// winopen
				else if( url.contains("winopen") )
				{
					// The text after "url=" is passed without decoding as the URL for a new
					// WebActivity stacked on top of this one.
					String[] arr = url.split("url=");
			        Intent mintent = new Intent(WebActivity.this, WebActivity.class);
			        mintent.putExtra("URL", arr[1]);
					WebActivity.this.startActivity(mintent);
				} 				
				// winclose
				else if( url.contains("winclose") ) 
				{
					WebActivity.this.finish();
				} 
				// play
				else if( url.contains("play") ) 
				{
					// A second play link while a request is pending is ignored.
					if( infoType != 0 )
						return true;
					
					VIDEO_DATA data = new VIDEO_DATA();
					
					if( url.contains("type=vod") )
					{
						infoType = 2;
						data.type = 2;
						String[] arr = url.split("&");
						for( int i=0; i<arr.length; i++ )
						{
							APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(type=vod)_value : " + arr[i]);
							if( arr[i].contains("vod_key=") )
							{
								String[] valueParts = arr[i].split("vod_key=");
								if( valueParts.length > 1 )
									data.key = valueParts[1];
								
								APP_DATA.getInstance().setVodData(data);
								DataConnection.getVodInfo(handler, data.key);
								
								break;
							}
						}
					}
					else if( url.contains("type=live") )
					{
						// Same as the VOD branch, but the data is stored with setLiveData. The
						// request still goes through getVodInfo with the same handler.
						infoType = 1;						
						data.type = 1;
						String[] arr = url.split("&");
						for( int i=0; i<arr.length; i++ )
						{
							APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(type=live)_value : " + arr[i]);
							if( arr[i].contains("vod_key=") )
							{
								String[] valueParts = arr[i].split("vod_key=");	
								if( valueParts.length > 1 )
									data.key = valueParts[1];

								APP_DATA.getInstance().setLiveData(data);
								DataConnection.getVodInfo(handler, data.key);
								
								break;
							}
						}
					}
					else
					{
						// A play link with neither type does nothing.
						return true;
					}
				} 
				// setview
				else if( url.contains("setview") ) 
				{
					// The URL-decoded text after "type=" becomes broadcastType; e.g. "type=2"
					// later crops at 9:16.
					String[] arr = url.split("type=");
					if( arr != null && arr.length > 1 )
					{
				        try
	                    {
	                        broadcastType = java.net.URLDecoder.decode(arr[1], "UTF-8");
	                        APP_DATA.Debug("MainActivity - shouldOverrideUrlLoading(setview)_type : " + broadcastType);
	                    }
	                    catch(UnsupportedEncodingException e)
	                    {
	                        e.printStackTrace();
	                    }
					}						
				}
				// vodfile
				else if( url.contains("vodfile") ) 
				{
					// "video" is checked before "img". The fileType is set first, then the page's
					// vodfile() function is called so the page can open its file input with the
					// matching picker type.
					if( url.contains("video") )
					{
						fileType = "video";
						webView.loadUrl("javascript:vodfile('video');");
					}
					else if( url.contains("img") )
					{
						fileType = "img";
						String[] arr = url.split("&viewtype=");
						if( arr.length > 1 )
						{
							// Everything after "&viewtype=" is taken as it is, without decoding.
							photoScreenType = arr[1];
						}
						
						webView.loadUrl("javascript:vodfile('img');");
					}
					else
					{
						return true;
					}
				}
				return true;
			}
			
			// Ordinary links are loaded in this WebView rather than handed to an external browser.
			view.loadUrl(url);
			return true;
		}
				
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			APP_DATA.Debug("WebActivity - onPageFinished(url) : " + url);						
			
			super.onPageFinished(view, url);
		}
		
	}
	
	/**
	 * Created with the no-argument Handler constructor while the activity is being built, so
	 * messages run on the main thread and may start activities and show toasts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Only what 8002 is handled; the debug text names it VOD_INFO. arg1 selects the
			// outcome below.
			if( msg.what == 8002 )
			{
				APP_DATA.Debug("MainActivity - handleMessage(APP_DATA.VOD_INFO)_msg.arg1 : " + msg.arg1);
				APP_DATA.Debug("MainActivity - handleMessage(APP_DATA.VOD_INFO)_infoType : " + infoType);
				
				if( msg.arg1 == 1 )
				{
					// the screen follows the type the server gave (arg2), whatever link asked for the key
					infoType = msg.arg2;
					if( infoType == 1 )
					{
						Intent intent = new Intent(WebActivity.this, LiveViewActivity.class);
						startActivityForResult(intent, 9001);
					}
					else if( infoType == 2 )
					{
						Intent intent = new Intent(WebActivity.this, VodViewActivity.class);
						startActivityForResult(intent, 9000);
					}
				}
				else if( msg.arg1 == 3 )
				{
					// 3: the live has ended; VodInfo has set its VOD
					startActivityForResult(new Intent(WebActivity.this, VodViewActivity.class), 9000);
				}
				else if( msg.obj != null )
				{
					// 2 (converting) and errors carry a message for the user
					Toast.makeText(WebActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
					
				// Reset after every 8002 message, whatever arg1 held, so the next play link is
				// accepted.
				infoType = 0;
			}
		}		
	};
	
	@Override
	public void onBackPressed() 
	{
		// Back is handed to the page's backpress_win() function instead of closing the activity.
		// The page leaves through a wappcall exit or winclose link.
		webView.loadUrl("javascript:backpress_win();");
	}
	

}
