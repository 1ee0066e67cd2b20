/*
 * Checks the drawer's blog list against the site SiteTest provides. Subscribed blogs lead the
 * list, the rest of all blogs page in on scroll, and a pull-to-refresh restarts from the first
 * page. A failed page recovers on the next scroll, the search field opens a blog's posts, and each
 * row's popup subscribes or unsubscribes on the site. openBlogs builds the main activity straight
 * on the blogs item and keeps it in main, which the tests then query for the toolbar, the swipe
 * container and started activities; shown and prefixes read the adapter's current rows. The last
 * test runs MyBlogsTask directly to check that the user's own blogs are fetched across pages.
 */
package ru.garbeto.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.garbeto.MainActivity_;
import ru.garbeto.PostsActivity_;
import ru.garbeto.R;
import ru.garbeto.SearchActivityTest;
import ru.garbeto.SiteTest;
import ru.garbeto.model.Blog;
import ru.garbeto.task.http.MyBlogsTask;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlogsFragmentTest extends SiteTest {

    /**
     * Set by openBlogs; a test must call openBlogs before it touches main.
     */
    private MainActivity_ main;

    /** Opens the blogs from the drawer and waits for the first rows. */
    private RecyclerView openBlogs() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class).putExtra("selectedItem", R.id.blogs);
        main = Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // Waits until an adapter is attached; reading rows earlier would fail on a null adapter.
        waitFor(() -> list.getAdapter() != null);
        // Robolectric gives the list no window size, so it is measured and laid out by hand at
        // 1080 by 4000 pixels. Without this no row views exist, and view holders and scrolling
        // find nothing.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<Blog> shown(RecyclerView list) {
        // Reads the adapter's own list, so rows appended by paging show up here as soon as they
        // land.
        return ((BlogsFragment.BlogsAdapter) list.getAdapter()).getBlogs();
    }

    private static List<String> prefixes(RecyclerView list) {
        List<String> prefixes = new ArrayList<>();
        for (Blog blog : shown(list)) prefixes.add(blog.getPrefix());
        return prefixes;
    }

    @Test
    public void subscribedBlogsComeFirstThenAllPagedOnScrollAndRefreshed() throws Exception {
        // blog45 is on the second page of all blogs, but boris reads it
        signIn("boris", "boris123");
        call("api/domains/blog45/subscribe/", "");
        final RecyclerView list = openBlogs();
        List<String> first = prefixes(list);
        // The first load holds 43 rows: boris's subscriptions, including blog45 which he just
        // subscribed to, come before the start of all blogs.
        assertEquals("[cats, music, books, blog45, auto]", first.subList(0, 5).toString());
        assertEquals(43, first.size());
        assertEquals("Блоги", main.getSupportActionBar().getTitle());

        // Scrolling to the end triggers the next page. A set size of 50 matching the list size
        // shows that blog45, already shown among the subscriptions, is not added a second time
        // when its page of all blogs arrives.
        SearchActivityTest.scrollToEnd(list);
        waitFor(() -> shown(list).size() > 43);
        assertEquals(50, shown(list).size());
        assertEquals(50, new HashSet<>(prefixes(list)).size());
        assertEquals("blog50", prefixes(list).get(49));

        // a refresh loads the list anew from its first page, and scrolling pages on from there
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        SearchActivityTest.pull(swipe);
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(first, prefixes(list));
        // The refreshed rows replace the old ones, so the list is laid out again to give them
        // views before scrolling.
        list.layout(0, 0, 1080, 4000);
        SearchActivityTest.scrollToEnd(list);
        waitFor(() -> shown(list).size() > 43);
        assertEquals(50, new HashSet<>(prefixes(list)).size());
        assertEquals(50, shown(list).size());
    }

    @Test
    public void aFailedPageStopsTheSpinnerAndTheNextScrollTriesAgain() throws Exception {
        signIn("boris", "boris123");
        final RecyclerView list = openBlogs();
        // Points the app's requests at port 1 of the loopback address, so the next page request
        // cannot connect.
        System.setProperty("garbeto.site", "http://127.0.0.1:1/");
        SearchActivityTest.scrollToEnd(list);
        waitFor(() -> "Что-то пошло не так".equals(ShadowToast.getTextOfLatestToast()));
        // The failed page must leave the refresh spinner off.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());

        // With the site address restored, a second scroll must load the remaining rows up to 50,
        // so a failure does not block later paging.
        System.setProperty("garbeto.site", site.url());
        SearchActivityTest.scrollToEnd(list);
        waitFor(() -> shown(list).size() == 50);
    }

    @Test
    public void searchFieldOpensTheBlogByAddressOrName() throws Exception {
        signIn("boris", "boris123");
        openBlogs();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.tool_bar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search));

        // A full blog address and a bare blog name both start the posts screen with the domain's
        // posts URL, and the blog prefix becomes the title.
        search.setQuery("https://music.garbeto.ru/", true);
        Intent posts = shadowOf(main).getNextStartedActivity();
        assertEquals(PostsActivity_.class.getName(), posts.getComponent().getClassName());
        assertEquals("https://garbeto.ru/api/domains/music/posts/?threshold_rating=nightmare", posts.getStringExtra("url"));
        assertEquals("music", posts.getStringExtra("title"));

        search.setQuery("books", true);
        posts = shadowOf(main).getNextStartedActivity();
        assertEquals("https://garbeto.ru/api/domains/books/posts/?threshold_rating=nightmare", posts.getStringExtra("url"));
    }

    @Test
    public void rowMenuSubscribesAndUnsubscribes() throws Exception {
        signIn("boris", "boris123");
        final RecyclerView list = openBlogs();
        // Row 3 is auto, which boris does not read; an unsubscribed row has no colour filter on
        // its icon.
        assertEquals("auto", shown(list).get(3).getPrefix());
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        ImageView icon = (ImageView) row.findViewById(R.id.subscribe_icon);
        assertNull(icon.getColorFilter());

        row.findViewById(R.id.subscribe_layout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // not read yet: "Не читать" is greyed out and does nothing
        assertFalse(popup.getMenu().getItem(1).isEnabled());
        // Menu item 1 subscribes and item 2 unsubscribes. For a blog not yet read item 2 is
        // disabled, so invoking it returns false and sends nothing.
        assertFalse(popup.getMenu().performIdentifierAction(2, 0));
        assertTrue(popup.getMenu().performIdentifierAction(1, 0));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Вы подписаны"));
        assertTrue(call("api/my/domains/subscribed/", null).contains("\"idna_prefix\":\"auto\""));
        // The subscription rebinds the row, so the list is laid out again and the holder fetched
        // anew before the icon tint is checked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        icon = (ImageView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.subscribe_icon);
        assertNotNull(icon.getColorFilter());

        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.subscribe_layout).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // Once subscribed, the subscribe entry is disabled and unsubscribing through item 2 goes
        // through.
        assertFalse(popup.getMenu().getItem(0).isEnabled());
        assertTrue(popup.getMenu().performIdentifierAction(2, 0));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Вы отписаны"));
        assertFalse(call("api/my/domains/subscribed/", null).contains("\"idna_prefix\":\"auto\""));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        icon = (ImageView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.subscribe_icon);
        assertNull(icon.getColorFilter());
    }

    @Test
    public void subscribedBlogsAreFetchedPageByPage() throws Exception {
        // vasya reads 43 blogs: a full page of 42 makes the task ask for the next one
        signIn("vasya", "vasya123");
        // The latch starts at 2 and is handed to the task, so the await only succeeds once the
        // task has counted down twice, for the full page and the page after it.
        CountDownLatch pages = new CountDownLatch(2);
        new MyBlogsTask(RuntimeEnvironment.getApplication(), null, pages)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MY_BLOGS_URL);
        assertTrue(pages.await(15, TimeUnit.SECONDS));
        // 43 entries and 43 distinct ones show that both pages were stored together without
        // repeats.
        List<Blog> mine = Utils.getMyBlogs();
        assertEquals(43, mine.size());
        assertEquals(43, new HashSet<>(mine).size());
    }
}
