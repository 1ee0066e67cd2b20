/*
 * Exercises the search screen under Robolectric: post searches sorted by the spinner, paged on
 * scroll and refreshed in place, then comment and user searches, a query passed in the launching
 * intent, and the screen's private JSON parsers called by reflection. Queries are typed through
 * the toolbar's SearchView and results are read from the list's adapter. The list is laid out by
 * hand before any row view is read. PostsActivityTest also uses scrollToEnd.
 */
package ru.garbeto;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Comment;
import ru.garbeto.model.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends SiteTest {

    /** Opens the screen as the drawer does, with no query. */
    private SearchActivity_ start() {
        // With no intent extra there is no query to send, so nothing is requested until submit.
        return Robolectric.buildActivity(SearchActivity_.class).setup().get();
    }

    /** Types the query into the toolbar's search field and submits it. */
    private static void submit(SearchActivity activity, String query) {
        // setQuery with submit set to true fires the SearchView's submit listener as the
        // keyboard's search key does.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search))).setQuery(query, true);
    }

    private static RecyclerView.Adapter adapterOf(SearchActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.list)).getAdapter();
    }

    private static List<String> shownIds(SearchActivity activity) {
        List<String> ids = new ArrayList<>();
        // The cast holds only while post results are shown; comment results use a CommentsAdapter.
        for (Post post : ((SearchActivity.PostsAdapter) adapterOf(activity)).getPosts()) ids.add(post.getId());
        return ids;
    }

    private static RecyclerView laidOut(SearchActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // UNSPECIFIED measure specs and a 4000-pixel tall layout attach enough rows for getChildAt
        // to reach the first ones.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Pulls the list down as the user does: the layout's own refresh listener runs. */
    public static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Reflection on the private mListener field reaches the same listener the screen
        // registered, so its own refresh logic runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Scrolls the list to its last row and flings on, as the user does at the end of a list. */
    public static void scrollToEnd(RecyclerView list) throws Exception {
        // The list jumps to its last row, a waitFor whose condition holds at once serves as a
        // pause, and the fling then moves past the end.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> true);
        list.fling(0, 5000);
    }

    @Test
    public void postsAreSortedByTheSpinnerPagedOnScrollAndRefreshedInPlace() throws Exception {
        signIn("boris", "boris123");
        // 50 posts rated alike: by rating they come in the order written, by matches (the
        // default) the last one first, as post i holds the word i times.
        for (int i = 1; i <= 50; i++) {
            StringBuilder body = new StringBuilder("Пост " + i + ":");
            // Post i holds the word i times, so post 50 matches most often.
            for (int j = 0; j < i; j++) body.append(" якорь");
            call("api/posts/", new JSONObject().put("body", body.toString()).toString());
        }
        final SearchActivity_ activity = start();

        AppCompatSpinner spinner = (AppCompatSpinner) activity.findViewById(R.id.sort_spinner);
        // The sort entry is found by its label, not by a fixed position.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("По рейтингу".equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // the spinner reports its choice; with no query yet nothing is sent
        waitFor(() -> true);
        submit(activity, "якорь");

        waitFor(() -> adapterOf(activity) != null);
        List<String> first = shownIds(activity);
        // 42 rows a page; sorted by rating, the first row is the first post written here.
        assertEquals(42, first.size());
        assertEquals("100009", first.get(0));
        // The title shows the query after a fixed prefix.
        assertEquals("Поиск: якорь", activity.getTitle().toString());

        scrollToEnd(laidOut(activity));
        waitFor(() -> shownIds(activity).size() > 42);
        List<String> all = shownIds(activity);
        // offset 42 with the same sort: the 8 posts the first page lacked, none twice
        assertEquals(50, all.size());
        // The set holds as many ids as the list, so no post came twice.
        assertEquals(50, new HashSet<>(all).size());
        assertEquals("100058", all.get(49));
        // the page past the end comes back empty
        scrollToEnd(laidOut(activity));
        // The empty page past the end still ends the refresh spinner; waiting for that keeps the
        // pull below from overlapping that load.
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());

        pull((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));
        // A pull reloads from the start and replaces the rows: back to 42, in the same order as
        // the first page.
        waitFor(() -> shownIds(activity).size() == 42);
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(first, shownIds(activity));

        // a post result shows its signature, date included, and opens the post
        TextView signature = (TextView) laidOut(activity).getChildAt(0).findViewById(R.id.signature);
        // The signature ends with the author's login after a space; the message argument prints
        // the full text if the check fails.
        assertTrue(signature.getText().toString(), signature.getText().toString().endsWith(" boris"));
        laidOut(activity).getChildAt(0).findViewById(R.id.text).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), next.getComponent().getClassName());
        // The post travels to the post screen as a Serializable extra named post.
        assertEquals("100009", ((Post) next.getSerializableExtra("post")).getId());

        // another query after the first reached its end still loads its next page
        submit(activity, "пост");
        // A new query resets the list to its first page, and the end the earlier query reached
        // must not block the next page.
        waitFor(() -> shownIds(activity).size() == 42);
        scrollToEnd(laidOut(activity));
        waitFor(() -> shownIds(activity).size() > 42);
    }

    @Test
    public void commentsOpenTheirPostAndUsersOpenTheProfile() throws Exception {
        signIn("boris", "boris123");
        final SearchActivity_ activity = start();
        // search_comments switches the result type before the query is sent, so a CommentsAdapter
        // replaces the posts adapter.
        activity.findViewById(R.id.search_comments).performClick();
        submit(activity, "спасибо");
        waitFor(() -> adapterOf(activity) != null);
        List<Comment> comments = ((SearchActivity.CommentsAdapter) adapterOf(activity)).getComments();
        assertEquals(1, comments.size());
        assertEquals("anna", comments.get(0).getAuthor());
        // The comment's text is the first child of content_layout, and a click there opens the
        // comment's post.
        ViewGroup content = (ViewGroup) laidOut(activity).getChildAt(0).findViewById(R.id.content_layout);
        assertEquals("Спасибо за ссылки!", ((TextView) content.getChildAt(0)).getText().toString());
        content.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("100005", ((Post) next.getSerializableExtra("post")).getId());

        // a login typed, then "users" chosen: that user's profile opens
        submit(activity, "anna");
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // Waits for the search on the login to finish, so the profile intent is the next started
        // activity.
        waitFor(() -> !swipe.isRefreshing());
        // Choosing users with a login typed opens that profile directly, with the login as an
        // extra.
        activity.findViewById(R.id.search_users).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("anna", next.getStringExtra("login"));
    }

    /** Waits until every request queued so far on the tasks' serial executor has answered. */
    private static void drainRequests() throws Exception {
        // AsyncTask.execute uses one serial executor shared by every AsyncTask in the process, so
        // this empty task finishes only after every task queued before it; get waits at most 15
        // seconds, then throws TimeoutException.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(15, TimeUnit.SECONDS);
        // The pause afterwards lets the main thread handle the results those tasks posted.
        waitFor(() -> true);
    }

    @Test
    public void aSearchFromTheIntentIsSentOnceAndHighlightedInAnyCaseKeepingLinks() throws Exception {
        signIn("boris", "boris123");
        call("api/posts/", new JSONObject().put("body", "Первый Якорь").toString());
        call("api/posts/100001/comments/", new JSONObject().put("body", "См. <a href=\"https://garbeto.ru/comments/100002/\">Котики</a>").toString());
        // the stand-in answers one request at a time: held busy, it lets the screen draw its first
        // frame before the first answer, as a device does
        final CountDownLatch held = new CountDownLatch(1), drawn = new CountDownLatch(1);
        // This thread holds the monitor of site until drawn is counted down; held signals that the
        // lock is taken, so requests that lock site wait meanwhile.
        new Thread(() -> {
            synchronized (site) {
                held.countDown();
                try {
                    drawn.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }).start();
        // The screen is started only once the lock is held, so its first request cannot be
        // answered early.
        held.await();
        // The query arrives as the search extra, in capitals, while the post spells the word in
        // mixed case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity_.class).putExtra("search", "ЯКОРЬ");
        final SearchActivity_ activity = Robolectric.buildActivity(SearchActivity_.class, intent).setup().get();
        // The whole window is laid out before the lock is released, giving the screen a first
        // frame before any answer.
        MainActivityTest.layout(activity.getWindow().getDecorView());
        waitFor(() -> true);
        // Releasing drawn lets the thread leave the synchronized block, and the waiting request
        // proceeds.
        drawn.countDown();
        waitFor(() -> adapterOf(activity) != null);
        // Every queued request has answered before the rows are counted and checked.
        drainRequests();
        assertEquals(1, shownIds(activity).size());
        CharSequence post = ((TextView) laidOut(activity).getChildAt(0).findViewById(R.id.text)).getText();
        assertEquals("Первый Якорь", post.toString());
        assertTrue(post instanceof Spanned);
        // The highlight starts at 7, right after the six-letter first word and its space, so the
        // capitalised query matched regardless of case.
        assertEquals(7, ((Spanned) post).getSpanStart(((Spanned) post).getSpans(0, post.length(), BackgroundColorSpan.class)[0]));

        activity.findViewById(R.id.search_comments).performClick();
        submit(activity, "котики");
        waitFor(() -> adapterOf(activity) instanceof SearchActivity.CommentsAdapter);
        Spanned comment = (Spanned) ((TextView) ((ViewGroup) laidOut(activity).getChildAt(0).findViewById(R.id.content_layout)).getChildAt(0)).getText();
        assertEquals("См. Котики", comment.toString());
        // Exactly one highlight marks the match inside the link text.
        assertEquals(1, comment.getSpans(0, comment.length(), BackgroundColorSpan.class).length);
        // The comment's HTML anchor becomes a URLSpan that keeps its href.
        assertEquals("https://garbeto.ru/comments/100002/", comment.getSpans(0, comment.length(), URLSpan.class)[0].getURL());
    }

    /** The screen's own parser of the search answer. */
    private static <T> List<T> parse(String parser, String json) throws Exception {
        // getDeclaredMethod reaches the private parser by name; a new SearchActivity serves only
        // as the receiver, and the cast to List<T> is unchecked.
        Method method = SearchActivity.class.getDeclaredMethod(parser, String.class);
        method.setAccessible(true);
        return (List<T>) method.invoke(new SearchActivity(), json);
    }

    @Test
    public void searchResultsAreParsedItemByItem() throws Exception {
        String user = "\"user\":{\"gender\":\"female\",\"login\":\"anna\"}";
        // Three posts: the first has a non-numeric rating, an empty first image and numeric flags;
        // the second lacks golden; the third has a created value that does not parse and an
        // absolute domain URL.
        List<Post> posts = parse("getPosts", "{\"docs\":["
                + "{\"id\":1,\"rating\":\"x\",\"body\":\"<p>a</p><img src=\\\"\\\"><img src=\\\"http://i/1.png\\\"><img src=\\\"http://i/2.png\\\">\","
                + "\"golden\":1,\"comments_count\":3,\"unread_comments_count\":1,\"in_favourites\":true,\"in_interests\":null,"
                + user + ",\"created\":0,\"domain\":{\"url\":\"cats.garbeto.ru\"}},"
                + "{\"id\":2,\"body\":\"b\",\"comments_count\":0,\"unread_comments_count\":0," + user + ",\"domain\":{\"url\":\"x\"}},"
                + "{\"id\":3,\"rating\":5,\"body\":\"c\",\"golden\":0,\"comments_count\":0,\"unread_comments_count\":0,"
                + "\"user\":{\"gender\":\"male\",\"login\":\"boris\"},\"created\":\"?\",\"domain\":{\"url\":\"https://garbeto.ru/\"}}]}");
        // the second has no golden flag and is dropped; the others keep what parsed
        assertEquals(2, posts.size());
        Post post = posts.get(0);
        // The rating x, which does not parse, becomes 0 and the post is kept.
        assertEquals(0, post.getRating());
        // The image with the empty src is skipped and the first non-empty one is used.
        assertEquals("http://i/1.png", post.getImageUrl());
        assertTrue(post.isGolden());
        assertEquals(3, post.getComments());
        assertEquals(1, post.getNewComments());
        assertTrue(post.isInFavorite());
        // in_interests null reads as false.
        assertFalse(post.isInMyStuff());
        // The female gender selects the feminine form of the verb at the start of the signature.
        assertTrue(post.getSignature().startsWith(" Написала "));
        assertTrue(post.getSignature().endsWith(" anna"));
        // A domain URL with no scheme gets comments/<id> after a slash.
        assertEquals("cats.garbeto.ru/comments/1", post.getUrl());
        assertEquals(5, posts.get(1).getRating());
        // The created value that does not parse leaves the signature null and the post is kept.
        assertNull(posts.get(1).getSignature());
        // A domain URL that already ends in a slash gets comments/<id> with no second slash.
        assertEquals("https://garbeto.ru/comments/3", posts.get(1).getUrl());

        List<Comment> comments = parse("getComments", "{\"docs\":["
                + "{\"id\":7,\"post_id\":100001,\"rating\":2,\"tree_level\":\"1\",\"body\":\"x\",\"user\":{\"gender\":\"male\",\"login\":\"vasya\"},"
                + "\"created\":0,\"domain\":{\"url\":\"music.garbeto.ru\"}},"
                + "{\"id\":8,\"body\":\"y\",\"user\":{\"login\":\"vasya\"},\"domain\":{\"url\":\"x/\"}}]}");
        // the second has no gender and is dropped
        assertEquals(1, comments.size());
        Comment comment = comments.get(0);
        assertEquals("100001", comment.getPostId());
        assertEquals(2, comment.getRating());
        // tree_level arrives as the string "1" and becomes the int level 1.
        assertEquals(1, comment.level);
        assertTrue(comment.getSignature().startsWith(" Написал "));
        // A comment's URL is its domain plus a slash, with no comment id.
        assertEquals("music.garbeto.ru/", comment.getUrl());

        // an answer that is no JSON gives no results
        assertTrue(parse("getPosts", "<html>").isEmpty());
    }
}
