package ru.garbeto.component;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Receives clicks and touches from the views of a RecyclerView row; position is the adapter
 * position of the row and h its view holder.
 */
public interface RecycleViewClickListener {

    void onItemClick(int position, View v, RecyclerView.ViewHolder h);

    /**
     * Returns true when the touch is consumed.
     */
    boolean onItemTouch(int position, View v, RecyclerView.ViewHolder h, MotionEvent event);

    /**
     * For lists that only handle clicks: touches are never consumed.
     */
    static abstract class DefaultRecycleViewClickListener implements RecycleViewClickListener {

        @Override
        public boolean onItemTouch(int position, View v, RecyclerView.ViewHolder h, MotionEvent event) {
            return false;
        }
    }
}
