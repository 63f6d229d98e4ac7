/*
 * Exercises BootWidget's broadcasts on Robolectric's widget host. Covered are queued presses and
 * their icons, a repeated press opening the screen, presses with the service stopped, the single
 * mode, starts on boot and package replace, a placed widget drawn in the current mode, and the 300
 * ms window that separates own audio changes from outside ones. Drawn icons are checked by the
 * resource id each ImageView's drawable came from.
 */
package com.solteren.vollynx;

import static android.media.AudioManager.RINGER_MODE_CHANGED_ACTION;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.solteren.vollynx.free.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Installs the WidgetHost shadow below for every test in this class.
 */
@Config(shadows = BootWidgetTest.WidgetHost.class)
public class BootWidgetTest extends AppTestBase {
    /** Robolectric's widget host lacks the update by provider that the widget uses: it updates each placed widget. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the provider's placed widget ids and sends the views to each through the
            // id-based update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    int place() {
        // Returns the id of a new widget rendered from the boot_widget layout.
        return widgets.createWidget(BootWidget.class, R.layout.boot_widget);
    }

    int drawn(int widget, int button) {
        ImageView view = widgets.getViewFor(widget).findViewById(button);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pressIsQueuedAndDrawnAndASecondPressOpensTheScreen() {
        // The service is only created, not started. The first vibrate press is queued as
        // pendingMode and drawn orange; a second press of the same mode opens MainActivity.
        Robolectric.buildService(BootService.class).create();
        int widget = place();
        send(BootWidget.actionVibrate);
        assertEquals(RINGER_MODE_VIBRATE, BootWidget.pendingMode);
        assertEquals(R.drawable.ic_vibrate_orange, drawn(widget, R.id.ib_Widget_Vibrate));
        assertEquals(R.drawable.ic_normal, drawn(widget, R.id.ib_Widget_Normal));
        assertNull(nextActivity());
        send(BootWidget.actionVibrate);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void pressFromSingleWithTheServiceStoppedStoresTheModeAndStartsIt() {
        // From single with no service running, a normal press stores mode 0 and starts
        // BootService.
        prefs.edit().putInt("ENV_MODE", 3).commit();
        send(BootWidget.actionNormal);
        assertEquals(0, prefs.getInt("ENV_MODE", -1));
        assertEquals(BootService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void singleStoresModeThreeAndOpensTheScreenOnEveryPress() {
        int widget = place();
        send(BootWidget.actionSingle);
        assertEquals(3, prefs.getInt("ENV_MODE", -1));
        assertEquals(R.drawable.ic_single_orange, drawn(widget, R.id.ib_Widget_Single));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        send(BootWidget.actionSingle);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceUnlessTheModeIsSingle() {
        // Boot with no stored mode starts the service. With mode 3 stored, a package replace
        // starts none but still draws single as selected.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BootService.class.getName(), nextService().getComponent().getClassName());

        prefs.edit().putInt("ENV_MODE", 3).commit();
        int widget = place();
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull(nextService());
        assertEquals(R.drawable.ic_single_orange, drawn(widget, R.id.ib_Widget_Single));
    }

    @Test
    public void placedWidgetIsBoundAndDrawnInTheCurrentMode() throws Exception {
        // After a pass the placed widget shows silent. Clicking its normal button then redraws
        // normal orange, so the buttons carry working click intents.
        prefs.edit().putInt("ENV_MODE", 2).commit();
        startService();
        int widget = place();
        pass();
        assertEquals(R.drawable.ic_silent_orange, drawn(widget, R.id.ib_Widget_Silent));
        widgets.getViewFor(widget).findViewById(R.id.ib_Widget_Normal).performClick();
        idle();
        assertEquals(R.drawable.ic_normal_orange, drawn(widget, R.id.ib_Widget_Normal));
    }

    @Test
    public void outsideChangesAreStampedOnlyPastThreeHundredMilliseconds() {
        // Right after resetTimestamps, both broadcasts fall inside the 300 ms window and leave the
        // stamps at 0. Moving resetTime back 301 ms puts them outside, so both stamps are set.
        BootWidget.resetTimestamps();
        send(RINGER_MODE_CHANGED_ACTION);
        send("android.media.VOLUME_CHANGED_ACTION");
        assertEquals(0, BootWidget.ringerChangeTime);
        assertEquals(0, BootWidget.volumeChangeTime);
        BootWidget.resetTime -= 301;
        send(RINGER_MODE_CHANGED_ACTION);
        send("android.media.VOLUME_CHANGED_ACTION");
        assertNotEquals(0, BootWidget.ringerChangeTime);
        assertNotEquals(0, BootWidget.volumeChangeTime);

        // Right after the screen set silent, the system's move to vibrate is undone.
        BootWidget.lastRingerModeTime = System.currentTimeMillis();
        audio.setRingerMode(RINGER_MODE_VIBRATE);
        send(RINGER_MODE_CHANGED_ACTION);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
