/*
 * Sends the boot broadcast with fixed settings and clock, then checks which RTC_WAKEUP alarm the
 * app arms, if any. The expected alarm is three seconds before the next enabled hour on an enabled
 * day. No alarm is expected when the signal is off or when either mask is empty.
 */
package com.pritanor.pips;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.pritanor.pips.PipsTestSupport.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pritanor.pips", "unnamed"})
public class OnBootReceiverTest {

    @Test
    public void bootArmsTheNextHour() {
        saveSettings(true, ALL_DAYS, ALL_HOURS);
        // At 10:20 the next hour is 11:00, so the alarm is armed at 10:59:57.
        setClock(15, 10, 20, 0);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNextAlarm(time(15, 10, 59, 57));
    }

    @Test
    public void bootSkipsDisabledHoursAndDays() {
        // Only 9:00 is on: from Tuesday evening the next one is Wednesday morning.
        saveSettings(true, ALL_DAYS, 1 << 9);
        setClock(15, 20, 0, 0);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNextAlarm(time(16, 8, 59, 57));

        // Weekdays only: from Friday evening the weekend is skipped to Monday.
        saveSettings(true, 0b0111110, 1 << 9);
        // Friday the 18th at 20:00; the mask 0b0111110 sets bits 1 to 5, Monday to Friday, so
        // Saturday and Sunday are passed over.
        setClock(18, 20, 0, 0);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNextAlarm(time(21, 8, 59, 57));

        // 9:00 and 21:00 on weekdays: from Saturday morning the next one is Monday 9:00.
        saveSettings(true, 0b0111110, 1 << 9 | 1 << 21);
        // Saturday's 21:00 is skipped because Saturday is off, so the next signal is Monday's
        // 9:00.
        setClock(19, 10, 20, 0);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNextAlarm(time(21, 8, 59, 57));
    }

    @Test
    public void bootArmsNothingWhenOffOrWithoutHoursOrDays() {
        setClock(15, 10, 20, 0);
        saveSettings(false, ALL_DAYS, ALL_HOURS);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        saveSettings(true, ALL_DAYS, 0);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        saveSettings(true, 0, ALL_HOURS);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Checked once after all three deliveries, so none of the three may leave an alarm
        // scheduled.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
