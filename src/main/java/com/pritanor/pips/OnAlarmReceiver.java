/*
 * Handles the scheduled alarm broadcast. It reloads the settings and re-initialises the scheduler,
 * because the process may have been started only for this broadcast, then checks that the current
 * time falls on an enabled day and hour. On a match it holds a wake lock, shows the time as a
 * toast and plays the chosen ringtone on the notification stream, blocking until playback ends.
 * Whatever the outcome, it arms the next alarm before returning.
 */
package com.pritanor.pips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import unnamed.AlarmScheduler;
import unnamed.AppContextHolder;
import unnamed.KlaxonErrorListener;
import unnamed.SettingsStore;

public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Load the settings in case the app is not running.
        SettingsStore.loadSettings(context);

        // Initialize alarm scheduler in case the app is not running.
        AlarmScheduler.init(context);

        // The alarm is set three seconds before the hour, and this check allows for that early
        // delivery; a broadcast at any other time only re-arms the schedule below.
        if (AlarmScheduler.isAlarmTime()) {

            // Make the context available for later use.
            AppContextHolder.appContext = context;

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // The wake lock keeps the CPU running through the blocking playback below, and the
            // finally block releases it.
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "com.pritanor.pips.power_manager_tag");

            wakeLock.acquire();

            // Ensure wake-lock release even in case of exceptions.
            try {
                // The alarm fires about three seconds before the hour, so adding six seconds shows
                // the hour being announced. For example, 10:59:57 becomes 11:00:03, which is shown
                // as 11:00.
                long alarmTime = System.currentTimeMillis() + 6000;

                String text = DateUtils.formatDateTime(AppContextHolder.appContext,
                        alarmTime,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);

                Toast.makeText(AppContextHolder.appContext, text, Toast.LENGTH_SHORT).show();

                AudioManager audioManager = (AudioManager) AppContextHolder.appContext.getSystemService(Context.AUDIO_SERVICE);

                // A muted notification stream skips playback altogether.
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {

                    MediaPlayer mediaPlayer = new MediaPlayer();

                    // Ensure ringtone release.
                    try {
                        mediaPlayer.setOnErrorListener(new KlaxonErrorListener());

                        TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.appContext.getSystemService(Context.TELEPHONY_SERVICE);

                        // During a call the ringtone plays at one eighth volume.
                        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                            Log.v("com.pritanor.pips.klaxon", "Using the in-call alarm");
                            mediaPlayer.setVolume(0.125f, 0.125f);
                        }

                        mediaPlayer.setDataSource(AppContextHolder.appContext, SettingsStore.ringtoneUri);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                        mediaPlayer.setLooping(false);
                        mediaPlayer.prepare();

                        mediaPlayer.start();

                        // Wait for the ringtone to stop
                        synchronized (AppContextHolder.class) {
                            // wait(1000) releases the class monitor and returns after at most a
                            // second, so this loop polls isPlaying about once per second. The
                            // error listener stops the player, which also ends the loop, and an
                            // interrupt abandons the wait.
                            while (true) {
                                try {
                                    if (!mediaPlayer.isPlaying()) break;

                                    AppContextHolder.class.wait(1000);
                                } catch (InterruptedException e) {

                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("com.pritanor.pips.klaxon", "Failed to play ringtone", e);
                    } finally {
                        // Release runs even after a data-source or prepare failure, freeing the
                        // player.
                        mediaPlayer.release();
                    }
                }
            } finally {
                wakeLock.release();
            }
        }

        AlarmScheduler.scheduleNextAlarm();
    }
}
