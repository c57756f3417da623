/*
 * Runs one background thread that turns image files into in-memory Bitmaps, downloading and
 * downscaling them first when asked. cacheImages queues prefetch entries in pendingBitmaps.
 * getImage puts a path on requestQueue and polls cachedBitmaps until the bitmap shows up or time
 * runs out. On each loop pass the worker takes one queued request, or failing that one prefetch
 * entry. All three collections are guarded by the instance's monitor, and interrupt() wakes the
 * worker from its sleep. A cached path keeps its bitmap for the life of the instance.
 */
package kr.solsavel.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageCache extends Thread {

    /**
     * Used only by the worker thread.
     */
    private ImageDownloader downloader;
    /**
     * Maps a file path to its decoded, possibly resized entry. Only the worker writes to it, and
     * only with a non-null bitmap.
     */
    private HashMap<String, CachedBitmap> cachedBitmaps;
    /**
     * Maps a file path to a prefetch entry not yet worked on; a later cacheImages call for the
     * same path replaces it.
     */
    private HashMap<String, CachedBitmap> pendingBitmaps;
    /**
     * Paths asked for by getImage, taken in FIFO order ahead of prefetch entries; the same path
     * may appear more than once.
     */
    private LinkedBlockingQueue<String> requestQueue;
    /**
     * Loop condition of run; close clears it.
     */
    public volatile boolean running;
    private static ImageCache instance;
    /**
     * Guards only the creation of the singleton in ensureInstance.
     */
    private static Object lock = new Object();

    /**
     * A null uri means the file is only decoded, never downloaded. A resize target of 0 on both
     * sides keeps the original size.
     */
    private static class CachedBitmap {
        public CachedBitmap(String uri, String filePath,int width, int height) {
            this.uri = uri;
            this.filePath = filePath;
            this.resizeWidth = width;
            this.resizeHeight = height;
        }
        public Bitmap bitmap;
        public String uri;
        public String filePath;
        public int resizeWidth, resizeHeight;
    }

    /**
     * The thread starts as soon as the singleton is built, and any failure to start is ignored.
     */
    private ImageCache() {
        downloader = new ImageDownloader();
        cachedBitmaps = new HashMap<String, CachedBitmap>();
        pendingBitmaps = new HashMap<String, CachedBitmap>();
        requestQueue = new LinkedBlockingQueue<String>();
        running = true;
        try {
            start();
        } catch (Exception e) {

        }
    }

    /**
     * Creates the instance, and with it starts the thread, on first use. Callers keep the returned
     * instance, since close() on another thread sets the field to null.
     */
    private static ImageCache ensureInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ImageCache();
            }
            return instance;
        }
    }

    /**
     * Prefetches at the original size.
     */
    public static void cacheImages(Map<String, String> images) {
        cacheImages(images, 0, 0);
    }

    /**
     * Map keys are file paths and values are download URIs. The interrupt wakes the worker so it
     * does not sleep out its one-minute wait. The call returns without waiting for any work.
     */
    public static void cacheImages(Map<String, String> images, int width, int height) {
        ImageCache instance = ensureInstance();
        synchronized (instance) {
            for (Map.Entry<String, String> entry : images.entrySet()) {
                instance.pendingBitmaps.put(entry.getKey(), new CachedBitmap(
                        entry.getValue(), entry.getKey(), width, height));
            }
            instance.interrupt();
        }
    }

    /**
     * Stops the worker and clears the singleton, so a later call builds a new instance and thread.
     */
    public static void close() {
        ImageCache current = instance;
        if (current != null) {
            synchronized (current) {
                try {
                    instance.running = false;
                    instance.interrupt();
                    instance.join();
                } catch (Exception e) {

                }
                instance = null;
            }
        }
    }

    /**
     * Waits up to 1000 ms.
     */
    public static Bitmap getImage(String filePath) {
        return getImage(filePath, 1000);
    }

    /**
     * A cached path returns at once. Otherwise the path is queued and the cache is polled every 10
     * ms. A path with a pending prefetch entry is served through that entry, so it is downloaded
     * and resized as that entry asks. Returns null when the wait runs out or the image could not
     * be loaded.
     */
    public static Bitmap getImage(String filePath, int timeout) {
        ImageCache instance = ensureInstance();
        CachedBitmap cb;
        synchronized (instance) {
            cb = instance.cachedBitmaps.get(filePath);
            if (cb != null) {
                return cb.bitmap;
            } else {
                try {
                    instance.requestQueue.put(filePath);
                    instance.interrupt();
                } catch (Exception e) {
                    FileLog.Logd("ImageCache", "getImage exception: %s", e.toString());
                    e.printStackTrace();
                    return null;
                }
            }
        }

        // Polls outside the monitor so the worker can take it in the meantime.
        int count = 0;
        while (true) {
            try { Thread.sleep(10); } catch(Exception e) {}
            synchronized (instance) {
                cb = instance.cachedBitmaps.get(filePath);
            }
            if (cb != null) {
                break;
            }
            // For timeout 1000 the loop gives up when count reaches 101, after about a second; a
            // negative timeout waits until the bitmap appears.
            if (timeout >= 0 && ++count > timeout / 10) {
                FileLog.Logd("ImageCache", "getImage waiting failed");
                break;
            }
        }
        return  cb != null ? cb.bitmap : null;
    }

    @Override
    public void run() {
        FileLog.Logd("ImageCache", "Thread started");

        while (running) {

            boolean requested = false;
            CachedBitmap cb = null;

            synchronized (this) {
                if (requestQueue.size() > 0) {
                    requested = true;
                    String filePath = requestQueue.poll();
                    cb = pendingBitmaps.get(filePath);
                    // A path that its prefetch cached while the request waited is not decoded
                    // again unresized.
                    if (cb == null && !cachedBitmaps.containsKey(filePath)) {
                        cb = new CachedBitmap(null, filePath, 0, 0);
                    }
                } else {
                    if (pendingBitmaps.size() > 0) {
                        cb = pendingBitmaps.values().iterator().next();
                    }
                }
            }

            if (cb != null && cb.filePath != null) {

                // An entry without a uri is treated as already downloaded and only decoded.
                ImageDownloader.Result res = ImageDownloader.Result.UpToDate;

                if (cb.uri != null) {
                    res = downloader.update(cb.uri, cb.filePath);
                }

                if (cb.bitmap != null) { cb.bitmap.recycle(); }

                // decodeFile returns null for a missing or undecodable file. Such entries are not
                // cached below, so getImage keeps polling until its timeout.
                if (res != ImageDownloader.Result.Error) {
                    cb.bitmap = BitmapFactory.decodeFile(cb.filePath);
                } else {
                    cb.bitmap = null;
                }

                // Scales along the longer side only and keeps the aspect ratio, e.g. 800x600 with
                // width 400 gives 400x300. With a target of 0 on one side, the other side is scaled.
                if ((cb.resizeWidth > 0 || cb.resizeHeight > 0)
                        && cb.bitmap != null && (cb.bitmap.getHeight() > cb.resizeHeight
                        || cb.bitmap.getWidth() > cb.resizeWidth)) {
                    int targetWidth = 1, targetHeight = 1;
                    // The width branch is taken when the height target is 0 or the image is wider
                    // than tall. For example, 600x800 with targets 400x400 takes the height
                    // branch: height 400, width 600*400/800 = 300. Integer division truncates.
                    if (cb.resizeHeight == 0 || (cb.resizeWidth > 0 && cb.bitmap.getWidth() > cb.bitmap.getHeight())) {
                        targetWidth = cb.resizeWidth;
                        targetHeight = cb.bitmap.getHeight() * cb.resizeWidth / cb.bitmap.getWidth();
                    } else {
                        targetHeight= cb.resizeHeight;
                        targetWidth = cb.bitmap.getWidth() * cb.resizeHeight / cb.bitmap.getHeight();
                    }
                    Matrix matrix = new Matrix();
                    matrix.postScale(
                            ((float)targetWidth) / cb.bitmap.getWidth(),
                            ((float)targetHeight)/ cb.bitmap.getHeight());
                    // Builds the scaled copy without filtering and then recycles the full-size
                    // original.
                    Bitmap resizeBitmap = Bitmap.createBitmap(cb.bitmap, 0, 0,
                            cb.bitmap.getWidth(), cb.bitmap.getHeight(),
                            matrix, false);
                    cb.bitmap.recycle();
                    cb.bitmap = resizeBitmap;
                }

                synchronized (this) {
                    // A newer entry queued for the path while this one was worked on stays pending.
                    if (pendingBitmaps.get(cb.filePath) == cb) pendingBitmaps.remove(cb.filePath);
                    // A failed entry is still removed from pending above, so it is not tried again
                    // until cacheImages queues it anew.
                    if (res != ImageDownloader.Result.Error && cb.bitmap != null) {
                        cachedBitmaps.put(cb.filePath, cb);
                    }
                }

                // Skips the sleep after a request so queued requests are taken one after another.
                if (requested) {
                    continue;
                }
            }

            // Sleeps 10 ms after doing work or taking a request, otherwise up to a minute;
            // interrupt() cuts this short.
            try { Thread.sleep(requested || cb != null && cb.filePath != null ? 10 : 60 * 1000); } catch(InterruptedException e) {}
        }

        FileLog.Logd("ImageCache", "Thread finished");
    }

}
