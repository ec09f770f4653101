/*
 * Handles the alarm broadcast by first scheduling the next daily run, then requesting an automatic
 * backup tagged daily.
 */
package com.pelterix.faresrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DriveAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        DriveManager.scheduleDaily(ctx); // أعد الجدولة
        DriveManager.maybeAutoBackup(ctx, "daily");
    }
}
