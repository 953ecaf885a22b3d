/*
 * Settings screen for the hourly alarm, with an on/off switch, a ringtone picker and two
 * collapsible groups of check boxes, one for weekdays and one for the 24 hours. onCreate loads
 * SettingsStore and fills the boxes from its masks. Clicks only change the views, except for the
 * switch and the ringtone choice, which update SettingsStore at once. onStart cancels any pending
 * alarm, and onPause folds every box back into the masks, commits them to preferences and arms the
 * next alarm from the result.
 */
package com.pritanor.pips;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import unnamed.AlarmScheduler;
import unnamed.CalendarUtils;
import unnamed.SettingsStore;

public class SettingsActivity extends Activity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {


    /**
     * Mirrors SettingsStore.alarmEnabled onto the views. Disabled views stop taking clicks, so
     * while the alarm is off the groups cannot be expanded, and they are collapsed here.
     */
    private void refreshEnabledState() {

        if (SettingsStore.alarmEnabled) {

            // If the box's state differs, this fires onCheckedChanged, which stores the same value
            // and calls back here once; the second setChecked changes nothing, so the recursion
            // stops.
            enabledCheckBox.setChecked(true);
            enabledCheckBox.setText(R.string.enabledText);

            ringtoneText.setEnabled(true);
            daysGroup.setEnabled(true);
            hoursGroup.setEnabled(true);

            daysIndicator.setImageResource(R.drawable.indicator_right_active);
            hoursIndicator.setImageResource(R.drawable.indicator_right_active);

            daysLabel.setEnabled(true);
            hoursLabel.setEnabled(true);

        } else {
            enabledCheckBox.setChecked(false);
            enabledCheckBox.setText(R.string.disabledText);

            ringtoneText.setEnabled(false);
            daysGroup.setEnabled(false);
            hoursGroup.setEnabled(false);

            daysIndicator.setImageResource(R.drawable.indicator_right_passive);
            hoursIndicator.setImageResource(R.drawable.indicator_right_passive);

            daysLabel.setEnabled(false);
            hoursLabel.setEnabled(false);

            // Collapse the groups
            daysChildren.setVisibility(View.GONE);
            hoursChildren.setVisibility(View.GONE);
        }
    }


