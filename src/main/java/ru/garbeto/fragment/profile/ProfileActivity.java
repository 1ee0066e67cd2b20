/*
 * Shows one user's profile: the login comes from the "login" extra or, failing that, from the
 * opening URI, and is used to fetch the user info JSON. onTaskComplete parses the JSON into the
 * profile field, fills the header views, and wires click handlers for the inviter, the karma list,
 * the avatar and the inbox button. Only then is the three-tab pager attached, because
 * ProfilePagerAdapter reads the profile field for fragment arguments and tab titles. Until a
 * non-null response has been parsed, the profile field stays null and no tabs exist.
 */
package ru.garbeto.fragment.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import ru.garbeto.PreviewActivity;
import ru.garbeto.R;
import ru.garbeto.ThemedActivity;
import ru.garbeto.component.CircleTransform;
import ru.garbeto.component.dialog.DialogHelper;
import ru.garbeto.fragment.PostsFragment_;
import ru.garbeto.fragment.post.CommentsFragment_;
import ru.garbeto.model.Profile;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.listener.PostGetRatingListener;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

@EActivity(R.layout.profile_activity)
public class ProfileActivity extends ThemedActivity implements TaskListener<String> {

    /**
     * Shared Russian-locale formatter giving the day number, the full month name and a four-digit
     * year for the join line.
     */
    static final DateFormat df = new SimpleDateFormat("d MMMM yyyy", new Locale("RU"));

    @Extra("login")
    String login;

    @ViewById(R.id.pager)
    ViewPager viewPager;

    @ViewById(R.id.tabs)
    TabLayout tabLayout;

    @ViewById(R.id.tool_bar)
    Toolbar toolbar;

