/*
 * Hosts a three-page swipeable pager in which each page shows a post feed: the main feed, the
 * user's own items and the inbox, in that order. Each page is created with its feed URL, its
 * position and a title copied from this fragment's arguments. Each page is also registered as a
 * page-change listener so it can react when it is shown or left. Activity results that reach this
 * fragment are passed on to its child fragments.
 */
package ru.garbeto.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.List;

import ru.garbeto.R;
import ru.garbeto.fragment.PostsFragment;
import ru.garbeto.fragment.PostsFragment_;
import ru.garbeto.util.Utils;

@EFragment(R.layout.main_pager)
public class MainPagerFragment extends Fragment {

    /**
     * Built on the child fragment manager, so pages are kept and restored as children of this
     * fragment rather than of the activity.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only for pages the fragment manager does not already hold; the default branch
         * with a null URL is not reached while getCount returns 3.
         */
        @Override
        public Fragment getItem(int position) {
            String url;
            Fragment fragment;
            switch (position) {
                case 0:
                    url = Utils.getMainFeedUrl();
                    break;
                case 1:
                    url = Utils.getMyStuffFeedUrl();
                    break;
                case 2:
                    url = Utils.getInboxFeedUrl();
                    break;
                default:
                    url = null;
            }
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putInt("pagerPosition", position);
            // Requires this fragment to have been given arguments, since the title is read from
            // them for every page.
            bundle.putString("title", getArguments().getString("title"));
            fragment = new PostsFragment_();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page, created by getItem or restored by the fragment manager, listens to the
            // pager, so it can react when it is selected or left.
            Object fragment = super.instantiateItem(container, position);
            // The cast requires every page to be a PostsFragment.
            viewPager.addOnPageChangeListener((PostsFragment) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @ViewById(R.id.pager)
    ViewPager viewPager;

    private MainPagerAdapter adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;


    public MainPagerFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs once the pager view is found; an outer listener is attached only if
     * setPageChangeListener was called before this point.
     */
    @AfterViews
    public void init() {
        adapter = new MainPagerAdapter(this.getChildFragmentManager());
        this.viewPager.setAdapter(adapter);
        // A limit of 3 is at least the page count minus one, so all three feeds stay created while
        // the user swipes.
        this.viewPager.setOffscreenPageLimit(3);
        if (this.pageChangeListener != null) {
            this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each child fragment receives the result, letting the pages react to results that arrive
        // at this fragment.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }
}
