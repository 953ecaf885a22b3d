/*
 * Drives SettingsActivity under Robolectric. The tests check that the screen shows the saved
 * state, follows the locale's first day of the week, starts the system ringtone picker and stores
 * its result, and disables and collapses the lists when switched off. They also check that pausing
 * saves the boxes and arms the next alarm. Each test writes settings first, opens the activity
 * with open, then acts on views found by id. The helpers read a layout where each group header
 * holds a text and an indicator image, and each list is a LinearLayout of CheckBoxes.
 */
package com.pritanor.pips;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.SettingsStore;

import static com.pritanor.pips.PipsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pritanor.pips", "unnamed"})
public class SettingsActivityTest {

    // A fixed content URI used as the picked ringtone; setUp gives it media info so a shadow
    // player can load it.
    private static final Uri CHIME = Uri.parse("content://media/internal/audio/media/7");

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // The field is static, so it is cleared here so that no ringtone chosen in one test
        // reaches the next.
        SettingsStore.ringtoneUri = null;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), CHIME), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private void open() {
        // setup runs the activity through create, start and resume, so the views are bound and the
        // saved state is loaded before any check.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private <T extends View> T inGroup(int groupId, int id) {
        return view(groupId).findViewById(id);
    }

    private int indicator(int groupId) {
        // Returns the resource id the indicator's drawable was created from, which lets tests tell
        // the right, down, active and passive arrows apart.
        return shadowOf(((ImageView) inGroup(groupId, R.id.view_group_indicator)).getDrawable()).getCreatedFromResId();
    }

    private CheckBox child(int listId, int index) {
        // Each child is cast to CheckBox, one per day or hour in display order; a child of another
        // type would throw ClassCastException.
        return (CheckBox) ((LinearLayout) view(listId)).getChildAt(index);
    }

    private static String text(TextView view) {
        return shown(view.getText());
    }

    @Test
    public void openShowsSavedState() {
        // Days 1 to 5 (Monday to Friday), and nine hours starting at bit 9, that is 9:00 to 17:00.
        saveSettings(true, 0b0111110, 0b111111111 << 9);
        // A ringtone URI that setUp never registers; the label is expected to show it as none.
        settings().edit().putString("RINGTONE", "content://media/internal/audio/media/404").commit();
        open();

        CheckBox enabler = view(R.id.view_enabler);
        assertTrue(enabler.isChecked());
        assertEquals("Hourly signal is on", text(enabler));
        assertEquals("Ringtone: none", text(view(R.id.view_rington_picker)));
        assertEquals("Days", text(inGroup(R.id.view_days_group, R.id.view_group_text)));
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        for (int i = 0; i < 7; i++) {
            assertEquals(days[i], text(child(R.id.view_days_childs, i)));
            // In the default locale, index i is day bit i, so indices 1 to 5 are checked.
            assertEquals(i >= 1 && i <= 5, child(R.id.view_days_childs, i).isChecked());
        }
        assertEquals(7, ((LinearLayout) view(R.id.view_days_childs)).getChildCount());
        assertEquals(24, ((LinearLayout) view(R.id.view_hours_childs)).getChildCount());
        assertEquals("12:00 AM", text(child(R.id.view_hours_childs, 0)));
        assertEquals("9:00 AM", text(child(R.id.view_hours_childs, 9)));
        assertEquals("11:00 PM", text(child(R.id.view_hours_childs, 23)));
        for (int hour = 0; hour < 24; hour++) {
            // Bits 9 to 17 of the hours mask map to list children 9 to 17.
            assertEquals(hour >= 9 && hour <= 17, child(R.id.view_hours_childs, hour).isChecked());
        }
        // Lists start collapsed, and while the signal is enabled the header shows the
        // right-pointing active arrow.
        assertEquals(View.GONE, view(R.id.view_days_childs).getVisibility());
        assertEquals(R.drawable.indicator_right_active, indicator(R.id.view_days_group));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void mondayFirstLocaleListsMondayFirst() {
        // Only bit 1, Monday, is set.
        saveSettings(true, 1 << 1, ALL_HOURS);
        open();

        // With Monday first the order shifts by one, but each box stays tied to its day bit:
        // Monday at index 0 is checked, and Sunday, moved to index 6, is not.
        assertEquals("Monday", text(child(R.id.view_days_childs, 0)));
        assertTrue(child(R.id.view_days_childs, 0).isChecked());
        assertEquals("Sunday", text(child(R.id.view_days_childs, 6)));
        assertFalse(child(R.id.view_days_childs, 6).isChecked());
    }

    @Test
    public void chooseRingtone() {
        open();
        TextView ringtone = view(R.id.view_rington_picker);
        ringtone.performClick();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // With no ringtone chosen yet, the picker gets the default notification URI as the current
        // one, offers the default but not silence, and lists notification and alarm sounds.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(R.id.view_rington_picker, picker.requestCode);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI,
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        assertTrue(picker.intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false));
        assertFalse(picker.intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM,
                picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));

        // receiveResult takes the starting intent so that Robolectric can route the result back
        // under that intent's request code.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, CHIME));
        assertEquals(CHIME, SettingsStore.ringtoneUri);
        // The label changes as soon as the result arrives.
        assertEquals("Ringtone: 7", text(ringtone));

        // A cancelled pick leaves the stored ringtone unchanged.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(CHIME, SettingsStore.ringtoneUri);

        // An OK result without a picked URI falls back to the default notification URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, SettingsStore.ringtoneUri);
    }

    @Test
    public void switchingOffDisablesAndCollapses() {
        saveSettings(true, ALL_DAYS, ALL_HOURS);
        open();
        // Both lists are opened first so the test can show that switching off collapses them.
        view(R.id.view_days_group).performClick();
        view(R.id.view_hours_group).performClick();

        CheckBox enabler = view(R.id.view_enabler);
        // Switching off disables the picker and both headers, sets the passive arrows and hides
        // both lists.
        enabler.performClick();
        assertEquals("Hourly signal is off", text(enabler));
        for (int id : new int[]{R.id.view_rington_picker, R.id.view_days_group, R.id.view_hours_group}) {
            assertFalse(view(id).isEnabled());
        }
        for (int group : new int[]{R.id.view_days_group, R.id.view_hours_group}) {
            assertFalse(inGroup(group, R.id.view_group_text).isEnabled());
            assertEquals(R.drawable.indicator_right_passive, indicator(group));
        }
        assertEquals(View.GONE, view(R.id.view_days_childs).getVisibility());
        assertEquals(View.GONE, view(R.id.view_hours_childs).getVisibility());

        // Switching back on re-enables the controls and restores the active arrow, but the lists
        // stay collapsed, as the right-pointing arrow shows.
        enabler.performClick();
        assertEquals("Hourly signal is on", text(enabler));
        assertTrue(view(R.id.view_rington_picker).isEnabled());
        assertTrue(inGroup(R.id.view_hours_group, R.id.view_group_text).isEnabled());
        assertEquals(R.drawable.indicator_right_active, indicator(R.id.view_hours_group));
    }

    @Test
    public void headersOpenAndCloseTheirLists() {
        saveSettings(true, ALL_DAYS, ALL_HOURS);
        open();
        // Each pair is a header id followed by the id of the list that header toggles.
        int[][] groups = {{R.id.view_days_group, R.id.view_days_childs}, {R.id.view_hours_group, R.id.view_hours_childs}};
        for (int[] group : groups) {
            // A first click opens the list and shows a down arrow; a second click closes it and
            // the right arrow returns.
            view(group[0]).performClick();
            assertEquals(View.VISIBLE, view(group[1]).getVisibility());
            assertEquals(R.drawable.indicator_down_active, indicator(group[0]));

            view(group[0]).performClick();
            assertEquals(View.GONE, view(group[1]).getVisibility());
            assertEquals(R.drawable.indicator_right_active, indicator(group[0]));
        }
    }

    @Test
    public void leavingSavesTheBoxesAndArmsTheNextAlarm() {
        saveSettings(true, ALL_DAYS, ALL_HOURS);
        setClock(15, 10, 20, 0);
        // The boot broadcast arms an alarm, so there is a pending intent for the opening of the
        // screen to cancel.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PendingIntent pending = alarms().peekNextScheduledAlarm().operation;

        open();
        // Opening the screen cancels the pending alarm.
        assertTrue(shadowOf(pending).isCanceled());

        child(R.id.view_days_childs, 3).performClick();   // Wednesday off
        child(R.id.view_hours_childs, 11).performClick(); // 11:00 off
        // Pausing writes all settings back and arms the next alarm; the ringtone is saved as the
        // default notification URI because none was chosen.
        controller.pause();

        SharedPreferences saved = settings();
        assertTrue(saved.getBoolean("IS_ENABLED", false));
        assertEquals(ALL_DAYS & ~(1 << 3), saved.getInt("DAYS_MASK", 0));
        assertEquals(ALL_HOURS & ~(1 << 11), saved.getInt("HOURS_MAsK", 0));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), saved.getString("RINGTONE", null));
        // 11:00 is off, so from 10:20 the next signal is 12:00.
        assertNextAlarm(time(15, 11, 59, 57));
    }
}
