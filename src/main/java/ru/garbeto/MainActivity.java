/*
 * The launcher screen. Before login it shows only the login form. After login a navigation drawer
 * switches the content: the main pager (feed, my stuff and inbox pages under three tabs), the
 * blogs list, the favourite posts and the full notifications list; its other items open the
 * notifications dialog, the search screen, the new post dialog and the settings. The activity also
 * holds the latest notifications, which PostsFragment refreshes and counts for its menu badge.
 */
package ru.garbeto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.garbeto.component.dialog.DialogHelper;
import ru.garbeto.component.dialog.NotificationsDialog;
import ru.garbeto.fragment.BlogsFragment_;
import ru.garbeto.fragment.LoginFragment_;
import ru.garbeto.fragment.NotificationsFragment_;
import ru.garbeto.fragment.PostsFragment_;
import ru.garbeto.fragment.main.MainPagerFragment;
import ru.garbeto.fragment.main.MainPagerFragment_;
import ru.garbeto.model.Notification;
import ru.garbeto.task.http.NotificationsTask;
import ru.garbeto.task.listener.SilentTaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

@EActivity(R.layout.main_activity)
public class MainActivity extends ThemedActivity {

    private static final String TAG_LOGIN = "login";
    private static final String TAG_MAIN = "main";
    private static final String TAG_BLOGS = "blogs";
    private static final String TAG_FAVOURITES = "favourites";
    private static final String TAG_NOTIFICATIONS = "notifications";

    /**
     * Tab positions, the same as the pages of MainPagerFragment.
     */
    private static final int PAGE_MY_STUFF = 1;
    private static final int PAGE_INBOX = 2;

