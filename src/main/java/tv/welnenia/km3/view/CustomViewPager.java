/*
 * Limits a ViewPager so that it swipes only while the shared APP_DATA swipe flag is on and the
 * gesture began in the lower half of the screen. It also lets CustomWebView pages consume
 * horizontal drags before the pager takes them. The intercept and touch handlers both decide on
 * ACTION_DOWN and store the choice in isSwipeTouch, which every later event of that gesture reads.
 */
package tv.welnenia.km3.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import tv.welnenia.km3.data.APP_DATA;

public class CustomViewPager extends ViewPager {
    /**
     * Set on each ACTION_DOWN and kept for the rest of the gesture, so moves and ups follow the
     * decision made where the finger first landed.
     */
    private boolean isSwipeTouch = false;

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof CustomWebView) {
            // dx is negated the same way ViewPager's own check does, so a finger moving right (dx
            // > 0) asks whether the web content can still scroll left.
            return ((CustomWebView) v).canScrollHor(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        /////스와이프 설정일때만
        if (!APP_DATA.getInstance().canSwipe) {
            // Returning false without calling super leaves every event to the child pages, so
            // paging is fully off.
            return false;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            /////화면 아래쪽 절반에서 시작한 터치만 스와이프로 처리함.
            if(event.getY() >= (APP_DATA.getInstance().deviceHeight * 0.5)){
                this.isSwipeTouch = true;
            }else{
                this.isSwipeTouch = false;
            }
        }

        if(this.isSwipeTouch){
            return super.onInterceptTouchEvent(event);
        }else{
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /////스와이프 설정일때만
        APP_DATA.Debug("CustomViewPager - onTouchEvent(canSwipe) : "+APP_DATA.getInstance().canSwipe);
        if (!APP_DATA.getInstance().canSwipe) {
            return false;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            /////화면 아래쪽 절반에서 시작한 터치만 스와이프로 처리함.
            if(event.getY() >= (APP_DATA.getInstance().deviceHeight * 0.5)){
                this.isSwipeTouch = true;
            }else{
                this.isSwipeTouch = false;
            }
            APP_DATA.Debug("CustomViewPager - onTouchEvent(isSwipeTouch)_ACTION_DOWN : "+this.isSwipeTouch);
        }

        if(this.isSwipeTouch){
            return super.onTouchEvent(event);
        }else{
            return false;
        }
    }
}
