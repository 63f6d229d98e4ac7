package com.solteren.vollynx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * The service's monitor. It posts one RingerWatcher pass to the main thread about every 500 ms
 * (the toasts need it) and holds the profile that the passes enforce.
 */
class RingerMonitorThread extends Thread {
	final BootService service;

	private final Handler handler = new Handler(Looper.getMainLooper());

	// Starts paused, so the first pass loads its baseline just as after a pause.
	boolean paused = true;
	// AudioManager order: 0 silent, 1 vibrate, 2 normal
	int lastRingerMode = -1;
	long lastLockTime = 0L;

	// The profile in effect, loaded by applyMode
	int ringerLevel = 0;
	int musicLevel = 0;
	int headsetMusicLevel = 0;
	int alarmLevel = 0;
	int voiceLevel = 0;
	int headsetVoiceLevel = 0;
	int bluetoothLevel = 0;
	boolean ringerLock = false;
	boolean mediaLock = false;
	boolean alarmLock = false;
	boolean voiceLock = false;

	RingerMonitorThread(BootService bootService) {
		service = bootService;
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				handler.post(new RingerWatcher(this));
				Thread.sleep(500L);
			}
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Loads the profile of a service-order mode with MainActivity.loadSettings' keys and defaults,
	 * then pushes it as MainActivity.syncVolumes does. Mode 3 has no profile: every lock is off and
	 * nothing is pushed. reload tells a pass after a pause from a new mode; both push the same.
	 */
	final void applyMode(int mode, boolean reload) {
		if (mode == 3) {
			ringerLock = false;
			mediaLock = false;
			alarmLock = false;
			voiceLock = false;
			return;
		}

		String prefix = "NORMAL_";
		if (mode == 1) {
			prefix = "VIBRATE_";
		} else if (mode == 2) {
			prefix = "SILENT_";
		}

		SharedPreferences prefs = BootService.prefs;
		AudioManager audioManager = service.audioManager;
		int defaultRinger = 0;
		if (mode == 0) {
			defaultRinger = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			if (defaultRinger == 0) {
				defaultRinger = 2;
			}
		}
		ringerLevel = prefs.getInt(prefix + "RINGER", defaultRinger);
		// The headset bars start from the same system level as their plain bars when nothing is stored.
		int music = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		musicLevel = prefs.getInt(prefix + "MEDIA", music);
		headsetMusicLevel = prefs.getInt(prefix + "HEADSET_M", music);
		alarmLevel = prefs.getInt(prefix + "ALARM", audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
		int voice = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		voiceLevel = prefs.getInt(prefix + "VOICE", voice);
		headsetVoiceLevel = prefs.getInt(prefix + "HEADSET_V", voice);
		bluetoothLevel = prefs.getInt(prefix + "HEADSET_B", audioManager.getStreamVolume(6));
		ringerLock = prefs.getBoolean(prefix + "RINGER_LOCK", false);
		mediaLock = prefs.getBoolean(prefix + "MEDIA_LOCK", false);
		alarmLock = prefs.getBoolean(prefix + "ALARM_LOCK", false);
		voiceLock = prefs.getBoolean(prefix + "VOICE_LOCK", false);

		// The ringer mode is set before and after the ring volume, since that volume can move it.
		applyLockMode(mode);
		setStreamVolume(AudioManager.STREAM_RING, ringerLevel, 0, true);
		setStreamVolume(AudioManager.STREAM_NOTIFICATION, ringerLevel, 0, true);
		setStreamVolume(AudioManager.STREAM_SYSTEM, ringerLevel, 0, true);
		setStreamVolume(AudioManager.STREAM_ALARM, alarmLevel, 0, true);
		onWiredChanged();
		onScoChanged();
		applyLockMode(mode);
	}

	/**
	 * The ringer mode a profile calls for. Vibrate is 1 in both mode orders, and a normal profile
	 * never holds ring level 0, so either order gives the right mode.
	 */
	private int lockedRingerMode(int mode) {
		if (ringerLevel > 0) {
			return AudioManager.RINGER_MODE_NORMAL;
		}
		return mode == 1 ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT;
	}

	final void applyLockMode(int mode) {
		try {
			service.audioManager.setRingerMode(lockedRingerMode(mode));
		} catch (Exception ignored) {
		}
	}

	/**
	 * The ringer mode to re-impose, or -1 while the system is already in it.
	 */
	final int getRingerModeToRestore(int mode) {
		int ringerMode = lockedRingerMode(mode);
		return service.audioManager.getRingerMode() != ringerMode ? ringerMode : -1;
	}

	// An outside ringer change stamped by BootWidget; the stamp is cleared once read.
	final boolean isRingerChanged() {
		boolean changed = BootWidget.ringerChangeTime != 0;
		BootWidget.ringerChangeTime = 0;
		return changed;
	}

	// An outside volume change stamped by BootWidget; the stamp is cleared once read.
	final boolean shouldEnforce() {
		boolean changed = BootWidget.volumeChangeTime != 0;
		BootWidget.volumeChangeTime = 0;
		return changed;
	}

	/**
	 * Own changes reset BootWidget's stamps first, so they are not taken for outside ones. A music
	 * level that the system refuses (its headset safe-volume limit) opens the screen, whose
	 * onStart shows the safe-volume dialog, unless a warning is already pending.
	 */
	final void setStreamVolume(int stream, int volume, int flags, boolean warn) {
		BootWidget.resetTimestamps();
		try {
			service.audioManager.setStreamVolume(stream, volume, flags);
		} catch (Exception ignored) {
		}
		if (warn && stream == AudioManager.STREAM_MUSIC && BootService.safeVolumeState == 0
				&& service.audioManager.getStreamVolume(stream) != volume) {
			BootService.safeVolumeState = 2;
			Intent mainActivity = new Intent(service, MainActivity.class);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(mainActivity);
		}
	}

	// A wired headset takes both music and voice; A2DP takes music alone.
	final void onWiredChanged() {
		if (service.ringerMode != 3) {
			onA2dpChanged();
			setStreamVolume(AudioManager.STREAM_VOICE_CALL, service.wiredHeadsetOn ? headsetVoiceLevel : voiceLevel, 0, true);
		}
	}

	final void onA2dpChanged() {
		if (service.ringerMode != 3) {
			boolean headset = service.wiredHeadsetOn || service.a2dpOn;
			setStreamVolume(AudioManager.STREAM_MUSIC, headset ? headsetMusicLevel : musicLevel, 0, true);
		}
	}

	final void onScoChanged() {
		if (service.ringerMode != 3) {
			setStreamVolume(6, bluetoothLevel, 0, true);
		}
	}
}
