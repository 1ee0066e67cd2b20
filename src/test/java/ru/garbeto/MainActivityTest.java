/*
 * Drives the signed-in main screen under Robolectric and checks the three pager pages, toolbar
 * taps, the only-new switches, the unread counts in the tab titles, the notifications badge and
 * dialog, and the drawer. Each test first seeds the site through the inherited signIn and call.
 * start then builds the activity and waits until every page's list has rows. The static helpers
 * find pages, rows and menu items in the view tree and force a fixed layout so that row views
 * exist to read. Results that arrive later are awaited with waitFor, and SearchActivityTest reuses
 * layout.
 */
package ru.garbeto;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.garbeto.component.dialog.NotificationsDialog;
import ru.garbeto.fragment.BlogsFragment_;
import ru.garbeto.fragment.NotificationsFragment_;
import ru.garbeto.fragment.PostsFragment_;
import ru.garbeto.fragment.main.MainPagerFragment;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.model.Notification;
import ru.garbeto.util.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen signed in: its three pages, the unread counts on the tabs, the notifications
 * badge and dialog, the navigation drawer.
 */
public class MainActivityTest extends SiteTest {

    /**
     * Kept so a test can recreate the activity or hand it new intents after start; each start call
     * replaces it.
     */
    private ActivityController<MainActivity_> controller;

    /** Signs boris in unless signed in and starts the main screen with all three pages loaded. */
    private MainActivity_ start(Intent intent) throws Exception {
        // An empty sid setting means no session, so the default login is signed in; a session a
        // test opened earlier for another login is kept as it is.
        if (Settings.getString("sid").isEmpty()) signIn("boris", "boris123");
        // setup() takes the activity through create, start and resume; most tests pass a null
        // intent here.
        controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        final MainActivity_ activity = controller.get();
        waitFor(() -> count(activity, 0) > 0 && count(activity, 1) > 0 && count(activity, 2) > 0);
        return activity;
    }

