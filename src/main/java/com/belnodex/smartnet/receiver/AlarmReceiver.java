/*
 * SetAlarm registers a repeating broadcast to this receiver, and each delivery runs one
 * pending-status refresh through UpdateServiceHelper.
 */
package com.belnodex.smartnet.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Refreshes the status of the pending recharges every quarter of an hour.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static void SetAlarm(Context context) {
        // Request code 0 and the same explicit Intent give the same PendingIntent on every call,
        // so calling SetAlarm again replaces the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device and the inexact repeat lets the system shift
        // deliveries; the first is due fifteen minutes after the call.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new UpdateServiceHelper(context).updatePendingRechargeStatus();
    }
}
