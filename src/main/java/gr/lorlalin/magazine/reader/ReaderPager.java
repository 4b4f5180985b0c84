/*
 * Limits ViewPager swiping to gestures that start in the outer 5% of its width on either side. The
 * edge decision is made once on touch-down and kept in a field until up or cancel, and both the
 * intercept and touch handlers check it, so touches elsewhere stay with the child pages.
 */
package gr.lorlalin.magazine.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class ReaderPager extends ViewPager {

    /**
     * With width 1000, a swipe can start only at x ≤ 50 or x ≥ 950.
     */
    private static final float EDGE_THRESHOLD = 0.05f;
    private float downX = -1;
    private boolean allowSwipe = false;

    public ReaderPager(@NonNull Context context) {
        super(context);
    }

    public ReaderPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                downX = -1;
                allowSwipe = false;
                break;
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                final float width = getWidth();
                // Held for the whole gesture, so a drag that leaves the edge band keeps paging.
                allowSwipe = downX <= width * EDGE_THRESHOLD || downX >= width * (1f - EDGE_THRESHOLD);
                break;
        }
        // The short-circuit keeps non-edge gestures away from ViewPager's own drag tracking
        // entirely.
        return allowSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false declines the gesture, so the pager never pages from a mid-screen touch.
        if (!allowSwipe) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
