/*
 * Base for the app's Robolectric tests. Before each test it puts the static fields of BootService
 * and BootWidget back to idle values. After each test it interrupts any monitor or poll thread
 * still alive. Subclasses use its helpers to start the service, wait for posted passes, send
 * broadcasts, fake outside changes, and read toasts and started intents.
 */
package com.solteren.vollynx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.solteren.vollynx.free.R;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: the app's static state is cleared and its threads are ended around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    ServiceController<BootService> service;

    @Before
    public void clearStaticState() throws Exception {
        // Statics outlive a test within one JVM, so a running flag or queued press left by one
        // test would otherwise reach the next.
        BootService.running = false;
        BootService.suspended = false;
        BootService.safeVolumeState = 0;
        BootService.prefs = null;
        BootService.prefsEditor = null;
        setStatic(BootService.class, "notificationManager", null);
        setStatic(BootService.class, "notificationBuilder", null);
        BootWidget.pendingMode = -1;
        BootWidget.widgetDrawn = 0;
        BootWidget.resetTime = BootWidget.ringerChangeTime = BootWidget.volumeChangeTime = BootWidget.lastRingerModeTime = 0;
        // These press stamps are private, so setStatic sets them by reflection, and 0L is unboxed
        // into each long field.
        for (String field : new String[] {"normalPressTime", "vibratePressTime", "silentPressTime"}) {
            setStatic(BootWidget.class, field, 0L);
        }
    }

    @After
    public void endAppThreads() {
        // The tests hold no references to these threads, so they are found by type among all live
        // threads; an interrupt ends either thread's sleep loop.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RingerMonitorThread || thread instanceof StatusPollThread) {
                thread.interrupt();
            }
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the service's monitor and the screen's poll, each posted about every 500 ms, run. */
    static void pass() throws InterruptedException {
        // One second spans about two 500 ms posts, and idle then runs what they queued on the main
        // looper.
        Thread.sleep(1000);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service as Android does and lets its first monitor pass load the profile. */
    BootService startService() throws InterruptedException {
        service = Robolectric.buildService(BootService.class).create().startCommand(0, 1);
        pass();
        return service.get();
    }

    /** A change made by another app, past the 300 ms in which the app's own changes are ignored. */
    void outside(Runnable change, String action) throws InterruptedException {
        // The sleep comes before the change, so the broadcast falls outside the window opened by
        // the app's last own change.
        Thread.sleep(350);
        change.run();
        send(action);
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    int volume(int stream) {
        return audio.getStreamVolume(stream);
    }

    String text(int res) {
        return app.getString(res);
    }

    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the custom toast layout's toast_message view, or returns null when no toast has
        // been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    Intent nextActivity() {
        // Each call takes one intent off the queue, so repeated calls step through the started
        // activities and end at null.
        return shadowOf(app).getNextStartedActivity();
    }

    Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    static void release(SeekBar bar, int progress) {
        // setProgress fires only onProgressChanged, so the stop callback is called by hand to run
        // the listener's release path.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
