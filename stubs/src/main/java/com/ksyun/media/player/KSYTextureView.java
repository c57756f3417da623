// Stand-in for the KSY player SDK's player view (com.ksyun.media.player.KSYTextureView): no network or decoder; it calls the listeners as the SDK does.
package com.ksyun.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.io.IOException;

public class KSYTextureView extends TextureView implements IMediaPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnInfoListener onInfoListener;
    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;

    private String dataSource;
    private int videoWidth;
    private int videoHeight;

    public KSYTextureView(Context context) {
        super(context);
    }

    public void setOnInfoListener(OnInfoListener l) { onInfoListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }
    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }
    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.length() == 0) {
            throw new IOException("data source is empty");
        }
        dataSource = path;
    }

    /** Prepares the source; a stream this player cannot open is reported through OnErrorListener. */
    public void prepareAsync() {
        if (dataSource == null) {
            throw new IllegalStateException("setDataSource first");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the URL scheme is checked here. The KSY player connects and decodes, so a
                // dead rtmp or http source that passes this check would fail there.
                if (!openable(dataSource)) {
                    error();
                    return;
                }
                // The picture takes the size of the surface it is shown on.
                videoWidth = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                // Both sizes come from the view or the screen and never from the stream, whereas
                // the KSY player reports the decoded video's size.
                videoHeight = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
                if (onPreparedListener != null) onPreparedListener.onPrepared(KSYTextureView.this);
                start();
                info(MEDIA_INFO_VIDEO_RENDERING_START);
            }
        });
    }

    /**
     * start, pause and stop play nothing, and onCompletion is never called, unlike the KSY player
     * at the end of a file.
     */
    public void start() {
    }

    public void pause() {
    }

    /** Switches to the given source and reports RELOADED, or an error when it cannot be opened. */
    public void reload(final String path, boolean flushBuffer) {
        dataSource = path;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!openable(path)) {
                    error();
                    return;
                }
                info(MEDIA_INFO_RELOADED);
            }
        });
    }

    public void stop() {
    }

    public void release() {
        stop();
        mainHandler.removeCallbacksAndMessages(null);
        onInfoListener = null;
        onCompletionListener = null;
        onPreparedListener = null;
        onErrorListener = null;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    private static boolean openable(String path) {
        String scheme = path == null ? null : Uri.parse(path).getScheme();
        return scheme != null && (scheme.equals("rtmp") || scheme.equals("http") || scheme.equals("https")
                || scheme.equals("rtsp") || scheme.equals("file"));
    }

    private void info(int what) {
        if (onInfoListener != null) onInfoListener.onInfo(this, what, 0);
    }

    private void error() {
        if (onErrorListener != null) onErrorListener.onError(this, MEDIA_ERROR_UNSUPPORTED, 0);
    }
}
