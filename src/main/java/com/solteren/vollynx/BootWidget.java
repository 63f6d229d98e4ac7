/*
 * Home-screen widget provider whose four buttons broadcast custom actions back to this receiver. A
 * mode press stores a static pendingMode for the running service's watcher and redraws the widget
 * with that button lit. A second press of the same button within one second opens the main screen.
 * The single button stores mode 3 and opens the main screen directly. Boot and package-replace
 * broadcasts start the service, and ringer or volume broadcasts are time-stamped unless they
 * arrive within 300 ms of a widget press.
 */
package com.solteren.vollynx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.solteren.vollynx.free.R;

public class BootWidget extends AppWidgetProvider {
	/**
	 * Set to 1 by every updateWidget call; the watcher redraws on idle passes only while this is
	 * still 0.
	 */
	public static int widgetDrawn = 0;

	// Timestamps of widget presses and system ringer / volume events
	public static long resetTime = 0L;
	/**
	 * Both change times start at resetTime's initial 0, and resetTimestamps zeroes them again on
	 * each widget press.
	 */
	public static long volumeChangeTime = resetTime;
	public static long ringerChangeTime = resetTime;
	public static long lastRingerModeTime = resetTime;

	// The list of custom intent actions (used by Intents and BroadcastReceivers)
	public static String actionNormal = "com.solteren.vollynx.RINGER_NORMAL";
	public static String actionVibrate = "com.solteren.vollynx.RINGER_VIBRATE";
	public static String actionSilent = "com.solteren.vollynx.RINGER_SILENT";
	public static String actionSingle = "com.solteren.vollynx.RINGER_SINGLE";

	// Pending mode request picked up by RingerWatcher
	public static int pendingMode = -1;

	// Double-click threshold (milliseconds)
	private static final long QUICK_TURN_THRESHOLD = 1000L;

	// States to support double click detection
	private static long normalPressTime = 0;
	private static long vibratePressTime = 0;
	private static long silentPressTime = 0;

	/**
	 * The indices match the AudioManager ringer constants (RINGER_MODE_SILENT 0, VIBRATE 1, NORMAL
	 * 2), so the watcher can pass ringer modes straight to updateWidget; -1 lights the single
	 * button.
	 */
	public static int toWidgetIndex(int service) {
		switch (service) {
		case 0:
			return 2;
		case 1:
			return 1;
		case 2:
			return 0;
		default:
			return -1;
		}
	}
	
	/**
	 * Records now as the latest widget press, so ringer and volume broadcasts in the next 300 ms
	 * are not stamped; zeroing the change times drops earlier ones.
	 */
	public static void resetTimestamps() {
		resetTime = System.currentTimeMillis();
		ringerChangeTime = 0;
		volumeChangeTime = 0;
	}
	
