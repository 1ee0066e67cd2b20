/*
 * Robolectric tests of the comments page, signed in as boris. open fetches a post from the test
 * site, builds the post screen with it, turns the pager to the comments page, and findList points
 * the shared list field at that page's RecyclerView, which every helper then reads. row and
 * firstShown measure and lay out the list by hand at fixed sizes, so that view holders exist and
 * the first visible position can be read. The tests drive row popup menus, the options menu and
 * the comment dialog, then check the adapter's comments, the views, the clipboard, the started
 * activities and the site's API.
 */
package ru.garbeto.fragment.post;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import ru.garbeto.R;
import ru.garbeto.SearchActivityTest;
import ru.garbeto.SiteTest;
import ru.garbeto.component.dialog.CommentDialog;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Comment;
import ru.garbeto.util.GarbetoSpan;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.Settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garbeto.fragment.PostsFragmentTest.choose;
import static ru.garbeto.fragment.PostsFragmentTest.next;
import static ru.garbeto.fragment.PostsFragmentTest.waitForToast;

/**
 * The comments page of the post screen, signed in as boris. Post 100001's thread: 3000001 (boris),
 * its answer 3000002 (anna) and that one's answer 3000004 (dasha, new), 3000003 (vasya), 3000005
 * (gleb, an image, new).
 */
public class CommentsFragmentTest extends SiteTest {

    /**
     * Kept so that a test can recreate the activity the way a screen rotation does.
     */
    private ActivityController<PostActivity_> controller;
    private PostActivity_ activity;
    /**
     * Set only by findList; the helpers dereference it, so open or findList must have run before
     * any of them.
     */
    private RecyclerView list;

    @Before
    public void signInAsBoris() throws Exception {
        // Every test runs as boris: his votes, the "new" marks and the reply prefix asserted below
        // belong to this account.
        signIn("boris", "boris123");
    }

    /** Opens the post screen of the post and turns to its comments page. */
    private void open(String postId) throws Exception {
        // The post extra is built from the site's own JSON for the post, the same object the
        // screen would get from the list of posts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity_.class)
                .putExtra("post", JsonHelper.jsonToPost(new JSONObject(call("api/posts/" + postId + "/", null))));
        controller = Robolectric.buildActivity(PostActivity_.class, intent).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        findList(activity);
    }

