/*
 * Binds NotificationsFragment to its layout and views. During onCreate it swaps in its own
 * OnViewChangedNotifier so that init_ registers this instance with it, then puts the previous
 * notifier back. onCreateView keeps the root view, inflating posts_fragment if the base class
 * returned none. onViewCreated then notifies the listener, whose onViewChanged looks up the list,
 * swipe layout and fast scroller by id before calling init. onDestroyView drops the root and the
 * view fields, and instances come from FragmentBuilder_ with the collected arguments.
 */
package ru.garbeto.fragment;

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

public final class NotificationsFragment_
    extends NotificationsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so the swap has to surround
        // that call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no root is held.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The support Fragment's default onCreateView returns null, so in that case the layout is
        // inflated here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.posts_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        list = null;
        swipeLayout = null;
        fastScroller = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    public static NotificationsFragment_ .FragmentBuilder_ builder() {
        return new NotificationsFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        fastScroller = ((FastScroller) hasViews.internalFindViewById(R.id.fastscroller));
        // init is called only after all three fields are assigned, because it uses each of them.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<NotificationsFragment_.FragmentBuilder_, NotificationsFragment>
    {


        @Override
        public NotificationsFragment build() {
            NotificationsFragment_ fragment_ = new NotificationsFragment_();
            // The builder's argument bundle becomes the fragment's arguments, which
            // NotificationsFragment reads in init and onActivityCreated.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
