/*
 * Schedules and cancels a repeating wake-up alarm whose broadcast comes back to this receiver,
 * which hands each tick to InboxNotificationServices under a wake lock. setAlarm also enables the
 * SampleBootReceiver component, and cancelAlarm disables it. isReceiverStarted reports only what
 * this instance last did.
 */
package ru.garbeto.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class InboxReceiver extends WakefulBroadcastReceiver {

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * The default is 15 minutes, or 900000 ms; setRepeatInterval affects only later setAlarm
     * calls.
     */
    private long repeatInterval = 15 * 60 * 1000L;
    private boolean isReceiverStarted;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, InboxNotificationServices.class);
        startWakefulService(context, service);
    }

    public void setAlarm(Context context) {
        Log.d("InboxReceiver", "setAlarm");

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, InboxReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // The first check comes 30 s after scheduling, and inexact repeating lets the system batch
        // later ticks.
        long firstAlert = SystemClock.elapsedRealtime() + 30 * 1000;
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstAlert, repeatInterval, alarmIntent);

        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        isReceiverStarted = true;
    }

    public void cancelAlarm(Context context) {
        Log.d("InboxReceiver", "cancelAlarm");

        // alarmMgr is null unless setAlarm ran on this same instance; in that case no alarm is
        // cancelled, but the boot receiver is still disabled.
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        }

        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        isReceiverStarted = false;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public boolean isReceiverStarted() {
        return isReceiverStarted;
    }
}
