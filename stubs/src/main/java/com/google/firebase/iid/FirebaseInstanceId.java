// Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId): the token is made once on this device and kept in prefs.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Fails when no application is running to keep the token in. */
    public Task<InstanceIdResult> getInstanceId() {
        try {
            final String token = token(currentApplication());
            return new Task<InstanceIdResult>(new InstanceIdResult() {
                @Override
                public String getToken() {
                    return token;
                }
            }, null);
        } catch (Exception e) {
            return new Task<InstanceIdResult>(null, e);
        }
    }

    private static synchronized String token(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is made from random bytes here, while Firebase gets its token from its
            // server.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            token = sb.toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    // The real SDK gets the application from its init provider; the stand-in asks the framework.
    private static Application currentApplication() throws Exception {
        Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        if (app == null) throw new IllegalStateException("no application");
        return app;
    }
}
