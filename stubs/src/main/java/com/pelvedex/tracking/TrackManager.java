// Stand-in for the ad network client (com.pelvedex.tracking.TrackManager): keeps its test mode and records each track call, sends nothing.
package com.pelvedex.tracking;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton that sends nothing: the gender, age and session-time setters ignore their arguments,
 * test mode only drives isLoggable, and each track method appends its name and arguments to calls
 * as one list.
 */
public class TrackManager {
    private static final TrackManager instance = new TrackManager();

    /** Each track call as [method, appId, udid, value, ...]. */
    public final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

    private volatile String advertisingId;
    private boolean testMode;

    public static TrackManager getInstance() {
        return instance;
    }

    public AdTracker getTracker(Context context, String appId) {
        return new AdTracker(context, appId);
    }

    public boolean getHasAdvertisingId() {
        return advertisingId != null && advertisingId.length() > 0;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public synchronized void setGender(int gender) { }
    public synchronized void setGenderMale() { }
    public synchronized void setGenderFemale() { }
    public synchronized void setAge(int age) { }
    public synchronized void setSessionExpirationTime(long time) { }
    public synchronized void setTestMode(boolean testMode) { this.testMode = testMode; }

    /** Logs are wanted in test mode. */
    public synchronized boolean isLoggable() {
        return testMode;
    }

    public synchronized void initSession() {
    }

    public void track(WeakReference<Context> context, String appId, String udid, String eventValue) {
        calls.add(Arrays.<Object>asList("track", appId, udid, eventValue));
    }

    public void trackEvent(WeakReference<Context> context, String appId, String udid, String eventValue) {
        calls.add(Arrays.<Object>asList("trackEvent", appId, udid, eventValue));
    }

    public void trackGoal(WeakReference<Context> context, String appId, String udid, String eventValue, int goalType) {
        calls.add(Arrays.<Object>asList("trackGoal", appId, udid, eventValue, goalType));
    }

    public void trackPurchaseEvent(WeakReference<Context> context, String appId, String udid, String productId, double price, String currency) {
        calls.add(Arrays.<Object>asList("trackPurchaseEvent", appId, udid, productId, price, currency));
    }
}
