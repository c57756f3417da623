/*
 * Robolectric tests that drive the app's Firebase messaging service through AppHost and check the
 * notifications it posts. They also check what tapping or swiping a notification does: the screen
 * it opens and the shared preferences it changes. Each test starts a fresh host with the backend
 * running and stops it in finally, so screens and the backend are torn down even when an assertion
 * fails.
 */
package tv.welnenia.km3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.welnenia.km3.activity.AppHost;
import tv.welnenia.km3.activity.VodViewActivity;
import tv.welnenia.km3.data.APP_DATA;

/** J11: a push message becomes one notification per body; tapping it opens the VOD it names; dismissing clears the push prefs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The data is in the k=v&k=v form that AppHost.push splits on "&" and then on the first "=",
     * decoding each value. The values are URL-encoded so the text and the JSON in extra survive
     * that split; extra names mode 3 and seq_key 42.
     */
    private static final String VOD_42 = "msg=" + enc("새 영상이 올라왔습니다") + "&title=" + enc("알림")
            + "&extra=" + enc("{\"mode\":\"3\",\"seq_key\":\"42\"}");

    @Test
    public void dataMessageNotifiesOnceAndTapOpensTheVod() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            NotificationManager manager = host.app.getSystemService(NotificationManager.class);
            host.push(VOD_42);
            // The identical message is pushed twice, and the next assertion expects one
            // notification, not two.
            host.push(VOD_42);
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            assertEquals(1, shown.size());
            Notification n = shown.get(0);
            assertEquals("fcm_default_channel", n.getChannelId());
            assertEquals("알림", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals("새 영상이 올라왔습니다", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

            // The content intent is sent directly rather than through host.notification, which
            // cancels the notification first. The zero count checked later therefore shows the app
            // itself removed the notification on tap.
            n.contentIntent.send();
            // The test polls the main looper for up to 5 seconds until the VOD screen is in front.
            host.run(5000, () -> host.top() instanceof VodViewActivity);
            assertTrue(host.top() instanceof VodViewActivity);
            // The seq_key from the pushed extra becomes the key of the VOD the app loads.
            assertEquals("42", APP_DATA.getInstance().getVodData().key);
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        } finally {
            host.stop();
        }
    }

    @Test
    public void pictureFromImageUrlAndDismissingClearsThePushPrefs() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            // The image_url points at port 8000, where AppHost starts the backend, so the picture
            // download can complete inside the test.
            host.push("msg=live&extra=" + enc("{\"mode\":\"1\",\"seq_key\":\"7\",\"image_url\":\"http://api.streamhub.example:8000/img/live7.png\"}"));
            Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            // The decoded bitmap is 64 pixels wide, which shows the fetched image was attached as
            // the big picture.
            assertEquals(64, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
            SharedPreferences pref = host.app.getSharedPreferences("RNX_TV", 0);
            // The seq_key 7 is already saved as PUSH_KEY while the notification is showing.
            assertEquals("7", pref.getString("PUSH_KEY", ""));

            n.deleteIntent.send();
            // The predicate is never true, so this only lets 200 ms of looper time pass for the
            // delete intent's work to run.
            host.run(200, () -> false);
            // The default is null, so an empty result shows the key was overwritten with "" rather
            // than removed.
            assertEquals("", pref.getString("PUSH_TYPE", null));
            assertEquals("", pref.getString("PUSH_KEY", null));
            // NOTI_MSG is expected to still exist but to be empty; a missing set would return null
            // here and fail.
            assertTrue(pref.getStringSet("NOTI_MSG", null).isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    public void aPushDuringAnotherOnesPictureDownloadKeepsBothAndOneWithoutBodyIsDropped() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            // one running service gets both messages before the first one's picture has come
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage(Map.of("msg", "live 7", "extra",
                    "{\"mode\":\"1\",\"seq_key\":\"7\",\"image_url\":\"http://api.streamhub.example:8000/img/live7.png\"}"), null));
            service.onMessageReceived(new RemoteMessage(Map.of("msg", "live 8", "extra", "{\"mode\":\"1\",\"seq_key\":\"8\"}"), null));
            // This message carries only a notification with a title and no data map, so it has no
            // body to show.
            service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("title only", null)));
            NotificationManager manager = host.app.getSystemService(NotificationManager.class);
            // The test waits up to 3 seconds for the picture download to finish and for both live
            // notifications to be posted.
            host.run(3000, () -> shadowOf(manager).getAllNotifications().size() >= 2);
            Set<String> shown = new HashSet<>();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                shown.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
            // A posted notification without text would add "null" through String.valueOf, so set
            // equality proves both live messages were kept and the title-only one posted nothing.
            assertEquals(Set.of("live 7", "live 8"), shown);
        } finally {
            host.stop();
        }
    }

    private static String enc(String s) {
        // UTF-8 is always available in Java, so the checked exception is only rethrown unchecked.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