    private static MainPagerFragment pager(MainActivity activity) {
        // The main screen's pager fragment sits in R.id.container; once the drawer swaps another
        // fragment in, this cast fails, so it is only used while the main pages are shown.
        return (MainPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static RecyclerView list(MainActivity activity, int page) {
        // The tag follows the android:switcher:<pager id>:<position> scheme of
        // FragmentPagerAdapter, so position 0 is the home feed, 1 my stuff and 2 the inbox,
        // matching the tab titles asserted in the first test.
        Fragment fragment = pager(activity).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return (RecyclerView) fragment.getView().findViewById(R.id.list);
    }

    static int count(MainActivity activity, int page) {
        RecyclerView.Adapter adapter = list(activity, page).getAdapter();
        // Zero until the page has set an adapter, so waits can poll before the first load is done.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public static void layout(View view) {
        // Rows become child views only after a measure and layout; exact specs of 1080 by 1200
        // keep the number of attached rows the same on every run.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1200);
    }

    public static String firstRow(RecyclerView list) {
        layout(list);
        // getChildAt(0) is the top row on screen, not adapter item 0, so after a scroll this reads
        // whichever row is at the top.
        return ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString().trim();
    }

    private static int firstVisible(RecyclerView list) {
        layout(list);
        // Laid out first so a pending scrollToPosition has been applied before the position is
        // read.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** Scrolls to the last row and starts a drag there, as a finger reaching the end does. */
    public static void dragToEnd(RecyclerView list) {
        layout(list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Laid out again so the jump is applied and the last rows are attached before the touch
        // events arrive.
        layout(list);
        long time = SystemClock.uptimeMillis();
        // A down at y 600 and a move to y 300 is an upward drag of 300 pixels at the end of the
        // list; the cancel then ends the gesture without a fling.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 500, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_CANCEL, 500, 300, 0));
    }

    /**
     * A pull to refresh: SwipeRefreshLayout hands a finished pull to its listener only when its
     * spinner animation ends, which Robolectric never runs, so the listener is called as it would.
     */
    public static void pull(RecyclerView list) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is the private field that holds the listener given to setOnRefreshListener, so
        // the page's own refresh code runs; the list's direct parent must be the
        // SwipeRefreshLayout, or the get call throws.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    private static Menu menu(MainActivity activity) {
        // The menu is read from the screen's Toolbar, where its items, including action views, are
        // reachable after each rebuild.
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
    }

    private static View badge(MainActivity activity) {
        MenuItem item = menu(activity).findItem(R.id.menu_notifications);
        // Null while the menu has no notifications item yet; callers wait for a non-null badge
        // before reading its count.
        return item == null ? null : MenuItemCompat.getActionView(item);
    }

    /** Turns to the page and hands back its only-new switch once the menu is rebuilt for it. */
    private static SwitchCompat onlyNewSwitch(final MainActivity activity, int page) throws Exception {
        // Captured before the tab changes: a rebuilt menu holds a new item object, so inequality
        // with this one shows the menu was rebuilt for the new page.
        final MenuItem shown = menu(activity).findItem(R.id.inbox_mode);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(page).select();
        waitFor(() -> menu(activity).findItem(R.id.inbox_mode) != shown);
        // Read only after the rebuild, so the switch reflects the page just selected and not the
        // previous one.
        return (SwitchCompat) menu(activity).findItem(R.id.inbox_mode).getActionView().findViewById(R.id.action_switch);
    }

    @Test
    public void pagesShowTheirFeedsRefreshPageOnAndScrollToTopOnToolbarTap() throws Exception {
        signIn("anna", "anna123");
        // Posts written from a second account appear in the reading account's feed and make it
        // longer than one page of 42, so the drag at the end has rows left to fetch.
        for (int i = 0; i < 45; i++) call("api/posts/", new JSONObject().put("body", "Пост " + i).toString());
        // Taken in whole seconds right after the last of the 45 posts, to compare with the site's
        // second-resolution dates in the wait further down.
        final long postedAt = System.currentTimeMillis() / 1000;
        signIn("boris", "boris123");
        final MainActivity_ activity = start(null);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Главная", tabs.getTabAt(0).getText());
        assertEquals("Мои вещи", tabs.getTabAt(1).getText());
        assertEquals("Инбокс", tabs.getTabAt(2).getText());
        // boris's feed: 7 seeded posts and anna's 45, 42 a page; his 4 interests; his 2 inboxes
        assertEquals(42, count(activity, 0));
        assertEquals(4, count(activity, 1));
        assertEquals(2, count(activity, 2));

        final RecyclerView feed = list(activity, 0);
        assertTrue(firstRow(feed).startsWith("Пост "));
        // the site dates posts to the second: the fresh one must come a second after anna's to top the feed
        waitFor(() -> System.currentTimeMillis() / 1000 > postedAt);
        call("api/posts/", new JSONObject().put("body", "Свежий пост").toString());
        pull(feed);
        waitFor(() -> "Свежий пост".equals(firstRow(feed)));
        // The refresh replaces the list with the first page again instead of adding to it: 42
        // rows, not 43.
        assertEquals(42, count(activity, 0));

        dragToEnd(feed);
        // 53 is every post there is, 7 seeded plus 45 plus the fresh one, so the second page adds
        // the 11 rows the first lacked.
        waitFor(() -> count(activity, 0) == 53);

        ((Toolbar) activity.findViewById(R.id.tool_bar)).performClick();
        // The toolbar tap scrolls the selected page back to its top; the feed was at its end after
        // the drag.
        assertEquals(0, firstVisible(feed));

        // the selected page takes the toolbar tap over
        tabs.getTabAt(1).select();
        // The feed is scrolled while page 1 is selected, so the next tap reaches my stuff and must
        // leave the feed where it is.
        feed.scrollToPosition(20);
        ((Toolbar) activity.findViewById(R.id.tool_bar)).performClick();
        // Above zero shows the feed kept its position, because the tap went to page 1.
        assertTrue(firstVisible(feed) > 0);
        tabs.getTabAt(0).select();
        ((Toolbar) activity.findViewById(R.id.tool_bar)).performClick();
        // Once page 0 is selected again, the same tap reaches the feed.
        assertEquals(0, firstVisible(feed));
    }

    @Test
    public void restoredPagesStillTakeTheToolbarTapOverWhenSelected() throws Exception {
        signIn("anna", "anna123");
        // 20 posts plus the seeded 7 let the wait after recreate look for more than 20 rows, still
        // within one page.
        for (int i = 0; i < 20; i++) call("api/posts/", new JSONObject().put("body", "Пост " + i).toString());
        signIn("boris", "boris123");
        start(null);
        // recreate destroys and rebuilds the activity as on a configuration change, and the
        // fragment manager restores the page fragments instead of making new ones; the tap routing
        // must reach these.
        controller.recreate();
        // controller.get() now returns the new instance; the one start returned is destroyed.
        final MainActivity_ activity = controller.get();
        waitFor(() -> count(activity, 0) > 20);
        RecyclerView feed = list(activity, 0);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        feed.scrollToPosition(20);
        ((Toolbar) activity.findViewById(R.id.tool_bar)).performClick();
        // Page 1 is selected, so the tap must not scroll the restored feed.
        assertTrue(firstVisible(feed) > 0);
    }

    @Test
    public void onlyNewSwitchStoresTheOptionAndReloadsMyStuffAndInbox() throws Exception {
        signIn("boris", "boris123");
        // Sent before start so the inbox page's first load already reflects the inbox viewed here.
        call("api/inbox/200001/view/", "");
        final MainActivity_ activity = start(null);

        // The click toggles the switch, which stores my_stuff_only_new and reloads page 1 only;
        // the inbox option stays off, as the next asserts check.
        onlyNewSwitch(activity, 1).performClick();
        // of boris's 4 interests, the sea post and the links post have unread comments
        waitFor(() -> count(activity, 1) == 2);
        assertTrue(Settings.getBoolean("my_stuff_only_new"));
        assertFalse(Settings.getBoolean("inbox_only_new"));

        // The inbox page has its own switch and option, still off after the change on my stuff.
        SwitchCompat inbox = onlyNewSwitch(activity, 2);
        assertFalse(inbox.isChecked());
        inbox.performClick();
        // boris has read his own inbox, anna's still has unread comments
        waitFor(() -> count(activity, 2) == 1);
        assertTrue(Settings.getBoolean("inbox_only_new"));

        // back on my stuff the switch shows the stored option, and turning it off shows all again
        SwitchCompat myStuff = onlyNewSwitch(activity, 1);
        // The switch is rebuilt with the menu, so its checked state comes from the stored option,
        // not from the view used before.
        assertTrue(myStuff.isChecked());
        myStuff.performClick();
        // Turning it off reloads page 1 with all 4 interests again.
        waitFor(() -> count(activity, 1) == 4);
        assertFalse(Settings.getBoolean("my_stuff_only_new"));
    }

    @Test
    public void readingAPostShowsTheNewUnreadCountsOnTheTabs() throws Exception {
        final MainActivity_ activity = start(null);
        RecyclerView feed = list(activity, 0);
        // the second newest post is the cat post, not one of boris's interests: his unread ones stay
        // the sea post and the links post (the mark of a post read races with its count on the site)
        layout(feed);
        // After layout, getChildAt(1) is the second row on screen; a click on its text opens the
        // post screen.
        feed.getChildAt(1).findViewById(R.id.text).performClick();
        // Robolectric records started activities instead of launching them, so the post screen is
        // built by hand from the recorded intent.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), open.getComponent().getClassName());
        PostActivity_ post = Robolectric.buildActivity(PostActivity_.class, open).setup().get();
        ((ViewPager) post.findViewById(R.id.pager)).setCurrentItem(1);

        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Tab titles carry the counts as unread/total in brackets: 2 of 4 interests and 2 of 2
        // inboxes with unread comments.
        waitFor(() -> "Мои вещи (2/4)".equals(tabs.getTabAt(1).getText()) && "Инбокс (2/2)".equals(tabs.getTabAt(2).getText()));
        // The same unread/total strings are also stored as settings, and the inbox unread number
        // alone as an int.
        assertEquals("2/4", Settings.getString(Settings.KEY_MY_STUFF_COUNTS));
        assertEquals("2/2", Settings.getString(Settings.KEY_INBOX_COUNTS));
        assertEquals(2, Settings.getInt("inbox_unread_count"));
    }

    @Test
    public void badgeCountsNewNotificationsAndItsDialogReadsAllAndOpensTheFullList() throws Exception {
        signIn("boris", "boris123");
        // boris's answer and mention came 2h40m and 2h30m ago, the golden post a day ago
        final long seenAt = System.currentTimeMillis() / 1000 - 165 * 60;
        Settings.setLong("notificationsSeenAt", seenAt);
        final MainActivity_ activity = start(null);
        // The badge exists only after the notifications arrive and the menu is rebuilt, so both
        // are waited for before its text is read.
        waitFor(() -> badge(activity) != null && "2".equals(((TextView) badge(activity).findViewById(R.id.count)).getText().toString()));

        badge(activity).performClick();
        // Idling the main looper runs the pending transaction that shows the dialog fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final NotificationsDialog dialog = (NotificationsDialog) activity.getSupportFragmentManager().findFragmentByTag("notifications_dialog");
        final RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.list);
        // The dialog lists all 3 notifications, new or not.
        assertEquals(3, list.getAdapter().getItemCount());
        // Opening the dialog moves notificationsSeenAt forward past the value set above.
        waitFor(() -> Settings.getLong("notificationsSeenAt", 0) > seenAt);

        dialog.getView().findViewById(R.id.read_all).performClick();
        // First the site must show no notification still marked unread.
        waitFor(() -> !call("api/my/notifications/", null).contains("\"is_unread\":true"));
        waitFor(() -> {
            // Laid out on each poll so the first row's view exists; its mark-read control turns
            // INVISIBLE once the row is read.
            layout(list);
            return list.getChildAt(0).findViewById(R.id.mark_read).getVisibility() == View.INVISIBLE;
        });

        dialog.getView().findViewById(R.id.all_notifications).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The full list dismisses the dialog, puts the notifications fragment in the container and
        // hides the tabs.
        assertFalse(dialog.isAdded());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NotificationsFragment_);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }

    /**
     * A notification carrying only a timestamp, which may be null, for the badge count test.
     */
    private static Notification notification(Long timestamp) {
        Notification notification = new Notification();
        notification.setTimestamp(timestamp);
        return notification;
    }

    @Test
    public void badgeCountsOnlyTimestampedNotificationsNewerThanTheSeenTime() throws Exception {
        final MainActivity_ activity = start(null);
        // Waits for the screen's own notifications and badge first, so that load has already
        // arrived before the list is replaced below.
        waitFor(() -> !activity.getNotifications().isEmpty() && badge(activity) != null);
        Settings.setLong("notificationsSeenAt", 1000);
        // With the seen time at 1000, null has no time, 900 is older and 1000 is not newer; only
        // 1500 and 2000 count, giving 2.
        activity.setNotifications(Arrays.asList(notification(null), notification(900L), notification(1000L),
                notification(1500L), notification(2000L)));
        // The badge is filled in when the menu is built, so the menu is invalidated and the looper
        // idled to rebuild it.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView count = (TextView) badge(activity).findViewById(R.id.count);
        assertEquals("2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());

        // At 2000 no timestamp is newer, so the count is hidden with INVISIBLE rather than GONE.
        Settings.setLong("notificationsSeenAt", 2000);
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge(activity).findViewById(R.id.count).getVisibility());
    }

    @Test
    public void drawerAndExtrasOpenPagesScreensAndDialogs() throws Exception {
        final MainActivity_ activity = start(null);
        // Drawer items are fired through performIdentifierAction, as a tap on them would.
        final Menu drawer = activity.getNavigationView().getMenu();
        ViewPager viewPager = pager(activity).getViewPager();

        // The inbox item only turns the pager to page 2 and checks itself, keeping the pager in
        // the container.
        drawer.performIdentifierAction(R.id.inbox, 0);
        assertEquals(2, viewPager.getCurrentItem());
        assertTrue(drawer.findItem(R.id.inbox).isChecked());

        // Favourites replaces the pager fragment with a posts list and hides the tabs; the looper
        // is idled so the transaction is done before the container is read.
        drawer.performIdentifierAction(R.id.favourites, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment favourites = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(favourites instanceof PostsFragment_);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        // boris's favourites: the cat post and the series post
        final RecyclerView favouriteList = (RecyclerView) favourites.getView().findViewById(R.id.list);
        waitFor(() -> favouriteList.getAdapter() != null && favouriteList.getAdapter().getItemCount() == 2);

        drawer.performIdentifierAction(R.id.blogs, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment blogs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(blogs instanceof BlogsFragment_);
        final RecyclerView blogList = (RecyclerView) blogs.getView().findViewById(R.id.list);
        waitFor(() -> blogList.getAdapter() != null);

        // Main puts the pager back at page 0 and shows the tabs again, so pager(activity) works
        // again.
        drawer.performIdentifierAction(R.id.main, 0);
        assertEquals(0, pager(activity).getViewPager().getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());

        drawer.performIdentifierAction(R.id.search, 0);
        // Search and settings start other screens, read back from Robolectric's record of started
        // activities.
        assertEquals(SearchActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the inbox notification brings the running screen to the inbox, or starts it there
        controller.newIntent(new Intent().putExtra("selectedItem", R.id.inbox));
        // newIntent delivers the extra to the running activity, which turns to the inbox without
        // being rebuilt.
        assertEquals(2, pager(activity).getViewPager().getCurrentItem());
        // start builds a second activity with the extra in its launch intent and waits for its
        // pages; controller now holds this one.
        MainActivity_ started = start(new Intent(activity, MainActivity_.class).putExtra("selectedItem", R.id.inbox));
        assertEquals(2, pager(started).getViewPager().getCurrentItem());
        assertEquals(2, ((TabLayout) started.findViewById(R.id.tabs)).getSelectedTabPosition());

        // The finish extra closes a running screen, and a screen launched with it is finishing
        // right after setup.
        controller.newIntent(new Intent().putExtra("finish", true));
        assertTrue(started.isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity_.class, new Intent().putExtra("finish", true)).setup().get().isFinishing());
    }
}