    private void updateRingtoneText() {
        // getRingtone returns null for a URI it cannot resolve, and that case is shown as no
        // ringtone.
        Ringtone ringtone = RingtoneManager.getRingtone(this, SettingsStore.ringtoneUri);
        if (ringtone == null) {
            ringtoneText.setText(R.string.ringtoneNoneText);
        } else {
            ringtoneTitle = ringtone.getTitle(this);
            ringtoneText.setText(R.string.ringtoneText);
            ringtoneText.append(" ");
            ringtoneText.append(ringtoneTitle);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The ringtone view's id doubles as the request code, matching the startActivityForResult
        // call in onClick.
        if (requestCode == R.id.view_rington_picker) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null pick falls back to the default notification sound, so ringtoneUri stays
                // non-null when onPause saves it.
                if (uri == null) {
                    SettingsStore.ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    SettingsStore.ringtoneUri = uri;
                }
                updateRingtoneText();
            }
        }
    }


    // UI controls
    private CheckBox enabledCheckBox;
    private TextView ringtoneText;

    private View daysGroup;
    private View hoursGroup;

    private ImageView daysIndicator;
    private ImageView hoursIndicator;

    private TextView daysLabel;
    private TextView hoursLabel;

    private LinearLayout daysChildren;
    private LinearLayout hoursChildren;

    // Data statements for some expensive objects.
    private String ringtoneTitle;
    /**
     * Reused in onCreate, first for the locale's first weekday and then as a clock for formatting
     * the hour labels.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Maps a day check box position to a Sunday-based day id, rotated so that position 0 is the
     * locale's first weekday.
     */
    private final int[] dayOrder = new int[7];


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Only the switch is registered with this listener; the day and hour boxes are read back
        // in onPause.
        if (compoundButton == enabledCheckBox) {

            SettingsStore.alarmEnabled = isChecked;

            refreshEnabledState();

        }
    }


    @Override
    public void onClick(View v) {

        if (v == ringtoneText) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SettingsStore.ringtoneUri);
            // Silent is not offered as a choice, and both notification and alarm sounds are
            // listed.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
            startActivityForResult(intent, R.id.view_rington_picker);
        } else {

            if (v == daysGroup) {

                // Toggles the group open or shut and turns its arrow down or right to match.
                if (View.GONE == daysChildren.getVisibility()) {
                    daysChildren.setVisibility(View.VISIBLE);
                    daysIndicator.setImageResource(R.drawable.indicator_down_active);
                } else {
                    daysChildren.setVisibility(View.GONE);
                    daysIndicator.setImageResource(R.drawable.indicator_right_active);
                }

            } else {

                if (v == hoursGroup) {

                    if (View.GONE == hoursChildren.getVisibility()) {
                        hoursChildren.setVisibility(View.VISIBLE);
                        hoursIndicator.setImageResource(R.drawable.indicator_down_active);
                    } else {
                        hoursChildren.setVisibility(View.GONE);
                        hoursIndicator.setImageResource(R.drawable.indicator_right_active);
                    }

                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must hold a check box at each position the loops below read, 0 to 6 under the
        // days container and 0 to 23 under the hours container.
        setContentView(R.layout.settings_layout);

        enabledCheckBox = findViewById(R.id.view_enabler);
        ringtoneText = findViewById(R.id.view_rington_picker);

        daysGroup = findViewById(R.id.view_days_group);
        hoursGroup = findViewById(R.id.view_hours_group);

        daysIndicator = daysGroup.findViewById(R.id.view_group_indicator);
        hoursIndicator = hoursGroup.findViewById(R.id.view_group_indicator);

        daysLabel = daysGroup.findViewById(R.id.view_group_text);
        hoursLabel = hoursGroup.findViewById(R.id.view_group_text);

        daysChildren = findViewById(R.id.view_days_childs);
        hoursChildren = findViewById(R.id.view_hours_childs);

        // Listeners are attached before refreshEnabledState runs, so its setChecked can already
        // reach onCheckedChanged.
        enabledCheckBox.setOnCheckedChangeListener(this);

        ringtoneText.setOnClickListener(this);
        daysGroup.setOnClickListener(this);
        hoursGroup.setOnClickListener(this);

        // Load the settings in case the app is not running.
        SettingsStore.loadSettings(getApplicationContext());

        // The scheduler requires a context, do initialization here.
        AlarmScheduler.init(getApplicationContext());

        refreshEnabledState();
        updateRingtoneText();

        // Example: with Monday first, toDayId gives 1, the two copies below produce dayOrder
        // {1,2,3,4,5,6,0}, and box 0 is labelled Monday.
        int firstDayOfWeekId = CalendarUtils.toDayId(calendar.getFirstDayOfWeek()); // 0..6

        System.arraycopy(CalendarUtils.orderedDayIds, firstDayOfWeekId, dayOrder, 0, 7 - firstDayOfWeekId);
        System.arraycopy(CalendarUtils.orderedDayIds, 0, dayOrder, 7 - firstDayOfWeekId, firstDayOfWeekId);

        daysLabel.setText(R.string.daysText);
        for (int position : CalendarUtils.orderedDayIds) {
            CheckBox dayCheckBox = (CheckBox) daysChildren.getChildAt(position);
            // orderedDays turns the day id back into the Calendar constant that getDayOfWeekString
            // expects.
            dayCheckBox.setText(DateUtils.getDayOfWeekString(CalendarUtils.orderedDays[dayOrder[position]], DateUtils.LENGTH_LONG));
            dayCheckBox.setChecked(SettingsStore.isDayEnabled(dayOrder[position]));
        }

        // Zeroing the minutes and smaller fields makes each label an exact hour, since the loop
        // changes only HOUR_OF_DAY.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);

        hoursLabel.setText(R.string.hoursText);
        for (int hourId : CalendarUtils.orderedHourIds) {
            CheckBox hourCheckBox = (CheckBox) hoursChildren.getChildAt(hourId);
            calendar.set(Calendar.HOUR_OF_DAY, hourId);
            hourCheckBox.setText(DateUtils.formatDateTime(this, calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT));
            hourCheckBox.setChecked(SettingsStore.isHourEnabled(hourId));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Reads the box rather than the field, so the saved flag matches what is shown.
        SettingsStore.alarmEnabled = enabledCheckBox.isChecked();

        for (int position : CalendarUtils.orderedDayIds) {
            CheckBox dayCheckBox = (CheckBox) daysChildren.getChildAt(position);
            int day = dayOrder[position];
            if (dayCheckBox.isChecked()) {
                // Each box sets or clears only its own bit; for example, Monday, day 1, is bit
                // 0x2. Bits outside the boxes keep their value.
                SettingsStore.daysMask = SettingsStore.daysMask | (1 << day);
            } else {
                SettingsStore.daysMask = SettingsStore.daysMask & (~(1 << day));
            }
        }

        for (int hourId : CalendarUtils.orderedHourIds) {
            CheckBox hourCheckBox = (CheckBox) hoursChildren.getChildAt(hourId);
            if (hourCheckBox.isChecked()) {
                SettingsStore.hoursMask = SettingsStore.hoursMask | (1 << hourId);
            } else {
                SettingsStore.hoursMask = SettingsStore.hoursMask & (~(1 << hourId));
            }
        }

        // Commit the settings.
        SharedPreferences.Editor editor = SettingsStore.preferences.edit();
        // These keys must match, with their exact spelling, the keys that
        // SettingsStore.loadSettings reads.
        editor.putBoolean("IS_ENABLED", SettingsStore.alarmEnabled);
        editor.putInt("DAYS_MASK", SettingsStore.daysMask);
        editor.putInt("HOURS_MAsK", SettingsStore.hoursMask);
        editor.putString("RINGTONE", SettingsStore.ringtoneUri.toString());
        // commit writes synchronously and returns false on failure, which becomes an exception
        // here.
        if (!editor.commit()) {
            throw new IllegalStateException("Settings.store: Can't store settings");
        }

        // Reset the alarm according to the new settings
        AlarmScheduler.scheduleNextAlarm();
    }

    @Override
    protected void onStart() {
        // Pairs with onPause: no alarm is pending while the screen is shown, and onPause arms one
        // from the edited settings.
        super.onStart();

        // Clear the current alarm. Will be scheduled by the user settings.
        AlarmScheduler.cancelAlarm();
    }
}
