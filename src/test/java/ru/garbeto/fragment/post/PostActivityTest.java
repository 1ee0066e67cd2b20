/*
 * Robolectric tests of the post screen, signed in as boris. start builds PostActivity_ from
 * whatever intent a test passes and waits until the PostFragment page has a view; page, shown and
 * text read that page's views. The link tests check the post page, its WebView body and the
 * screens that its links, author, blog and rating open. The inbox tests take an inbox from the
 * site's list, open InboxDialog through the options menu, and work with its editor and
 * participants child pages before checking the result stored on the site.
 */
package ru.garbeto.fragment.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.garbeto.PostsActivity_;
import ru.garbeto.R;
import ru.garbeto.SiteTest;
import ru.garbeto.component.dialog.InboxDialog;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Post;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.Settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garbeto.fragment.PostsFragmentTest.choose;
import static ru.garbeto.fragment.PostsFragmentTest.next;
import static ru.garbeto.fragment.PostsFragmentTest.shareIntent;
import static ru.garbeto.fragment.PostsFragmentTest.waitForToast;

/**
 * The post screen, signed in as boris: the post page, its menu, the inbox participants and edit dialog.
 */
public class PostActivityTest extends SiteTest {

    /**
     * Set by start and replaced after a recreate, because the controller then holds a new
     * activity.
     */
    private PostActivity_ activity;
    private ActivityController<PostActivity_> controller;

    @Before
    public void signInAsBoris() throws Exception {
        signIn("boris", "boris123");
    }

