/*
 * Adds extra injection, view binding and an intent builder to PostActivity. onCreate makes this
 * instance's notifier current, reads the extras into fields, runs the parent's onCreate and then
 * sets the post_activity layout. Setting the layout fires onViewChanged, which binds every view
 * field and calls init, so init always sees the injected extras. IntentBuilder_ writes extras
 * under the same keys that injectExtras_ reads.
 */
package ru.garbeto.fragment.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.garbeto.R;
import ru.garbeto.component.CustomViewPager;
import ru.garbeto.model.Post;

public final class PostActivity_
    extends PostActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys must match the names used by the builder's setters and by PostPagerAdapter's
     * argument keys.
     */
    public final static String POST_EXTRA = "post";
    public final static String COMMENT_ID_EXTRA = "commentId";
    public final static String UNREAD_EXTRA = "unread";
    public final static String IS_INBOX_EXTRA = "isInbox";
    public final static String URL_EXTRA = "url";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this notifier current while init_ registers the activity as its listener; the
        // previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate and after the extras are injected; the overridden
        // setContentView fires the notifier, which binds views and calls init here.
        setContentView(R.layout.post_activity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before a layout is set, findViewById returns null, so bound fields would be null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant fires the notifier, so each call binds the fields again and
        // runs init again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PostActivity_ .IntentBuilder_ intent(Context context) {
        return new PostActivity_ .IntentBuilder_(context);
    }

    public static PostActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new PostActivity_ .IntentBuilder_(fragment);
    }

    public static PostActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new PostActivity_ .IntentBuilder_(fragmentSupport);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null; init expects all of these to be present.
        viewPager = ((CustomViewPager) hasViews.internalFindViewById(R.id.pager));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.tool_bar));
        appBar = ((AppBarLayout) hasViews.internalFindViewById(R.id.appbar));
        fabUp = ((FloatingActionButton) hasViews.internalFindViewById(R.id.fab_up));
        fabDown = ((FloatingActionButton) hasViews.internalFindViewById(R.id.fab_down));
        init();
    }

    private void injectExtras_() {
        // With no extras at all, the fields keep their defaults: null, 0 or false.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each key is read only if present, so an absent key leaves the field's earlier value
            // in place.
            if (extras_.containsKey(POST_EXTRA)) {
                post = ((Post) extras_.getSerializable(POST_EXTRA));
            }
            if (extras_.containsKey(COMMENT_ID_EXTRA)) {
                commentId = extras_.getString(COMMENT_ID_EXTRA);
            }
            if (extras_.containsKey(UNREAD_EXTRA)) {
                unread = extras_.getInt(UNREAD_EXTRA);
            }
            if (extras_.containsKey(IS_INBOX_EXTRA)) {
                isInbox = extras_.getBoolean(IS_INBOX_EXTRA);
            }
            if (extras_.containsKey(URL_EXTRA)) {
                url = extras_.getString(URL_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new intent re-reads the extras into the fields, but init is not run again here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<PostActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PostActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // getActivity() supplies the context, so the fragment must be attached when the
            // builder is made.
            super(fragment.getActivity(), PostActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PostActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes precedence, then the framework fragment, then an Activity
            // context. A plain Context can only start the activity without a result, so
            // requestCode is ignored in that case. Launch options are passed only on API 16 and
            // above, except through ActivityCompat, which receives them directly.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // The returned starter holds the builder's context, even when a fragment started the
            // activity.
            return new PostActivityStarter(context);
        }

        public PostActivity_ .IntentBuilder_ post(Post post_) {
            // Each setter stores its value under the key injectExtras_ later reads.
            return super.extra(POST_EXTRA, post_);
        }

        public PostActivity_ .IntentBuilder_ commentId(String commentId_) {
            return super.extra(COMMENT_ID_EXTRA, commentId_);
        }

        public PostActivity_ .IntentBuilder_ unread(int unread_) {
            return super.extra(UNREAD_EXTRA, unread_);
        }

        public PostActivity_ .IntentBuilder_ isInbox(boolean isInbox_) {
            return super.extra(IS_INBOX_EXTRA, isInbox_);
        }

        public PostActivity_ .IntentBuilder_ url(String url_) {
            return super.extra(URL_EXTRA, url_);
        }

    }

}
