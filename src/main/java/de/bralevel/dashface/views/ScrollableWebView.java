package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView inside a scrolling detail view. While the page takes the finger's moves, the parent
 * may not intercept them, so the page scrolls; once the page hits its top or bottom, the parent
 * scrolls again. HtmlDetailRow swallows the moves when scrolling is off, so then only the parent
 * scrolls.
 */
public class ScrollableWebView extends WebView {

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (clampedY) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }
}
