package ru.garbeto;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import ru.garbeto.util.InboxReceiver;
import ru.garbeto.util.Settings;

/**
 * The application. It keeps its context for the static helpers (Settings, Utils, LinksCatcher),
 * stores the settings' defaults and the unread counters for the main screen and starts the inbox
 * polling when the inbox notifications are switched on.
 */
public class Garbeto extends Application {

    /**
     * Application context, set first thing in onCreate, before anything reads Settings.
     */
    public static Context context;

    /**
     * One receiver for the whole process: InboxReceiver cancels only an alarm set through the same
     * instance, so the settings screen switches polling on and off through this one.
     */
    static final InboxReceiver inboxReceiver = new InboxReceiver();

    @Override
    public void onCreate() {
        context = getApplicationContext();
        super.onCreate();
        // The preferences' defaults are stored before anything reads them (the CSS font path).
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        if (Settings.getBoolean(Settings.KEY_NOTIFICATIONS_ENABLED)) {
            inboxReceiver.setAlarm(this);
        }
    }

    /**
     * Stores the inbox counters as "unread/other"; the main screen shows them on its inbox tab.
     */
    public static void setInboxCount(String counts) {
        Settings.setString(Settings.KEY_INBOX_COUNTS, counts);
    }

    /**
     * Stores the my stuff counters as "unread/other"; the main screen shows them on its my stuff
     * tab.
     */
    public static void setMyStuffCount(String counts) {
        Settings.setString(Settings.KEY_MY_STUFF_COUNTS, counts);
    }
}
