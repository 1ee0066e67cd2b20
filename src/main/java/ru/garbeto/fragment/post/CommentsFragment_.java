/*
 * Adds view binding to CommentsFragment. During onCreate it registers itself with its own
 * notifier. It uses the parent's view, or inflates comments_fragment when the parent returns none.
 * After onViewCreated it looks up the list, swipe layout and fast scroller by id, then calls init.
 * builder() creates instances that carry an argument bundle, and onDestroyView clears every view
 * reference so the next view binds afresh.
 */
package ru.garbeto.fragment.post;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.garbeto.R;
import ru.garbeto.component.FastScroller;

public final class CommentsFragment_
    extends CommentsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; only listeners registered while it is the current notifier get the
     * onViewChanged callback it fires.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this instance's notifier as the current one and returns the old
        // one, so init_ registers into it; the old one is restored once super.onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so every lookup yields
        // null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; the layout is inflated only when it returns null, with
        // attachToRoot false because the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.comments_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling contentView_ makes internalFindViewById return null until the next onCreateView,
        // and the fields stop pointing at the destroyed view.
        this.contentView_ = null;
        this.list = null;
        this.swipeLayout = null;
        this.fastScroller = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing after super.onViewCreated means fields are bound and init runs only after the
        // parent's own view setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CommentsFragment_ .FragmentBuilder_ builder() {
        return new CommentsFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null, since findViewById returns null for
        // it.
        list = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        fastScroller = ((FastScroller) hasViews.internalFindViewById(R.id.fastscroller));
        // init runs once per created view, after all three fields are assigned.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CommentsFragment_.FragmentBuilder_, CommentsFragment>
    {


        @Override
        public CommentsFragment build() {
            CommentsFragment_ fragment_ = new CommentsFragment_();
            // args is the bundle built up through the FragmentBuilder's setters.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
