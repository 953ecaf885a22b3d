/*
 * Holds the alarm settings as static fields loaded from private shared preferences, with bit masks
 * for the enabled weekdays and hours.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

public abstract class SettingsStore {

    public static SharedPreferences preferences;
    public static boolean alarmEnabled;
    public static int daysMask;
    public static int hoursMask;
    public static Uri ringtoneUri;

    public static void loadSettings(Context context) {

        preferences = context.getSharedPreferences("com.pritanor.pips.settings_tag", Context.MODE_PRIVATE);

        alarmEnabled = preferences.getBoolean("IS_ENABLED", false);
        // The defaults enable every day, bits 0 to 6, and every hour, bits 0 to 23.
        daysMask = preferences.getInt("DAYS_MASK", 0x7F);
        hoursMask = preferences.getInt("HOURS_MAsK", 0xFFFFFF);

        String ringtoneUriString = preferences.getString("RINGTONE", null);

        if (ringtoneUriString != null) {
            ringtoneUri = Uri.parse(ringtoneUriString);
        }

        // A missing stored URI keeps any earlier value, or else falls back to the default
        // notification sound.
        if (ringtoneUri == null) {
            ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }
    }


    public static boolean isDayEnabled(int dayId) {
        // dayId counts from Sunday as 0, as CalendarUtils.toDayId returns.
        return (SettingsStore.daysMask & (1 << dayId)) != 0;
    }


    public static boolean isHourEnabled(int hourId) {
        return (SettingsStore.hoursMask & (1 << hourId)) != 0;
    }
}