    @ViewById(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;

    @ViewById(R.id.image)
    ImageView image;

    @ViewById(R.id.background_image)
    ImageView backgroundImage;

    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;

    @ViewById(R.id.username)
    TextView username;

    @ViewById(R.id.country)
    TextView country;

    @ViewById(R.id.city)
    TextView city;

    @ViewById(R.id.join_date)
    TextView joinDate;

    @ViewById(R.id.inviter)
    TextView inviter;

    @ViewById(R.id.doc_rating)
    TextView docRating;

    @ViewById(R.id.karma)
    TextView karma;

    @ViewById(R.id.inbox)
    FloatingActionButton inboxFab;

    private Typeface typeface;

    private ProfilePagerAdapter adapter;

    private Profile profile;


    /**
     * Runs once the views are bound and the login extra has been injected, so the login field is
     * already set when an extra was given.
     */
    @AfterViews
    public void init() {

        // The toolbar title comes from the action bar instead, so the collapsing layout's own
        // title is turned off.
        collapsingToolbar.setTitleEnabled(false);

        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        if (login == null) {
            try {
                // Takes the text after the first "/users/" and strips every slash, so a URI ending
                // in "/users/someone/" gives "someone". A URI with no such segment throws on index
                // 1; the catch leaves login unchanged.
                login = getIntent().getDataString().split("\\/users\\/")[1].replace("/", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Logins passed between profiles are encoded (see the inviter click below), so the title
        // shows the decoded form.
        supportActionBar.setTitle(Utils.decodeString(login));

        // The login is inserted into the path as it stands; the GET started next reports back to
        // onTaskComplete or onTaskFailed.
        String url = String.format(Commons.API_PROFILE_URL, login);

        /* get user info */
        new HttpGetTask<>(this, this).execute(url);

        // Read later in onTaskComplete to style the profile text views.
        typeface = Typeface.createFromAsset(getAssets(),
            Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));
    }

    @Override
    public void onTaskComplete(String response) {
        // A null response leaves the screen empty and shows no error.
        if (response != null) {
            try {
                profile = JsonHelper.jsonToProfile(response);

                // The raw JSON is cached in Settings only when the viewed login matches the stored
                // one, that is, for the user's own profile.
                if (login.equals(Settings.getString(Settings.KEY_LOGIN))) {
                    Settings.setString(Settings.KEY_PROFILE, response);
                }

                TypedArray backgrounds = getResources().obtainTypedArray(R.array.backgrounds);
                Random random = new Random();
                // Picks a random index from 0 to length minus one. An empty array would throw, and
                // the catch below would skip the rest of the setup.
                int index = random.nextInt(backgrounds.length());
                int resourceId = backgrounds.getResourceId(index, 0);
                backgroundImage.setImageResource(resourceId);
                // The TypedArray is recycled right after its one resource id has been read.
                backgrounds.recycle();

                // Each part goes through Utils.trimToEmpty before the two are joined, and the
                // single space between them is always added.
                username.setText(Utils.trimToEmpty(profile.getName()) + " " +
                    Utils.trimToEmpty(profile.getSurname()));

                country.setText(Utils.trimToEmpty(profile.getCountry()));
                city.setText(Utils.trimToEmpty(profile.getCity()));
                // The registration time is taken as seconds and scaled to milliseconds, so
                // 1000000000 becomes 1000000000000.
                Date date = new Date(profile.getRegistered().longValue() * 1000L);
                joinDate.setText("#" + profile.getId() + ", " + "c нами с " + df.format(date));

                // With no parent, the line is fixed text and stays unclickable.
                if (profile.getParent() != null) {
                    final String inviterLogin = profile.getParent().getLogin();
                    inviter.setText("По приглашению " + inviterLogin);
                    inviter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the inviter's profile in a new activity; the encoded login
                            // goes in as the extra, so the URI parsing in init is skipped there.
                            Intent intent = new Intent(ProfileActivity.this, ProfileActivity_.class);
                            intent.putExtra("login", Utils.encodeString(inviterLogin));
                            startActivity(intent);
                        }
                    });
                } else {
                    inviter.setText("По приглашению siteowner");
                }

                docRating.setText("Рейтинг постов и комментов " + profile.getDocumentsRating());
                // Concatenation turns the rating into text, so setText takes the CharSequence
                // overload.
                karma.setText("" + profile.getRating());
                karma.setVisibility(View.VISIBLE);
                karma.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No request is sent until a profile with a non-zero id has been parsed.
                        if (profile == null || profile.getId() == 0) {
                            return;
                        }

                        String url = Commons.PROFILE_VOTERS_URL;

                        // Offset 0 with limit 9999 asks for the whole karma list in one request;
                        // PostGetRatingListener receives the result.
                        HttpPostTask task = new HttpPostTask(ProfileActivity.this,
                            new PostGetRatingListener(ProfileActivity.this),
                            "user=" + profile.getId() + "&offset=0&limit=9999") {

                            // The dialog belongs to this task instance: it is shown before the
                            // request starts and dismissed after the listener has had the
                            // response.
                            ProgressDialog dialog = new ProgressDialog(ProfileActivity.this);

                            @Override
                            protected void onPreExecute() {
                                dialog.setMessage("Загрузка...");
                                dialog.show();
                            }

                            @Override
                            protected void onPostExecute(String response) {
                                // The parent call runs first, so the listener handles the result
                                // before the dialog is dismissed.
                                super.onPostExecute(response);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        };
                        task.execute(url);
                    }
                });

                Utils.setTypeface(typeface, username, city, country, karma, docRating, joinDate, inviter);

                // A non-empty avatar URL is loaded with a circle crop, and tapping it opens
                // PreviewActivity with that URL. Otherwise the launcher icon is shown and has no
                // click handler.
                if (!Utils.isNullOrEmpty(profile.getImageUrl())) {
                    Picasso.with(this).load(profile.getImageUrl()).
                        transform(new CircleTransform()).into(image);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("imageUrl", profile.getImageUrl());
                            intent.setClass(ProfileActivity.this, PreviewActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    Picasso.with(this).load(R.drawable.ic_launcher).
                        transform(new CircleTransform()).into(image);
                }

                inboxFab.setVisibility(View.VISIBLE);
                inboxFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.showProfileInboxDialog(ProfileActivity.this, login);
                    }
                });

                // The adapter is built only after the profile has been parsed, since getItem and
                // getPageTitle dereference it.
                adapter = new ProfilePagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(adapter);
                // A limit of 3 covers both neighbours of any of the three pages, so all three
                // fragments stay alive.
                viewPager.setOffscreenPageLimit(3);

                // The tabs take their labels from getPageTitle, which appends the post and comment
                // counts.
                tabLayout.setupWithViewPager(viewPager);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showErrorToast(this);
            }
        }
    }

    @Override
    public void onTaskFailed(Exception e) {
        // A failed request only shows a toast; the views stay empty.
        Utils.showErrorToast(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Three fixed pages (profile, posts, comments), each built with the current login and the
     * parsed profile as arguments.
     */
    public class ProfilePagerAdapter extends FragmentPagerAdapter {

        private String[] TITLES = {"Профиль", "Посты", "Комментарии"};

        public ProfilePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Positions 0 to 2 each pick a fragment; getCount keeps the pager within that range, so
         * fragment is never null at setArguments.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            args.putString("login", login);
            // Each page gets the whole Profile object serialized into its arguments.
            args.putSerializable("profile", profile);

            switch (i) {
                case 0:
                    fragment = new ProfileFragment_();
                    break;

                case 1:
                    fragment = new PostsFragment_();
                    // Only the posts page gets a URL, built from the login as it stands.
                    String url = "https://garbeto.ru/api/users/" + login + "/posts/";
                    args.putString("url", url);
                    break;

                case 2:
                    fragment = new CommentsFragment_();
                    break;
            }

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = TITLES[position];
            if (position == 1) {
                // For example, 12 posts gives the second tab the title "Посты (12)".
                title += " (" + profile.getPostCount() + ")";
            } else if (position == 2) {
                title += " (" + profile.getCommentCount() + ")";
            }
            return title;
        }

        @Override
        public int getCount() {
            // The TITLES array length sets the page count, so adding a page means adding a title
            // and a switch case.
            return TITLES.length;
        }
    }
}
