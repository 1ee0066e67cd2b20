/*
 * Drives the settings screen the way a user does and checks what each preference changes elsewhere
 * in the app. openSettings reaches SettingsActivity through the main screen's drawer. tap clicks a
 * preference row by its key, and choose taps a list preference and then picks an entry in its
 * dialog. Each test signs in at the SiteStub server, changes settings through these helpers, then
 * inspects fresh activities, the alarm manager or the package manager. Settings are stored values,
 * so the screens built after a change are the ones expected to show it.
 */
package ru.garbeto;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import ru.garbeto.fragment.post.CommentsFragment;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.model.Post;
import ru.garbeto.util.InboxReceiver;
import ru.garbeto.util.SampleBootReceiver;
import ru.garbeto.util.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends SiteTest {

    /**
     * Opens the settings screen from the main screen's navigation, as the user does.
     */
    static SettingsActivity openSettings(MainActivity_ main) {
        // The drawer's settings item only asks for a new activity; the shadow records that start
        // instead of running it, so the intent is read back and the activity is built from it by
        // hand.
        main.getNavigationView().getMenu().performIdentifierAction(R.id.settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checking the target class makes a wrong drawer action fail here, rather than later as an
        // odd cast or a missing view.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Taps the row of the preference with this key; a list preference then shows its dialog.
     */
    static void tap(SettingsActivity settings, String key) {
        // PreferenceFragment is a framework fragment, not a support one, so it is looked up
        // through getFragmentManager, not the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        // android.R.id.list is the ListView that PreferenceFragment puts its rows in.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by key, not position, so adding or reordering preferences does not
        // break the tests; the instanceof check skips any adapter item that is not a Preference.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick on a freshly built row view goes through the list's item-click
                // path, which is how a real tap reaches the preference.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when no row carries the key, for example a mistyped key or a preference
        // that is not on this screen.
        fail("no preference " + key);
    }

    /**
     * Taps a list preference and picks the entry at this index in its dialog.
     */
    static void choose(SettingsActivity settings, String key, int index) {
        tap(settings, key);
        // The dialog is drawn before the user picks; it dismisses itself through its window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Entries are picked by index in the dialog, so the stored value depends on the order of
        // the preference's entries; for example, index 7 of the text size list stores "20".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Runs the work the click posted, such as storing the value and dismissing the dialog,
        // before the caller reads Settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int bootReceiverState(Context context) {
        // Yields one of PackageManager's COMPONENT_ENABLED_STATE_ constants for
        // SampleBootReceiver; the notifications test expects ENABLED after the switch is turned on
        // and DISABLED after it is turned off.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, SampleBootReceiver.class));
    }

    /**
     * The toolbar's menu as shown, after the pending rebuilds of the menu ran.
     */
    static Menu toolbarMenu(Activity activity) {
        // Advancing the clock by 100 ms lets delayed menu rebuilds run; reading the Toolbar menu
        // straight away could show items in their earlier visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
    }

    @Test
    public void inboxNotificationsSwitchSetsAndCancelsTheAlarmAndUnlocksItsOptions() throws Exception {
        signIn("boris", "boris123");
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity_.class).setup().get());
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // A signed-in start with default settings must not have scheduled the inbox alarm yet.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Sound, light and vibration depend on the switch: off, they cannot be changed.
        tap(settings, Settings.KEY_NOTIFICATIONS_SOUND_ENABLED);
        // Tapping a dependent preference while the switch is off leaves its stored value false.
        assertFalse(Settings.getBoolean(Settings.KEY_NOTIFICATIONS_SOUND_ENABLED));

        // One tap on a switch preference flips its stored boolean; a second tap on the same key
        // turns it back off.
        tap(settings, Settings.KEY_NOTIFICATIONS_ENABLED);
        assertTrue(Settings.getBoolean(Settings.KEY_NOTIFICATIONS_ENABLED));
        tap(settings, Settings.KEY_NOTIFICATIONS_SOUND_ENABLED);
        tap(settings, Settings.KEY_NOTIFICATIONS_LED_ENABLED);
        tap(settings, Settings.KEY_NOTIFICATIONS_VIBRATE_ENABLED);
        assertTrue(Settings.getBoolean(Settings.KEY_NOTIFICATIONS_SOUND_ENABLED));
        assertTrue(Settings.getBoolean(Settings.KEY_NOTIFICATIONS_LED_ENABLED));
        assertTrue(Settings.getBoolean(Settings.KEY_NOTIFICATIONS_VIBRATE_ENABLED));
        // Exactly one alarm: turning the switch on schedules a single repeating alarm, not one per
        // option tapped.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 15 * 60 * 1000 = 900000 ms, a repeat every fifteen minutes.
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent holds an intent aimed at InboxReceiver, so each alarm delivers
        // a broadcast to that receiver.
        assertEquals(InboxReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Turning the switch on also enables SampleBootReceiver in the package manager, besides
        // scheduling the alarm.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState(context));

        tap(settings, Settings.KEY_NOTIFICATIONS_ENABLED);
        assertFalse(Settings.getBoolean(Settings.KEY_NOTIFICATIONS_ENABLED));
        // Turning the switch off cancels the alarm and disables the receiver again, so the on and
        // off states mirror each other.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState(context));
    }

    @Test
    public void listSettingsChangeTheFeed() throws Exception {
        signIn("boris", "boris123");
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity_.class).setup().get());
        // Each tap flips a boolean from its default; the feed checks below expect images hidden,
        // the fast scroller shown and the refresh item visible.
        tap(settings, Settings.KEY_LOAD_IMAGES);
        tap(settings, Settings.KEY_REFRESH_BUTTON);
        tap(settings, Settings.KEY_FAST_SCROLL);
        choose(settings, Settings.KEY_TEXT_SIZE, 7);
        // List preferences store their values as strings, so the size is compared as "20" and
        // parsed by whatever reads it.
        assertEquals("20", Settings.getString(Settings.KEY_TEXT_SIZE));

        // The cats blog: its first post is the gif, an image the feed would show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostsActivity_.class)
                .putExtra("url", "https://garbeto.ru/api/domains/cats/posts/?threshold_rating=nightmare")
                .putExtra("title", "cats");
        PostsActivity_ activity = Robolectric.buildActivity(PostsActivity_.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // The feed loads in the background; waitFor keeps running the main looper until the
        // adapter exists and holds at least one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A RecyclerView has no child views until it is measured and laid out; without these two
        // calls getChildAt(0) would return null.
        list.measure(0, 0);
        // 1080 by 4000 pixels gives room to lay out at least the first row.
        list.layout(0, 0, 1080, 4000);
        View row = list.getChildAt(0);
        assertEquals("gleb", ((TextView) row.findViewById(R.id.login)).getText().toString().trim());
        assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
        // An sp size is multiplied by the display's scaled density; at a scaled density of 1.5, 20
        // sp becomes 30 px, so the expected size follows the test device's metrics.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
        assertEquals(px, ((TextView) row.findViewById(R.id.text)).getTextSize(), 0.01);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fastscroller).getVisibility());
        assertTrue(toolbarMenu(activity).findItem(R.id.menu_refresh).isVisible());
    }

    @Test
    public void thresholdAndOrdersChangeThePagesAsTheSiteAnswers() throws Exception {
        signIn("boris", "boris123");
        // the links post and the meeting inbox get the latest comments
        call("api/posts/100005/comments/", new JSONObject().put("body", "Ещё ссылка").toString());
        call("api/inbox/200001/comments/", new JSONObject().put("body", "Во сколько?").toString());
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity_.class).setup().get());
        // Raw key string: the threshold preference is picked by the key it is stored under.
        choose(settings, "threshold", 4);
        choose(settings, Settings.KEY_SORT_MODE, 1);
        choose(settings, Settings.KEY_PERIOD, 0);
        choose(settings, Settings.KEY_INBOX_SORT_MODE, 0);

        // A new MainActivity_ is built after the choices, so its pages load with the stored
        // threshold, sort modes and period.
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Waits until all three pages have rows before counting, because each page loads on its
        // own background task.
        waitFor(() -> MainActivityTest.count(main, 0) > 0 && MainActivityTest.count(main, 1) > 0 && MainActivityTest.count(main, 2) > 0);
        // rated 50 and more: the golden post alone
        assertEquals(1, MainActivityTest.count(main, 0));
        // my stuff of the last day, the latest comment first: links, then the sea post
        assertEquals(2, MainActivityTest.count(main, 1));
        assertTrue(MainActivityTest.firstRow(MainActivityTest.list(main, 1)).startsWith("Прочтите"));
        // the inbox by creation: anna's photos before the meeting
        assertTrue(MainActivityTest.firstRow(MainActivityTest.list(main, 2)).startsWith("Фото с моря"));
    }

    @Test
    public void thePostsCssTakesTheStoredFontFromTheStartAndTheChosenOne() throws Exception {
        signIn("boris", "boris123");
        // Opened before any typeface is chosen, to check the font stored from the start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity_.class).putExtra("post", new Post("100001"));
        PostActivity_ post = Robolectric.buildActivity(PostActivity_.class, intent).setup().get();
        // The post's HTML, as given to its WebView, names the regular font file when no typeface
        // was picked.
        assertTrue(ThemedActivityTest.webText(post, R.id.text).contains("url('file:///android_asset/fonts/Roboto-Regular.ttf')"));

        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity_.class).setup().get());
        // Entry 1 of the typeface list selects the bold font file checked below.
        choose(settings, Settings.KEY_TEXT_TYPEFACE, 1);
        // A second PostActivity_ is built from the same intent, so its HTML is produced after the
        // new typeface was stored.
        post = Robolectric.buildActivity(PostActivity_.class, intent).setup().get();
        assertTrue(ThemedActivityTest.webText(post, R.id.text).contains("url('file:///android_asset/fonts/Roboto-Bold.ttf')"));
    }

    @Test
    public void commentOptionsChangeTheCommentsScreen() throws Exception {
        signIn("boris", "boris123");
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity_.class).setup().get());
        tap(settings, Settings.KEY_COMMENTS_AUTO_LOADING);
        tap(settings, Settings.KEY_COMMENTS_NAVIGATION);
        tap(settings, Settings.KEY_COMMENTS_SEARCH);
        // Raw key string for the unread-only option, the preference that limits the list to unread
        // comments and their parents.
        tap(settings, "comment_unread_only");

        // The sea post: five comments, of which boris has not read two; with their parents, four.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity_.class)
                .putExtra("post", new Post("100001"));
        PostActivity_ activity = Robolectric.buildActivity(PostActivity_.class, intent).setup().get();
        // A one-element array lets the lambda below store the found list, since a lambda may only
        // capture effectively final variables.
        final RecyclerView[] comments = new RecyclerView[1];
        // Loaded on opening the post, before the comments page is shown.
        waitFor(() -> {
            // Fragments are scanned on every attempt because the comments fragment and its view
            // may appear only after some looper runs.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CommentsFragment && fragment.getView() != null) {
                    comments[0] = (RecyclerView) fragment.getView().findViewById(R.id.list);
                }
            }
            return comments[0] != null && comments[0].getAdapter() != null;
        });
        // Four rows: the two unread comments plus their parents, as the comment above the intent
        // explains.
        assertEquals(4, comments[0].getAdapter().getItemCount());

        // On the first page the down button is hidden; switching the pager to item 1 shows the
        // comments page together with its search item and both navigation buttons.
        assertEquals(View.GONE, activity.findViewById(R.id.fab_down).getVisibility());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(toolbarMenu(activity).findItem(R.id.menu_search).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_down).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_up).getVisibility());
    }
}
