/*
 * Wraps ViewPager touch handling so an IllegalArgumentException thrown from MotionEvent does not
 * escape; the drag is cancelled and the rest of that gesture is ignored. Both touch overrides
 * share the discardGesture flag, and any other IllegalArgumentException is rethrown.
 */
package pl.fenrator.myfundpl20.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SafeViewPager extends ViewPager {

    /**
     * Set once a MotionEvent failure is caught and cleared only when an ACTION_DOWN arrives.
     */
    private boolean discardGesture;

    public SafeViewPager(Context context) {
        super(context);
    }

    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new gesture starts fresh, so an earlier failure does not block it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            discardGesture = false;
        }
        if (discardGesture) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            if (!isMotionEventFailure(e)) {
                throw e;
            }
            cancelBrokenGesture(ev);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            discardGesture = false;
        }
        if (discardGesture) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            if (!isMotionEventFailure(e)) {
                throw e;
            }
            cancelBrokenGesture(ev);
            return false;
        }
    }

    // True when the exception was thrown directly from MotionEvent (e.g. an invalid pointer index).
    static boolean isMotionEventFailure(IllegalArgumentException e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        // An empty stack trace counts as not a MotionEvent failure, so the exception is rethrown.
        return stackTrace.length > 0
                && "android.view.MotionEvent".equals(stackTrace[0].getClassName());
    }

    // Resets the pager's drag state and ignores the rest of the gesture until the next ACTION_DOWN.
    private void cancelBrokenGesture(MotionEvent ev) {
        discardGesture = true;
        // The copy, not ev itself, is turned into a cancel; finally recycles it even if the cancel
        // throws.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        try {
            super.onTouchEvent(cancel);
            super.onInterceptTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
    }
}
