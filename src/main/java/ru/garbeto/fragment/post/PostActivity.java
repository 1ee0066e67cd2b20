/*
 * Shows one post in a two-page pager: the post, then its comments. If the post extra already
 * carries HTML, the pager is set up at once. Otherwise the post JSON is fetched by id, taken from
 * the post extra or parsed from a URL, and setup waits for onTaskComplete. A comment id from the
 * extras or the URL opens the comments page and is passed to both fragments. Back moves from
 * comments to the post before finishing with the post as the result, and swiping past the first
 * page finishes the activity.
 */
package ru.garbeto.fragment.post;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garbeto.R;
import ru.garbeto.ThemedActivity;
import ru.garbeto.component.CustomViewPager;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.Utils;

@EActivity(R.layout.post_activity)
public class PostActivity extends ThemedActivity implements TaskListener<Post> {
    /**
     * matches() must cover the whole URL. Group 1 is a 5–8 digit post id, an optional slash
     * follows, and group 4 is a 5–9 digit comment id after '#'. For
     * ".../comments/1234567/#12345678", group 1 is "1234567" and group 4 is "12345678"; a trailing
     * query string makes the match fail.
     */
    public static Pattern PATTERN_POST_COMMENT = Pattern.compile("https?://.*garbeto.ru/comments/(\\d{5,8})(/)?(#(\\d{5,9}))?");
    @ViewById(R.id.pager)
    CustomViewPager viewPager;
    @ViewById(R.id.tabs)
    TabLayout tabLayout;
    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;
    @ViewById(R.id.tool_bar)
    Toolbar toolbar;
    @ViewById(R.id.appbar)
    AppBarLayout appBar;
    @ViewById(R.id.fab_up)
    FloatingActionButton fabUp;
    @ViewById(R.id.fab_down)
    FloatingActionButton fabDown;
    @Extra("post")
    Post post;
    @Extra
    String url;
    @Extra
    String commentId;
    @Extra
    int unread;
    @Extra
    boolean isInbox;
    /**
     * Stays null until setupViewPager runs, which only happens once a post with content is
     * available.
     */
    private PostPagerAdapter adapter;

    /**
     * Runs once the view fields are bound and the extras are injected, so post, url, commentId and
     * isInbox hold their intent values here.
     */
    @AfterViews
    public void init() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (isInbox) {
            getSupportActionBar().setTitle("\u0418\u043d\u0431\u043e\u043a\u0441");
        }
        // A post without HTML counts as missing, so it is fetched even when the extra is present.
        if (post == null || post.getHtml() == null) {
            swipeLayout.setRefreshing(true);
            // Parses the response into a Post and passes it to the activity's onTaskComplete.
            // Failures and an answer that is no post go to the activity's onTaskFailed, which
            // stops the refresh spinner and shows the error.
            HttpGetTask getPostTask = new HttpGetTask<>(this, new TaskListener<String>() {
                @Override
                public void onTaskComplete(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        PostActivity.this.onTaskComplete(JsonHelper.jsonToPost(jsonObject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PostActivity.this.onTaskFailed(e);
                    }
                }

                @Override
                public void onTaskFailed(Exception e) {
                    PostActivity.this.onTaskFailed(e);
                }
            });
            String postId = null;
            // An existing post's id takes precedence over any URL.
            if (post != null) {
                postId = post.getId();
            } else if (url != null || getIntent().getData() != null) {
                // The url extra takes precedence over the intent's data URI; the chosen value is
                // kept in url.
                url = url != null ? url : getIntent().getData().toString();
                Utils.log("External url = " + url);
                Matcher m = PATTERN_POST_COMMENT.matcher(url);
                if (m.matches()) {
                    postId = m.group(1);
                    // commentId is overwritten only when the URL carries a '#' comment part;
                    // otherwise any extra value stays.
                    if (m.group(4) != null) {
                        commentId = m.group(4);
                    }
                }
            }
            // With no post id (no post, or a URL that does not match) nothing is asked for.
            if (postId == null) {
                onTaskFailed(null);
            } else {
                getPostTask.execute(String.format(Commons.API_GET_POST, postId));
            }
        } else {
            // Content is already present, so the pull-to-refresh gesture is turned off.
            swipeLayout.setEnabled(false);
            setupViewPager();
        }
        // Swiping past the first page closes the activity; swiping past the last page does
        // nothing.
        viewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtStart() {
                finish();
            }

            @Override
            public void onSwipeOutAtEnd() {

            }
        });
    }

    private void setupViewPager() {
        adapter = new PostPagerAdapter(getSupportFragmentManager());
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(adapter);
        // With a limit of 2, both pages stay alive while the user switches between them.
        viewPager.setOffscreenPageLimit(2);
        // The adapter also listens for page changes so it can reset the app bar and buttons on
        // page 0.
        viewPager.addOnPageChangeListener(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // A known comment id opens the comments page (index 1) first.
        if (commentId != null) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onTaskComplete(Post post) {
        // Stored before setupViewPager because getItem puts this post into the fragments'
        // arguments and onBackPressed returns it.
        this.post = post;
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        // Disabled even if refreshing had already stopped, so the gesture cannot start a new load.
        swipeLayout.setEnabled(false);
        setupViewPager();
    }

    @Override
    public void onTaskFailed(Exception e) {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        Utils.showErrorToast(this);
    }

    @Override
    public void onBackPressed() {
        // While a "preview" fragment exists, back is left to default handling and this screen
        // stays open.
        if (getSupportFragmentManager().findFragmentByTag("preview") != null) {
            super.onBackPressed();
        } else if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
        } else {
            Intent returnIntent = new Intent();
            // The caller receives the current post, including one loaded here, as RESULT_OK data.
            returnIntent.putExtra("post", post);
            setResult(RESULT_OK, returnIntent);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Two pages. getItem builds a new fragment with the same argument bundle each time it is
     * called and registers that fragment as a page-change listener on the pager.
     */
    public class PostPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private String TITLES[] = {"\u041f\u043e\u0441\u0442",
                "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438"};
        CommentsFragment commentsFragment;
        PostFragment postFragment;

        public PostPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh bundle per call; "commentId" is added only when one is set, so fragments can
            // tell when it is absent.
            Bundle args = new Bundle();
            args.putSerializable("post", post);
            args.putSerializable("isInbox", isInbox);
            args.putSerializable("unread", unread);
            if (commentId != null) {
                args.putSerializable("commentId", commentId);
            }
            if (position == 0) {
                postFragment = new PostFragment_();
                postFragment.setArguments(args);
                viewPager.addOnPageChangeListener(postFragment);
                return postFragment;
            }
            // Any position other than 0 yields the comments fragment.
            commentsFragment = new CommentsFragment_();
            viewPager.addOnPageChangeListener(commentsFragment);
            commentsFragment.setArguments(args);
            return commentsFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position is 0 or 1; getCount is TITLES.length, so titles and pages stay in step.
            return TITLES[position];
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                // Returning to the post page expands the app bar and hides both scroll buttons;
                // selecting page 1 changes nothing here.
                appBar.setExpanded(true, true);
                fabDown.setVisibility(View.GONE);
                fabUp.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }
}
