/*
 * Static helpers shared by the receiver and settings tests. They write the preferences the app
 * reads, fix the clock to a UTC time in December 2026, deliver broadcasts by running the main
 * looper, and read back the next scheduled alarm. time and setClock use the same calendar, so an
 * expected trigger time built with time matches what the app computes from the clock that setClock
 * set.
 */
package com.pritanor.pips;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Saved settings, the host's clock and its alarms, shared by the tests. */
final class PipsTestSupport {

    /**
     * One bit per day, from bit 0 for Sunday to bit 6 for Saturday; ALL_HOURS sets bit h for each
     * hour h from 0 to 23.
     */
    static final int ALL_DAYS = 0x7F;
    static final int ALL_HOURS = 0xFFFFFF;

    static {
        // Local time is UTC, so the times below are the ones the app sees.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private PipsTestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Text as shown, with the narrow space that the time format puts before AM/PM made plain. */
    static String shown(CharSequence text) {
        // For example, 3:00 with a narrow space before PM comes back as 3:00 PM, so tests can
        // compare it with plain strings.
        return text.toString().replace('\u202f', ' ');
    }

    /** The preferences that the settings screen saves to. */
    static SharedPreferences settings() {
        return app().getSharedPreferences("com.pritanor.pips.settings_tag", Context.MODE_PRIVATE);
    }

    /** Writes what the settings screen saves. */
    static void saveSettings(boolean enabled, int daysMask, int hoursMask) {
        // commit writes synchronously, so a receiver or activity started right after reads the new
        // values; the keys, HOURS_MAsK included, must match the ones the app reads.
        settings().edit()
                .putBoolean("IS_ENABLED", enabled)
                .putInt("DAYS_MASK", daysMask)
                .putInt("HOURS_MAsK", hoursMask)
                .commit();
    }

    /** Local time on a day of December 2026: the 15th is a Tuesday. */
    static long time(int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, milliseconds included, so calls with the same arguments give
        // the same instant and trigger times compare exactly.
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    static void setClock(int day, int hour, int minute, int second) {
        SystemClock.setCurrentTimeMillis(time(day, hour, minute, second));
    }

    /** Sends a broadcast and lets the main looper deliver it to the manifest's receivers. */
    static void deliver(Intent intent) {
        app().sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // this method returns.
        ShadowLooper.idleMainLooper();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static void assertNextAlarm(long expected) {
        // If no alarm is scheduled this is null, and the next line then throws instead of failing
        // with an assertion message.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(expected, alarm.triggerAtTime);
    }
}
