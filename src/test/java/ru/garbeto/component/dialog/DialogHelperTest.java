/*
 * Exercises the new post dialog opened from the main screen's drawer, end to end against the
 * SiteStub server. openNewPost opens the dialog and returns its view. The tests then drive the
 * blog spinner, the formatting buttons, the link and photo dialogs and the submit button. Results
 * are checked in the text field, in toasts and through the test's own requests to the site, which
 * show what was stored. Each test must be signed in first, either through the login form or
 * through signIn.
 */
package ru.garbeto.component.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.garbeto.MainActivityTest;
import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.SiteTest;
import ru.garbeto.fragment.main.MainPagerFragment;
import ru.garbeto.model.Blog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new post dialog that the main screen's drawer opens (DialogHelper.showNewPostDialog).
 */
public class DialogHelperTest extends SiteTest {

    private static View openNewPost(MainActivity_ activity) {
        // The drawer action only commits a fragment transaction; idling the main looper runs it so
        // the dialog can be found by its tag.
        activity.getNavigationView().getMenu().performIdentifierAction(R.id.new_post, 0);
        shadowOf(getMainLooper()).idle();
        // The dialog is a CommentDialog added under the tag "comment"; its view holds every
        // control the tests use.
        return ((CommentDialog) activity.getSupportFragmentManager().findFragmentByTag("comment")).getView();
    }

    @Test
    public void newPostGoesToTheChosenBlogWithFormattingLinkAndPhoto() throws Exception {
        // signed in through the form, which also stores the subscribed blogs
        MainActivity_ login = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText("boris");
        ((EditText) login.findViewById(R.id.password)).setText("boris123");
        // Signing in through the form also stores the subscribed blogs, which the blog spinner
        // below needs.
        login.findViewById(R.id.yarrr).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The login screen starts a new MainActivity_ when the sign-in succeeds; that intent is
        // built into the screen the dialog is opened from.
        final MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, shadowOf(login).getNextStartedActivity()).setup().get();

        View dialog = openNewPost(activity);
        Spinner blogs = (Spinner) dialog.findViewById(R.id.blogs);
        // Four blogs are offered; index 0 is the main site and index 2 the music blog chosen next.
        assertEquals(4, blogs.getCount());
        assertEquals("garbeto.ru", ((Blog) blogs.getItemAtPosition(0)).getUrl());
        assertEquals("music.garbeto.ru", ((Blog) blogs.getItemAtPosition(2)).getUrl());
        blogs.setSelection(2);

        EditText text = (EditText) dialog.findViewById(R.id.text);
        text.setText("Новая песня");
        // With all the text selected, bold wraps the whole selection in b tags.
        text.selectAll();
        dialog.findViewById(R.id.bold).performClick();
        assertEquals("<b>Новая песня</b>", text.getText().toString());

        // An empty selection at the end, so the link is inserted after the bold text without
        // wrapping anything.
        text.setSelection(text.length());
        dialog.findViewById(R.id.link).performClick();
        AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(urlDialog).getView()).setText("https://music.example.org/");
        // The positive button inserts an a tag with the entered address and no link text, at the
        // caret.
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("<b>Новая песня</b><a href=\"https://music.example.org/\"></a>", text.getText().toString());

        // a photo picked from the gallery is uploaded and attached
        dialog.findViewById(R.id.photo).performClick();
        // Item 1 of the photo dialog starts a gallery pick for a result, not a URL prompt.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // The result is delivered as the gallery would deliver it, with the file's Uri as the
        // data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload runs in the background; this toast appears only once the image is attached.
        waitFor(() -> "Картинка прикреплена".equals(ShadowToast.getTextOfLatestToast()));

        dialog.findViewById(R.id.submit).performClick();
        waitFor(() -> "Yarrr!".equals(ShadowToast.getTextOfLatestToast()));
        // The newly submitted post is expected first in the music blog's list, which confirms the
        // spinner choice was used.
        JSONObject post = new JSONObject(call("api/domains/music/posts/", null)).getJSONArray("posts").getJSONObject(0);
        assertTrue(post.getString("body").startsWith("<b>Новая песня</b><a href=\"https://music.example.org/\"></a>"));
        // The uploaded image's address is appended to the body, after the formatted text.
        assertTrue(post.getString("body").contains("img/upload1.jpg"));

        // the feed shows it after a refresh
        MainPagerFragment pager = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position, so
        // this finds the feed on page 0.
        Fragment feed = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        final RecyclerView list = (RecyclerView) feed.getView().findViewById(R.id.list);
        MainActivityTest.pull(list);
        waitFor(() -> MainActivityTest.firstRow(list).startsWith("Новая песня"));
    }

    @Test
    public void imageByUrlAfterACancelledPickAndABackwardSelectionAreTakenWhereTheyAre() throws Exception {
        signIn("boris", "boris123");
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        View dialog = openNewPost(activity);
        EditText text = (EditText) dialog.findViewById(R.id.text);
        text.setText("Новая песня");
        // Start 11 and end 6 make a backward selection over "песня" (characters 6 to 11 of the
        // 11-character text); bold still wraps just that word in order.
        text.setSelection(11, 6);
        dialog.findViewById(R.id.bold).performClick();
        assertEquals("Новая <b>песня</b>", text.getText().toString());

        // the gallery is left without a pick, the text shortened, then an image given by its address
        text.setSelection(text.length());
        dialog.findViewById(R.id.photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gallery is left with RESULT_CANCELED and no data, so nothing is attached.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The text drops from 18 characters to 5 before the image is given; the test expects the
        // attach to succeed on the current text.
        text.setText("Песня");
        dialog.findViewById(R.id.photo).performClick();
        // Item 0 asks for an image address in a text dialog instead of opening the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(urlDialog).getView()).setText("https://example.org/song.jpg");
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Картинка прикреплена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNewPostShowsTheSitesErrorAndPostsNothing() throws Exception {
        signIn("boris", "boris123");
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Counts the mixed feed's posts before submitting, so the count can be compared
        // afterwards.
        int posts = new JSONObject(call("api/feeds/mixed", null)).getJSONArray("posts").length();

        openNewPost(activity).findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the site's error text for an empty post, checked by substring.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Пустой пост"));
        // The feed count is unchanged, so the rejected submit stored nothing on the site.
        assertEquals(posts, new JSONObject(call("api/feeds/mixed", null)).getJSONArray("posts").length());
    }
}