    @ViewById(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @ViewById(R.id.navigation_view)
    NavigationView navigationView;

    @ViewById(R.id.tool_bar)
    Toolbar toolbar;

    @ViewById(R.id.tabs)
    TabLayout tabLayout;

    /**
     * Never null: PostsFragment counts its badge from this list.
     */
    private List<Notification> notifications = new ArrayList<>();

    /**
     * Kept in a field because the preferences hold their listeners weakly. It updates the tab
     * titles when CountsTask stores new counters through Garbeto.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener countsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    if (Settings.KEY_INBOX_COUNTS.equals(key) || Settings.KEY_MY_STUFF_COUNTS.equals(key)) {
                        updateTabTitles();
                    }
                }
            };

    /**
     * Runs once the views are bound, inside onCreate, so restored fragments already sit in the
     * fragment manager while their views do not exist yet.
     */
    @AfterViews
    public void init() {
        // ProfileFragment brings this screen forward with "finish" to close it.
        if (getIntent().getBooleanExtra("finish", false)) {
            finish();
            return;
        }

        setSupportActionBar(toolbar);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                selectItem(item);
                return true;
            }
        });

        tabLayout.addTab(tabLayout.newTab().setText("Главная"));
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        updateTabTitles();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPagerPage();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        Settings.getPreferences().registerOnSharedPreferenceChangeListener(countsListener);

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);

        // Without a session only the login form is shown; after login LoginFragment starts this
        // screen anew.
        if (Utils.isNullOrEmpty(Settings.getString(Settings.COOKIE_SID))) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            tabLayout.setVisibility(View.GONE);
            if (current == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, LoginFragment_.builder().build(), TAG_LOGIN)
                        .commit();
            }
            return;
        }

        if (current == null) {
            selectItem(navigationView.getMenu().findItem(getIntent().getIntExtra("selectedItem", R.id.main)));
        } else {
            // A restored pager is a new instance without the tabs' listener.
            if (current instanceof MainPagerFragment) {
                ((MainPagerFragment) current).setPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            }
            tabLayout.setVisibility(current instanceof MainPagerFragment ? View.VISIBLE : View.GONE);
        }

        // The notifications badge of the post lists counts from this list.
        new NotificationsTask(this, new SilentTaskListener<List<Notification>>() {
            @Override
            public void onTaskComplete(List<Notification> data) {
                setNotifications(data);
                invalidateOptionsMenu();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_NOTIFICATIONS_URL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A pager added during onCreate gets its views only in super.onStart; it is turned to the
        // selected tab here.
        showPagerPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent.getBooleanExtra("finish", false)) {
            finish();
            return;
        }

        // The inbox notification opens the inbox on the running screen.
        if (intent.hasExtra("selectedItem")) {
            selectItem(navigationView.getMenu().findItem(intent.getIntExtra("selectedItem", R.id.main)));
        }
    }

    @Override
    protected void onDestroy() {
        Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(countsListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Acts on a navigation item: the content items replace the shown fragment and stay checked,
     * the others open a dialog or another screen.
     */
    public void selectItem(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);

        switch (item.getItemId()) {
            case R.id.main:
                showMainPager(0);
                break;

            case R.id.inbox:
                showMainPager(PAGE_INBOX);
                break;

            case R.id.blogs:
                // BlogsFragment loads the subscribed blogs first and then pages through this URL.
                showFragment(BlogsFragment_.builder()
                        .arg("url", Commons.API_BLOGS_URL)
                        .arg("title", "Блоги")
                        .build(), TAG_BLOGS);
                break;

            case R.id.favourites:
                // The "/favourites/" part of the URL makes PostsFragment treat it as the favourites
                // list.
                showFragment(PostsFragment_.builder()
                        .arg("url", String.format(Commons.API_FAVORITES_URL, Settings.getString(Settings.KEY_LOGIN)))
                        .arg("title", "Избранное")
                        .build(), TAG_FAVOURITES);
                break;

            case R.id.notifications:
                NotificationsDialog dialog = new NotificationsDialog();
                Bundle args = new Bundle();
                args.putSerializable("notifications", new ArrayList<Notification>(notifications));
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "notifications_dialog");
                return;

            case R.id.search:
                startActivity(new Intent(this, SearchActivity_.class));
                return;

            case R.id.new_post:
                DialogHelper.showNewPostDialog(this);
                return;

            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return;

            default:
                return;
        }

        navigationView.setCheckedItem(item.getItemId());
    }

    /**
     * Replaces the content with the full notifications list, starting from the held ones.
     */
    public void showNotificationsFragment() {
        showFragment(NotificationsFragment_.builder()
                .arg("title", "Уведомления")
                .arg("notifications", new ArrayList<Notification>(notifications))
                .build(), TAG_NOTIFICATIONS);
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    /**
     * Shows the main pager, adding it when another fragment is shown, and turns it to the page.
     */
    private void showMainPager(int page) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        tabLayout.setVisibility(View.VISIBLE);

        if (!(fragmentManager.findFragmentById(R.id.container) instanceof MainPagerFragment)) {
            MainPagerFragment pagerFragment = MainPagerFragment_.builder()
                    .arg("title", "Главная")
                    .build();
            // Set before the pager's views exist: the pager moves the tabs along when swiped.
            pagerFragment.setPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            fragmentManager.beginTransaction()
                    .replace(R.id.container, pagerFragment, TAG_MAIN)
                    .commit();
            // Run at once: in a started activity this creates the pager's views for showPagerPage.
            fragmentManager.executePendingTransactions();
        }

        TabLayout.Tab tab = tabLayout.getTabAt(page);
        tab.select();
        showPagerPage();
    }

    /**
     * Turns the pager to the selected tab; does nothing while the pager or its views are missing.
     */
    private void showPagerPage() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_MAIN);
        if (fragment instanceof MainPagerFragment) {
            ViewPager viewPager = ((MainPagerFragment) fragment).getViewPager();
            if (viewPager != null) {
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
            }
        }
    }

    private void showFragment(Fragment fragment, String tag) {
        tabLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    /**
     * The my stuff and inbox tabs show the counters stored by Garbeto, e.g. "Инбокс (2/15)".
     */
    private void updateTabTitles() {
        tabLayout.getTabAt(PAGE_MY_STUFF).setText(tabTitle("Мои вещи", Settings.getString(Settings.KEY_MY_STUFF_COUNTS)));
        tabLayout.getTabAt(PAGE_INBOX).setText(tabTitle("Инбокс", Settings.getString(Settings.KEY_INBOX_COUNTS)));
    }

    private static String tabTitle(String name, String counts) {
        return counts.isEmpty() ? name : name + " (" + counts + ")";
    }
}
