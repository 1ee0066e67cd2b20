/*
 * Stand-in for PhotoView (uk.co.senab.photoview), written for this project: the app calls
 * setOnSingleFlingListener / PhotoViewAttacher.OnSingleFlingListener, which the PhotoView 1.2.4
 * served by Maven Central lacks, and the newer releases are served nowhere reachable. Only the
 * members the app calls are given here; there is no zooming.
 */
package uk.co.senab.photoview;

import android.view.MotionEvent;

/**
 * Holds the listener types of PhotoView.
 */
public class PhotoViewAttacher {

    /**
     * Called for a single-finger fling on the image; returns true when the fling is consumed.
     */
    public interface OnSingleFlingListener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }
}
