/*
 * Follows links in the front WebView to open WebActivity popups and checks what each wappcall
 * command does. It covers page loads, share and view intents sent outside the app, and javascript
 * calls back into the page. It also covers nested popups closing back to their parent, and play
 * links that VodInfo's answer routes to the VOD or live screen. host.page() and host.top() return
 * whatever page and activity are in front, so each assertion reads the screen the last link left.
 */
package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.welnenia.km3.data.APP_DATA;

/** J3: the popup window the main page opens with winopen, and the commands its page sends. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String SITE = "http://api.streamhub.example:8000";

    private static String lastUrl(AppHost host) {
        return shadowOf(host.page()).getLastLoadedUrl();
    }

    @Test
    public void popupOpensRunsItsCommandsAndCloses() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            host.follow("wappcall://winopen?url=" + SITE + "/page/pop");
            WebActivity popup = (WebActivity) host.top();
            // host.page() is now the popup's WebView, so lastUrl reads the popup, not the main
            // page.
            assertEquals(SITE + "/page/pop", lastUrl(host));

            host.follow(SITE + "/page/pop2");
            assertEquals(SITE + "/page/pop2", lastUrl(host));
            // msg is URL-encoded UTF-8 with '+' for a space, and the share text must come out
            // decoded.
            host.follow("wappcall://sns?msg=%EA%B0%99%EC%9D%B4+%EB%B4%90%EC%9A%94");
            // The share goes out wrapped in a chooser, so the send intent is the one in
            // EXTRA_INTENT.
            Intent send = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("같이 봐요", send.getStringExtra(Intent.EXTRA_TEXT));
            // outurl takes the encoded target as the whole query, with no name, and opens it
            // decoded with ACTION_VIEW.
            host.follow("wappcall://outurl?https%3A%2F%2Fexample.org%2Fa%3Fb%3D1");
            assertEquals(Intent.ACTION_VIEW, host.outside.get(1).getAction());
            assertEquals("https://example.org/a?b=1", host.outside.get(1).getDataString());
            host.follow("wappcall://vodfile?video");
            assertEquals("javascript:vodfile('video');", lastUrl(host));
            // In a popup, back is passed to the page as backpress_win() instead of closing the
            // popup.
            host.back();
            assertEquals("javascript:backpress_win();", lastUrl(host));

            host.follow("wappcall://winopen?url=" + SITE + "/page/inner");
            assertTrue(host.top() instanceof WebActivity && host.top() != popup);
            assertEquals(SITE + "/page/inner", lastUrl(host));
            // winclose closes only the inner popup, while exit below leaves both popups for the
            // main screen.
            host.follow("wappcall://winclose");
            assertEquals(popup, host.top());
            host.follow("wappcall://exit");
            assertTrue(host.top() instanceof MainActivity);
        } finally {
            host.stop();
        }
    }

    @Test
    public void playOpensTheVodAndLiveScreensThroughVodInfo() throws Exception {
        AppHost host = new AppHost(true);
        Broadcaster room = null;
        try {
            host.start();
            host.follow("wappcall://winopen?url=" + SITE + "/page/pop");
            WebActivity popup = (WebActivity) host.top();
            host.follow("wappcall://play?type=vod&vod_key=c12");
            // A key starting with c gives the converting toast even from a popup.
            assertEquals("영상을 변환중입니다.", ShadowToast.getTextOfLatestToast());
            host.follow("wappcall://play?type=vod&vod_key=12");
            assertTrue(host.top() instanceof VodViewActivity);
            assertEquals(SITE + "/vod/12.mp4", APP_DATA.getInstance().getVodData().vod_url);
            host.follow("wappcall://close");
            assertEquals(popup, host.top());

            room = new Broadcaster("on air");
            // a VOD link to a key that is live opens the live screen, as the server's type says
            host.follow("wappcall://play?type=vod&vod_key=" + room.key);
            assertTrue(host.top() instanceof LiveViewActivity);
            assertEquals("on air", APP_DATA.getInstance().getLiveData().title);
        } finally {
            // room is null when the test failed before making it. Otherwise it is closed before
            // the host stops.
            if (room != null) room.close();
            host.stop();
        }
    }
}
