package com.pritanor.pips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AlarmScheduler;
import unnamed.SettingsStore;

/**
 * AlarmManager alarms do not survive a reboot. The chain is restarted here once settings and the
 * scheduler context are loaded.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The app is not running at boot-up.
        SettingsStore.loadSettings(context);

        // Initialize the alarm scheduler with boot-up context.
        AlarmScheduler.init(context);

        // Start up the sound alarm scheduler.
        AlarmScheduler.scheduleNextAlarm();
    }
}
