package ru.garbeto.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that reports a swipe past its first or last page: a horizontal drag, mostly
 * sideways and longer than a fifth of its width, towards a page that does not exist.
 */
public class CustomViewPager extends ViewPager {

    private OnSwipeOutListener onSwipeOutListener;
    private float startX;
    private float startY;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        this.onSwipeOutListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The start is taken here because a child may receive the down event itself.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Sees the drag once the pager has taken it over, so drags a child scrolls itself are not
     * reported.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                checkSwipeOut(ev.getX() - startX, ev.getY() - startY);
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void checkSwipeOut(float dx, float dy) {
        if (onSwipeOutListener == null || Math.abs(dx) < getWidth() / 5f || Math.abs(dx) < Math.abs(dy)) {
            return;
        }
        int lastItem = getAdapter() != null ? getAdapter().getCount() - 1 : 0;
        if (dx > 0 && getCurrentItem() == 0) {
            // dragged right on the first page: towards a page before it
            onSwipeOutListener.onSwipeOutAtStart();
        } else if (dx < 0 && getCurrentItem() >= lastItem) {
            onSwipeOutListener.onSwipeOutAtEnd();
        }
    }

    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();

        void onSwipeOutAtEnd();
    }
}
