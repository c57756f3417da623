/*
 * Moves a VideoLiveView out of the activity into a floating overlay window that sits over other
 * apps. Its size comes from the display width and the video's aspect ratio, and it starts in the
 * bottom-right corner. The constructor reads the display size. initWindowView must run before
 * goWindow, since goWindow returns false while the view, params or container are null. Dragging
 * moves the overlay, and two taps within 300 ms close it and bring the app's task forward. The
 * close button does the same and also sends message 999 to the handler.
 */
package tv.welnenia.km3.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

import kr.solsavel.player.widget.VideoLiveView;

import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;

public class WindowView {
    /**
     * Last raw screen coordinates of the drag, used to turn each move into a delta.
     */
    float prevX = 0;
    float prevY = 0;
    int deviceWidth = 0;
    int deviceHeight = 0;
    int videoWidth = 0;
    int videoHeight = 0;
    View windowView;
    Context context;
    WindowManager windowManager;
    WindowManager.LayoutParams windowViewLayoutParams;
    FrameLayout windowBack_FL;
    VideoLiveView videoView;

    Handler handler;

    boolean isFinish = false;

    /**
     * True for 300 ms after a tap; a second tap in that span closes the overlay.
     */
    boolean isEnd = false;

    Thread th;

    public WindowView(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.getScreen();
    }

    private void getScreen() {
        WindowManager windowManagerTmp = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManagerTmp.getDefaultDisplay();
        this.deviceWidth = display.getWidth();
        this.deviceHeight = display.getHeight();
    }

    /////300ms 안에 두 번 터치하면 원래 화면으로 복귀
    private void returnActivity() {
        // The second ACTION_UP inside the window closes without notifying the handler; otherwise a
        // background thread clears the flag after 300 ms.
        if (isEnd)
            close(false);
        else {
            isEnd = true;
            th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                        isEnd = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            th.start();
        }
    }

    private void setCoordinateUpdate(float x, float y) {
        if (this.windowViewLayoutParams != null) {
            // Deltas are added to the current offset, truncated to int each move, e.g. x 100 plus
            // a move of 15.6 becomes 115.
            this.windowViewLayoutParams.x = this.windowViewLayoutParams.x + ((int) x);
            this.windowViewLayoutParams.y = this.windowViewLayoutParams.y + ((int) y);
            this.windowManager.updateViewLayout(this.windowView, this.windowViewLayoutParams);
        }
    }

