/*
 * Drives a page's file input end to end. A test follows links to set up the page and the aspect it
 * chose. Then host.upload answers the gallery with a picked Uri, or with null for a cancel, and
 * returns the list the page's callback filled. cropAspect reads the cropper intent the app started
 * for result, and pickType reads the newest outside intent. Both helpers must therefore run after
 * the matching upload call.
 */
package tv.welnenia.km3.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J4: a page's file input opens the gallery (ACTION_PICK); the picked image goes through the cropper with the aspect
 * the page chose and comes back to the page's callback. The gallery is another app, so the test answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private static final String SITE = "http://api.streamhub.example:8000";

    /** What the app asked the cropper for (x:y) after the gallery's answer; then lets the crop run. */
    private static int[] cropAspect(AppHost host, List<Uri[]> got) {
        // The intent is peeked first; host.run then gives the crop up to three seconds to deliver
        // into got. If no cropper intent was started, the peek returns null and .intent throws
        // here.
        Intent crop = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
        host.run(3000, () -> !got.isEmpty());
        return crop.getIntArrayExtra("CROP_IMAGE_EXTRA_ASPECT_RATIO");
    }

    private static String pickType(AppHost host) {
        // The newest recorded outside intent must be the gallery pick, and its type tells whether
        // images or videos were asked for.
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return pick.getType();
    }

    private static Uri photo(AppHost host) throws Exception {
        // A real 320x240 PNG in the app cache gives the cropper a decodable image.
        File png = new File(host.app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", png);
        return Uri.fromFile(png);
    }

    @Test
    public void popupCropsToTheAspectSetviewChose() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            host.follow("wappcall://winopen?url=" + SITE + "/page/pop");
            host.follow(SITE + "/app/liveform");
            host.follow("wappcall://setview?type=2");
            // The cancel comes first: the callback gets a single null entry, which the assertion
            // below compares as {null}.
            List<Uri[]> cancelled = host.upload(null);
            Uri image = photo(host);
            List<Uri[]> got = host.upload(image);
            assertArrayEquals(new Uri[][] {null}, cancelled.toArray(new Uri[0][]));
            assertEquals("image/*", pickType(host));
            // setview type=2 in this popup makes the app ask the cropper for a portrait 9:16
            // aspect.
            assertArrayEquals(new int[] {9, 16}, cropAspect(host, got));
            assertArrayEquals(new Uri[] {image}, got.get(0));
            assertTrue(host.top() instanceof WebActivity);
        } finally {
            host.stop();
        }
    }

    @Test
    public void mainPageCropsAPictureSendsAVideoAsItIsAndACancelGivesNull() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            host.follow(SITE + "/app/member/picChange");
            Uri image = photo(host);
            List<Uri[]> got = host.upload(image);
            // The member picture page asks for a square 1:1 crop before the picture reaches the
            // page.
            assertArrayEquals(new int[] {1, 1}, cropAspect(host, got));
            assertArrayEquals(new Uri[] {image}, got.get(0));

            host.follow(SITE + "/app/vodUpload");
            host.follow("wappcall://vodfile?video");
            Uri video = Uri.parse("content://media/external/video/media/7");
            assertArrayEquals(new Uri[] {video}, host.upload(video).get(0));
            assertEquals("video/*", pickType(host));
            assertArrayEquals(new Uri[][] {null}, host.upload(null).toArray(new Uri[0][]));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aPageWithoutAnAspectGetsThePictureAsItIsAndAPopupsCancelGivesNull() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            Uri image = photo(host);
            host.follow(SITE + "/app/liveform");
            // setview type=4 chooses no aspect, so the picked image comes back as it is, with no
            // crop to wait for.
            host.follow("wappcall://setview?type=4");
            assertArrayEquals(new Uri[] {image}, host.upload(image).get(0));

            host.follow("wappcall://winopen?url=" + SITE + "/page/pop");
            host.follow(SITE + "/app/liveform");
            host.follow("wappcall://setview?type=4");
            // In a popup the same holds, and a cancel there still yields a single null entry.
            assertArrayEquals(new Uri[][] {null}, host.upload(null).toArray(new Uri[0][]));
            assertArrayEquals(new Uri[] {image}, host.upload(image).get(0));
            assertTrue(host.top() instanceof WebActivity);
        } finally {
            host.stop();
        }
    }
}
