/*
 * Hosts a texture-based media player inside a frame layout and forwards playback and listener
 * calls to it. init creates the player and adds it as a full-size centered child. setLayoutSize,
 * setDataSource, play and the four listener setters need init to have run first, since they use
 * the player directly. A usual sequence is init, listener setters, setDataSource, then play. After
 * finish the player is gone: reload, pause, resume and finish do nothing, and the other methods
 * need init again.
 */
package kr.solsavel.player.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYTextureView;

public class VideoLiveView extends FrameLayout {
    private final static String TAG = "VideoLiveView";

    /**
     * Null until init and again after finish.
     */
    private KSYTextureView player;

    public VideoLiveView(Context context) {
        super(context);
    }

    public VideoLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 초기화. 플레이어 화면을 이 뷰 안에 꽉 차게 붙인다.
     */
    public void init(Activity activity, Handler handler, int deviceWidth, int deviceHeight) {
        Log.d(TAG, "init : " + deviceWidth + "x" + deviceHeight);

        player = new KSYTextureView(activity);
        // Because these are FrameLayout.LayoutParams with CENTER gravity, the cast in
        // setLayoutSize holds, and a smaller size set there stays centered in this view.
        addView(player, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * 플레이어 화면 크기
     */
    public void setLayoutSize(int width, int height) {
        // Reuses the params object that init attached, so only width and height change and the
        // CENTER gravity is kept.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
        params.width = width;
        params.height = height;
        player.setLayoutParams(params);
    }

    /**
     * 재생할 주소. 빈 주소는 예외를 던진다.
     */
    public void setDataSource(String url) throws Exception {
        player.setDataSource(url);
    }

    /**
     * 재생 시작. 준비가 끝나면 OnPreparedListener 가 불린다.
     */
    public void play() {
        player.prepareAsync();
    }

    /**
     * 다시 연결
     */
    public void reload(String url) {
        // The null check makes this a no-op before init and after finish.
        if (player != null) {
            player.reload(url, true);
        }
    }

    /**
     * 일시정지
     */
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 재시작
     */
    public void resume() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * 종료. 플레이어를 해제한다.
     */
    public void finish() {
        // Steps run in this order: stop playback, free the player's resources, detach its texture
        // view, then drop the reference. A second finish call finds null and does nothing.
        if (player != null) {
            player.stop();
            player.release();
            removeView(player);
            player = null;
        }
    }

    /**
     * These four setters must be called between init and finish, while the player exists.
     */
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        player.setOnInfoListener(listener);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }
}
