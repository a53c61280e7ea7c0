/*
 * Keeps SwipeRefreshLayout from taking over a gesture once the finger has moved sideways past the
 * touch slop, so horizontal drags reach the child views. Vertical pull-to-refresh still works as
 * before.
 */
package pl.fenrator.myfundpl20.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private int mTouchSlop;
    private float mPrevX;
    private boolean mDeclined;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The touch slop is scaled to the screen density, so the threshold is in pixels for this
        // device.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                // mPrevX is set only on ACTION_DOWN, so the distance is measured from where the
                // touch began. With a slop of 16, a down at x=100 and a move to x=120 give 20, and
                // interception is declined.
                float xDiff = Math.abs(eventX - mPrevX);

                // Horizontal drags are left to the children
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        // Down events, small moves and all other actions fall through to the normal refresh
        // handling.
        return super.onInterceptTouchEvent(event);
    }
}
