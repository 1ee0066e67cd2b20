/*
 * Stand-in for PhotoView (uk.co.senab.photoview), written for this project: the app calls
 * setOnSingleFlingListener / PhotoViewAttacher.OnSingleFlingListener, which the PhotoView 1.2.4
 * served by Maven Central lacks, and the newer releases are served nowhere reachable. Only the
 * members the app calls are given here; there is no zooming.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that reports single-finger flings on it to an OnSingleFlingListener.
 */
public class PhotoView extends ImageView {

    private PhotoViewAttacher.OnSingleFlingListener onSingleFlingListener;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // the gesture is claimed from its start, so its fling reaches this view
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (onSingleFlingListener != null && e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
                    return onSingleFlingListener.onFling(e1, e2, velocityX, velocityY);
                }
                return false;
            }
        });
    }

    public void setOnSingleFlingListener(PhotoViewAttacher.OnSingleFlingListener onSingleFlingListener) {
        this.onSingleFlingListener = onSingleFlingListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