    private void start(Intent intent) throws Exception {
        // setClass only fills in the target class and keeps the intent's action, data and extras,
        // so both a plain ACTION_VIEW link and an intent with extras can be started.
        controller = Robolectric.buildActivity(PostActivity_.class, intent.setClass(RuntimeEnvironment.getApplication(), PostActivity_.class))
                .setup();
        activity = controller.get();
        // The post page can be added after setup returns, so the wait needs both the fragment and
        // its view before the looper is idled.
        waitFor(() -> page() != null && page().getView() != null);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the first PostFragment, or null while none has been added.
     */
    private Fragment page() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostFragment) return fragment;
        }
        return null;
    }

    private View shown(int id) {
        return page().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void postOpenedByItsLinkShowsBodyAuthorBlogAndMenu() throws Exception {
        // Only the link is passed, so the screen has to load post 100005 from its address.
        start(new Intent().putExtra("url", "https://garbeto.ru/comments/100005/"));
        WebView body = (WebView) shown(R.id.text);
        // The body is checked through the HTML last passed to loadDataWithBaseURL: a style block
        // first, then the post's text.
        String page = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(page.startsWith("<style type=\"text/css\">/* Post text, light theme."));
        assertTrue(page.contains("загляните к"));
        assertEquals("dasha", text(R.id.author));
        // The expected date is the post's created value formatted by the same helper that the
        // screen uses.
        assertEquals(JsonHelper.getDateAsString(new JSONObject(call("api/posts/100005/", null)).getLong("created")), text(R.id.date));
        assertEquals("music", text(R.id.blog));
        assertEquals("5", text(R.id.rating));

        // links in the body open the app's screens, others the browser
        WebViewClient links = shadowOf(body).getWebViewClient();
        // shouldOverrideUrlLoading returns true for both links: one to a comment opens the post
        // screen with the comment's id, and any other opens an activity with the address as its
        // data.
        assertTrue(links.shouldOverrideUrlLoading(body, "https://garbeto.ru/comments/100001/#3000002"));
        assertEquals("3000002", next(PostActivity_.class).getStringExtra("commentId"));
        assertTrue(links.shouldOverrideUrlLoading(body, "https://example.org/page"));
        assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // The shared address is built on the post's blog host rather than the main one.
        assertEquals("https://music.garbeto.ru/comments/100005/", shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
        shown(R.id.author).performClick();
        assertEquals("dasha", next(ProfileActivity_.class).getStringExtra("login"));
        shown(R.id.blog).performClick();
        // A tap on the blog opens the posts list for that blog's posts API address.
        assertEquals("https://garbeto.ru/api/domains/music/posts/?threshold_rating=nightmare", next(PostsActivity_.class).getStringExtra("url"));

        shown(R.id.rating).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("voters") != null);
        assertEquals("Рейтинг 5", activity.getSupportFragmentManager().findFragmentByTag("voters").getArguments().getString("title"));

        activity.findViewById(R.id.menu_favorite).performClick();
        // Item 1 adds the post to favourites, and the site's favourites list must then include it.
        choose(1);
        waitForToast("Пост добавлен в избранное");
        assertTrue(call("api/users/boris/favourites/posts/", null).contains("\"id\":100005"));
        activity.findViewById(R.id.menu_rate).performClick();
        choose(3);
        // The toast reports the rating going from 5 to 6, and the site must record boris's vote as
        // 1.
        waitForToast("Плюс. Рейтинг 6");
        assertTrue(call("api/posts/100005/", null).contains("\"user_vote\":1"));
    }

    @Test
    public void commentLinkOpensTheCommentsPage() throws Exception {
        // The anchored comment link opens post 100001, which is anna's, and turns the pager
        // straight to page 1, the comments, where the full five-comment thread must load.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://garbeto.ru/comments/100001/#3000005")));
        assertEquals("anna", text(R.id.author));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CommentsFragment) {
                    RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
                    return list.getAdapter() != null && list.getAdapter().getItemCount() == 5;
                }
            }
            return false;
        });
    }

    private Intent inbox(String id) throws Exception {
        // Builds the intent from the site's own inbox entry, marked with isInbox; an id missing
        // from the list fails the test with that id.
        for (Post inbox : JsonHelper.jsonToInboxes(call("api/inboxes/?sort=created", null))) {
            if (inbox.getId().equals(id)) return new Intent().putExtra("post", inbox).putExtra("isInbox", true);
        }
        throw new AssertionError(id);
    }

    /** Opens the inbox dialog with the menu item and waits for it. */
    private InboxDialog inboxDialog(int item) throws Exception {
        // The item must be visible for the signed-in user before it is used; the dialog is added
        // asynchronously, so it is looked up by its "inbox" tag after the wait.
        assertTrue(menu().findItem(item).isVisible());
        menu().performIdentifierAction(item, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("inbox") != null);
        shadowOf(getMainLooper()).idle();
        return (InboxDialog) activity.getSupportFragmentManager().findFragmentByTag("inbox");
    }

    /** The participants list of the dialog, laid out. */
    private static ListView participants(InboxDialog dialog) {
        // A ListView makes its child rows only during layout, so the list is measured and laid out
        // at 1080×1600 before getChildAt is called on it.
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            if (page instanceof InboxDialog.InboxParticipantsFragment) {
                ListView list = (ListView) page.getView().findViewById(R.id.participants);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1600);
                return list;
            }
        }
        throw new AssertionError("no participants page");
    }

    private static List<String> logins(ListView list) {
        List<String> logins = new ArrayList<>();
        // Only rows that were laid out are child views, so this reads the logins that fit in the
        // laid-out height.
        for (int i = 0; i < list.getChildCount(); i++) {
            logins.add(((TextView) list.getChildAt(i).findViewById(R.id.login)).getText().toString());
        }
        return logins;
    }

    @Test
    public void authorEditsTheInboxTextAndParticipants() throws Exception {
        // The theme is set before start, so the body must be styled with the dark CSS.
        Settings.setString("current_theme", "dark");
        start(inbox("200001"));
        assertEquals("\u0418\u043d\u0431\u043e\u043a\u0441", activity.getSupportActionBar().getTitle());
        assertTrue(shadowOf((WebView) shown(R.id.text)).getLastLoadDataWithBaseURL().data.contains("/* Post text, dark theme."));
        // As the author, boris gets the edit item and neither rating nor the participants-only
        // item.
        assertFalse(menu().findItem(R.id.menu_rate).isVisible());
        assertFalse(menu().findItem(R.id.menu_participants).isVisible());

        InboxDialog dialog = inboxDialog(R.id.menu_edit_inbox);
        ListView list = participants(dialog);
        assertEquals(Arrays.asList("anna", "vasya"), logins(list));
        // vasya is removed and dasha is typed in as a new participant, so the stored recipients
        // must be anna and dasha.
        list.getChildAt(1).findViewById(R.id.remove_participant).performClick();
        EditText text = null;
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            if (page instanceof InboxDialog.InboxFragment) text = ((InboxDialog.InboxFragment) page).getEditText();
            if (page instanceof InboxDialog.InboxParticipantsFragment) ((InboxDialog.InboxParticipantsFragment) page).getNewParticipants().setText("dasha");
        }
        assertEquals("Собираемся в субботу?", text.getText().toString());
        text.setText("Собираемся в воскресенье?");
        dialog.getView().findViewById(R.id.submit).performClick();
        waitForToast("Инбокс обновлен");
        String inbox = call("api/inbox/200001/", null);
        assertTrue(inbox.contains("Собираемся в воскресенье?"));
        assertTrue(inbox.contains("\"recipients\":[{\"login\":\"anna\"},{\"login\":\"dasha\"}]"));
    }

    @Test
    public void authorWrapsABackwardSelectionAndSubmitsAfterTheScreenIsRecreated() throws Exception {
        start(inbox("200001"));
        inboxDialog(R.id.menu_edit_inbox);
        // The screen is recreated while the dialog is open; the fragment manager restores the
        // dialog under the same tag, so the activity, dialog and editor are all looked up again.
        controller.recreate();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        InboxDialog dialog = (InboxDialog) activity.getSupportFragmentManager().findFragmentByTag("inbox");
        InboxDialog.InboxFragment editor = null;
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            if (page instanceof InboxDialog.InboxFragment) editor = (InboxDialog.InboxFragment) page;
        }
        EditText text = editor.getEditText();
        text.setText("Собираемся в воскресенье? Берите палатки.");
        text.setSelection(text.length());
        // the gallery is left without a pick, and the text is shortened
        editor.getView().findViewById(R.id.photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gallery result comes back cancelled and must leave the text alone.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        text.setText("Собираемся в воскресенье?");
        // "воскресенье" selected from its end back to its start
        text.setSelection(24, 13);
        editor.getView().findViewById(R.id.bold).performClick();
        assertEquals("Собираемся в <b>воскресенье</b>?", text.getText().toString());
        // an image by its address goes at the cursor
        text.setSelection(text.length());
        editor.getView().findViewById(R.id.photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(urlDialog).getView()).setText("https://example.org/tent.jpg");
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        String sent = "Собираемся в <b>воскресенье</b>?<img src='https://example.org/tent.jpg'/>";
        assertEquals(sent, text.getText().toString());
        dialog.getView().findViewById(R.id.submit).performClick();
        waitForToast("Инбокс обновлен");
        // The site must store exactly the markup that was in the editor.
        assertEquals(sent, new JSONObject(call("api/inbox/200001/", null)).getJSONObject("data").getString("text"));
    }

    @Test
    public void participantSeesTheParticipantsOnly() throws Exception {
        start(inbox("200002"));
        // boris is only a participant of this inbox, so he gets no edit item, and the participants
        // dialog is read-only: no submit button and no remove buttons.
        assertFalse(menu().findItem(R.id.menu_edit_inbox).isVisible());
        InboxDialog dialog = inboxDialog(R.id.menu_participants);
        assertEquals(Arrays.asList("boris", "dasha"), logins(participants(dialog)));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.submit).getVisibility());
        assertEquals(View.GONE, participants(dialog).getChildAt(0).findViewById(R.id.remove_participant).getVisibility());
    }
}
