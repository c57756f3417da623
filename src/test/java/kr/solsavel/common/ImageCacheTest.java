/*
 * Tests ImageCache and ImageDownloader against the JDK's HttpServer bound to loopback on a free
 * port. setUp sets the globals the cache uses, a context and two packet buffer allocators, and
 * maps two PNGs to request paths. It counts GET requests per path so a test can tell a disk hit
 * from a fetch; HEAD requests get no body and are not counted. tearDown closes the cache and
 * releases the database helper, so each test starts with a new worker and store.
 */
package kr.solsavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private HttpServer server;
    /**
     * Request path to PNG bytes. It is filled in setUp before the server starts and only read by
     * the handler threads afterwards.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * A concurrent map because the handler threads increment counts while the test thread reads
     * them. Keys are full request paths, including any prefix such as /short.
     */
    private final Map<String, AtomicInteger> gets = new ConcurrentHashMap<>();
    private String base;

    @Before
    public void setUp() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.allocator = new PacketBufferAllocator(GlobalContext.allocatorBufferSize, 2);
        GlobalContext.mediaAllocator = new PacketBufferAllocator(GlobalContext.mediaAllocatorBufferSize, 1);
        served.put("/a.png", png(40, 30));
        served.put("/b.png", png(16, 24));
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = served.get(path.replace("/short", ""));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (!head) {
                gets.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            }
            // -1 is HttpServer's signal for no response body, used here for HEAD.
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            // "/short..." declares the whole length but sends half; closing then fails and the
            // server drops the connection.
            try (OutputStream os = ex.getResponseBody()) {
                if (!head) os.write(body, 0, path.startsWith("/short") ? body.length / 2 : body.length);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        ImageCache.close();
        ImageDatabaseHelper.releaseInstance();
        server.stop(0);
    }

    /**
     * Encodes a blank bitmap of the given size as PNG, so decoded dimensions can be checked
     * against it.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void downloadsOncePerDayAndDecodes() {
        String dir = GlobalContext.context.getCacheDir() + "/img/";
        Map<String, String> images = new HashMap<>();
        images.put(dir + "a.png", base + "/a.png");
        images.put(dir + "b.png", base + "/b.png");

        // cacheImages takes a map from local file path to URL. getImage is given a bound on how
        // long to wait for each decoded bitmap.
        ImageCache.cacheImages(images);
        Bitmap a = ImageCache.getImage(dir + "a.png", 5000);
        Bitmap b = ImageCache.getImage(dir + "b.png", 5000);
        assertEquals(40, a.getWidth());
        assertEquals(30, a.getHeight());
        assertEquals(16, b.getWidth());
        assertEquals(24, b.getHeight());

        // A fresh worker and a second call within the day: decoded from disk, not fetched again.
        ImageCache.close();
        ImageCache.cacheImages(images);
        assertEquals(40, ImageCache.getImage(dir + "a.png", 5000).getWidth());
        assertEquals(16, ImageCache.getImage(dir + "b.png", 5000).getWidth());
        // Each path has exactly one GET across both rounds. HEAD requests are not counted, so a
        // freshness check made by HEAD does not change these counts.
        assertEquals(1, gets.get("/a.png").get());
        assertEquals(1, gets.get("/b.png").get());
    }

    @Test
    public void shortReadIsAnError() {
        String file = GlobalContext.context.getCacheDir() + "/img/s.png";
        // update must report Error, leave no file at the target path, and leave the last-checked
        // time for the URL at 0.
        assertEquals(ImageDownloader.Result.Error, new ImageDownloader().update(base + "/short/a.png", file));
        assertFalse(new File(file).exists());
        assertEquals(0, ImageCacheDataAdapter.getLastChecked(base + "/short/a.png"));
    }

    @Test
    public void widthAloneScalesPortraitAndCloseDoesNotBreakAWait() throws Exception {
        // "/slow..." answers after 300 ms, with the image or 404.
        server.createContext("/slow", ex -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            // Dropping the five characters of /slow leaves the path of the served image, such as
            // /b.png.
            byte[] body = served.get(ex.getRequestURI().getPath().substring(5));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            // A path not in the map gets 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, head || body == null ? -1 : body.length);
            if (!head && body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        String dir = GlobalContext.context.getCacheDir() + "/img/";
        Map<String, String> images = new HashMap<>();
        images.put(dir + "b.png", base + "/slow/b.png");
        // A width alone, and the image asked for while its prefetch downloads: the portrait 16x24
        // image is cached 8 wide.
        ImageCache.cacheImages(images, 8, 0);
        // The first getImage comes about 100 ms into the 300 ms download and waits behind it. The
        // result is read again 100 ms later and checked.
        Thread.sleep(100);
        ImageCache.getImage(dir + "b.png", 3000);
        Thread.sleep(100);
        Bitmap b = ImageCache.getImage(dir + "b.png", 3000);
        assertEquals(8, b.getWidth());
        assertEquals(12, b.getHeight());

        // The cache is closed on another thread while a caller waits behind a download that fails.
        images.clear();
        images.put(dir + "none.png", base + "/slow/none.png");
        // none.png is not served, so its download ends with a 404 after 300 ms.
        ImageCache.cacheImages(images);
        Thread.sleep(100);
        // close runs on another thread while getImage waits on c.png, a path never queued. That
        // wait must end with null within its 1500 bound, and the closing thread is then joined.
        Thread closer = new Thread(ImageCache::close);
        closer.start();
        assertNull(ImageCache.getImage(dir + "c.png", 1500));
        closer.join();
    }
}
