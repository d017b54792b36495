/*
 * Schedules a one-shot wakeup alarm that broadcasts the send action to FaSdkReceiver five minutes
 * after the call.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.TimeUtils;

public class AlarmUtils {

    public static void setExecutePendingActionsAlarm(Context context) {
        //schedule alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction("com.dorbevex.android.send");
        // Request code 0 and this action give every call the same PendingIntent;
        // FLAG_CANCEL_CURRENT cancels the earlier one, so the latest call decides the due time.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long due = TimeUtils.getCurrentTimeMillis() + 300000L;
        // getSystemService can return null; then no alarm is scheduled.
        if (null != am) {
            am.set(AlarmManager.RTC_WAKEUP, due, pi);
        }
    }
}
