/*
 * Wires MainPagerFragment to its layout: it inflates main_pager when the parent supplies no view,
 * looks up the pager once the view exists, and then calls the parent's init. The link runs through
 * an OnViewChangedNotifier: onCreate registers this fragment on its own notifier, and
 * onViewCreated fires that notifier, which leads to onViewChanged. The builder creates instances
 * carrying an argument bundle.
 */
package ru.garbeto.fragment.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.garbeto.R;

public final class MainPagerFragment_
    extends MainPagerFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is current only while init_ registers this fragment; the
        // previous notifier is then put back, so the registration never lands on another notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.main_pager, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references avoids holding a destroyed view hierarchy; onViewChanged sets
        // the pager again when a new view is created.
        contentView_ = null;
        viewPager = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainPagerFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Runs from onViewCreated, so the pager is found before init uses it.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainPagerFragment>
    {


        @Override
        public MainPagerFragment build() {
            // Always builds this subclass, so the view wiring above is in place, with args taken
            // from the bundle the builder collected.
            MainPagerFragment_ fragment_ = new MainPagerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
