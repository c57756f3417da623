// Stand-in for the Kakao SDK's logger (com.kakao.util.helper.log.Logger).
package com.kakao.util.helper.log;

import android.util.Log;

public final class Logger {
    public static void d(String message) {
        Log.d("KakaoSDK", message);
    }
}
