/*
 * Exercises BootService and RingerMonitorThread under Robolectric: the start and stop of the
 * notification and monitor, widget mode presses, outside ringer and volume changes with and
 * without locks, headset routing, the screen-lock restore, the ringer-mode rule, toast spacing and
 * the safe-volume warning. Most tests store a profile in preferences and start the service so that
 * a pass loads it. They then make a change, wait a pass, and check stream volumes, ringer mode,
 * ENV_MODE and the last toast. A few run RingerWatcher inline on a monitor built by hand, so
 * timing and the background thread stay out of the result.
 */
package com.solteren.vollynx;

import static android.media.AudioManager.RINGER_MODE_CHANGED_ACTION;
import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.solteren.vollynx.free.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BootServiceTest extends AppTestBase {
    /**
     * The volume broadcast's action, written out as a literal string.
     */
    static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    @Test
    public void startShowsTheModeNotificationAndRunsTheMonitor() throws Exception {
        // Stream 4 is the alarm stream; its vibrate-profile level 2 must reach the system once the
        // first pass applies ENV_MODE 1.
        prefs.edit().putInt("ENV_MODE", 1).putInt("VIBRATE_ALARM", 2).commit();
        Notification notification = shadowOf(startService()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_vibrate, notification.getSmallIcon().getResId());
        assertEquals(3, notification.actions.length);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, volume(4));
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void noNotificationWhileTheForegroundOptionIsOff() throws Exception {
        prefs.edit().putBoolean("ENV_FOREGROUND", false).commit();
        assertNull(shadowOf(startService()).getLastForegroundNotification());
    }

    @Test
    public void modePressAppliesTheProfileAndAnnouncesIt() throws Exception {
        prefs.edit().putInt("SILENT_ALARM", 1).commit();
        startService();
        // The widget's silent action leads, after one more pass, to ENV_MODE 2, a silent ringer,
        // the silent alarm level 1 on stream 4, a silent notification icon and the silent toast.
        send(BootWidget.actionSilent);
        pass();
        assertEquals(2, prefs.getInt("ENV_MODE", -1));
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(1, volume(4));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20);
        assertEquals(R.drawable.ic_silent, notification.getSmallIcon().getResId());
        assertEquals(text(R.string.str_silent_text), lastToast());
    }

    @Test
    public void outsideRingerChangeSwitchesTheProfileOrIsRevertedUnderStrongLock() throws Exception {
        // Ring level 5 keeps the start profile normal, while the vibrate profile sets alarm 3 and
        // locks its ringer.
        prefs.edit().putInt("NORMAL_RINGER", 5).putInt("VIBRATE_ALARM", 3).putBoolean("VIBRATE_RINGER_LOCK", true).commit();
        startService();
        // Without strong lock, an outside switch to vibrate is followed: ENV_MODE becomes 1 and
        // the vibrate alarm level 3 is applied.
        outside(() -> audio.setRingerMode(RINGER_MODE_VIBRATE), RINGER_MODE_CHANGED_ACTION);
        pass();
        assertEquals(1, prefs.getInt("ENV_MODE", -1));
        assertEquals(3, volume(4));

        // With ENV_STRONG_LOCK on, the locked vibrate ringer wins, so silent from outside is
        // undone and ENV_MODE stays 1.
        prefs.edit().putBoolean("ENV_STRONG_LOCK", true).commit();
        outside(() -> audio.setRingerMode(RINGER_MODE_SILENT), RINGER_MODE_CHANGED_ACTION);
        pass();
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(1, prefs.getInt("ENV_MODE", -1));
        assertEquals(text(R.string.str_lock), lastToast());
    }

    @Test
    public void strongLockRevertsToTheServicesModeNotTheRingerModeLastSeen() {
        prefs.edit().putInt("ENV_MODE", 2).putBoolean("ENV_STRONG_LOCK", true).putBoolean("SILENT_RINGER_LOCK", true).commit();
        // The service is created but never started, and each RingerWatcher runs inline; the first
        // run loads the silent profile.
        RingerMonitorThread monitor = new RingerMonitorThread(Robolectric.buildService(BootService.class).create().get());
        new RingerWatcher(monitor).run();
        // The system last held vibrate, as when it refuses silent; normal set from outside goes back to silent.
        monitor.lastRingerMode = RINGER_MODE_VIBRATE;
        audio.setRingerMode(RINGER_MODE_NORMAL);
        // A resetTime of 0 puts the app's last own change far in the past, so the broadcast counts
        // as an outside change.
        BootWidget.resetTime = 0;
        send(RINGER_MODE_CHANGED_ACTION);
        new RingerWatcher(monitor).run();
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void headsetChangeToastsAndAppliesItsRouteLevels() throws Exception {
        // Headset music 11 and headset voice 6 differ from plain media 4, so each route's level
        // can be told apart.
        prefs.edit().putInt("NORMAL_MEDIA", 4).putInt("NORMAL_HEADSET_M", 11).putInt("NORMAL_HEADSET_V", 6).commit();
        startService();
        assertEquals(4, volume(3));
        // A wired headset moves music to 11 and the voice call stream (0) to 6. Unplugging it
        // returns music to 4, and A2DP alone takes music back to 11.
        audio.setWiredHeadsetOn(true);
        pass();
        assertEquals(11, volume(3));
        assertEquals(6, volume(0));
        assertEquals(text(R.string.str_wired_text) + " On", lastToast());

        audio.setWiredHeadsetOn(false);
        pass();
        assertEquals(4, volume(3));
        audio.setBluetoothA2dpOn(true);
        pass();
        assertEquals(11, volume(3));
        assertEquals(text(R.string.str_a2dp_text) + " On", lastToast());
    }

    @Test
    public void lockedBarIsPutBackAfterAnOutsideVolumeChange() throws Exception {
        prefs.edit().putInt("NORMAL_ALARM", 5).putBoolean("NORMAL_ALARM_LOCK", true).commit();
        startService();
        // The locked alarm level 5 is put back after an outside set to 2, and the lock toast is
        // shown.
        outside(() -> audio.setStreamVolume(4, 2, 0), VOLUME_CHANGED);
        pass();
        assertEquals(5, volume(4));
        assertEquals(text(R.string.str_lock), lastToast());
    }

    @Test
    public void screenLockRestoresTheStartLevelsOnlyWhileTheScreenIsOff() throws Exception {
        // Music is 6 before the service starts. With the screen on, an outside change to 1 stays.
        // After screen off, a change to 2 is undone to 6, the pre-start level, rather than the
        // stored 9.
        audio.setStreamVolume(3, 6, 0);
        prefs.edit().putBoolean("ENV_SCREEN_LOCK", true).putInt("NORMAL_MEDIA", 9).commit();
        startService();
        outside(() -> audio.setStreamVolume(3, 1, 0), VOLUME_CHANGED);
        pass();
        assertEquals(1, volume(3));

        send(Intent.ACTION_SCREEN_OFF);
        outside(() -> audio.setStreamVolume(3, 2, 0), VOLUME_CHANGED);
        pass();
        assertEquals(6, volume(3));
    }

    @Test
    public void stopRemovesTheNotificationAndEndsTheMonitor() throws Exception {
        BootService running = startService();
        // Destroying the service must clear running, stop the foreground, and unregister
        // ScreenStateReceiver. The 100 ms wait gives the interrupted monitor time to leave its
        // loop.
        service.destroy();
        assertFalse(BootService.running);
        assertTrue(shadowOf(running).isForegroundStopped());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof ScreenStateReceiver));
        Thread.sleep(100);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RingerMonitorThread));
    }

    @Test
    public void ringerModeRuleGivesTheProfilesModeInBothOrders() {
        RingerMonitorThread monitor = new RingerMonitorThread(Robolectric.buildService(BootService.class).create().get());
        // At ring level 0 the mode argument picks the mode: 1 gives vibrate and any other value
        // gives silent. So RINGER_MODE_SILENT (0) also gives silent.
        monitor.ringerLevel = 0;
        monitor.applyLockMode(1);
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        monitor.applyLockMode(2);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        monitor.applyLockMode(RINGER_MODE_SILENT);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(-1, monitor.getRingerModeToRestore(2));
        // Any positive ring level means normal, whatever mode is passed, so RINGER_MODE_NORMAL (2)
        // yields normal.
        monitor.ringerLevel = 3;
        assertEquals(RINGER_MODE_NORMAL, monitor.getRingerModeToRestore(RINGER_MODE_NORMAL));
        monitor.applyLockMode(0);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void lockToastsComeAtMostOncePerTwoSeconds() {
        prefs.edit().putBoolean("ENV_STRONG_LOCK", true).putInt("NORMAL_RINGER", 4).putBoolean("NORMAL_RINGER_LOCK", true).commit();
        RingerMonitorThread monitor = new RingerMonitorThread(Robolectric.buildService(BootService.class).create().get());
        new RingerWatcher(monitor).run();
        int[] toasts = new int[3];
        // Each round sets silent from outside and expects normal back. Rounds one and two fall
        // within two seconds and give one toast; moving lastLockTime back 2001 ms lets round three
        // add a second toast.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                monitor.lastLockTime -= 2001;
            }
            audio.setRingerMode(RINGER_MODE_SILENT);
            BootWidget.resetTime = 0;
            send(RINGER_MODE_CHANGED_ACTION);
            new RingerWatcher(monitor).run();
            assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
            toasts[i] = ShadowToast.shownToastCount();
        }
        assertEquals(1, toasts[0]);
        assertEquals(1, toasts[1]);
        assertEquals(2, toasts[2]);
    }

    @Test
    public void refusedMusicLevelOpensTheSafeVolumeWarningOnlyWhenNoneIsPending() {
        RingerMonitorThread monitor = new RingerMonitorThread(Robolectric.buildService(BootService.class).create().get());
        // Capping music at 7 makes a request for 12 read back lower, which is how a refused level
        // shows.
        shadowOf(audio).setStreamMaxVolume(7);
        // With warn false, a refused level leaves safeVolumeState at 0 and opens nothing.
        monitor.setStreamVolume(3, 12, 0, false);
        assertEquals(0, BootService.safeVolumeState);
        monitor.setStreamVolume(3, 12, 0, true);
        assertEquals(2, BootService.safeVolumeState);
        Intent screen = nextActivity();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Any nonzero state counts as pending, so no further activity starts.
        BootService.safeVolumeState = 1;
        monitor.setStreamVolume(3, 12, 0, true);
        assertNull(nextActivity());
    }
}
