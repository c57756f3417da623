/*
 * Starts the app through AppHost and checks three outcomes of the start. A normal InitInfo answer
 * builds a three-page pager showing the centre page and stores the domain. An error answer shows
 * its message in a dialog and builds no pager. A host made with false leaves the activity
 * finishing, with a toast.
 */
package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J1: the start from the launcher, against the backend stand-in, an error answer, and no backend at all. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheCentrePageFromInitInfo() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            assertEquals(3, main.adapterMain.getCount());
            // Index 1 is the middle of the three pages, so the pager opens on the centre page.
            assertEquals(1, main.pagerView.getCurrentItem());
            WebView centre = main.adapterMain.getWV(1);
            // The URL is compared whole, so the user_key the app sends on start is checked along
            // with the host and the page.
            assertEquals("http://api.streamhub.example:8000/page/center?user_key=0", shadowOf(centre).getLastLoadedUrl());
            // DOMAIN holds host and port only, without a scheme.
            assertEquals("api.streamhub.example:8000", main.pref.getString("DOMAIN", ""));
        } finally {
            host.stop();
        }
    }

    @Test
    public void errorAnswerShowsItsTextAndNoBackendEndsTheApp() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.backend.setInitError("점검 중입니다");
            MainActivity main = host.start();
            assertEquals("점검 중입니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // adapterMain is still null, so the error path stopped before the pager was built.
            assertEquals(null, main.adapterMain);
        } finally {
            host.stop();
        }
        // A second host is built because the first one was stopped. Each host is stopped in its
        // own finally, so a failed assertion still frees it.
        host = new AppHost(false);
        try {
            MainActivity main = host.start();
            assertTrue(main.isFinishing());
            assertEquals("통신상태가 원활하지 않습니다.", ShadowToast.getTextOfLatestToast());
        } finally {
            host.stop();
        }
    }
}
