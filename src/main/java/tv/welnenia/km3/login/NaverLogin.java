/*
 * Runs a Naver login as soon as it is constructed with an Activity context. It initialises the
 * shared login module from the client id, secret and app name resources and starts the login
 * screen. A successful login starts a background profile request. Its reply is URL-decoded and
 * parsed for response.id, and that id is sent to the main handler as message 9101 with a join URL
 * tagged "N". After that the token is deleted in the background. A failed login only logs the
 * error code and description.
 */
package tv.welnenia.km3.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;

public class NaverLogin {

	Context context;

	/**
	 * context must be an Activity, because it is cast for startOauthLoginActivity; any other
	 * Context throws ClassCastException.
	 */
	public NaverLogin(Context context){
		this.context = context;
		mOAuthLoginModule = OAuthLogin.getInstance();
		mOAuthLoginModule.init(
				context
				, context.getResources().getString(R.string.naver_client_id)
				, context.getResources().getString(R.string.naver_client_secret)
				, context.getResources().getString(R.string.app_name)
		);
		// mOAuthLoginHandler is set by a field initializer, which runs before this constructor
		// body, so it is already non-null here even though it is declared below.
		mOAuthLoginModule.startOauthLoginActivity((Activity)context, mOAuthLoginHandler);
	}

	OAuthLogin mOAuthLoginModule;

	@SuppressLint("HandlerLeak")
	private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler(){
		@Override
		public void run(boolean success){
			if(success){
				long expiresAt = mOAuthLoginModule.getExpiresAt(context);
				String tokenType = mOAuthLoginModule.getTokenType(context);
				String state = mOAuthLoginModule.getState(context).toString();
				APP_DATA.Debug("NaverLogin - OAuthLoginHandler(expiresAt) : " + expiresAt);
				APP_DATA.Debug("NaverLogin - OAuthLoginHandler(tokenType) : " + tokenType);
				APP_DATA.Debug("NaverLogin - OAuthLoginHandler(state) : " + state);
				new RequestApiTask().execute();
			}else{
				String errorCode = mOAuthLoginModule.getLastErrorCode(context).getCode();
				String errorDesc = mOAuthLoginModule.getLastErrorDesc(context);
				APP_DATA.Debug("NaverLogin - OAuthLoginHandler(errorCode) : " + errorCode);
				APP_DATA.Debug("NaverLogin - OAuthLoginHandler(errorDesc) : " + errorDesc);
			}
		}
	};

	private class RequestApiTask extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute(){
		}

		@Override
		protected String doInBackground(Void... params){
			// The request runs on the worker thread; a null reply is handled later in
			// onPostExecute on the UI thread.
			String accessToken = mOAuthLoginModule.getAccessToken(context);
			String url = "https://openapi.naver.com/v1/nid/me";
			return mOAuthLoginModule.requestApi(context, accessToken, url);
		}

		@Override
		protected void onPostExecute(String content){
			APP_DATA.Debug("NaverLogin - RequestApiTask(content) : " + content);
			if(content == null){
				// the profile call failed: no id, the page stays as it is
				return;
			}
			try{
				String result = content;
				try{
					// If UTF-8 decoding were unsupported, the raw content is parsed unchanged.
					result = URLDecoder.decode(content, "UTF-8");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				JSONObject resultJSON = new JSONObject(result);
				JSONObject jObj = resultJSON.getJSONObject("response");
				String value = jObj.getString("id");
				if(value != null && value.length() > 0) {
					APP_DATA.getInstance().getMainHandler().sendMessage(APP_DATA.getInstance().getMainHandler().obtainMessage(9101,APP_DATA.getInstance().getJoinURL(value, "N")));
				}
				// The token is deleted only after parsing succeeds: a JSONException skips
				// deletion, while an empty id posts nothing but still deletes the token.
				new DeleteTokenTask().execute();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}

	private class DeleteTokenTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params){
			boolean isSuccessDeleteToken = mOAuthLoginModule.logoutAndDeleteToken(context);
			APP_DATA.Debug("NaverLogin - DeleteTokenTask(isSuccessDeleteToken) : " + isSuccessDeleteToken);
			return null;
		}

		@Override
		protected void onPostExecute(Void v){
		}
	}
}
