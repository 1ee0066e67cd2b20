/*
 * Subclass that injects the "login" extra and binds the parent's view fields, then calls init, and
 * adds an intent builder for launching the profile screen. In onCreate it makes its own notifier
 * current, registers itself and reads the extras before super.onCreate. It then restores the
 * previous notifier and sets the layout. Every setContentView overload fires onViewChanged, which
 * looks up each view by id and calls init, so init always runs with the views and the login field
 * already set.
 */
package ru.garbeto.fragment.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.garbeto.R;

public final class ProfileActivity_ extends ProfileActivity implements HasViews, OnViewChangedListener {
    public static final String LOGIN_EXTRA = "login";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is made current only while init_ runs, so the registration in init_ goes to
        // this instance's notifier; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate. Setting it fires onViewChanged, so init runs
        // inside onCreate.
        setContentView(R.layout.profile_activity);
    }

    /**
     * The cast is unchecked; the caller's expected view type decides T.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every overload notifies after inflating, so each call to setContentView rebinds the
        // views and runs init again, which sends another info request.
        super.setContentView(layoutResID);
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

    public static ProfileActivity_.IntentBuilder_ intent(Context context) {
        return new ProfileActivity_.IntentBuilder_(context);
    }

    public static ProfileActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ProfileActivity_.IntentBuilder_(fragment);
    }

    public static ProfileActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ProfileActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Each field receives the view with the matching id from the current layout; init is called
     * only after all of them are assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.tool_bar));
        collapsingToolbar = ((CollapsingToolbarLayout) hasViews.internalFindViewById(R.id.collapsing_toolbar));
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        backgroundImage = ((ImageView) hasViews.internalFindViewById(R.id.background_image));
        swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        username = ((TextView) hasViews.internalFindViewById(R.id.username));
        country = ((TextView) hasViews.internalFindViewById(R.id.country));
        city = ((TextView) hasViews.internalFindViewById(R.id.city));
        joinDate = ((TextView) hasViews.internalFindViewById(R.id.join_date));
        inviter = ((TextView) hasViews.internalFindViewById(R.id.inviter));
        docRating = ((TextView) hasViews.internalFindViewById(R.id.doc_rating));
        karma = ((TextView) hasViews.internalFindViewById(R.id.karma));
        inboxFab = ((FloatingActionButton) hasViews.internalFindViewById(R.id.inbox));
        init();
    }

    /**
     * The login field is written only when the key is present; otherwise it keeps its value, and
     * init then falls back to the opening URI.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(LOGIN_EXTRA)) {
                login = extras_.getString(LOGIN_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replaced intent updates login right away, but init does not run again, so the shown
        // profile stays unchanged.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Records whether the launch comes from a context, a platform fragment or a support fragment,
     * since each starts activities differently.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<ProfileActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ProfileActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ProfileActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ProfileActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Sets the same "login" key that injectExtras_ reads.
         */
        public ProfileActivity_.IntentBuilder_ login(String login) {
            return super.extra(LOGIN_EXTRA, login);
        }
    }
}
