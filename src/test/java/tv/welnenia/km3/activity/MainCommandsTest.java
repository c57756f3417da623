/*
 * Checks the main screen's handling of wappcall links, outside links and the back key; each test
 * builds its own host and stops it in finally. host.follow makes the page follow a link. The
 * effects are read from several places: the shared APP_DATA, the preferences, the pager position,
 * the last URL each pager WebView loaded, and the intents recorded in host.outside. Pager pages
 * are indexed left 0, centre 1 and right 2, matching l_url, c_url and r_url.
 */
package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.welnenia.km3.data.APP_DATA;

/** J2: the wappcall commands of the main page, its outside links and the back key, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainCommandsTest {
    private static final String SITE = "http://api.streamhub.example:8000";

    /**
     * Returns the last URL the WebView was told to load, javascript: calls included, as recorded
     * by the Robolectric shadow.
     */
    private static String last(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void loginLogoutAndSwipeRules() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            APP_DATA data = APP_DATA.getInstance();
            assertFalse(data.canSwipe);
            host.follow("wappcall://login?ucs=7");
            // The wait of up to three seconds is for the backend to hold a push token for user 7.
            // That token must then equal PUSH_TOKEN.
            host.run(3000, () -> host.backend.pushToken(7) != null);
            assertEquals(7, main.pref.getInt("USER_KEY", 0));
            assertTrue(data.canSwipe);
            assertEquals(data.PUSH_TOKEN, host.backend.pushToken(7));

            // wslider and wsliderend turn swipe off and on again.
            host.follow("wappcall://wslider");
            assertFalse(data.canSwipe);
            host.follow("wappcall://wsliderend");
            assertTrue(data.canSwipe);

            WebView centre = main.adapterMain.getWV(1);
            // Finishing a page also sets swipe: the login page turns it off and the main page
            // turns it on.
            shadowOf(centre).getWebViewClient().onPageFinished(centre, SITE + "/app/member/login");
            assertFalse(data.canSwipe);
            shadowOf(centre).getWebViewClient().onPageFinished(centre, SITE + "/app/main");
            assertTrue(data.canSwipe);

            host.follow("wappcall://logOut");
            // The default of -1 in getInt proves that 0 was really written, not just absent.
            assertEquals(0, main.pref.getInt("USER_KEY", -1));
            assertEquals(0, data.userKey);
            assertFalse(data.canSwipe);
        } finally {
            host.stop();
        }
    }

    @Test
    public void pageSwitchesAndBackKey() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            // In each case below, back is handed to the current page as javascript:backpress()
            // rather than closing anything.
            host.follow("wappcall://wmove?t=r");
            assertEquals(2, main.pagerView.getCurrentItem());
            host.back();
            assertEquals("javascript:backpress();", last(main.adapterMain.getWV(2)));

            host.follow("wappcall://l_url?u=" + SITE + "/page/news");
            assertEquals(0, main.pagerView.getCurrentItem());
            assertEquals(SITE + "/page/news", last(main.adapterMain.getWV(0)));
            host.back();
            assertEquals("javascript:backpress();", last(main.adapterMain.getWV(0)));

            host.follow("wappcall://r_url?u=" + SITE + "/page/chart");
            assertEquals(2, main.pagerView.getCurrentItem());
            assertEquals(SITE + "/page/chart", last(main.adapterMain.getWV(2)));
            host.follow("wappcall://wmove?t=c");
            assertEquals(1, main.pagerView.getCurrentItem());
            host.follow("wappcall://c_url?u=" + SITE + "/page/star");
            assertEquals(1, main.pagerView.getCurrentItem());
            WebView centre = main.adapterMain.getWV(1);
            assertEquals(SITE + "/page/star", last(centre));
            host.back();
            assertEquals("javascript:backpress();", last(centre));

            // After a page on the external payment host finishes, back loads the member charge
            // page instead of calling backpress().
            shadowOf(centre).getWebViewClient().onPageFinished(centre, "https://xpay.lgdacom.net/pay");
            host.back();
            assertEquals(SITE + "/app/member/charge", last(centre));
        } finally {
            host.stop();
        }
    }

    @Test
    public void outsideIntents() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            // sns wraps the decoded message in a share chooser, and the text sits in EXTRA_TEXT of
            // the inner intent.
            host.follow("wappcall://sns?msg=%EB%B3%B4%EC%84%B8%EC%9A%94+http%3A%2F%2Fx.example%2Fv%2F5");
            Intent chooser = host.outside.get(0);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("보세요 http://x.example/v/5",
                    ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

            // With this package installed, the first card scheme link opens as it is. The second
            // card scheme has no app, so it is sent to a store page instead.
            PackageInfo card = new PackageInfo();
            card.packageName = "com.shcard.smartpay";
            shadowOf(main.getPackageManager()).installPackage(card);
            String[] links = {
                    "wappcall://outurl?https%3A%2F%2Fexample.org%2Fnews%3Fid%3D3",
                    "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end",
                    "market://details?id=com.example.game",
                    "shinhan-sr-ansimclick://pay?order=12",
                    "mpocket.online.ansimclick://pay?order=12",
                    "wappcall://update"};
            String[] opened = {
                    "https://example.org/news?id=3",
                    "market://details?id=com.example.scanner",
                    "market://details?id=com.example.game",
                    "shinhan-sr-ansimclick://pay?order=12",
                    "market://details?id=kr.co.samsungcard.mpocket",
                    "market://details?id=tv.k_l.rnxtv"};
            // Each link must end in an ACTION_VIEW whose data is the matching entry of opened.
            // outurl decodes its target, an intent link with a package goes to that package's
            // store page, and update opens a fixed store page.
            for (int i = 0; i < links.length; i++) {
                host.follow(links[i]);
                Intent sent = host.outside.get(host.outside.size() - 1);
                assertEquals(links[i], Intent.ACTION_VIEW, sent.getAction());
                assertEquals(links[i], opened[i], sent.getDataString());
            }
            // Seven intents in all: the share chooser plus the six views. After the last link,
            // update, the main screen is finishing.
            assertEquals(7, host.outside.size());
            assertTrue(main.isFinishing());
        } finally {
            host.stop();
        }
    }

    @Test
    public void pageCommandsAndExit() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            WebView centre = main.adapterMain.getWV(1);
            // The intro overlay stays up until loadend. A viewUpdate page also hides it, so the
            // overlay is made visible again first to show that.
            assertEquals(View.VISIBLE, main.intro_FL.getVisibility());
            host.follow("wappcall://loadend");
            assertEquals(View.GONE, main.intro_FL.getVisibility());
            main.intro_FL.setVisibility(View.VISIBLE);
            host.follow(SITE + "/page/viewUpdate");
            assertEquals(View.GONE, main.intro_FL.getVisibility());
            assertEquals(SITE + "/page/viewUpdate", last(centre));

            // On the main screen, close is passed to the page as webclose() and ends nothing.
            host.follow("wappcall://close");
            assertEquals("javascript:webclose();", last(centre));
            // setview and vodfile store their values on the activity, and vodfile echoes its type
            // back to the page through vodfile().
            host.follow("wappcall://setview?type=2");
            assertEquals("2", main.broadcastType);
            host.follow("wappcall://vodfile?type=video");
            assertEquals("video", main.fileType);
            assertEquals("javascript:vodfile('video');", last(centre));
            host.follow("wappcall://vodfile?type=img&viewtype=3");
            assertEquals("3", main.photoScreenType);
            assertEquals("javascript:vodfile('img');", last(centre));

            host.follow("wappcall://winopen?url=" + SITE + "/page/notice");
            assertTrue(host.top() instanceof WebActivity);
            assertEquals(SITE + "/page/notice", host.top().getIntent().getStringExtra("URL"));
            // After finishing the popup, the test waits up to 500 ms for the main screen to be on
            // top again before exit.
            host.top().finish();
            host.run(500, () -> host.top() == main);

            host.follow("wappcall://exit");
            assertTrue(main.isFinishing());
        } finally {
            host.stop();
        }
    }

    @Test
    public void intentLinksWithoutDataOrAnAppForThemOpenNothing() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            shadowOf(host.app).checkActivities(true); // as on a device, starting what no app takes fails
            // Neither link resolves: the first has no data, and the second names a scheme no
            // installed app takes. So nothing may reach host.outside, and the main screen must
            // stay in front.
            host.follow("intent:#Intent;action=tv.example.action.OPEN;end");
            host.follow("intent://watch/5#Intent;scheme=nosuchapp;end");
            assertTrue(host.outside.isEmpty());
            assertSame(main, host.top());
        } finally {
            host.stop();
        }
    }
}
