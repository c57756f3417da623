package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;


import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.BROADCAST_DATA;

/** J7: the main page's live link up to the streamer's licence check, which refuses this app and ends the screen. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    @Test
    public void liveLinkMakesTheRoomThenTheLicenceRefusalEndsTheScreen() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            host.follow("wappcall://login?ucs=77");
            // the chat socket's handshake waits until the streamer has refused, so that the room is made and then left
            // (were it open at the refusal, the app would close it before its open handler sends CreateRoom)
            CountDownLatch refused = new CountDownLatch(1);
            host.holdConnections("/io/agora/ww/CreateRoomInfo.go", refused);
            WebView centre = main.adapterMain.getWV(1);
            shadowOf(centre).getWebViewClient().shouldOverrideUrlLoading(centre, "wappcall://live?st=1&title=T&passwd=P");
            BROADCAST_DATA data = APP_DATA.getInstance().getBroadcastData();
            host.run(10000, () -> host.top() instanceof BroadcastActivity && ((BroadcastActivity) host.top()).isFinish);
            refused.countDown();
            host.run(10000, () -> APP_DATA.getInstance().getBroadcastData() == null);
            host.run(300, () -> false);

            assertTrue(host.backend.received().contains("/io/agora/ww/CreateRoomInfo.go {user_key=77}"));
            assertEquals("api.streamhub.example:8000 fps 15 bitrate 768/384-1152 audio 96 key 2", data.chatHost + ":" + data.chatPort + " fps " + data.fps
                    + " bitrate " + data.baseBitRate + "/" + data.minBitRate + "-" + data.maxBitRate + " audio " + data.audioBitRate + " key " + data.keyFrame);
            assertTrue(host.backend.received().stream().anyMatch(m -> m.contains("io.agora.ws.CreateRoom")
                    && m.contains("\"user_string\":\"77\"") && m.contains("\"subject\":\"T\"") && m.contains("\"screen_type\":1")));
            // the refusal left the chat (ROOM_BYE) and ended the screen: the main page is in front again
            assertNull(APP_DATA.getInstance().getChatConnection());
            assertSame(main, host.top());
        } finally {
            host.stop();
        }
    }

    @Test
    public void backBeforeTheRoomInfoAndTheStartPagesCloseAfterTheChatHasGoneDoNotCrash() throws Exception {
        AppHost host = new AppHost(true);
        CountDownLatch backed = new CountDownLatch(1);
        try {
            MainActivity main = host.start();
            host.follow("wappcall://login?ucs=77");
            // CreateRoomInfo is answered only after the user has pressed back
            host.holdConnections(null, backed);
            WebView centre = main.adapterMain.getWV(1);
            shadowOf(centre).getWebViewClient().shouldOverrideUrlLoading(centre, "wappcall://live?st=1&title=T&passwd=P");
            host.run(5000, () -> host.top() instanceof BroadcastActivity);
            BroadcastActivity broadcast = (BroadcastActivity) host.top();
            assertNull(broadcast.start_WV);
            broadcast.onBackPressed();
            backed.countDown();

            // the licence refusal ends the screen and the chat; the start page's close then finds no chat
            host.run(10000, () -> APP_DATA.getInstance().getBroadcastData() == null && APP_DATA.getInstance().getChatConnection() == null);
            assertNull(APP_DATA.getInstance().getChatConnection());
            assertTrue(shadowOf(broadcast.start_WV).getWebViewClient().shouldOverrideUrlLoading(broadcast.start_WV, "wappcall://close"));
            assertSame(main, host.top());
        } finally {
            backed.countDown();
            host.stop();
        }
    }
}