	// Opens the main UI
	private void openMainActivity(Context context) {
		Intent mainActivity = new Intent(context, MainActivity.class);
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainActivity);
	}

	/**
	 * Every call rebinds all four click intents before drawing, because these views replace the
	 * widget's layout; exactly one button is drawn orange.
	 */
	public static void updateWidget(Context context, int ringerMode) {
		widgetDrawn = 1;
		try {
			// Get the widget views
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.boot_widget);
			bindClickIntents(context, views);

			switch (ringerMode) {
			case 0:
				views.setImageViewResource(R.id.ib_Widget_Normal, R.drawable.ic_normal);
				views.setImageViewResource(R.id.ib_Widget_Vibrate, R.drawable.ic_vibrate);
				views.setImageViewResource(R.id.ib_Widget_Silent, R.drawable.ic_silent_orange);
				views.setImageViewResource(R.id.ib_Widget_Single, R.drawable.ic_single);
				break;

			case 1:
				views.setImageViewResource(R.id.ib_Widget_Normal, R.drawable.ic_normal);
				views.setImageViewResource(R.id.ib_Widget_Vibrate, R.drawable.ic_vibrate_orange);
				views.setImageViewResource(R.id.ib_Widget_Silent, R.drawable.ic_silent);
				views.setImageViewResource(R.id.ib_Widget_Single, R.drawable.ic_single);
				break;

			case 2:
				views.setImageViewResource(R.id.ib_Widget_Normal, R.drawable.ic_normal_orange);
				views.setImageViewResource(R.id.ib_Widget_Vibrate, R.drawable.ic_vibrate);
				views.setImageViewResource(R.id.ib_Widget_Silent, R.drawable.ic_silent);
				views.setImageViewResource(R.id.ib_Widget_Single, R.drawable.ic_single);
				break;
			case -1:
			default:
				views.setImageViewResource(R.id.ib_Widget_Normal, R.drawable.ic_normal);
				views.setImageViewResource(R.id.ib_Widget_Vibrate, R.drawable.ic_vibrate);
				views.setImageViewResource(R.id.ib_Widget_Silent, R.drawable.ic_silent);
				views.setImageViewResource(R.id.ib_Widget_Single, R.drawable.ic_single_orange);
				break;
			}

			ComponentName thisWidget;

			thisWidget = new ComponentName(context, BootWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Updating by ComponentName applies the views to every instance of this widget.
			manager.updateAppWidget(thisWidget, views);
			
		} catch (Exception e) {
			Log.d("Exception", "Exception");
		}
	}
	
	public static void bindClickIntents(Context context, RemoteViews views) {
		Intent clicked = new Intent(actionNormal);
		PendingIntent button = PendingIntent.getBroadcast(context, 0, clicked, 0);
		views.setOnClickPendingIntent(R.id.ib_Widget_Normal, button);
		
		clicked = new Intent(actionVibrate);
		button = PendingIntent.getBroadcast(context, 0, clicked, 0);
		views.setOnClickPendingIntent(R.id.ib_Widget_Vibrate, button);
		
		clicked = new Intent(actionSilent);
		button = PendingIntent.getBroadcast(context, 0, clicked, 0);
		views.setOnClickPendingIntent(R.id.ib_Widget_Silent, button);
		
		clicked = new Intent(actionSingle);
		button = PendingIntent.getBroadcast(context, 0, clicked, 0);
		views.setOnClickPendingIntent(R.id.ib_Widget_Single, button);
	}
	
	/**
	 * Inverse of toWidgetIndex: widget index 0 gives mode 2, 1 gives 1, 2 gives 0, and anything
	 * else gives 3.
	 */
	public static int toPrefMode(int widgetAction) {
		switch (widgetAction) {
		case 0:
			return 2;
		case 1:
			return 1;
		case 2:
			return 0;
		default:
			return 3;
		}
	}

	// Starts the service or refreshes the widget while the service is not running
	public void applyWidgetMode(Context context, int pendingMode) {
		// Does nothing while the service is running or suspended; a running service picks up
		// pendingMode through its watcher instead.
		if (!BootService.running && !BootService.suspended) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			int ringerMode = prefs.getInt("ENV_MODE", 0);
			
			// pendingMode -1 comes from boot or package replace. A stored mode other than 3 starts
			// the service, while mode 3 only redraws the widget with the single button lit.
			if (pendingMode == -1) {
				if (ringerMode != 3) {
					context.startService(new Intent(context, BootService.class));
				} else {
					updateWidget(context, toWidgetIndex(ringerMode));
				}
			} else {
				// A button press starts the service only from stored mode 3, after storing the
				// translated mode; for example, pressing vibrate (1) stores 1 and then starts it.
				// From any other stored mode, with the service stopped, nothing starts.
				if (ringerMode == 3) {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putInt("ENV_MODE", toPrefMode(pendingMode));
					prefsEditor.commit();
					
					context.startService(new Intent(context, BootService.class));
				}
			}
		}
	}
	
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		AudioManager audioManager;
		
		String action = intent.getAction();
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			
			applyWidgetMode(context, -1);
			
		} else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
			
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            
            // A ringer change within 300 ms of lastRingerModeTime refreshes that time and forces
            // silent mode unless the ringer is already silent, which ends the handling.
            if (System.currentTimeMillis() - lastRingerModeTime < 300) {
            	lastRingerModeTime = System.currentTimeMillis();
            	if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            		return;
            	}
            }
			
            // Ringer changes within 300 ms of a widget press are not recorded in ringerChangeTime.
            if (System.currentTimeMillis() - resetTime > 300) {
				ringerChangeTime = System.currentTimeMillis();
			}
			
		} else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
			
			// The volume action is not a public constant, so it is matched by its literal string;
			// the same 300 ms rule applies.
			if (System.currentTimeMillis() - resetTime > 300) {
				volumeChangeTime = System.currentTimeMillis();
			}
			
		} else if (actionNormal.equals(action)) {
			
			resetTimestamps();
			// 2 is the widget index for normal and equals RINGER_MODE_NORMAL, which the watcher
			// applies directly.
			pendingMode = 2;
			
			applyWidgetMode(context, pendingMode);
			updateWidget(context, pendingMode);
			
			// A second press within 1000 ms opens the main screen; presses at 5000 and 5600 ms
			// differ by 600, so it opens. The time is stored after the check, so a third quick
			// press opens it again.
			if (System.currentTimeMillis() - normalPressTime < QUICK_TURN_THRESHOLD)
				openMainActivity(context);
			
			normalPressTime = System.currentTimeMillis();
			
		} else if (actionVibrate.equals(action)) {
			
			resetTimestamps();
			pendingMode = 1;
			
			applyWidgetMode(context, pendingMode);
			updateWidget(context, pendingMode);
			
			if (System.currentTimeMillis() - vibratePressTime < QUICK_TURN_THRESHOLD)
				openMainActivity(context);
			
			vibratePressTime = System.currentTimeMillis();
			
		} else if (actionSilent.equals(action)) {
			
			resetTimestamps();
			pendingMode = 0;
			
			applyWidgetMode(context, pendingMode);
			updateWidget(context, pendingMode);

			if (System.currentTimeMillis() - silentPressTime < QUICK_TURN_THRESHOLD)
				openMainActivity(context);
			
			silentPressTime = System.currentTimeMillis();
			
		} else if (actionSingle.equals(action)) {
			
			// Clearing pendingMode drops any request the watcher has not yet consumed, and storing
			// mode 3 lets a later button press restart a stopped service through applyWidgetMode.
			resetTimestamps();
			pendingMode = -1;
			
			updateWidget(context, -1);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int ringerMode = prefs.getInt("ENV_MODE", 0);
			if (ringerMode != 3) {
				
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt("ENV_MODE", 3);
				prefsEditor.commit();
				
			}

			openMainActivity(context);
		}
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// These views carry only click bindings, not button images; setting pendingMode to -2 asks
		// a running watcher to draw the current mode.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Widget views
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.boot_widget);
		bindClickIntents(context, views);
		
		// Button clicks for all ids
		for (int widgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	
		// Ask the monitor to redraw the current mode
		pendingMode = -2;
	}
}
