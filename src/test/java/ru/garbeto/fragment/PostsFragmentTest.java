/*
 * Exercises the post rows of the main screen's pages as boris against the site SiteTest provides.
 * It covers voting and the voters list, favourites and my stuff, taps that open profiles, blogs,
 * previews, links and spoilers, returning from a post, and the inbox page's delete and send. open
 * builds the main screen on a drawer item and finds the pager page at a given position, keeping
 * the activity and that page in fields for later lookups. row scrolls to a post by id and lays the
 * list out so its holder is bound. The public static helpers choose, waitForToast, next and
 * shareIntent work through Robolectric's shadows and reflection rather than this class's fields.
 */
package ru.garbeto.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.garbeto.MainActivity_;
import ru.garbeto.PostsActivity_;
import ru.garbeto.PreviewActivity;
import ru.garbeto.R;
import ru.garbeto.SiteTest;
import ru.garbeto.component.dialog.CommentDialog;
import ru.garbeto.fragment.post.CommentsFragment;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Post;
import ru.garbeto.util.GarbetoSpan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The post rows of the main screen's pages, signed in as boris. Helpers here serve the other
 * screens' tests too.
 */
public class PostsFragmentTest extends SiteTest {

    private MainActivity_ main;
    /**
     * The pager child fragment found by open. Its view gives the swipe container, and its fragment
     * manager holds the comment dialog.
     */
    private Fragment page;

