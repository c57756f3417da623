/*
 * WebView that reports whether its content can still scroll horizontally, which CustomViewPager
 * uses to let a page keep a drag before paging.
 */
package tv.welnenia.km3.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean canScrollHor(int direction) {

        final int offset = computeHorizontalScrollOffset();
        // Content width minus visible width; 0 means everything fits, so neither direction can
        // scroll.
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

        if (range == 0) {
            return false;
        }

        if (direction < 0) {
            return offset > 0;
        } else {
            // The range - 1 bound treats the last pixel as the end, e.g. with range 500 an offset
            // of 499 already returns false.
            return offset < range - 1;
        }
    }
}