    private void windowLayoutReset() {
        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        /////뷰를 만들때 사용
        this.windowViewLayoutParams = new WindowManager.LayoutParams(
                this.getWindowSize()[0],
                this.getWindowSize()[1],
                this.deviceWidth - this.getWindowSize()[0],
                this.deviceHeight - this.getWindowSize()[1],
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With START | TOP gravity, x and y count from the top-left. The offsets above place the
        // window in the bottom-right corner, e.g. 1080x1920 with a 432x243 window gives x 648 and
        // y 1677.
        this.windowViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
    }

    public void close(boolean isFinish) {
        // Only the close button path passes true, so double-tap closing sends nothing to the
        // handler.
        if (isFinish)
            this.handler.sendEmptyMessage(999);

        // The overlay is removed before the app's task is brought back, so the video is no longer
        // attached to it.
        this.remove();
        this.isFinish = isFinish;
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        // get the info from the currently running task
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(3);

        if (!taskInfo.isEmpty()) {

            ComponentName topActivity;
            int size = taskInfo.size();

            for (int i =0; i<size;i++){
                ActivityManager.RunningTaskInfo task = taskInfo.get(i);

                topActivity = task.topActivity;

                if (topActivity.getPackageName().equals(context.getPackageName())) {
                    // Checks up to three running tasks and brings forward each one whose top
                    // activity belongs to this package.
                    am.moveTaskToFront(task.id, 0);
                }
            }

        }
    }

    public int[] getWindowSize() {
        APP_DATA.Debug("WindowView - getWindowSize(deviceWidth) : " + this.deviceWidth);
        APP_DATA.Debug("WindowView - getWindowSize(videoWidth) : " + this.videoWidth);
        APP_DATA.Debug("WindowView - getWindowSize(videoHeight) : " + this.videoHeight);
        int returnVal[] = new int[2];
        try {
            // screenType 1 gets 2/5 of the display width, any other type 3/10. Height keeps the
            // video's aspect ratio, e.g. 1080 wide with a 720x1280 video gives 324x576.
            if(APP_DATA.getInstance().getLiveData().screenType == 1) {
                returnVal[0] = (this.deviceWidth * 2) /5;    // width
            } else {
                returnVal[0] = (this.deviceWidth * 3) /10;
            }
            returnVal[1] = returnVal[0] * this.videoHeight / this.videoWidth;    // height
        } catch (ArithmeticException e){
            // Reached when videoWidth is 0. Each missing video dimension is filled with a 16:9
            // default (landscape for screenType 1, portrait otherwise). The defaults are stored in
            // the fields, so later calls divide safely.
            APP_DATA.Debug("WindowView - getWindowSize(e) : " + e.getMessage());
            if(APP_DATA.getInstance().getLiveData() != null){
                if(APP_DATA.getInstance().getLiveData().screenType == 1){
                    if(this.videoWidth <= 0){
                        videoWidth = 1280;
                    }
                    if(this.videoHeight <= 0){
                        videoHeight = 720;
                    }
                }else{
                    if(this.videoWidth <= 0){
                        videoWidth = 720;
                    }
                    if(this.videoHeight <= 0){
                        videoHeight = 1280;
                    }
                }
            }

            if(APP_DATA.getInstance().getLiveData().screenType == 1) {
                returnVal[0] = (this.deviceWidth * 2) /5;    // width
            } else {
                returnVal[0] = (this.deviceWidth * 3) /10;
            }
            returnVal[1] = returnVal[0] * this.videoHeight / this.videoWidth;    // height
        }

        return returnVal;
    }

    public boolean goWindow() {
        APP_DATA.Debug("WindowView - goWindow()");
        if (this.videoView != null && this.windowViewLayoutParams != null && this.windowBack_FL != null) {
            // Rebuilds the params, so each time the overlay opens it starts again at the
            // bottom-right corner.
            this.windowLayoutReset();
            this.windowManager.addView(this.windowView, this.windowViewLayoutParams);
            // The video is paused while it is detached from the activity and attached to the
            // overlay container, then resumed.
            this.videoView.pause();
            ((FrameLayout) this.videoView.getParent()).removeView(this.videoView);
            ((Activity) this.context).moveTaskToBack(true);
            this.windowBack_FL.addView(this.videoView);
            FrameLayout.LayoutParams videoLayout = (FrameLayout.LayoutParams) this.videoView.getLayoutParams();
            // The video gets the same size as the overlay window, recomputed from getWindowSize.
            videoLayout.width = this.getWindowSize()[0];
            videoLayout.height = this.getWindowSize()[1];
            this.videoView.setLayoutParams(videoLayout);
            videoView.setLayoutSize(videoLayout.width, videoLayout.height);
            this.videoView.resume();
            return true;
        }
        return false;
    }

    public void initWindowView(VideoLiveView videoView, int videoWidth, int videoHeight) {
        APP_DATA.Debug("WindowView - initWindowView(videoWidth) : " + videoWidth);
        APP_DATA.Debug("WindowView - initWindowView(videoHeight) : " + videoHeight);

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        this.videoView = videoView;
        // Inflated without a parent because the overlay window itself becomes its root.
        this.windowView = ((Activity) this.context).getLayoutInflater().inflate(R.layout.view_window, null);
        // Building the params here lets goWindow's null check pass; goWindow rebuilds them anyway.
        this.windowLayoutReset();
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        this.windowBack_FL = (FrameLayout) this.windowView.findViewById(R.id.back_FL);
        this.windowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the window itself moves, which
                        // would shift view-relative coordinates during the drag.
                        prevX = event.getRawX();
                        prevY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float x = event.getRawX();
                        float y = event.getRawY();
                        float moveX = x - prevX;
                        float moveY = y - prevY;
                        setCoordinateUpdate(moveX, moveY);
                        prevX = x;
                        prevY = y;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Every lift counts as a tap, including the end of a drag.
                        returnActivity();
                        break;
                }
                return false;
            }
        });
        this.windowView.findViewById(R.id.close_IB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
    }

    public void remove() {
        // Requires initWindowView and a window already added by goWindow. The video is detached
        // from the overlay but not put back into the activity.
        this.videoView.pause();
        this.windowBack_FL.removeView(this.videoView);
        this.windowManager.removeView(this.windowView);
    }
}
