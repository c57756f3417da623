// Stand-in for the KSY player SDK's player interface (com.ksyun.media.player.IMediaPlayer).
package com.ksyun.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_RELOADED = 50001;
    int MEDIA_ERROR_UNSUPPORTED = -1010;

    int getVideoWidth();

    int getVideoHeight();

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
