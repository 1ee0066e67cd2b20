/*
 * Binds the five views of PostFragment and then runs its init. onCreate registers this instance
 * with its own view-change notifier while that notifier is temporarily installed as the current
 * one. onCreateView keeps the root view, inflating post_fragment if the superclass returned none.
 * onViewCreated fires the notifier, which makes onViewChanged look up each view by id in that root
 * and call init. onDestroyView clears the root and all view fields; the nested builder creates an
 * instance carrying its arguments.
 */
package ru.garbeto.fragment.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.garbeto.R;

public final class PostFragment_
        extends PostFragment
        implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration inside init_ attaches to whichever notifier is current, so this one is
        // swapped in and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, since the root view is unset
        // then.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A null root from the superclass leads to inflating the layout here without attaching it
        // to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.post_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the fields lets the null checks in onResume and onDestroy skip a destroyed
        // view.
        contentView_ = null;
        this.author = null;
        this.date = null;
        this.rating = null;
        this.blog = null;
        this.text = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        author = ((TextView) hasViews.internalFindViewById(R.id.author));
        date = ((TextView) hasViews.internalFindViewById(R.id.date));
        rating = ((TextView) hasViews.internalFindViewById(R.id.rating));
        blog = ((TextView) hasViews.internalFindViewById(R.id.blog));
        text = ((WebView) hasViews.internalFindViewById(R.id.text));
        // init runs only after every view field is assigned, since it uses them all.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, PostFragment>
    {


        @Override
        public PostFragment build() {
            PostFragment_ fragment_ = new PostFragment_();
            // The builder's collected arguments become the fragment's arguments, where init reads
            // "post" and "isInbox".
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