    /**
     * Returns the first CommentsFragment that already has a view, and as a side effect makes list
     * point at its RecyclerView. When none has a view yet it returns null and leaves list
     * unchanged, which the profile test relies on when it polls with this method.
     */
    private CommentsFragment findList(FragmentActivity host) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommentsFragment && fragment.getView() != null) {
                list = (RecyclerView) fragment.getView().findViewById(R.id.list);
                return (CommentsFragment) fragment;
            }
        }
        return null;
    }

    private void waitForRows(final int count) throws Exception {
        // The adapter is checked for null because the fragment may set it only once its first load
        // comes back.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    private List<Comment> comments() {
        return ((CommentsFragment.CommentsAdapter) list.getAdapter()).getComments();
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Comment comment : comments()) ids.add(comment.getId());
        return ids;
    }

    /** The row at the position, bound and laid out in a list of the given height. */
    private View row(int position, int height) {
        // The scroll only takes effect on the next layout, so measuring and laying out right after
        // it is what binds the row at this position. Width is fixed at 1080 px and the height is
        // the given one; with the default 2400 px all five rows of the thread are laid out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(int position) {
        return row(position, 2400);
    }

    /** The first row shown once the list is laid out short, without scrolling it. */
    private int firstShown() {
        // At 200 px only the top of the list fits, and since nothing here scrolls, the first
        // visible position shows where the page's own actions left the list; after the first tap
        // on the down button this reads 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The first text view of a row's comment. */
    private static TextView text(View row) {
        // Relies on the comment text being the first child of content_layout.
        return (TextView) ((ViewGroup) row.findViewById(R.id.content_layout)).getChildAt(0);
    }

    private static boolean highlighted(View row) {
        CharSequence text = text(row).getText();
        // A row counts as highlighted when its text carries at least one BackgroundColorSpan; text
        // without spans counts as not highlighted.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length > 0;
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    /** Types into the comment dialog that is open and sends it. */
    private void write(String text) {
        // The dialog fragment is added by a transaction, so the looper is idled first or getView
        // would not be ready yet.
        shadowOf(getMainLooper()).idle();
        View dialog = ((CommentDialog) activity.getSupportFragmentManager().findFragmentByTag("comment")).getView();
        EditText field = (EditText) dialog.findViewById(R.id.text);
        // The text is appended instead of replacing the field, so a prefill such as the
        // addressee's login on a reply is kept; the reply test expects "boris, " in front of its
        // text.
        field.setText(field.getText() + text);
        dialog.findViewById(R.id.submit).performClick();
    }

    @Test
    public void commentsShowTheirTreeAndNewOnesAndTheButtonsJumpBetweenNewOnes() throws Exception {
        // With this setting on, the page shows the up and down buttons that jump between new
        // comments.
        Settings.setBoolean("comment_navigation", true);
        open("100001");
        waitForRows(5);
        assertEquals(Arrays.asList("3000001", "3000002", "3000004", "3000003", "3000005"), ids());
        // Each level of nesting adds padding_8dp on the left, so the reply at level 2 must start 2
        // × indent in.
        int indent = activity.getResources().getDimensionPixelOffset(R.dimen.padding_8dp);
        int[] levels = {0, 1, 2, 0, 0};
        // Only the two comments marked new must get the red card background; the others keep the
        // normal one.
        boolean[] fresh = {false, false, true, false, true};
        for (int i = 0; i < 5; i++) {
            View row = row(i);
            assertEquals(levels[i] * indent, row.findViewById(R.id.comment_root).getPaddingLeft());
            int background = ((CardView) row.findViewById(R.id.card)).getCardBackgroundColor().getDefaultColor();
            assertEquals(ContextCompat.getColor(activity, fresh[i] ? R.color.card_background_red : R.color.card_background), background);
        }
        assertEquals("Красиво! Где это?", text(row(0)).getText().toString().trim());
        // Opening the comments must mark them read on the site, so the test polls the post until
        // its unread count is 0.
        waitFor(() -> call("api/posts/100001/", null).contains("\"unread_comments_count\":0"));

        View down = activity.findViewById(R.id.fab_down);
        View up = activity.findViewById(R.id.fab_up);
        assertEquals(View.VISIBLE, down.getVisibility());
        assertEquals(View.VISIBLE, up.getVisibility());
        // The list starts at row 0; down moves to the new comment at row 2, a second down to the
        // one at row 4, and up goes back to row 2.
        assertEquals(0, firstShown());
        down.performClick();
        assertEquals(2, firstShown());
        down.performClick();
        assertEquals(4, firstShown());
        up.performClick();
        assertEquals(2, firstShown());
    }

    @Test
    public void commentMenuVotesShowsVotersCopiesAndOpensImages() throws Exception {
        open("100001");
        waitForRows(5);
        row(3).findViewById(R.id.nav_more).performClick();
        // Item 3 of the popup is the plus vote, which is confirmed by the toast that follows.
        choose(3);
        waitForToast("Плюс");
        // a tap on a row while the list changes, before it is laid out again, is let go
        PopupMenu shown = ShadowPopupMenu.getLatestPopupMenu();
        View changing = row(3);
        // After notifyDataSetChanged and before the next layout the old row has no known position,
        // and both the menu tap and the touch on it must be ignored.
        list.getAdapter().notifyDataSetChanged();
        changing.findViewById(R.id.nav_more).performClick();
        changing.findViewById(R.id.content_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertSame(shown, ShadowPopupMenu.getLatestPopupMenu());
        // After boris's plus the comment's rating reads 3.
        assertEquals("3", ((TextView) row(3).findViewById(R.id.rating)).getText().toString());

        row(1).findViewById(R.id.rating_icon).performClick();
        // Item 7 opens the voters dialog, which is found by its "voters" tag once it has been
        // added.
        choose(7);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("voters") != null);
        Fragment voters = activity.getSupportFragmentManager().findFragmentByTag("voters");
        assertEquals("Рейтинг 1", voters.getArguments().getString("title"));
        // The pros list holds boris together with his vote of 1.
        assertEquals(Arrays.asList("boris (1)"), voters.getArguments().getStringArrayList("pros"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        row(3).findViewById(R.id.nav_more).performClick();
        choose(8);
        // Item 8 copies the comment's link, made of the post id with the comment id as its anchor.
        assertEquals("https://garbeto.ru/comments/100001/#3000003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row(3).findViewById(R.id.nav_more).performClick();
        // Item 9 copies the comment's text.
        choose(9);
        assertEquals("boris, поехали туда вместе!", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());

        row(4).findViewById(R.id.nav_more).performClick();
        // Item 10 of gleb's image comment lists its images, and picking the first one must start
        // an activity for that image's address.
        choose(10);
        AlertDialog images = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(images).clickOnItem(0);
        assertEquals(site.url() + "img/view.png", shadowOf(activity).getNextStartedActivity().getDataString());

        // a link in a comment's text opens the profile in the app
        TextView mention = text(row(3));
        ((Spanned) mention.getText()).getSpans(0, mention.length(), GarbetoSpan.class)[0].onClick(mention);
        assertEquals("boris", next(ProfileActivity_.class).getStringExtra("login"));
    }

    @Test
    public void replyLandsUnderItsParentAndNewCommentAtTheEnd() throws Exception {
        open("100001");
        waitForRows(5);
        row(0).findViewById(R.id.nav_more).performClick();
        // Item 6 is the reply, the same item whose title the failed-load test checks.
        choose(6);
        write("едем!");
        waitForToast("Yarrr!");
        // The reply is inserted at index 1, right under its parent at index 0, not at the end, and
        // it gets level 1.
        assertEquals(6, comments().size());
        Comment reply = comments().get(1);
        assertTrue(reply.getText().contains("boris, едем!"));
        assertEquals("3000001", reply.getParentId());
        assertEquals(1, reply.level);

        // The menu's comment item writes a top-level comment, which is appended last as the
        // seventh entry.
        menu().performIdentifierAction(R.id.menu_comment, 0);
        write("Всем привет");
        waitFor(() -> comments().size() == 7);
        assertTrue(comments().get(6).getText().contains("Всем привет"));
        // The new comment must also be stored on the site, not only added to the list.
        assertTrue(call("api/posts/100001/comments/", null).contains("\"body\":\"Всем привет\""));
    }

    @Test
    public void commentWrittenAfterAFailedLoadCanBeUsed() throws Exception {
        // The site address is pointed at port 1 on the loopback host so that the first load fails
        // with the error toast, and it is set back before writing so the new comment reaches the
        // test site.
        System.setProperty("garbeto.site", "http://127.0.0.1:1/");
        open("100008");
        waitForToast("Что-то пошло не так");
        System.setProperty("garbeto.site", site.url());
        menu().performIdentifierAction(R.id.menu_comment, 0);
        write("Советую Гоголя");
        // The list, left empty by the failed load, shows the written comment as its only row, and
        // that row's menu must offer the reply item.
        waitForRows(1);
        row(0).findViewById(R.id.nav_more).performClick();
        assertEquals("Ответить", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(6).getTitle());
    }

    @Test
    public void menuLoadsUnreadOrAllRefreshesAndFiltersByRating() throws Exception {
        // With unread-only on, the page loads the new comments along with the comments they
        // answer; 3000003 is neither, so it is left out.
        Settings.setBoolean("comment_unread_only", true);
        Settings.setBoolean("refresh_button", true);
        open("100001");
        // the new ones with the comments they answer
        waitForRows(4);
        assertEquals(Arrays.asList("3000001", "3000002", "3000004", "3000005"), ids());
        menu().performIdentifierAction(R.id.menu_load_all, 0);
        waitForRows(5);

        // A comment posted straight to the site must show up only once the page is refreshed,
        // giving six rows.
        call("api/posts/100001/comments/", new JSONObject().put("body", "Ещё один").toString());
        menu().performIdentifierAction(R.id.menu_refresh, 0);
        waitForRows(6);

        // OK without turning the wheel keeps the threshold 0: comments rated above it stay
        menu().performIdentifierAction(R.id.menu_threshold, 0);
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Of the six comments only these two are rated above the threshold of 0.
        assertEquals(Arrays.asList("3000002", "3000003"), ids());
    }

    @Test
    public void commentsAreShownAgainWhenTheScreenTurns() throws Exception {
        open("100001");
        waitForRows(5);
        // recreate() builds a new activity and fragment, so list would still point at the old view
        // until findList is called again.
        activity = controller.recreate().get();
        findList(activity);
        waitForRows(5);
        // The last row must still be the image comment, so the order survives the recreation.
        assertEquals("3000005", ids().get(4));
    }

    @Test
    public void usersFeedLinksCommentsAndRefreshesFromItsFirstPage() throws Exception {
        // boris's comments fill two pages
        for (int i = 1; i <= 42; i++) {
            // Forty-two new comments on another post make boris's feed longer than its first load:
            // that load must show 42 rows, and the rest come only after scrolling to the end.
            call("api/posts/100002/comments/", new JSONObject().put("body", "Мяу " + i).toString());
        }
        // The expected total comes from the site, so it also counts the comments boris already
        // had.
        int total = new JSONObject(call("api/users/boris/info/", null)).getInt("comments_count");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity_.class).putExtra("login", "boris");
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class, intent).setup().get();
        // The profile screen adds its comments page later, so findList is polled until that page
        // has a view.
        waitFor(() -> findList(profile) != null);
        CommentsFragment feed = findList(profile);
        waitForRows(42);
        SearchActivityTest.scrollToEnd(list);
        waitForRows(total);

        // the link of a comment in the feed, which has no post, is made from the comment's post
        row(0).findViewById(R.id.nav_more).performClick();
        choose(8);
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        // Comments in the feed carry their post id, so the copied link is built from post 100002
        // and the comment's own id.
        assertEquals("https://garbeto.ru/comments/100002/#" + comments().get(0).getId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // pulling down and the menu's refresh load the first page again instead of adding to the list
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(feed.getView().findViewById(R.id.swipe_container), "mListener").onRefresh();
        waitForRows(42);
        SearchActivityTest.scrollToEnd(list);
        waitForRows(total);
        // The refresh item is passed straight to the fragment with a fake menu item.
        feed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitForRows(42);
    }

    @Test
    public void searchHighlightsTheNextAndPreviousMatch() throws Exception {
        // The search item is shown only with this setting on.
        Settings.setBoolean("comments_search", true);
        open("100001");
        waitForRows(5);
        assertTrue(menu().findItem(R.id.menu_search).isVisible());
        menu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery("это", false);
        String[] steps = {"search_down", "search_down", "search_up", "search_up"};
        int[] found = {0, 1, 1, 0};
        for (int i = 0; i < steps.length; i++) {
            // Before each step the list is rebound and laid out from the top, so each position
            // read below comes from that step's search alone.
            list.getAdapter().notifyDataSetChanged();
            row(0);
            menu().performIdentifierAction(i < 2 ? R.id.search_down : R.id.search_up, 0);
            // 250 ms of looper time lets the delayed scroll to the match run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            // For down, down, up, up the list must start at rows 0, 1, 1 and 0, and the step's
            // name is the message if an assertion fails.
            assertEquals(steps[i], found[i], firstShown());
            assertTrue(steps[i], highlighted(row(found[i], 200)));
            // 1 - found[i] is the other one of rows 0 and 1, which must not be highlighted at the
            // same time.
            assertFalse(steps[i], highlighted(row(1 - found[i])));
        }
    }
}
