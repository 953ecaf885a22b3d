/*
 * Drives the alarm receiver under Robolectric at fixed UTC clock times and checks what one
 * delivery does. It looks for a toast with the hour, a notification-stream player that ends
 * released, a wake lock held once and then let go, and the next RTC_WAKEUP alarm. Each test writes
 * settings and sets the clock through PipsTestSupport before it delivers the broadcast. setUp
 * registers the sound, sets the volume and installs a player create listener, and tearDown removes
 * that listener.
 */
package com.pritanor.pips;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContextHolder;
import unnamed.SettingsStore;

import static com.pritanor.pips.PipsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pritanor.pips", "unnamed"})
public class OnAlarmReceiverTest {

    /** The players that the receiver made. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The field is static, so it is cleared here so that each test starts with no ringtone
        // set.
        SettingsStore.ringtoneUri = null;
        // Gives the default notification sound 2000 ms of length and no preparation delay, so a
        // shadow player set to it can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Volume 5 keeps notifications audible; the muted test lowers it to 0 after this has run.
        notificationVolume(5);
        // The receiver waits while the sound plays; once it plays, end that wait with an interrupt.
        final Thread receiverThread = Thread.currentThread();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            Thread watcher = new Thread(() -> {
                // Polls every 10 ms for at most 10 s (10_000_000_000 ns); if the player never
                // reaches STARTED, the watcher stops and interrupts nothing.
                long deadline = System.nanoTime() + 10_000_000_000L;
                while (System.nanoTime() < deadline) {
                    // The state is read while holding the AppContextHolder class monitor, so the
                    // check cannot run while another thread holds that monitor.
                    synchronized (AppContextHolder.class) {
                        if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                            receiverThread.interrupt();
                            return;
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            // A daemon thread does not keep the JVM running if it is still polling when the tests
            // end.
            watcher.setDaemon(true);
            watcher.start();
        });
    }

    @After
    public void tearDown() {
        // The create listener is static in ShadowMediaPlayer, so it is removed here to keep it
        // from reaching other tests.
        ShadowMediaPlayer.setCreateListener(null);
    }

    private static void notificationVolume(int volume) {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
    }

    private static void alarmBroadcast() {
        deliver(new Intent(app(), OnAlarmReceiver.class));
    }

    @Test
    public void alarmOnTheHourShowsTimePlaysRingtoneAndRearms() {
        saveSettings(true, ALL_DAYS, ALL_HOURS);
        // 14:59:57 is three seconds before 15:00, which the receiver treats as on the hour: it
        // shows 3:00 PM and rearms for 15:59:57.
        setClock(15, 14, 59, 57);
        alarmBroadcast();

        assertEquals("3:00 PM", shown(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, players.size());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(app(), SettingsStore.ringtoneUri), player.getDataSource());
        assertEquals(AudioManager.STREAM_NOTIFICATION, player.getTheAudioStreamType());
        // END means the player was released after it played.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
        assertNextAlarm(time(15, 15, 59, 57));
    }

    @Test
    public void alarmOutsideTheHourOnlyRearms() {
        saveSettings(true, ALL_DAYS, ALL_HOURS);
        // At 14:30 no hour is due, so nothing is shown or played and the alarm goes to 14:59:57,
        // three seconds before 15:00.
        setClock(15, 14, 30, 0);
        alarmBroadcast();

        assertNull(ShadowToast.getLatestToast());
        assertTrue(players.isEmpty());
        assertNextAlarm(time(15, 14, 59, 57));
    }

    @Test
    public void mutedNotificationsShowTheToastAlone() {
        notificationVolume(0);
        saveSettings(true, ALL_DAYS, ALL_HOURS);
        setClock(15, 14, 59, 57);
        alarmBroadcast();

        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(players.isEmpty());
        // The receiver must still have created a wake lock, or this call would fail on null, and
        // it must not be left held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void switchedOffHourOrDayGivesNoSignal() {
        // 15:00 is off.
        saveSettings(true, ALL_DAYS, ALL_HOURS & ~(1 << 15));
        setClock(15, 14, 59, 57);
        alarmBroadcast();
        // The alarm is rearmed for 15:59:57 even though 15:00 gave no signal.
        assertNextAlarm(time(15, 15, 59, 57));

        // Wednesday (bit 3) is off: no signal at its midnight.
        saveSettings(true, ALL_DAYS & ~(1 << 3), ALL_HOURS);
        // Tuesday the 15th at 23:59:57 is due for midnight, which falls on Wednesday the 16th.
        setClock(15, 23, 59, 57);
        alarmBroadcast();

        // Toasts and players are not reset between the two deliveries, so these checks cover both
        // of them.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(players.isEmpty());
    }
}
