/*
 * Runs the app's long-lived background service. On start it reads the stored mode from shared
 * preferences and, unless ENV_FOREGROUND is false, builds an ongoing notification with three mode
 * buttons and goes foreground. It then registers a screen-state receiver, takes a snapshot of the
 * stream volumes and starts a monitor thread. The static fields (prefs, prefsEditor, running,
 * suspended, safeVolumeState and the notification builder) are shared with the widget, the watcher
 * and the activity listeners, so initServices in onCreate must run before any of them read prefs.
 * The toast helpers cancel the previous toast before showing a new one.
 */
package com.solteren.vollynx;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solteren.vollynx.free.R;

public class BootService extends Service {
	// locations used for persistent storage
	static SharedPreferences prefs = null;
	/**
	 * Derived from prefs in initServices and reused for every write, including the watcher's
	 * ENV_MODE commits.
	 */
	static SharedPreferences.Editor prefsEditor = null;

	// State flags for cross-component coordination
	public static boolean running = false;
	/**
	 * While true, the watcher only marks its monitor paused, and BootWidget.applyWidgetMode will
	 * not start the service.
	 */
	public static boolean suspended = false;

	/**
	 * Constant true, so start-up calls showModeNotification with post false; startForeground below
	 * posts the same notification under id 20.
	 */
	private static final Boolean useForeground = true;

	// Notification handles for status bar updates
	private static NotificationManager notificationManager = null;
	private static Notification.Builder notificationBuilder = null;

	/**
	 * Set only after startForeground returns, so onDestroy calls stopForeground only when the
	 * service actually went foreground.
	 */
	private Boolean foregroundStarted = false;
	/**
	 * True when this start was a redelivery or a retry; the watcher clears it once it reloads
	 * state after a pause.
	 */
	Boolean startFlagged = false;

	// Toast handle used by UI helper methods
	static Toast toast = null;

	AudioManager audioManager = null;

	Vibrator vibrator = null;

	KeyguardManager keyguardManager = null;

	private Thread monitorThread = null;

	// Current mode: 0 normal, 1 vibrate, 2 silent
	int ringerMode = 0;

	// Headset and screen state (for volume control)
	Boolean wiredHeadsetOn = false;
	Boolean a2dpOn = false;
	Boolean scoOn = false;
	Boolean screenOn = false;

	/**
	 * The watcher enforces the music level only while this is 0; the dialog listener moves it from
	 * 2 to 1.
	 */
	public static int safeVolumeState = 0;

	int ringVolume = 0;
	int musicVolume = 0;
	int alarmVolume = 0;
	int callVolume = 0;
	int bluetoothVolume = 0 ;

	final int maxLevel = 100;
	final int levelCount = 5;

	/**
	 * One receiver instance is registered on the application context for three actions, so
	 * onDestroy must unregister it on that same context, which removes all three filters.
	 */
	private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

	/**
	 * Called before each new toast is built, so at most one toast from these helpers is on screen.
	 */
	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Id 20 is also passed to startForeground and cancel, so this replaces the foreground
	 * notification instead of adding a second one. With post false, nothing is posted.
	 */
	public static void showModeNotification(int notificationIcon, Boolean post) {
		if (running && notificationBuilder != null) {
			notificationBuilder.setSmallIcon(notificationIcon);
			if (post) {
				notificationManager.notify(20, notificationBuilder.build());
			}
		}
	}

