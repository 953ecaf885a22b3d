/*
 * Finds the next enabled top of the hour and arms a single wake-up alarm for OnAlarmReceiver; it
 * also tests whether the present moment is such an hour. Both use the masks in SettingsStore and
 * share one static Calendar as scratch space, so each call overwrites it. init must run before
 * scheduleNextAlarm or cancelAlarm, because both build their intent from the stored context.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pritanor.pips.OnAlarmReceiver;

import java.util.Calendar;

public abstract class AlarmScheduler {

    private static Context appContext;
    private static AlarmManager alarmManager;
    private static final Calendar alarmCalendar = Calendar.getInstance();


    public static void scheduleNextAlarm() {

        boolean reschedule = false;

        if (SettingsStore.alarmEnabled) {

            // Current time + 15 seconds
            alarmCalendar.setTimeInMillis(System.currentTimeMillis());
            // The 15-second margin pushes past an hour that just fired. Called at 10:59:57, this
            // gives 11:00:12, the next step gives 12:00:12, and truncation gives 12:00:00, so the
            // hour already announced is skipped.
            alarmCalendar.add(Calendar.SECOND, 15);
            alarmCalendar.add(Calendar.HOUR_OF_DAY, 1);
            alarmCalendar.set(Calendar.MILLISECOND, 0);
            alarmCalendar.set(Calendar.SECOND, 0);
            alarmCalendar.set(Calendar.MINUTE, 0);

            int hour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
            int hoursInc = 0;
            // Finds the first enabled hour at or after the candidate, wrapping past midnight; 24
            // misses mean no hour is enabled, and nothing is scheduled.
            while (hoursInc < 24 && !SettingsStore.isHourEnabled((hour + hoursInc) % 24)) {
                hoursInc++;
            }
            if (hoursInc != 24) {
                alarmCalendar.add(Calendar.HOUR_OF_DAY, hoursInc);

                int day = CalendarUtils.toDayId(alarmCalendar.get(Calendar.DAY_OF_WEEK));

                int daysInc = 0;
                // The day is read after the hour shift, so a wrap past midnight checks the
                // following day first.
                while (daysInc < 7 && !SettingsStore.isDayEnabled((day + daysInc) % 7)) {
                    daysInc++;
                }
                if (daysInc != 7) {
                    alarmCalendar.add(Calendar.DAY_OF_WEEK, daysInc);
                    if (daysInc > 0) {
                        // A later day starts from its own first enabled hour.
                        hour = 0;
                        // This loop ends because the hour search above found at least one enabled
                        // hour.
                        while (!SettingsStore.isHourEnabled(hour)) {
                            hour++;
                        }
                        alarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    }
                    // Fires three seconds early. isAlarmTime adds four seconds and accepts seconds
                    // 0 to 4 of minute 0, so delivery up to about a second late still counts.
                    alarmCalendar.add(Calendar.SECOND, -3);
                    reschedule = true;
                }
            }
        }

        if (reschedule) {
            Intent intent = new Intent(appContext, OnAlarmReceiver.class);
            // FLAG_CANCEL_CURRENT with request code 0 replaces an earlier pending alarm, so a new
            // schedule supersedes the previous one.
            PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pi);
        }
    }

    public static void init(Context context) {
        appContext = context;
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
    }

    public static boolean isAlarmTime() {
        if (SettingsStore.alarmEnabled) {
            // Set current time
            alarmCalendar.setTimeInMillis(System.currentTimeMillis());
            // Allow for alarm to slip a little
            alarmCalendar.add(Calendar.SECOND, 4);

            int second = alarmCalendar.get(Calendar.SECOND);
            int minute = alarmCalendar.get(Calendar.MINUTE);
            int hour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
            int day = CalendarUtils.toDayId(alarmCalendar.get(Calendar.DAY_OF_WEEK));

            if (minute == 0 && second < 5 && SettingsStore.isDayEnabled(day) && SettingsStore.isHourEnabled(hour)) {
                return true;
            }
        }
        return false;
    }

    public static void cancelAlarm() {
        Intent intent = new Intent(appContext, OnAlarmReceiver.class);
        // FLAG_NO_CREATE returns null when no matching alarm exists, so cancelling with nothing
        // scheduled does nothing.
        PendingIntent sender = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            sender.cancel();
        }
    }
}
