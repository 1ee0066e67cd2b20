/*
 * Binds PostsFragment to the posts_fragment layout and its views. onCreate briefly installs this
 * instance's own OnViewChangedNotifier so that init_ registers the fragment with it, then restores
 * the previous notifier. The root view kept from onCreateView is searched by internalFindViewById
 * once onViewCreated fires the notifier. onViewChanged fills list, swipeLayout and fastScroller
 * and then calls init. onDestroyView clears those references, and FragmentBuilder_ creates
 * instances with the arguments it has collected.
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

public final class PostsFragment_
    extends PostsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registered in init_ attaches to the current notifier, which is why the swap
        // comes before it and the restore after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null whenever no content view is held, that is, before creation and after
        // destruction of the view.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating posts_fragment when the base class supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.posts_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The view references are cleared so that nothing keeps the destroyed view hierarchy
        // alive.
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

    public static PostsFragment_ .FragmentBuilder_ builder() {
        return new PostsFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        fastScroller = ((FastScroller) hasViews.internalFindViewById(R.id.fastscroller));
        // Runs only after list, swipeLayout and fastScroller have all been looked up.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PostsFragment_.FragmentBuilder_, PostsFragment>
    {


        @Override
        public PostsFragment build() {
            PostsFragment_ fragment_ = new PostsFragment_();
            // Passes the collected argument bundle to the new fragment before it is returned.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
