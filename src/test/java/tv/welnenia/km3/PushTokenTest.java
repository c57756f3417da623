package tv.welnenia.km3;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.welnenia.km3.activity.AppHost;
import tv.welnenia.km3.data.APP_DATA;

/** J12: the start stores and registers this device's token; a new token is stored and registered at the next login. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void newTokenIsStoredAndTheBackendHoldsItForTheLoggedInUser() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            SharedPreferences pref = host.app.getSharedPreferences("RNX_TV", 0);
            String first = pref.getString("PUSH_TOKEN", "");
            host.run(3000, () -> host.backend.pushToken(0) != null);
            assertEquals(first, host.backend.pushToken(0));

            // The renewed token is built from the first eight characters of the stored one, so the
            // stored token must be at least eight characters long.
            String renewed = "renewed-" + first.substring(0, 8);
            // The token is delivered to a freshly built service instance, as Firebase would do on
            // a token refresh.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(renewed);
            assertEquals(renewed, pref.getString("PUSH_TOKEN", ""));
            // The new token must reach both the saved preferences and the in-memory app data.
            assertEquals(renewed, APP_DATA.getInstance().PUSH_TOKEN);

            // The login link passes through the page's WebViewClient, and the backend is then
            // polled until user 7 has a token.
            host.follow("wappcall://login?ucs=7");
            host.run(3000, () -> host.backend.pushToken(7) != null);
            assertEquals(renewed, host.backend.pushToken(7));
        } finally {
            host.stop();
        }
    }
}
