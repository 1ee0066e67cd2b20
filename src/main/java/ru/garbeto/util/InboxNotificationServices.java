/*
 * Background worker that decides whether to post one inbox notification. When notifications are
 * enabled in Settings, it first compares the server's unread count with the count saved on the
 * previous run and notifies on an increase. Otherwise it fetches the inbox feed and compares
 * per-post new-comment counts with preferences keyed "post" plus the post id. Both checks wait on
 * get() for their task results, and a failure in either is logged and the run moves on.
 * fireNotification builds the notification from the sound, LED and vibrate settings.
 */
package ru.garbeto.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.base.HttpPostTask;

public class InboxNotificationServices extends IntentService {

    private static final String TAG = "LepraNotification";
    /**
     * When true, each run notifies without contacting the server.
     */
    private boolean debug = false;

    public InboxNotificationServices() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d(TAG, "onHandleIntent started");

            //check if inbox notifications is enabled in settings
            if (!Settings.getBoolean(Settings.KEY_NOTIFICATIONS_ENABLED))
                return;


            // The return above for disabled notifications still runs the finally block, so the
            // wake lock is released on every path.
            if (debug) {
                fireNotification();
            } else {
                try {
                    HttpPostTask inboxCount = new HttpPostTask(getApplicationContext(), null);
                    JSONObject unreadJson = new JSONObject(inboxCount.execute(Commons.INBOX_COUNTS_URL).get());
                    // The count comes from the first element of the "unread_count" array.
                    int currentUnreadCount = unreadJson.getJSONArray("unread_count").getInt(0);
                    // With 9999 as the value used when none is stored, the first run only records
                    // the count and can notify only if more than 9999 messages are unread.
                    int previousUnreadCount = Settings.getInt(Settings.KEY_INBOX_UNREAD_COUNT, 9999);

                    Log.d(TAG, "Old unread value = " + previousUnreadCount);
                    Log.d(TAG, "New unread value = " + currentUnreadCount);

                    // The count is saved before the comparison, so the next run compares against
                    // it whether or not this run notifies; e.g. saved 2, now 3 notifies and stores
                    // 3, and a later 3 does not notify again.
                    Settings.setInt(Settings.KEY_INBOX_UNREAD_COUNT, currentUnreadCount);

                    // No change, a drop or an exception falls through to the per-post check below.
                    if (currentUnreadCount > previousUnreadCount) {
                        Log.d(TAG, "Updated inbox contains new post");
                        fireNotification();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<Post> updatedPosts = new ArrayList<Post>();
                try {
                    HttpGetTask inboxTask = new HttpGetTask(getApplicationContext(), null);
                    List<Post> posts = JsonHelper.jsonToInboxes((String) inboxTask.execute(Utils.getInboxFeedUrl()).get());

                    posts = Utils.safeList(posts);

                    // Only posts with new comments are candidates.
                    for (Post post : posts) {
                        if (post.getNewComments() > 0) {
                            updatedPosts.add(post);
                        }
                    }

                    Map<String, ?> previousInboxCounts = Settings.getPreferencesStartsWith("post");

                    Log.d(TAG, "updatedPostsCount = " + updatedPosts.size());
                    Log.d(TAG, "previousInboxCounts = " + previousInboxCounts.size());

                    if (!updatedPosts.isEmpty()) {
                        // More updated posts than saved "post" entries counts as news without
                        // checking ids; e.g. 3 updated posts against 2 saved entries notifies at
                        // once.
                        if (updatedPosts.size() > previousInboxCounts.size()) {
                            Log.d(TAG, "Updated inbox size more than saved inbox");
                            fireNotification();
                        } else {
                            for (Post post : updatedPosts) {
                                // A post with no saved entry is skipped; the stored value must be
                                // an Integer or the cast throws into the catch below. A post
                                // notifies only when its count grew, e.g. saved 1, now 4.
                                if (previousInboxCounts.get("post" + post.getId()) != null) {
                                    int oldValue = (Integer) previousInboxCounts.get("post" + post.getId());
                                    Log.d(TAG, "oldValue = " + oldValue);
                                    int newValue = post.getNewComments();
                                    Log.d(TAG, "newValue = " + newValue);
                                    Log.d(TAG, "====================================");

                                    if (newValue > oldValue) {
                                        fireNotification();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Releases the wake lock that InboxReceiver took with startWakefulService.
            InboxReceiver.completeWakefulIntent(intent);
        }
    }

    private void fireNotification() {
        Intent intent = new Intent(this, MainActivity_.class);
        intent.putExtra("selectedItem", R.id.inbox);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity_ forward instead of stacking a
        // new one, and NEW_TASK is needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentTitle("Garbeto")
                        .setContentText("Новые сообщения в инбоксе")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingIntent);

        // Each enabled setting ORs in its default; with all three off, the notification plays no
        // default sound, light or vibration.
        int defaults = 0;
        if (Settings.getBoolean(Settings.KEY_NOTIFICATIONS_SOUND_ENABLED)) {
            defaults |= Notification.DEFAULT_SOUND;
        }

        if (Settings.getBoolean(Settings.KEY_NOTIFICATIONS_LED_ENABLED)) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        if (Settings.getBoolean(Settings.KEY_NOTIFICATIONS_VIBRATE_ENABLED)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.setDefaults(defaults);

        Notification notification = builder.build();
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The LED setting is read again to set FLAG_SHOW_LIGHTS on the built notification as well.
        if (Settings.getBoolean(Settings.KEY_NOTIFICATIONS_LED_ENABLED)) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each notification replace the previous one rather than stack.
        notificationManager.notify(0, notification);
    }
}
