/*
 * Wraps BlogsFragment and binds its views when they are created, using the AndroidAnnotations
 * notifier and builder classes. In onCreate this object registers itself with its own notifier.
 * onCreateView keeps the root view, and onViewCreated fires the notifier, which calls
 * onViewChanged. That call fills list, swipeLayout and fastScroller from the root view and then
 * runs init(). onDestroyView drops those references again, so a later view is bound afresh.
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

public final class BlogsFragment_ extends BlogsFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is static, so this one is made current only while init_ registers the
        // listener, and the previous one is put back afterwards so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null before onCreateView and after onDestroyView, because the lookup only works
        // against the stored root view.
        return contentView_ == null ? null: ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the superclass inflates no layout, posts_fragment is used, so there is always a root
        // view for the lookups.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.posts_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields lets the old view hierarchy be collected while the fragment
        // instance itself lives on.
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
        // Runs after the superclass call, so onViewChanged binds the fields only once the view is
        // fully in place.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BlogsFragment_.FragmentBuilder_ builder() {
        return new BlogsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        fastScroller = ((FastScroller) hasViews.internalFindViewById(R.id.fastscroller));
        // init() comes after all three lookups, so it sees bound fields, or null where an id is
        // missing from the layout.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BlogsFragment_.FragmentBuilder_, BlogsFragment>
    {


        @Override
        public BlogsFragment build() {
            BlogsFragment_ fragment_ = new BlogsFragment_();
            // args comes from the FragmentBuilder base, so arguments set on the builder reach the
            // new instance.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
