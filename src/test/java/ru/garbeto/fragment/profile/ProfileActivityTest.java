/*
 * Robolectric tests of the profile screen against the site data reached through the inherited
 * SiteTest helpers. Each test signs in, opens ProfileActivity_ for a login or a profile link, and
 * waits for its asynchronous loads. It then checks the header texts, tabs, menu items and dialogs,
 * and the intents that taps start. Some expected values are fixed texts. Others come from the same
 * info answer the screen reads, fetched with call, so the header rating and tab counts are
 * compared with live numbers.
 */
package ru.garbeto.fragment.profile;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.garbeto.PreviewActivity;
import ru.garbeto.R;
import ru.garbeto.SiteTest;
import ru.garbeto.fragment.PostsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends SiteTest {

    /**
     * Builds the activity through setup, so it is created, started and resumed. It then blocks
     * until the fragment manager holds the three pager pages, and the tests read tab views only
     * after this returns.
     */
    private ProfileActivity_ open(Intent intent) throws Exception {
        final ProfileActivity_ activity = Robolectric.buildActivity(ProfileActivity_.class, intent).setup().get();
        // the profile tab is filled once the pager has its pages
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 3);
        waitFor(() -> true);
        return activity;
    }

    /**
     * Opens the profile named by the "login" extra, the same extra that the inviter and friend
     * taps below are expected to carry.
     */
    private ProfileActivity_ open(String login) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity_.class).putExtra("login", login));
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the oldest activity start the shadow recorded and asserts its target class. The queue
     * is consumed, so two taps in a row are checked by two calls in the same order. A tap that
     * started nothing leaves the intent null and fails here.
     */
    private static Intent next(ProfileActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Menu menu(ProfileActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
    }

    /**
     * Collects the text of every TextView under view, depth first in child order, into the given
     * list and returns that list. EditText and Button count too, since they extend TextView, and
     * an empty group adds nothing.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void headerTabsInviterAvatarAndKarmaVoters() throws Exception {
        signIn("boris", "boris123");
        JSONObject info = new JSONObject(call("api/users/anna/info/", null));
        JSONObject user = info.getJSONObject("user_info");
        ProfileActivity_ activity = open("anna");

        assertEquals("anna", activity.getSupportActionBar().getTitle());
        assertEquals("Анна Морская", text(activity, R.id.username));
        assertEquals("Россия", text(activity, R.id.country));
        assertEquals("Севастополь", text(activity, R.id.city));
        // on_trial_till is in seconds, so it is scaled by 1000 for Date, e.g. 1400000000 becomes
        // 1400000000000 ms. The expected date is therefore computed from the live answer rather
        // than written out.
        String since = new SimpleDateFormat("d MMMM yyyy", new Locale("RU")).format(new Date(user.getLong("on_trial_till") * 1000L));
        // The 3 here matches the user=3 sent to the karma list call in the next test.
        assertEquals("#3, c нами с " + since, text(activity, R.id.join_date));
        assertEquals("Рейтинг постов и комментов " + user.getInt("documents_rating"), text(activity, R.id.doc_rating));
        // The karma starts at 29 here; the next test shows it at 25 after one minus.
        assertEquals("29", text(activity, R.id.karma));
        assertEquals("По приглашению boris", text(activity, R.id.inviter));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Профиль", tabs.getTabAt(0).getText().toString());
        assertEquals("Посты (" + info.getInt("posts_count") + ")", tabs.getTabAt(1).getText().toString());
        assertEquals("Комментарии (" + info.getInt("comments_count") + ")", tabs.getTabAt(2).getText().toString());

        // the other tabs list the user's posts and comments
        for (final Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ProfileFragment) continue;
            // Any page that is neither the profile nor a PostsFragment is taken to be the comments
            // page, so its list is matched against comments_count.
            final int count = info.getInt(tab instanceof PostsFragment ? "posts_count" : "comments_count");
            // The lists fill asynchronously, so the adapter may still be null or hold only part of
            // the items. The wait ends only when the item count equals the count from the info
            // answer.
            waitFor(() -> {
                RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.list);
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            });
        }

        // Each next() call pops the start caused by the tap just before it: the inviter opens
        // another profile by login, and the avatar opens a preview of its full URL.
        activity.findViewById(R.id.inviter).performClick();
        assertEquals("boris", next(activity, ProfileActivity_.class).getStringExtra("login"));
        activity.findViewById(R.id.image).performClick();
        assertEquals(user.getString("avatar_url"), next(activity, PreviewActivity.class).getStringExtra("imageUrl"));

        activity.findViewById(R.id.karma).performClick();
        final ProfileActivity_ screen = activity;
        // The voters dialog appears only after a delay, so the test waits for the fragment tagged
        // "voters" before reading its AlertDialog.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("voters") != null);
        AlertDialog voters = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("voters")).getDialog();
        assertEquals("Карма 29", shadowOf(voters).getTitle().toString());
        List<String> shown = texts(voters.getWindow().getDecorView(), new ArrayList<String>());
        // Each voter is shown with the size of the vote, here 2 for both, and the minus side with
        // its count, here zero. shown is the failure message, so a failure prints every text
        // found.
        assertTrue(shown.toString(), shown.contains("boris (2)") && shown.contains("gleb (2)") && shown.contains("Минусы: 0"));
    }

    @Test
    public void karmaIsVotedOnceEachWayAndTheUserIsMessaged() throws Exception {
        signIn("boris", "boris123");
        final ProfileActivity_ activity = open("anna");
        final Menu menu = menu(activity);
        // The rate item turns visible only once the profile has loaded.
        waitFor(() -> menu.findItem(R.id.menu_rate).isVisible());

        // boris gave anna +2 before: "Плюс" is off
        menu.performIdentifierAction(R.id.menu_rate, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Popup item 3 is the plus and 4 the minus. The plus is disabled because a plus vote
        // already exists, and performing item 4 sends the minus.
        assertFalse(popup.getMenu().findItem(3).isEnabled());
        popup.getMenu().performIdentifierAction(4, 0);
        waitFor(() -> "Минус".equals(ShadowToast.getTextOfLatestToast()));
        // From 29 to 25 is a swing of four, the earlier +2 and the new −2.
        assertEquals("25", text(activity, R.id.karma));
        // The karma list, asked with the user id for the first 50 votes, must now name the voter
        // among the cons.
        String votes = call("ajax/user/karma/list/", "user=3&offset=0&limit=50");
        assertTrue(votes, new JSONObject(votes).getJSONArray("cons").toString().contains("boris"));

        // Reopening the popup shows the state flipped: plus enabled, minus disabled, so each
        // direction is open only while it is not the current vote.
        menu.performIdentifierAction(R.id.menu_rate, 0);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(3).isEnabled());
        assertFalse(popup.getMenu().findItem(4).isEnabled());

        // the envelope opens the message dialog; sending it starts an inbox with anna
        activity.findViewById(R.id.inbox).performClick();
        // Like the voters dialog, the message dialog is looked up by its fragment tag once it
        // appears.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("inbox") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("inbox")).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.text)).setText("Анна, привет из профиля");
        dialog.findViewById(R.id.submit).performClick();
        waitFor(() -> "Инбокс отправлен".equals(ShadowToast.getTextOfLatestToast()));
        // The new inbox is expected under id 200003. Its recipients list holds only the addressee,
        // not the sender.
        JSONObject inbox = new JSONObject(call("api/inbox/200003/", null));
        assertEquals("Анна, привет из профиля", inbox.getJSONObject("data").getString("text"));
        assertEquals("[{\"login\":\"anna\"}]", inbox.getJSONArray("recipients").toString());
    }

    @Test
    public void ownProfileByLinkShowsFriendsContactsAndTheWebPage() throws Exception {
        signIn("boris", "boris123");
        // A view intent carrying the profile link and no "login" extra, so the screen has to take
        // the login from the link's path.
        ProfileActivity_ activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://garbeto.ru/users/boris/"),
                RuntimeEnvironment.getApplication(), ProfileActivity_.class));
        assertEquals("boris", activity.getSupportActionBar().getTitle());
        assertEquals("Борис Бортов", text(activity, R.id.username));
        // one's own karma is not voted on
        assertFalse(menu(activity).findItem(R.id.menu_rate).isVisible());

        ViewGroup friends = (ViewGroup) activity.findViewById(R.id.profile_friends);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friends_title).getVisibility());
        // The friends block lists the invited users' logins in answer order, and its title is
        // visible because the list is not empty.
        assertEquals("[anna, vasya]", texts(friends, new ArrayList<String>()).toString());
        friends.getChildAt(0).performClick();
        assertEquals("anna", next(activity, ProfileActivity_.class).getStringExtra("login"));

        ViewGroup contacts = (ViewGroup) activity.findViewById(R.id.profile_contacts);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contacts_title).getVisibility());
        // One entry per contact the profile has; the first is a link and the third a handle shown
        // with its value.
        assertEquals("[VK, Homepage, Skype:boris.garbeto]", texts(contacts, new ArrayList<String>()).toString());
        contacts.getChildAt(0).performClick();
        // A link contact starts a plain ACTION_VIEW intent with the stored URL.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vk.com/boris", browser.getDataString());
        contacts.getChildAt(2).performClick();
        // A handle contact starts nothing; its value is copied to the clipboard instead.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("boris.garbeto", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(activity).performIdentifierAction(R.id.menu_view_web, 0);
        // The web item opens the profile link without its trailing slash, unlike the link the
        // screen was opened with.
        assertEquals("https://garbeto.ru/users/boris", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
