/*
 * Runs a Kakao login inside a short-lived activity. On creation it registers a session callback
 * and opens the Kakao session through KakaoTalk, and the SDK's login result comes back through
 * onActivityResult to the session. When the session opens, requestMe fetches the user's id, posts
 * message 9101 with a join URL built from that id and the tag "K2" to the shared main handler, and
 * finishes. onDestroy unregisters the callback and closes the session.
 */
package tv.welnenia.km3.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.util.ArrayList;

import tv.welnenia.km3.data.APP_DATA;

public class KakaoLoginActivity extends Activity {

	// Login 대기! 받기 !
	private SessionCallback callback;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		APP_DATA.Debug("KakaoLoginActivity - onActivityResult(requestCode) : " + requestCode);
		APP_DATA.Debug("KakaoLoginActivity - onActivityResult(resultCode) : " + resultCode);
		// The session gets first claim on every result, so the KakaoTalk reply can complete the
		// open; only results it does not consume reach the superclass.
		if(Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)){
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		APP_DATA.Debug("KakaoLoginActivity - onCreate()");
		callback = new SessionCallback();
		// The callback is added before either open call, so an open that completes at once or
		// later still reaches onSessionOpened.
		Session.getCurrentSession().addCallback(callback);
		Session.getCurrentSession().checkAndImplicitOpen();
		Session.getCurrentSession().open(AuthType.KAKAO_TALK, this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Session.getCurrentSession().removeCallback(callback);
		Session.getCurrentSession().close();
	}

	private void requestMe(){
		ArrayList<String> keys = new ArrayList<String>();
		// keys is empty, so no extra properties are asked for; only the id from the response is
		// used.
		UserManagement.getInstance().me(keys, new MeV2ResponseCallback(){
			@Override
			public void onFailure(ErrorResult errorResult){
				Logger.d("failed to get user info. msg=" + errorResult);
			}

			@Override
			public void onSessionClosed(ErrorResult errorResult){
			}

			@Override
			public void onSuccess(MeV2Response result){
				String userID = String.valueOf(result.getId());
				APP_DATA.Debug("KakaoLoginActivity - requestMe(userID) : " + userID);
				if(userID != null && userID.length() > 0) {
					APP_DATA.getInstance().getMainHandler().sendMessage(APP_DATA.getInstance().getMainHandler().obtainMessage(9101, APP_DATA.getInstance().getJoinURL(userID,"K2")));
				}
				// finish runs whether or not an id was posted; onFailure and onSessionClosed leave
				// the activity open.
				finish();
			}
		});
	}

	private class SessionCallback implements ISessionCallback{
		@Override
		public void onSessionOpened(){
			requestMe();
		}

		@Override
		public void onSessionOpenFailed(final KakaoException exception){
			// Only a non-null exception finishes the activity; a null one leaves it open.
			if(exception != null) {
				APP_DATA.Debug("KakaoLoginActivity - SessionCallback(onSessionOpenFailed) : " + exception.getMessage());
				finish();
			}
		}
	}
}
