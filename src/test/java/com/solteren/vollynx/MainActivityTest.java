/*
 * Drives MainActivity under Robolectric and checks that its mode buttons, volume bars, lock
 * buttons, menu items and dialogs write the expected values to the stored preferences and the
 * audio manager. The helpers open, select and label build a set-up activity, pass a menu item
 * through the same create, prepare and select calls the framework makes, and read a row's text;
 * prefs, audio and the other helpers come from AppTestBase. Tests seed preferences before building
 * the activity because it reads them while it is set up. Within a test, later assertions depend on
 * every earlier click having run.
 */
package com.solteren.vollynx;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solteren.vollynx.free.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {
    /**
     * Seek bar ids, index-aligned with STREAMS: entry i of each array names a bar and the stream
     * whose maximum that bar must take. Both media bars map to stream 3, and both voice bars map
     * to stream 0.
     */
    static final int[] BARS = {R.id.sb_Ringer, R.id.sb_Media, R.id.sb_Alarm, R.id.sb_Voice, R.id.sb_Headset_m, R.id.sb_Headset_v, R.id.sb_Headset_b};
    static final int[] STREAMS = {2, 3, 4, 0, 3, 0, 6};

    /**
     * setup() runs create, start and resume, so the stored mode has already been applied when the
     * caller gets the activity.
     */
    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A fresh RoboMenu is filled through onCreateOptionsMenu and then onPrepareOptionsMenu before
     * the item is looked up, so the item exists and carries any state the prepare step sets.
     */
    static void select(MainActivity activity, int item) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
        idle();
    }

    /**
     * Returns the row label's text, which takes the form volume/max, such as "5/15" for a media
     * volume of 5.
     */
    static String label(MainActivity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /**
     * Stored mode 1 with a vibrate-profile media volume of 5 must open with vibrate selected,
     * stream 3 at 5 and the ringer in vibrate. This agrees with the back test, which reads 1 after
     * vibrate is chosen.
     */
    @Test
    public void opensOnTheStoredModeWithItsProfilePushed() {
        prefs.edit().putInt("ENV_MODE", 1).putInt("VIBRATE_MEDIA", 5).commit();
        MainActivity activity = open();
        for (int i = 0; i < BARS.length; i++) {
            // Every bar's maximum must equal the maximum of its paired stream.
            assertEquals(audio.getStreamMaxVolume(STREAMS[i]), activity.<SeekBar>findViewById(BARS[i]).getMax());
        }
        assertTrue(activity.findViewById(R.id.ib_Vibrate).isSelected());
        assertFalse(activity.findViewById(R.id.ib_Normal).isSelected());
        assertEquals(5, volume(3));
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("5/15", label(activity, R.id.tv_Media));
        assertEquals("0/7", label(activity, R.id.tv_Alarm));
    }

    /**
     * The media bar is moved to 9 in the normal profile before silent is pressed. NORMAL_MEDIA
     * must then hold 9 while stream 3 holds SILENT_MEDIA's 3, so the outgoing profile is saved
     * before the incoming one is loaded.
     */
    @Test
    public void modeButtonSavesTheProfileLeftAndLoadsTheNext() {
        prefs.edit().putInt("SILENT_MEDIA", 3).commit();
        MainActivity activity = open();
        activity.<SeekBar>findViewById(R.id.sb_Media).setProgress(9);
        activity.findViewById(R.id.ib_Silent).performClick();
        assertEquals(9, prefs.getInt("NORMAL_MEDIA", -1));
        assertEquals(3, volume(3));
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(activity.findViewById(R.id.ib_Silent).isSelected());
        assertEquals(text(R.string.help_silent), lastToast());

        // Stream 4 is changed outside the activity. Pressing single must read the live alarm
        // volume (6) into its bar and hide the media lock and the headset-media row.
        audio.setStreamVolume(4, 6, 0);
        activity.findViewById(R.id.ib_Single).performClick();
        assertEquals(6, activity.<SeekBar>findViewById(R.id.sb_Alarm).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.ib_Media).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_Headset_m).getVisibility());
        assertEquals(text(R.string.help_single), lastToast());
    }

    /**
     * With no headset, the media and voice bars drive streams 3 and 0. Once a wired headset is on,
     * releasing those bars leaves the streams at 8 and 2, and only the headset bars move them, to
     * 6 and 4.
     */
    @Test
    public void barsSetTheirStreamOnReleaseByHeadsetRoute() {
        MainActivity activity = open();
        release(activity.findViewById(R.id.sb_Alarm), 3);
        release(activity.findViewById(R.id.sb_Media), 8);
        release(activity.findViewById(R.id.sb_Voice), 2);
        assertEquals(3, volume(4));
        assertEquals(8, volume(3));
        assertEquals(2, volume(0));
        assertEquals(text(R.string.help_voice), lastToast());

        audio.setWiredHeadsetOn(true);
        release(activity.findViewById(R.id.sb_Media), 4);
        release(activity.findViewById(R.id.sb_Voice), 5);
        assertEquals(8, volume(3));
        assertEquals(2, volume(0));
        release(activity.findViewById(R.id.sb_Headset_m), 6);
        release(activity.findViewById(R.id.sb_Headset_v), 4);
        assertEquals(6, volume(3));
        assertEquals(4, volume(0));
        assertEquals("4/7", label(activity, R.id.tv_Headset_v));
    }

    @Test
    public void ringerBarKeepsItsPerModeRule() {
        MainActivity activity = open();
        SeekBar ringer = activity.findViewById(R.id.sb_Ringer);
        release(ringer, 0);
        assertEquals(1, ringer.getProgress());
        assertEquals(1, volume(2));
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());

        activity.findViewById(R.id.ib_Vibrate).performClick();
        ringer.setProgress(4);
        assertEquals(0, ringer.getProgress());
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        activity.findViewById(R.id.ib_Silent).performClick();
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());

        // Outside silent mode a ringer at 0 means vibrate.
        activity.findViewById(R.id.ib_Single).performClick();
        release(ringer, 0);
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    /**
     * Locking the alarm in the normal profile and then switching to vibrate stores
     * NORMAL_ALARM_LOCK as true and shows the vibrate profile unlocked. Going back to normal
     * restores the lock, and a second press gives the unlock message.
     */
    @Test
    public void lockButtonsAreStoredPerProfile() {
        MainActivity activity = open();
        View lock = activity.findViewById(R.id.ib_Alarm);
        lock.performClick();
        assertTrue(lock.isSelected());
        assertEquals(text(R.string.help_lock), lastToast());
        activity.findViewById(R.id.ib_Vibrate).performClick();
        assertTrue(prefs.getBoolean("NORMAL_ALARM_LOCK", false));
        assertFalse(lock.isSelected());
        activity.findViewById(R.id.ib_Normal).performClick();
        assertTrue(lock.isSelected());
        lock.performClick();
        assertEquals(text(R.string.help_unlock), lastToast());
    }

    /**
     * Row icons toast their help text until the status item turns status messages off. After that
     * the last toast is still the "Off" one, which shows that the media icon raised nothing.
     */
    @Test
    public void rowIconsShowTheirHelpOnlyWhileStatusMessagesAreOn() {
        MainActivity activity = open();
        activity.findViewById(R.id.iv_Alarm).performClick();
        assertEquals(text(R.string.help_alarm), lastToast());
        activity.findViewById(R.id.iv_Headset_b).performClick();
        assertEquals(text(R.string.help_headset_b), lastToast());
        select(activity, R.id.action_status);
        assertEquals(text(R.string.action_status) + " Off", lastToast());
        activity.findViewById(R.id.iv_Media).performClick();
        assertEquals(text(R.string.action_status) + " Off", lastToast());
    }

    /**
     * Each toggle flips its stored default: ENV_SCREEN goes to false and ENV_SCREEN_LOCK to true.
     * Help starts a view intent and rate shows the rating dialog.
     */
    @Test
    public void menuOptionsStoreTheirSettingsAndOpenTheirPages() {
        MainActivity activity = open();
        select(activity, R.id.action_screen);
        assertFalse(prefs.getBoolean("ENV_SCREEN", true));
        select(activity, R.id.action_screen_lock);
        assertTrue(prefs.getBoolean("ENV_SCREEN_LOCK", false));
        assertEquals(text(R.string.action_screen_lock) + " On", lastToast());
        select(activity, R.id.action_help);
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
        select(activity, R.id.action_rate);
        assertEquals(text(R.string.rta_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Turning foreground off and strong lock on both go through a dialog first. The foreground
     * neutral button opens this package's system details page, and the strong-lock negative button
     * leaves its key unset. Only the positive button stores the change.
     */
    @Test
    public void foregroundOffAndStrongLockOnAskFirst() {
        MainActivity activity = open();
        select(activity, R.id.action_foreground);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent info = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + app.getPackageName(), info.getDataString());
        assertFalse(prefs.contains("ENV_FOREGROUND"));
        select(activity, R.id.action_foreground);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("ENV_FOREGROUND", true));

        select(activity, R.id.action_strong_lock);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.contains("ENV_STRONG_LOCK"));
        select(activity, R.id.action_strong_lock);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("ENV_STRONG_LOCK", false));
        assertEquals(text(R.string.action_strong_lock) + " On", lastToast());
    }

    /**
     * Back finishes the activity and stores the mode (1 after vibrate, 3 after single) and the
     * foreground flag. A BootService start is expected after vibrate, and none after single.
     */
    @Test
    public void backStoresTheSettingsAndStartsTheServiceExceptInSingle() {
        MainActivity activity = open();
        activity.findViewById(R.id.ib_Vibrate).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(1, prefs.getInt("ENV_MODE", -1));
        assertTrue(prefs.getBoolean("ENV_FOREGROUND", false));
        assertEquals(BootService.class.getName(), nextService().getComponent().getClassName());

        activity = open();
        activity.findViewById(R.id.ib_Single).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(3, prefs.getInt("ENV_MODE", -1));
        assertNull(nextService());
    }

    /**
     * A widget press sent while the activity is open must reach its buttons, the ringer mode and
     * the chosen profile's media volume: 9 for vibrate and 4 for silent.
     */
    @Test
    public void pollAppliesAWidgetPressMadeWhileTheScreenIsOpen() throws Exception {
        prefs.edit().putInt("VIBRATE_MEDIA", 9).putInt("SILENT_MEDIA", 4).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        send(BootWidget.actionVibrate);
        pass();
        assertTrue(controller.get().findViewById(R.id.ib_Vibrate).isSelected());
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());

        // Night mode is not in configChanges, so the screen is recreated; only the new one's poll may take a press.
        Configuration night = new Configuration(controller.get().getResources().getConfiguration());
        // The normal UI type is kept and night is set to yes, so the new configuration differs
        // from the current one and the activity is recreated.
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(night);
        // Six presses alternate between silent and vibrate, starting with silent. Each must show
        // on controller.get(), the recreated screen.
        for (int press = 0; press < 6; press++) {
            boolean silent = press % 2 == 0;
            send(silent ? BootWidget.actionSilent : BootWidget.actionVibrate);
            pass();
            assertTrue(controller.get().findViewById(silent ? R.id.ib_Silent : R.id.ib_Vibrate).isSelected());
            assertEquals(silent ? RINGER_MODE_SILENT : RINGER_MODE_VIBRATE, audio.getRingerMode());
            assertEquals(silent ? 4 : 9, volume(3));
        }
    }

    /**
     * NORMAL_MEDIA at 12 and safeVolumeState 2 make the next start show the mask and a dialog. The
     * neutral button hides the mask and leaves the state at 1.
     */
    @Test
    public void safeVolumeWarningShowsOverAMaskUntilSkippedOrApplied() throws Exception {
        prefs.edit().putInt("NORMAL_MEDIA", 12).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        View mask = controller.get().findViewById(R.id.fl_mask);
        // The maximum is lowered after create and before start, so the stored 12 is above the
        // stream maximum of 7 when the activity starts.
        shadowOf(audio).setStreamMaxVolume(7);
        BootService.safeVolumeState = 2;
        controller.start();
        assertEquals(View.VISIBLE, mask.getVisibility());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(1, BootService.safeVolumeState);

        BootService.safeVolumeState = 2;
        // The state is set back to 2 and the activity is stopped and restarted. After the positive
        // button the mask stays up, and it is hidden only after the 1500 ms sleep and pass().
        controller.stop().start();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, mask.getVisibility());
        Thread.sleep(1500);
        pass();
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(1, BootService.safeVolumeState);
    }

    /**
     * With install time twelve days back and rate_next_count 10, an open at rate_ui_count 8 shows
     * no prompt and the next open does. The buttons then store 17 (neutral, also zeroing the UI
     * count), 1011 (positive, opening a page for this package id) or 17 (negative).
     */
    @Test
    public void ratingPromptAppearsAfterItsThresholdsAndItsButtonsStoreTheirCounts() {
        // The first three factors multiply as ints to 1,036,800. The long 1000L then makes the
        // product 1,036,800,000 ms a long.
        long twelveDaysAgo = System.currentTimeMillis() - 12 * 24 * 3600 * 1000L;
        prefs.edit().putLong("rate_install_time", twelveDaysAgo).putInt("rate_next_count", 10).putInt("rate_ui_count", 8).commit();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        open();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(17, prefs.getInt("rate_next_count", -1));
        assertEquals(0, prefs.getInt("rate_ui_count", -1));

        prefs.edit().putInt("rate_next_count", 10).putInt("rate_ui_count", 9).commit();
        open();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1011, prefs.getInt("rate_next_count", -1));
        assertTrue(nextActivity().getDataString().endsWith("id=" + app.getPackageName()));

        prefs.edit().putInt("rate_next_count", 10).putInt("rate_ui_count", 9).commit();
        open();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(17, prefs.getInt("rate_next_count", -1));
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
    }
}
