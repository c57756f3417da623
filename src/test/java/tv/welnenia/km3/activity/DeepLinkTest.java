/*
 * Checks that a share deep link opens the VOD screen for its key, both when the link launches the
 * app and when it arrives while the app runs. Each case gets its own host, which is stopped in
 * finally. The key is read back from the shared app data.
 */
package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.welnenia.km3.data.APP_DATA;

/** J8: the link wappcall://share?vod_key=K opens the VOD screen for K, when it starts the app and when the app runs. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void shareLinkOpensTheVodAtStartAndWhileRunning() throws Exception {
        opensVod(false, "41");
        opensVod(true, "52");
    }

    private static void opensVod(boolean running, String key) throws Exception {
        AppHost host = new AppHost(true);
        try {
            // Skipping start() leaves the link itself to launch the app.
            if (running) {
                host.start();
            }
            host.open("wappcall://share?vod_key=" + key);
            host.run(5000, () -> host.top() instanceof VodViewActivity);
            assertTrue(host.top() instanceof VodViewActivity);
            assertEquals(key, APP_DATA.getInstance().getVodData().key);
        } finally {
            host.stop();
        }
    }
}
