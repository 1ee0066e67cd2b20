package ru.garbeto.component;

import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.garbeto.fragment.post.CommentsFragment;
import ru.garbeto.model.Comment;

/**
 * Gesture listener for a comment row. One instance serves the whole list, so the comment and
 * view holder of the touched row are set before each event is passed on.
 */
public class CommentGestureDetector extends GestureDetector.SimpleOnGestureListener {

    protected Comment comment;
    protected CommentsFragment.CommentsAdapter.CommentViewHolder viewHolder;

    /**
     * The gesture is claimed from its first event, otherwise the row gets no further events and
     * taps and double taps are never recognised.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setViewHolder(CommentsFragment.CommentsAdapter.CommentViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