    /** Opens the main screen on a drawer item and waits for the rows of the pager's page. */
    private RecyclerView open(int item, final int position) throws Exception {
        signIn("boris", "boris123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class).putExtra("selectedItem", item);
        main = Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
        final RecyclerView[] list = new RecyclerView[1];
        // The pager's child fragments appear over time. The one whose pagerPosition argument
        // matches and whose view exists is taken, and the wait ends only once its list has at
        // least one row.
        waitFor(() -> {
            Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.container);
            for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
                if (fragment.getArguments().getInt("pagerPosition") == position && fragment.getView() != null) {
                    page = fragment;
                    list[0] = (RecyclerView) fragment.getView().findViewById(R.id.list);
                }
            }
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
        });
        return list[0];
    }

    /** The row of the post with the id, bound and laid out. */
    private static View row(RecyclerView list, String id) {
        PostsFragment.PostsAdapter adapter = (PostsFragment.PostsAdapter) list.getAdapter();
        // Walks the adapter from position 0 until the post id matches.
        int position = 0;
        while (!adapter.getItem(position).getId().equals(id)) position++;
        // Scrolls first, then measures exactly 1080 by 2400 and lays out, so the row at that
        // position is bound to a view holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the popup menu shown last. */
    public static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener registered on the popup directly, through its shadow, with the item
        // of that id; the item must exist in the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    public static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity started last, which must be of the type. */
    public static Intent next(Class<?> type) {
        // Reads from the application's shadow, so activities started from any screen in the test
        // are seen; each call takes the next recorded intent in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The intent a share menu item hands out (kept by the share provider's shared chooser model). */
    public static Intent shareIntent(Context context) throws Exception {
        // ActivityChooserModel is not public, so its static get is found by reflection. Called
        // with ShareActionProvider's default history file name, it returns the model kept for that
        // file, and its getIntent gives the intent set on the provider.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method intent = model.getClass().getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(model);
    }

    @Test
    public void votesShowTheSitesRatingAndTheRatingEntryItsVoters() throws Exception {
        RecyclerView list = open(R.id.main, 0);
        // boris voted minus on the song: the popup's minus is disabled and greyed out
        row(list, "100003").findViewById(R.id.rating_layout).performClick();
        // Popup item 4 is the minus vote. Its title is a Spanned whose first ForegroundColorSpan
        // must carry the light grey colour.
        MenuItem minus = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(4);
        assertFalse(minus.isEnabled());
        ForegroundColorSpan grey = ((Spanned) minus.getTitle()).getSpans(0, minus.getTitle().length(), ForegroundColorSpan.class)[0];
        assertEquals(ContextCompat.getColor(main, R.color.gray_transparent_light), grey.getForegroundColor());

        assertNull(((ImageView) row(list, "100004").findViewById(R.id.rating_icon)).getColorFilter());
        row(list, "100004").findViewById(R.id.rating_layout).performClick();
        // Item 3 is the plus vote: the toast reports the new rating of 8, the row shows it, and
        // the rating icon becomes tinted.
        choose(3);
        waitForToast("Плюс. Рейтинг 8");
        assertEquals("8", text(row(list, "100004"), R.id.rating));
        assertNotNull(((ImageView) row(list, "100004").findViewById(R.id.rating_icon)).getColorFilter());

        row(list, "100002").findViewById(R.id.rating_layout).performClick();
        choose(4);
        waitForToast("Минус. Рейтинг 39");
        // The vote is checked on the site as well: user_vote is -1 for post 100002.
        assertTrue(call("api/posts/100002/", null).contains("\"user_vote\":-1"));

        // a vote that does not reach the site says so and stops the spinner
        System.setProperty("garbeto.site", "http://127.0.0.1:1/");
        row(list, "100005").findViewById(R.id.rating_layout).performClick();
        choose(3);
        waitForToast("Что-то пошло не так");
        // The page's spinner must be off after the failure.
        assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_container)).isRefreshing());
        // Restores the site address so the rest of the test reaches the site again.
        System.setProperty("garbeto.site", site.url());

        row(list, "100001").findViewById(R.id.rating_layout).performClick();
        choose(5);
        // Item 5 opens the voters dialog fragment tagged voters. Its arguments carry the rating
        // title and the pro and con lists, each entry formatted as login (vote).
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("voters") != null);
        Fragment voters = main.getSupportFragmentManager().findFragmentByTag("voters");
        assertEquals("Рейтинг 26", voters.getArguments().getString("title"));
        assertEquals(Arrays.asList("boris (1)", "vasya (1)"), voters.getArguments().getStringArrayList("pros"));
        assertEquals(Arrays.asList("dasha (-1)"), voters.getArguments().getStringArrayList("cons"));
    }

    @Test
    public void favouritesAndMyStuffAreAddedAndRemovedOnTheSite() throws Exception {
        RecyclerView list = open(R.id.main, 0);
        row(list, "100003").findViewById(R.id.favorite_layout).performClick();
        // Item 1 adds the post to favourites and item 2 to my stuff; each is checked against the
        // site's own list, and the favourite icon gets a tint.
        choose(1);
        waitForToast("Пост добавлен в избранное");
        assertTrue(call("api/users/boris/favourites/posts/", null).contains("\"id\":100003"));
        assertNotNull(((ImageView) row(list, "100003").findViewById(R.id.favorite_icon)).getColorFilter());

        row(list, "100003").findViewById(R.id.favorite_layout).performClick();
        choose(2);
        waitForToast("Пост добавлен в мои вещи");
        assertTrue(call("api/my/interests/?unread_only=false&order_by=created&date__gte=0", null).contains("\"id\":100003"));

        row(list, "100003").findViewById(R.id.favorite_layout).performClick();
        // For a post already in favourites, item 1 is relabelled to remove it.
        assertEquals("Удалить из избранного", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1).getTitle());
        choose(1);
        waitForToast("Пост удален из избранного");
        assertFalse(call("api/users/boris/favourites/posts/", null).contains("\"id\":100003"));
    }

    @Test
    public void rowTapsOpenProfileBlogPreviewLinksAndSpoiler() throws Exception {
        RecyclerView list = open(R.id.main, 0);
        row(list, "100003").findViewById(R.id.login_layout).performClick();
        assertEquals("vasya", next(ProfileActivity_.class).getStringExtra("login"));

        TextView blog = (TextView) row(list, "100002").findViewById(R.id.blog);
        assertEquals("cats", blog.getText().toString());
        // The blog name opens that blog's posts with the domain posts URL and the prefix as title.
        blog.performClick();
        Intent posts = next(PostsActivity_.class);
        assertEquals("https://garbeto.ru/api/domains/cats/posts/?threshold_rating=nightmare", posts.getStringExtra("url"));
        assertEquals("cats", posts.getStringExtra("title"));

        row(list, "100002").findViewById(R.id.image).performClick();
        // A gif opens the preview with its address on the site, and the video post opens it with
        // the YouTube watch URL.
        assertEquals(site.url() + "img/cat.gif", next(PreviewActivity.class).getStringExtra("imageUrl"));
        row(list, "100003").findViewById(R.id.image).performClick();
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", next(PreviewActivity.class).getStringExtra("imageUrl"));
        // a plain image has no preview: it opens the post
        row(list, "100001").findViewById(R.id.image).performClick();
        assertEquals("100001", ((Post) next(PostActivity_.class).getSerializableExtra("post")).getId());

        // links in a row's text open the post, the profile and the blog in the app
        TextView text = (TextView) row(list, "100005").findViewById(R.id.text);
        // The text of post 100005 holds three GarbetoSpan links in order: a post, a profile and a
        // blog. Calling onClick on each must start the matching screen inside the app.
        GarbetoSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), GarbetoSpan.class);
        links[0].onClick(text);
        assertEquals("https://garbeto.ru/comments/100001/", next(PostActivity_.class).getStringExtra("url"));
        links[1].onClick(text);
        assertEquals("anna", next(ProfileActivity_.class).getStringExtra("login"));
        links[2].onClick(text);
        assertEquals("cats", next(PostsActivity_.class).getStringExtra("title"));

        View finale = row(list, "100004");
        TextView spoiler = (TextView) finale.findViewById(R.id.spoiler_button);
        // Post 100004 starts with its content hidden; the spoiler button toggles the content and
        // its own label.
        assertEquals(View.GONE, finale.findViewById(R.id.post_content).getVisibility());
        spoiler.performClick();
        assertEquals(View.VISIBLE, finale.findViewById(R.id.post_content).getVisibility());
        assertEquals("Спойлер - скрыть содержимое", spoiler.getText().toString());
        spoiler.performClick();
        assertEquals(View.GONE, finale.findViewById(R.id.post_content).getVisibility());
    }

    @Test
    public void rowOpensThePostAndComingBackClearsItsUnreadCount() throws Exception {
        RecyclerView list = open(R.id.main, 0);
        // 5/2 before opening the post; the second number drops to 0 once the comments have been
        // seen.
        assertEquals("5/2", text(row(list, "100001"), R.id.comments));
        row(list, "100001").findViewById(R.id.comments_layout).performClick();
        // The row starts the post for a result, so the result intent can be fed back below.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        final PostActivity_ post = Robolectric.buildActivity(PostActivity_.class, started.intent).setup().get();
        ((ViewPager) post.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> {
            for (Fragment fragment : post.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CommentsFragment) {
                    RecyclerView comments = (RecyclerView) fragment.getView().findViewById(R.id.list);
                    return comments.getAdapter() != null && comments.getAdapter().getItemCount() == 5;
                }
            }
            return false;
        });
        // Two back presses finish the post screen, which isFinishing confirms.
        post.onBackPressed();
        post.onBackPressed();
        assertTrue(post.isFinishing());
        // Robolectric does not pass the result between the two activities built here, so it is
        // handed to main with receiveResult.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        assertEquals("5/0", text(row(list, "100001"), R.id.comments));
    }

    /** Opens the new inbox dialog with the inbox page's button, fills it in and submits it. */
    private void sendInbox(String recipients, String text) {
        View fab = main.findViewById(R.id.new_inbox_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The floating button must be visible on the inbox page. Idling the main looper after the
        // click lets the comment dialog fragment be added before it is looked up.
        fab.performClick();
        shadowOf(getMainLooper()).idle();
        View dialog = ((CommentDialog) page.getFragmentManager().findFragmentByTag("comment")).getView();
        // The dialog must show its recipients field here.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recipients_layout).getVisibility());
        ((EditText) dialog.findViewById(R.id.recipients)).setText(recipients);
        ((EditText) dialog.findViewById(R.id.text)).setText(text);
        dialog.findViewById(R.id.submit).performClick();
        // Idling after the submit lets work posted to the main thread run before the caller checks
        // toasts and the site.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void inboxPageRemovesAnInboxAfterConfirmingAndSendsNewOnes() throws Exception {
        final RecyclerView list = open(R.id.inbox, 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // Removal asks for confirmation first. Only after the positive button does the adapter
        // shrink to one and the site stop listing 200001.
        row(list, "200001").findViewById(R.id.remove_layout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Точно удалить?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(call("api/inboxes/?sort=created", null).contains("\"id\":200001"));

        // an empty text sends nothing
        sendInbox("anna", "");
        assertNull(ShadowToast.getLatestToast());
        // Empty text sends nothing: there is no toast, and the site still counts one inbox,
        // counted by its data keys in the answer.
        assertEquals(1, call("api/inboxes/?sort=created", null).split("\"data\"").length - 1);

        sendInbox("nobody", "Привет");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // An unknown recipient ends in a toast that names the login.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Нет такого пользователя: nobody"));

        // Recipients are comma separated, and the site stores both logins in that order.
        sendInbox("anna,dasha", "Встречаемся в пятницу");
        waitForToast("Инбокс отправлен");
        String inboxes = call("api/inboxes/?sort=created", null);
        assertTrue(inboxes.contains("Встречаемся в пятницу"));
        assertTrue(inboxes.contains("{\"login\":\"anna\"},{\"login\":\"dasha\"}"));
    }
}
