package com.pelvedex.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest {

    // J13: once the referrer time is known, a conversion reaches TrackManager.trackGoal with the
    // app id, the udid made from the advertising id, and the value.
    @Test
    public void trackConversionReachesTrackGoal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stores the referrer time beforehand, so the conversion is not held waiting for it.
        context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE).edit().putString("IRT_", "1700000000").commit();
        // The recording list lives on the singleton and is shared by every test in this class.
        List<List<Object>> calls = TrackManager.getInstance().calls;

        AdTracker tracker = TrackManager.getInstance().getTracker(context, "43731");
        tracker.trackConversion("Join");

        // The call arrives on another thread, so this polls for up to 100 x 100 ms = 10 s.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) Thread.sleep(100);
        String adId = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE).getString("GLAdvertisingID", "");
        assertTrue(adId.length() > 0);
        // The udid is "g_" plus the lowercase MD5 of the UTF-8 ad id, padded to 32 digits because
        // BigInteger drops leading zeros.
        String udid = "g_" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(adId.getBytes("UTF-8"))));
        assertEquals(Arrays.<Object>asList("trackGoal", "43731", udid, "Join", 2), calls.get(0));
    }

    // With the advertising id stored before the tracker is made, every event carries its udid.
    @Test
    public void storedAdvertisingIdIsSentWithEachEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE).edit()
                .putString("IRT_", "1700000000").putString("GLAdvertisingID", "abc").commit();
        List<List<Object>> calls = TrackManager.getInstance().calls;
        calls.clear();

        AdTracker tracker = TrackManager.getInstance().getTracker(context, "43731");
        tracker.trackEvent("Open");

        for (int i = 0; i < 100 && calls.isEmpty(); i++) Thread.sleep(100);
        assertEquals(Arrays.<Object>asList("trackEvent", "43731", "g_" + CommonUtils.md5("abc"), "Open"), calls.get(0));
        calls.clear();
        // Clears the singleton's advertising id, so later tests do not see "abc".
        TrackManager.getInstance().setAdvertisingId(null);
    }

    // md5 and sha1 hash the whole UTF-8 text; no text gives zeros rather than a crash.
    @Test
    public void hashesTakeWholeUtf8Text() throws Exception {
        String text = "\uC548\uB155 hello";
        // %032x and %040x keep the leading zeros that BigInteger would drop.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))), CommonUtils.md5(text));
        assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))), CommonUtils.sha1(text));
        assertEquals("00000000000000000000000000000000", CommonUtils.md5(""));
        assertEquals("0000000000000000000000000000000000000000", CommonUtils.sha1(null));
    }

    // A text that is not valid URL encoding decodes to "".
    @Test
    public void decodeUrlOfStrayPercentIsEmpty() {
        // The trailing % has no two hex digits after it.
        assertEquals("", CommonUtils.decodeUrl("100%"));
    }

    // The device information is a JSON object a receiver can parse.
    @Test
    public void userDeviceJsonParses() throws Exception {
        // The JSON comes back URL-encoded, so it is decoded before parsing.
        String json = URLDecoder.decode(DeviceInfo.getUserDeviceToJson(RuntimeEnvironment.getApplication()), "UTF-8");
        JSONObject device = new JSONObject(json);
        assertEquals(Build.MODEL, device.getString("dm"));
        assertEquals("Android", device.getString("os"));
    }
}
