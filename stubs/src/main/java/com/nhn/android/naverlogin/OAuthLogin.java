// Stand-in for the Naver login SDK (com.nhn.android.naverlogin.OAuthLogin): no network; the token and the profile id are made from the client id, the package and an id made once on this device; the profile call fails (null) while the device is offline.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.security.MessageDigest;
import java.util.UUID;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private String clientSecret;
    private String accessToken;
    private long expiresAt;
    private OAuthErrorCode lastError = OAuthErrorCode.NONE;

    public static OAuthLogin getInstance() {
        return instance;
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Signs in and answers the handler on the main thread; an empty client id or secret fails. */
    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final boolean success;
        synchronized (this) {
            if (clientId == null || clientId.length() == 0) {
                lastError = OAuthErrorCode.CLIENT_ERROR_NO_CLIENTID;
            } else if (clientSecret == null || clientSecret.length() == 0) {
                lastError = OAuthErrorCode.CLIENT_ERROR_NO_CLIENTSECRET;
            } else {
                lastError = OAuthErrorCode.NONE;
                // Naver shows a login screen and gets the token from its server, but this stub
                // does neither. The token is the SHA-256 hex of client id, package and a
                // per-device UUID, so it is fixed per device, and it always expires 3600 s after
                // sign-in.
                accessToken = sha256("token:" + clientId + ":" + activity.getPackageName() + ":" + deviceId(activity));
                expiresAt = System.currentTimeMillis() / 1000 + 3600;
            }
            success = lastError == OAuthErrorCode.NONE;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public synchronized long getExpiresAt(Context context) {
        return expiresAt;
    }

    public synchronized String getTokenType(Context context) {
        return accessToken == null ? null : "bearer";
    }

    public synchronized OAuthLoginState getState(Context context) {
        if (clientId == null) return OAuthLoginState.NEED_INIT;
        return accessToken == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastError;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastError.getDesc();
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    /** Answers the profile call (".../nid/me") for the token this login issued, as the service's JSON; null when the call fails. */
    public synchronized String requestApi(Context context, String token, String url) {
        // Only connectivity is checked and no request goes out. The JSON is built here, while
        // Naver's service returns the real profile.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected() || url == null || !url.endsWith("/nid/me")) {
            return null;
        }
        if (token == null || !token.equals(accessToken)) {
            return "{\"resultcode\":\"024\",\"message\":\"Authentication failed\"}";
        }
        // The id is the first 32 hex digits of a second SHA-256 hash, so it stays the same for
        // this app on this device.
        String id = sha256("id:" + clientId + ":" + context.getPackageName() + ":" + deviceId(context)).substring(0, 32);
        return "{\"resultcode\":\"00\",\"message\":\"success\",\"response\":{\"id\":\"" + id + "\"}}";
    }

    public synchronized boolean logoutAndDeleteToken(Context context) {
        boolean had = accessToken != null;
        accessToken = null;
        expiresAt = 0;
        return had;
    }

    private static String deviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("naver_login", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
