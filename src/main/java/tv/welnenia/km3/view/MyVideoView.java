/*
 * VideoView whose measured size is either the whole default display or a size given through
 * setDimensions. Once setDimensions has run, every later measure uses the stored size, because
 * nothing resets the flag.
 */
package tv.welnenia.km3.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

import tv.welnenia.km3.data.APP_DATA;

public class MyVideoView extends VideoView {

    private int mForceHeight = 0;
    private int mForceWidth = 0;
    boolean isChange = false;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        APP_DATA.Debug("MyVideoView - onMeasure(widthMeasureSpec) : " + widthMeasureSpec);
        APP_DATA.Debug("MyVideoView - onMeasure(heightMeasureSpec) : " + heightMeasureSpec);
        // The measure specs from the parent are ignored in both branches, so the view's size never
        // depends on its layout params.
        if (isChange) {
            setMeasuredDimension(mForceWidth, mForceHeight);
        } else {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            setMeasuredDimension(display.getWidth(),display.getHeight());
        }
    }

    /**
     * Only stores the size; the caller must request a new layout for it to take effect.
     */
    public void setDimensions(int width, int height) {
        // Stays true for the life of the view, so it never goes back to display size.
        isChange = true;
        APP_DATA.Debug("MyVideoView - setDimensions(width) : " + width);
        APP_DATA.Debug("MyVideoView - setDimensions(height) : " + height);
        this.mForceHeight = height;
        this.mForceWidth = width;
    }
}
