/*
 * Refreshes a local image file from an HTTP URI, limited by a last-check time stored per URI. The
 * network is skipped while the file exists and was checked within the last 24 hours. Otherwise a
 * HEAD request goes out, then a GET whose whole body is read into a pooled packet buffer. The body
 * is written to the file only if its full length arrived, and then a new check time is stored.
 * Streams, the buffer and the connection are released in finally on every path.
 */
package kr.solsavel.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ImageDownloader {

    /**
     * Error means the file was not refreshed, UpToDate that no download was needed, and Updated
     * that the file was rewritten.
     */
    public enum Result
    {
        Error,
        UpToDate,
        Updated
    }

    public Result update(String uri, String filePath) {
        PacketBuffer buf = null;
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            long lastChecked = ImageCacheDataAdapter.getLastChecked(uri);
            boolean fileExists = true;
            File f = new File(filePath);
            if (!f.exists()) {
                fileExists = false;
                // A missing file forces a download whatever time is stored, and its parent folder
                // is created.
                lastChecked = 0;
                // Keeps the path up to its last separator. A path without one throws here and the
                // method returns Error.
                String dirPath = filePath.substring(0, filePath.lastIndexOf(File.separatorChar, filePath.length() - 1));
                f = new File(dirPath);
                f.mkdirs();
            }
            // Stored times are set to the download time plus up to an hour. For example, one
            // stored 30 minutes ahead skips the network until 24.5 hours after the download.
            if (System.currentTimeMillis() - lastChecked <= 24 * 60 * 60 * 1000 &&
                    fileExists) {
                return Result.UpToDate;
            }
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            // Only a 304 reply while the file exists avoids the GET.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED &&
                    fileExists) {
                return Result.UpToDate;
            }
            // A fresh connection is opened for the GET.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            int res = conn.getResponseCode();
            if (res != HttpURLConnection.HTTP_OK) {
                FileLog.Logd("ImageDownloader", String.format(
                        "Image %s download failed: GET response %d %s", filePath, res, conn.getResponseMessage()));
                return Result.Error;
            }
            int contentLength = conn.getContentLength();
            // Bodies smaller than the regular allocator's buffer size take a buffer from it, and
            // larger ones take a buffer from the media allocator.
            buf = contentLength < GlobalContext.allocator.BufferSize() ?
                    GlobalContext.allocator.LockBuffer() : GlobalContext.mediaAllocator.LockBuffer();
            // Rejects an unknown length, which getContentLength reports as -1, and any body larger
            // than the buffer.
            if (contentLength < 0 || contentLength > buf.Buffer().capacity()) {
                FileLog.Logd("ImageDownloader", "Image %s download failed: unsupported content length %d",
                        filePath, contentLength);
                return Result.Error;
            }
            int received = 0;
            is = conn.getInputStream();
            int len = 0;
            while (true) {
                // Each read asks only for the bytes still missing. Once the body is complete the
                // request length is 0, read returns 0 and the loop ends; the end of the stream
                // also ends it.
                len = is.read(buf.Buffer().array(), received, contentLength - received);
                if (len <= 0) {
                    break;
                }
                received += len;
            }
            // On a short read, nothing is written and the method returns Error.
            if (received != contentLength) {
                FileLog.Logd("ImageDownloader", "Image %s download failed: received %d bytes of %d",
                        filePath, received, contentLength);
                return Result.Error;
            } else {
                fos = new FileOutputStream(filePath);
                fos.write(buf.Buffer().array(), 0, contentLength);
                Random random = new Random();
                // The random offset of up to an hour spreads later checks of many URIs over time.
                ImageCacheDataAdapter.setLastChecked(uri, System.currentTimeMillis() + random.nextInt(60 * 60 * 1000));
                FileLog.Logd("ImageDownloader", "Image %s has been downloaded/updated", filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.Logd("ImageDownloader", "Exception: %s", e.toString());
            return Result.Error;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (buf != null) {
                // Once locked, the buffer is released here on every path.
                buf.Release();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return Result.Updated;
    }
}
