package ru.garbeto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the inbox polling again after a reboot. InboxReceiver enables this receiver when it
 * sets the alarm and disables it when the alarm is cancelled, so it only runs while the inbox
 * notifications are on.
 */
public class SampleBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new InboxReceiver().setAlarm(context);
        }
    }
}
