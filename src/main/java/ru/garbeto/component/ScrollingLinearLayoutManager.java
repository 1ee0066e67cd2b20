package ru.garbeto.component;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * LinearLayoutManager whose smooth scrolls take the given duration (ms), however far the target
 * position is.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

    private final int duration;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        View firstVisibleChild = recyclerView.getChildAt(0);
        if (firstVisibleChild == null) {
            scrollToPosition(position);
            return;
        }
        // The whole distance is estimated from the size of the first visible row.
        int itemSize = getOrientation() == VERTICAL ? firstVisibleChild.getHeight() : firstVisibleChild.getWidth();
        int currentPosition = recyclerView.getChildLayoutPosition(firstVisibleChild);
        int distance = Math.abs(currentPosition - position) * itemSize;
        if (distance == 0) {
            distance = (int) Math.abs(getOrientation() == VERTICAL ? firstVisibleChild.getY() : firstVisibleChild.getX());
        }

        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext(), Math.max(distance, 1));
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class SmoothScroller extends LinearSmoothScroller {

        private final int distance;

        SmoothScroller(Context context, int distance) {
            super(context);
            this.distance = distance;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return ScrollingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        /**
         * Each step gets its share of the duration, e.g. 250 px of a 1000 px scroll over 1000 ms
         * take 250 ms.
         */
        @Override
        protected int calculateTimeForScrolling(int dx) {
            return (int) Math.ceil((float) duration * Math.abs(dx) / distance);
        }

        /**
         * The last stretch, once the target row is laid out, keeps the same pace instead of the
         * slower decelerating one.
         */
        @Override
        protected int calculateTimeForDeceleration(int dx) {
            return calculateTimeForScrolling(dx);
        }
    }
}
