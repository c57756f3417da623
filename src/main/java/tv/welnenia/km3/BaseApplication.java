/*
 * Sets up the application: it keeps the application context in a static field, starts KakaoSDK
 * with a fixed session setup, and turns on IgawCommon session tracking only for certain package
 * names. The SDK reaches the stored context through the adapter's application config, so onCreate
 * stores it before calling KakaoSDK.init.
 */
package tv.welnenia.km3;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;

public class BaseApplication extends Application {
    private static String TAG = "RNX_TV";
    private static boolean DEBUG = false;

    /**
     * The field is static so the static adapter class can return it. It is null until onCreate
     * runs.
     */
    private static Context context;

    private static Context getGlobalApplicationContext() {
        return context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "BaseApplication_onCreate(getPackageName) : " + getPackageName());
        context = getApplicationContext();


        KakaoSDK.init(new KakaoSDKAdapter());

        // Tracking is enabled only when the package name contains that substring; other builds
        // skip it.
        if (getPackageName().contains("realdoll")) {
            Log.d(TAG, "BaseApplication_onCreate(autoSessionTracking) : " + getPackageName());
            IgawCommon.autoSessionTracking(BaseApplication.this);
        }
    }

    private static class KakaoSDKAdapter extends KakaoAdapter {
        /**
         * Session Config에 대해서는 default값이 존재한다.
         * 필요한 상황에서만 override해서 사용하면 됨.
         * @return Session 생성에 필요한 정보를 담은 IConfig 객체
         */
        @Override
        public ISessionConfig getSessionConfig() {
            // The answers are fixed: every Kakao login type, no webview timer, secure mode off,
            // individual approval, and form data saved.
            return new ISessionConfig() {
                @Override
                public AuthType[] getAuthTypes() {
                    return new AuthType[]{AuthType.KAKAO_LOGIN_ALL};
                }

                @Override
                public boolean isUsingWebviewTimer() {
                    return false;
                }

                @Override
                public boolean isSecureMode() {
                    return false;
                }

                @Override
                public ApprovalType getApprovalType() {
                    return ApprovalType.INDIVIDUAL;
                }

                @Override
                public boolean isSaveFormData() {
                    return true;
                }
            };
        }

        @Override
        public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {
                @Override
                public Context getApplicationContext() {
                    // Returns the context that onCreate stored.
                    return BaseApplication.getGlobalApplicationContext();
                }
            };
        }
    }
}
