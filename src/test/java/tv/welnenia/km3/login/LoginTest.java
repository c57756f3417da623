/*
 * Signs in through the main page's SNS links. Success loads the join URL, with the signed-in id
 * and the SNS type, into the centre WebView. A failed Kakao sign-in, or a Naver sign-in with no
 * network, leaves both the page's last URL and the front activity unchanged.
 */
package tv.welnenia.km3.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.welnenia.km3.activity.AppHost;
import tv.welnenia.km3.activity.MainActivity;

/** J9 and J10: the main page's SNS login links end with the centre page loading the join URL for the id signed in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * This is a regex prefix with its dots and question mark escaped. Each test appends the
     * pattern of the id and the sns_type it expects.
     */
    private static final String JOIN = "http://api\\.streamhub\\.example:8000/app/member/snsjoin\\?sns_id=";

    @Test
    public void aFailedKakaoLoginLeavesThePageAndASignedInOneLoadsTheJoinPage() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            WebView centre = host.page();
            String before = shadowOf(centre).getLastLoadedUrl();
            // without the app key in the manifest the sign-in fails
            Bundle meta = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
            // The metadata is copied first, so the removed app key can be put back for the second
            // attempt in the same running app.
            Bundle kept = new Bundle(meta);
            meta.remove("com.kakao.sdk.AppKey");
            host.follow("wappcall://kakaoLogin");
            // An unchanged last URL shows the failed sign-in loaded nothing into the page.
            assertEquals(before, shadowOf(centre).getLastLoadedUrl());
            assertSame(main, host.top());

            // putAll restores the key into the same Bundle the package manager hands out.
            meta.putAll(kept);
            host.follow("wappcall://kakaoLogin");
            String joined = shadowOf(centre).getLastLoadedUrl();
            // A Kakao id must be all digits, and the type must be K2.
            assertTrue(joined, joined.matches(JOIN + "\\d+&sns_type=K2"));
            assertSame(main, host.top());
        } finally {
            host.stop();
        }
    }

    @Test
    public void naverLoginLoadsTheJoinPage() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            host.follow("wappcall://naverLogin");
            String joined = shadowOf(host.page()).getLastLoadedUrl();
            // A Naver id must be 32 lowercase hex digits, and the type must be N.
            assertTrue(joined, joined.matches(JOIN + "[0-9a-f]{32}&sns_type=N"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void naverLoginWhileOfflineLeavesThePage() throws Exception {
        AppHost host = new AppHost(true);
        try {
            MainActivity main = host.start();
            String before = shadowOf(host.page()).getLastLoadedUrl();
            // A null active network makes the device read as offline for the sign-in.
            shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            host.follow("wappcall://naverLogin");
            assertEquals(before, shadowOf(host.page()).getLastLoadedUrl());
            assertSame(main, host.top());
        } finally {
            host.stop();
        }
    }
}