	/**
	 * Any failure, such as a missing resource, is logged and no toast appears.
	 */
	public static void showToast(Context context, int messageRes, Boolean centered) {
		try {
			showToastMessage(context, (String) context.getResources().getText(messageRes), centered, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			Log.d("Exception", "Exception");
		}
	}

	/**
	 * Appends " On" or " Off" to the resource text; for example, a text of Headset with stateOn
	 * false becomes "Headset Off".
	 */
	public static void showToastWithState(Context context, int messageRes, Boolean centered, Boolean stateOn) {
		try {
			String message = (String) context.getResources().getText(messageRes);
			showToastMessage(context, stateOn ? message + " On" : message + " Off", centered, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			Log.d("Exception", "Exception");
		}
	}

	public static void showToastMessage(Context context, String message, Boolean centered, int duration) {
		try {
			cancelToast();
			View layout = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
			TextView text = layout.findViewById(R.id.toast_message);
			toast = new Toast(context);
			toast.setView(layout);
			text.setText(message);
			toast.setDuration(duration);
			if (centered) {
				toast.setGravity(Gravity.CENTER, 0, 0);
			} else {
				// Converts 74 dp to pixels; at density 2.0 the toast sits 148 px above the bottom
				// edge.
				int heightPx = (int) (74 * context.getResources().getDisplayMetrics().density);
				toast.setGravity(Gravity.BOTTOM, 0, heightPx);
			}
			toast.show();
		} catch (Exception e) {
			Log.d("Exception", "Exception");
		}
	}

	/**
	 * ringerMode 1 or 2 picks the vibrate or silent text, and 0 or any other value keeps the
	 * normal text; nothing is shown when ENV_SCREEN (default true) is false.
	 */
	final void announceMode() {
		int messageRes = R.string.str_normal_text;
		if (prefs.getBoolean("ENV_SCREEN", true)) {
			switch (ringerMode) {
			case 1:
				messageRes = R.string.str_vibrate_text;
				break;
			case 2:
				messageRes = R.string.str_silent_text;
				break;
			default:
				break;
			}
			showToast(this, messageRes, true);
		}
	}

	/**
	 * The watcher restores these values while the screen is off and ENV_SCREEN_LOCK is set.
	 */
	final void saveVolumes() {
		ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		callVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		// Stream 6 is the hidden STREAM_BLUETOOTH_SCO
		bluetoothVolume = audioManager.getStreamVolume(6);
	}

    /**
     * Each handle is fetched only when it is null. The static handles persist across service
     * instances in the same process, and prefsEditor needs prefs to be set first.
     */
    private void initServices() {
        if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (audioManager == null)
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefsEditor == null)
                prefsEditor = prefs.edit();

		if (vibrator == null)
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
            // Returns null, so the service can only be started, not bound.
            return null;
    }
   
	@Override 
	public void onCreate() {
		super.onCreate();
		// Set before initServices, so the widget treats the service as running from creation until
		// onDestroy clears it.
		running = true;
		initServices();
	}
	
	@Override 
	public void onDestroy() { 
		super.onDestroy();
		
        // Each teardown step has its own try, so a failure in one still lets the later steps run,
        // and each finally clears its field regardless.
        try {
			if (monitorThread != null)
				monitorThread.interrupt();
		} catch (Exception e1) {
			Log.d("Exception", "Exception");
		} finally {
			monitorThread = null;
		}
        
		// Ensure the foreground notification is removed
        try {
	        if (foregroundStarted)
				stopForeground(true);
		} catch (Exception e) {
			Log.d("Exception", "Exception");
		} finally {
			foregroundStarted = false;
		}
        
		// Ensure the notification handle is released
        try {
	        // Clearing the builder also stops showModeNotification from posting, because it needs
	        // a non-null builder.
	        if (notificationBuilder != null)
				notificationManager.cancel(20);
		} catch (Exception e) {
			Log.d("Exception", "Exception");
		} finally {
			notificationBuilder = null;
		}
        
        try {
        	getApplicationContext().unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			Log.d("Exception", "Exception");
		} finally {
			// running is cleared even if unregistering throws, and only after every other teardown
			// step.
			running = false;
		}
	}

	/**
	 * Returning START_REDELIVER_INTENT makes the system redeliver the last start intent after the
	 * service is killed; that redelivery is what sets startFlagged on the next call.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Remember whether this start is a redelivery or a retry
		startFlagged = (((flags & Service.START_FLAG_REDELIVERY) != 0)
				|| ((flags & Service.START_FLAG_RETRY) != 0));  
		
		// When ENV_FOREGROUND is false, no notification is built, notificationBuilder keeps
		// whatever value it had, and the service never calls startForeground.
		if (prefs.getBoolean("ENV_FOREGROUND", true)) {
			// Foreground status bar icon / notification
			notificationBuilder = new Notification.Builder(this);

			Intent ringerSettings = new Intent(this, MainActivity.class);
			PendingIntent mainIntent = PendingIntent.getActivity(this, 0, ringerSettings, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.str_service_text))
				.setSubText(getString(R.string.str_company))
				.setContentIntent(mainIntent)
				.setOngoing(true);

			// Mode buttons shown in the notification
			Intent normalClicked = new Intent(BootWidget.actionNormal);
			// The three buttons share request code 0; their different actions keep the
			// PendingIntents separate.
			PendingIntent normal = PendingIntent.getBroadcast(this, 0, normalClicked, 0);
			notificationBuilder.addAction(R.drawable.ic_normal_s, "Normal", normal);
			
			Intent vibrateClicked = new Intent(BootWidget.actionVibrate);
			PendingIntent vibrate = PendingIntent.getBroadcast(this, 0, vibrateClicked, 0);
			notificationBuilder.addAction(R.drawable.ic_vibrate_s, "Vibrate", vibrate);

			Intent silentClicked = new Intent(BootWidget.actionSilent);
			PendingIntent silent = PendingIntent.getBroadcast(this, 0, silentClicked, 0);
			notificationBuilder.addAction(R.drawable.ic_silent_s, "Silent", silent);

			// Maps the stored mode to a widget index: 2 (silent) gives 0, 1 gives 1, and 0
			// (normal) gives 2. Mode 3 or any other value lights the single button and sets no
			// small icon.
			ringerMode = prefs.getInt("ENV_MODE", 0);
			switch (ringerMode) {
			case 2:
				BootWidget.updateWidget(this, 0);
				showModeNotification(R.drawable.ic_silent,!useForeground);
				break;
			case 1:
				BootWidget.updateWidget(this, 1);
				showModeNotification(R.drawable.ic_vibrate,!useForeground);
				break;
			case 0:
				BootWidget.updateWidget(this, 2);
				showModeNotification(R.drawable.ic_normal,!useForeground);
				break;
			case 3:
			default:
				BootWidget.updateWidget(this, -1);
				break;
			}
			
			if (useForeground) {
				startForeground(20, notificationBuilder.build());
				foregroundStarted = true;
			}
		}

		// Screen state receiver registration for volume monitoring
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

		PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The watcher checks screenOn to decide whether the screen-off volume snapshot applies.
		screenOn = manager.isScreenOn();
		saveVolumes();

		// Clear any pending widget request
		BootWidget.pendingMode = -1;

		// Monitor the ringer mode and volumes on a secondary thread
		monitorThread = new RingerMonitorThread(this);
		monitorThread.setPriority(Thread.MAX_PRIORITY);
		monitorThread.start();
		
		// Restart and redeliver the intent if the service is killed
		return(Service.START_REDELIVER_INTENT);
	}
}
