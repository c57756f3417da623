// Stand-in for the Kakao SDK's login session (com.kakao.auth.Session): opens with a token made from the app key, the package and an id made once on this device.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private static final Session currentSession = new Session();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
    private String accessToken;

    public static Session getCurrentSession() {
        return currentSession;
    }

    public synchronized void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public synchronized void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public synchronized boolean isOpened() {
        return accessToken != null;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /** Opens without user action only when a token is already held. */
    public boolean checkAndImplicitOpen() {
        if (!isOpened()) return false;
        notifyCallbacks(null);
        return true;
    }

    /** Signs in; fails when the SDK was not initialised or the manifest names no app key. */
    public void open(AuthType authType, Activity activity) {
        KakaoException error = null;
        KakaoAdapter adapter = KakaoSDK.getAdapter();
        Context context = activity.getApplicationContext();
        String appKey = appKey(context);
        if (adapter == null) {
            error = new KakaoException("KakaoSDK.init was not called");
        } else if (appKey == null || appKey.length() == 0) {
            error = new KakaoException("no com.kakao.sdk.AppKey meta-data in the manifest");
        } else {
            // The Kakao SDK starts a login activity and gets the token from its server. This stub
            // shows no screen and sets the token at once. The token is the SHA-256 hex of the app
            // key, the package and a UUID kept in prefs, so the same device and app always get the
            // same token.
            synchronized (this) {
                accessToken = sha256(appKey + ":" + context.getPackageName() + ":" + deviceId(context));
            }
        }
        notifyCallbacks(error);
    }

    /** No login activity is started by this stand-in, so no result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public synchronized void close() {
        accessToken = null;
    }

    private void notifyCallbacks(final KakaoException error) {
        final List<ISessionCallback> targets;
        synchronized (this) {
            targets = new ArrayList<ISessionCallback>(callbacks);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : targets) {
                    if (error == null) callback.onSessionOpened();
                    else callback.onSessionOpenFailed(error);
                }
            }
        });
    }

    private static String appKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get("com.kakao.sdk.AppKey");
            if (value instanceof Integer) return context.getString((Integer) value);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String deviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kakao_sdk", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    static String sha256(String text) {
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
