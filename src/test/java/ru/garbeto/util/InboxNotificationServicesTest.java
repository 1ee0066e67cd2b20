/*
 * Robolectric tests of the inbox notification chain. InboxReceiver schedules an AlarmManager
 * alarm, and firing it starts InboxNotificationServices, which polls the site for unread inbox
 * comments and may post a notification. The tests run that chain by firing the shadow alarm and
 * building the started service, or call onHandleIntent directly to pin when a notification is
 * posted. Settings carries the state between polls: the notification options, the stored unread
 * count and the per-inbox counts stored under "post" plus the inbox id.
 */
package ru.garbeto.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import ru.garbeto.Garbeto;
import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.SiteTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InboxNotificationServicesTest extends SiteTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    /**
     * Shadows of the system managers, taken before each test so alarms and notifications are read
     * from this test's application.
     */
    @Before
    public void managers() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Another participant writes in one of boris's inboxes; boris is signed in again after.
     */
    private void write(String login, String password, String inbox, String text) throws Exception {
        // The comment goes out as a JSON body with a "body" field. The final sign-in restores the
        // inbox owner's session, so the polls that follow read his unread counts.
        signIn(login, password);
        call("api/inbox/" + inbox + "/comments/", new JSONObject().put("body", text).toString());
        signIn("boris", "boris123");
    }

    /**
     * Fires the scheduled alarm and runs the service that the receiver starts, to its end.
     */
    private void fireAlarm() throws Exception {
        // Only the earliest scheduled alarm is fired. Idling the main looper delivers its
        // broadcast, so the receiver has started the service before the next line reads the start.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InboxNotificationServices.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a controlled service with flags 0 and start id 1.
        // The wait lasts until the service stops itself, which marks the end of its run.
        ServiceController<InboxNotificationServices> service = Robolectric.buildService(InboxNotificationServices.class, started);
        service.create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void appStartAndBootSetTheAlarmWhenTheOptionIsOn() {
        // No alarm exists beforehand, so the one counted after onCreate comes from app start with
        // the option on.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Settings.setBoolean(Settings.KEY_NOTIFICATIONS_ENABLED, true);
        ((Garbeto) app).onCreate();
        assertEquals(1, alarms.getScheduledAlarms().size());

        // After the reset, the boot broadcast is delivered on the main looper and exactly one
        // alarm must then be scheduled.
        ShadowAlarmManager.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmPostsTheNotificationWhenTheUnreadCountRisesAndItOpensTheInbox() throws Exception {
        signIn("boris", "boris123");
        Settings.setBoolean(Settings.KEY_NOTIFICATIONS_ENABLED, true);
        Settings.setBoolean(Settings.KEY_NOTIFICATIONS_SOUND_ENABLED, true);
        Settings.setBoolean(Settings.KEY_NOTIFICATIONS_VIBRATE_ENABLED, true);
        new InboxReceiver().setAlarm(app);
        // Boris has read the meeting; the photos inbox has two new comments, as his inbox page
        // stored them.
        call("api/inbox/200001/view/", "");
        // The "post" plus id key holds the new-comment count the inbox page saw; 2 here matches
        // the inbox's two new comments, so it is not news.
        Settings.setInt("post200002", 2);

        // First run: one unread inbox is left and nothing is new beyond what was stored, so the
        // count 1 is saved and nothing is posted.
        fireAlarm();
        assertEquals(0, notifications.size());
        assertEquals(1, Settings.getInt(Settings.KEY_INBOX_UNREAD_COUNT));

        // A fresh comment in the read inbox lifts the unread count above the stored 1, and that
        // rise posts the notification.
        write("vasya", "vasya123", "200001", "Я приду.");
        fireAlarm();
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // Sound and vibration are on and lights are not, so defaults holds exactly those two
        // flags. The notification is dismissed once tapped.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertFalse((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        // The saved intent is launched as a tap would launch it, and must open the main screen on
        // tab index 2, both in the tab row and in the pager.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertNotNull(pager);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void eachAlarmWakeupReleasesTheWakeLockThatStartedTheService() throws Exception {
        new InboxReceiver().setAlarm(app);
        // Off, the service returns at once; on, it polls the site.
        fireAlarm();
        // With the option off the service returns at once, and with it on it polls. On both paths
        // the latest wake lock must be released afterwards.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        signIn("boris", "boris123");
        Settings.setBoolean(Settings.KEY_NOTIFICATIONS_ENABLED, true);
        fireAlarm();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * One poll run straight on the service; true when it posted the notification.
     */
    private boolean poll(InboxNotificationServices service) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications were cancelled just before, so the size check sees only what this direct,
        // synchronous onHandleIntent call posts.
        service.onHandleIntent(new Intent(app, InboxNotificationServices.class));
        return notifications.size() > 0;
    }

    @Test
    public void pollerNotifiesOfNewInboxCommentsOnlyWhenTheOptionIsOn() throws Exception {
        signIn("boris", "boris123");
        Settings.setBoolean(Settings.KEY_NOTIFICATIONS_LED_ENABLED, true);
        InboxNotificationServices service = Robolectric.buildService(InboxNotificationServices.class).create().get();

        // Off: nothing is asked or posted.
        assertFalse(poll(service));
        // With the option off the unread count is never written and stays at -1, its unset value.
        assertEquals(-1, Settings.getInt(Settings.KEY_INBOX_UNREAD_COUNT));

        // On, the first poll stores the count; inboxes with new comments that the inbox page has
        // not stored are news.
        Settings.setBoolean(Settings.KEY_NOTIFICATIONS_ENABLED, true);
        // Worked case: two unread inboxes and no stored per-inbox counts, so both are news. The
        // count 2 is saved and the notification posted.
        assertTrue(poll(service));
        assertEquals(2, Settings.getInt(Settings.KEY_INBOX_UNREAD_COUNT));
        Notification notification = notifications.getAllNotifications().get(0);
        // Only the LED option is on here, so defaults is DEFAULT_LIGHTS alone and FLAG_SHOW_LIGHTS
        // is set.
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        // The inbox page stored their counts: nothing new, nothing posted.
        Settings.setInt("post200001", 1);
        Settings.setInt("post200002", 2);
        // The count is unchanged at 2 and each inbox's new comments equal its stored count, so
        // nothing is posted.
        assertFalse(poll(service));

        // Reading an inbox lowers the count: still nothing.
        call("api/inbox/200001/view/", "");
        assertFalse(poll(service));
        // The count drops from 2 to 1, and a falling count does not notify.
        assertEquals(1, Settings.getInt(Settings.KEY_INBOX_UNREAD_COUNT));

        // A known inbox gets one more new comment while the count stays.
        write("dasha", "dasha123", "200002", "И ещё одно фото.");
        // The count stays 1, yet that inbox now has 3 new comments against the stored 2, so it is
        // news.
        assertTrue(poll(service));
        assertEquals(1, Settings.getInt(Settings.KEY_INBOX_UNREAD_COUNT));
    }
}
