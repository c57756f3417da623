package tv.welnenia.km3.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * VideoView as a device runs it: Robolectric's VideoView shadow has no player behind it, so this one opens the URI in a
 * MediaPlayer (Robolectric's shadow, whose clock gives the position) and passes start, pause, seek and stop on to it
 * as android.widget.VideoView does (calls before prepare wait for it). Every clip it opens is CLIP_MS long.
 */
@Implements(VideoView.class)
public class DeviceVideoView extends ShadowVideoView {
    public static final int CLIP_MS = 600000;
    private MediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (getOnPreparedListener() != null) {
                getOnPreparedListener().onPrepared(mp);
            }
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (startWhenPrepared) {
                start();
            }
        });
        try {
            player.setDataSource(uri.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        player.prepareAsync();
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startWhenPrepared = !prepared;
        if (prepared) {
            player.start();
        }
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        startWhenPrepared = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        seekWhenPrepared = prepared ? 0 : msec;
        if (prepared) {
            player.seekTo(msec);
        }
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Implementation
    @Override
    protected int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        if (player != null) {
            player.release();
        }
        prepared = false;
    }
}
