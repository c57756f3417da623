// Stand-in for the Kakao SDK's user API (com.kakao.usermgmt.UserManagement): the user id is made from the open session's token.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

import java.util.List;

public class UserManagement {
    private static final UserManagement instance = new UserManagement();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static UserManagement getInstance() {
        return instance;
    }

    public void me(List<String> propertyKeys, final MeV2ResponseCallback callback) {
        final String token = Session.getCurrentSession().getAccessToken();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
                } else {
                    // Kakao's server returns the account's user id, but this stub makes no call.
                    // The id is the token's first 15 hex digits, at most 2^60−1, so it is always
                    // positive. propertyKeys is ignored.
                    callback.onSuccess(new MeV2Response(Long.parseLong(token.substring(0, 15), 16)));
                }
            }
        });
    }
}
