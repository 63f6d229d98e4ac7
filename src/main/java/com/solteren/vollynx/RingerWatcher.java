/*
 * Runs one pass of the ringer and volume monitor, reading and writing the service's fields through
 * the monitor it holds. A pass handles suspension and the reload after a pause, then takes a new
 * ringer mode from a widget request or a system change. It either reverts that change under strong
 * lock or applies it to the widget, the notification, the stored ENV_MODE and a toast. It then
 * detects at most one headset change, and, when the monitor allows, resets stream volumes to the
 * locked levels or the service's start-up snapshot.
 */
package com.solteren.vollynx;

import android.media.AudioManager;
import android.util.Log;

import com.solteren.vollynx.free.R;

class RingerWatcher implements Runnable {
	
	final RingerMonitorThread monitor;
	
	RingerWatcher(RingerMonitorThread monitorThread) {
		monitor = monitorThread;
	}

	@Override 
	public void run() {
		// While suspended, each pass only marks the monitor paused; nothing else is checked until
		// suspension ends.
		if (BootService.suspended) {
			monitor.paused = true;
			
		} else {
			// Reload the state after a pause
			if (monitor.paused) {
				monitor.service.ringerMode = BootService.prefs.getInt("ENV_MODE", 0);
				monitor.service.wiredHeadsetOn = monitor.service.audioManager.isWiredHeadsetOn();
				monitor.service.a2dpOn = monitor.service.audioManager.isBluetoothA2dpOn();
				monitor.service.scoOn = monitor.service.audioManager.isBluetoothScoOn();
				monitor.applyMode(monitor.service.ringerMode, true);
				monitor.service.startFlagged = false;
				monitor.paused = false;
				// Read after applyMode, so the mode just applied is not treated as a new change
				// below.
				monitor.lastRingerMode = monitor.service.audioManager.getRingerMode();
			}
			
			// newRingerMode uses AudioManager values (0 silent, 1 vibrate, 2 normal), the same as
			// widget indices, while service.ringerMode uses 0 normal, 1 vibrate, 2 silent.
			int newRingerMode = monitor.lastRingerMode;
			Boolean widgetRequested = false;

			// -2 comes from the widget's onUpdate and asks only for a redraw; no mode change
			// follows in this pass.
			if (BootWidget.pendingMode == -2) {
				BootWidget.pendingMode = -1;
				BootWidget.updateWidget(monitor.service, BootWidget.toWidgetIndex(monitor.service.ringerMode));
			} else if (BootWidget.pendingMode > -1) {
				newRingerMode = BootWidget.pendingMode;
				// Requesting the current mode sets lastRingerMode to -1, so the change branch
				// still runs and redraws and reapplies the mode; the -1 also skips the vibrate
				// pulse.
				if (newRingerMode == monitor.lastRingerMode) {
					// Fall through the mode change processing below
					monitor.lastRingerMode = -1;
				}
				BootWidget.pendingMode = -1;
				widgetRequested = true;
			} else if (monitor.isRingerChanged()) {
				newRingerMode = monitor.service.audioManager.getRingerMode();
			}
			
			// An outside change is reverted only when ENV_STRONG_LOCK and monitor.ringerLock are
			// both set.
			if (newRingerMode != monitor.lastRingerMode) {
				if (BootService.prefs.getBoolean("ENV_STRONG_LOCK", false) && 
						!widgetRequested && 
						monitor.ringerLock) {
					
					// Shows at most one toast per 2000 ms: reverts at 0 and 1500 ms give one
					// toast, and a revert at 2500 ms gives another.
					if (System.currentTimeMillis() - monitor.lastLockTime > 2000) {
						if (BootService.prefs.getBoolean("ENV_SCREEN", true)) {
							BootService.showToast(monitor.service, R.string.str_lock, true);
						}
						monitor.lastLockTime = System.currentTimeMillis();
					}
					// Force lock to current mode
					monitor.applyLockMode(monitor.service.ringerMode);
					
				} else {
				
					// Act on the current Ringer Mode
					BootWidget.updateWidget(monitor.service, newRingerMode);
					// Converts to the service encoding; for example, RINGER_MODE_SILENT (0)
					// becomes 2. A value outside these three cases leaves service.ringerMode
					// unchanged.
					switch (newRingerMode) {
					case AudioManager.RINGER_MODE_NORMAL:
						BootService.showModeNotification(R.drawable.ic_normal, true);
						monitor.service.ringerMode = 0;
						break;
					case AudioManager.RINGER_MODE_VIBRATE:
						try {
							if (monitor.lastRingerMode != -1) {
								// A 100 ms pulse marks the switch to vibrate, skipped when a
								// same-mode widget request forced the change.
								monitor.service.vibrator.vibrate(100);
							}
						} catch (Exception e) {
							Log.d("Exception", "Exception");
						}

						BootService.showModeNotification(R.drawable.ic_vibrate, true);
						monitor.service.ringerMode = 1;
						break;
					case AudioManager.RINGER_MODE_SILENT:
						BootService.showModeNotification(R.drawable.ic_silent, true);
						monitor.service.ringerMode = 2;
						break;
					}
					// ENV_MODE is written after applyMode, so prefs hold the mode just applied and
					// a paused pass reloads it.
					monitor.applyMode(monitor.service.ringerMode, false);
					
					BootService.prefsEditor.putInt("ENV_MODE", monitor.service.ringerMode);
					BootService.prefsEditor.commit();
					
					monitor.lastRingerMode = newRingerMode;
					
					// Announce the mode with a toast
					monitor.service.announceMode();
				}
			} else {
				// Idle redraw. It is skipped once widgetDrawn is 1.
				if (BootWidget.widgetDrawn == 0) {
					BootWidget.updateWidget(monitor.service, BootWidget.toWidgetIndex(monitor.service.ringerMode));
				}
			}
			
			// Query headset state
			Boolean newWiredHeadsetOn = monitor.service.audioManager.isWiredHeadsetOn();
			Boolean newA2dpOn = monitor.service.audioManager.isBluetoothA2dpOn();
			Boolean newScoOn = monitor.service.audioManager.isBluetoothScoOn();
			
			// Detect changes in headset state, with priority paid to SCO
			if (newScoOn != monitor.service.scoOn) {	
				// Only the first differing state is stored in each pass; the others stay unequal
				// and are handled on later passes. If SCO and A2DP change together, the SCO toast
				// shows now and the A2DP toast on the next pass.
				monitor.service.scoOn = newScoOn;
				
				monitor.onScoChanged();
				
				if (BootService.prefs.getBoolean("ENV_SCREEN", true)) {
					BootService.showToastWithState(monitor.service, R.string.str_sco_text, true, monitor.service.scoOn);
				}
			} else if (newA2dpOn != monitor.service.a2dpOn) {
				monitor.service.a2dpOn = newA2dpOn;
				
				monitor.onA2dpChanged();
				
				if (BootService.prefs.getBoolean("ENV_SCREEN", true)) {
					BootService.showToastWithState(monitor.service, R.string.str_a2dp_text, true, monitor.service.a2dpOn);
				}
			} else if (newWiredHeadsetOn != monitor.service.wiredHeadsetOn) {
				monitor.service.wiredHeadsetOn = newWiredHeadsetOn;
				
				monitor.onWiredChanged();
				
				if (BootService.prefs.getBoolean("ENV_SCREEN", true)) {
					BootService.showToastWithState(monitor.service, R.string.str_wired_text, true, monitor.service.wiredHeadsetOn);
				}
			}
			
			// Checks to enforce volume levels
			if (monitor.shouldEnforce()) {
				Boolean enforceScreenLock = false;

				// The snapshot applies only while the screen is off and ENV_SCREEN_LOCK (default
				// false) is set, and it then replaces the lock branch for every stream below.
				if (!monitor.service.screenOn) {
					enforceScreenLock = BootService.prefs.getBoolean("ENV_SCREEN_LOCK",false);
				}

				Boolean hasChanged = false;

				int currentVolume;

				/* STREAM_RING */
				if (enforceScreenLock) {
					// Restore the volume saved when the service started
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_RING);

					// Snapshot restores never set hasChanged, so they raise no lock toast.
					if (currentVolume != monitor.service.ringVolume) {
						monitor.setStreamVolume(AudioManager.STREAM_RING, monitor.service.ringVolume, 0, true);
					}
				} else if (monitor.ringerLock) {
					// Enforcing the set ringer volume and ringer mode
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_RING);

					// The mode is reapplied even when the volume matches if getRingerModeToRestore is
					// 0 or more. Only a volume difference counts toward the toast.
					if (currentVolume != monitor.ringerLevel || 
						monitor.getRingerModeToRestore(monitor.service.ringerMode) >= 0){
						monitor.setStreamVolume(AudioManager.STREAM_RING,
							monitor.ringerLevel, 0, monitor.mediaLock);

						monitor.applyLockMode(monitor.service.ringerMode);

						if (currentVolume != monitor.ringerLevel) {
							hasChanged = true;
						}
					}
				}

				/* STREAM_MUSIC */
				if (enforceScreenLock) {
					// Restore the volume saved when the service started
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

					if (currentVolume != monitor.service.musicVolume) {
						monitor.setStreamVolume(AudioManager.STREAM_MUSIC, monitor.service.musicVolume, 0, true);
					}
				} else if (monitor.mediaLock && BootService.safeVolumeState == 0) {
					// Enforcing the set music volume for the headset state
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					
					// A2DP counts as a headset for music, but the voice branch below checks only a
					// wired headset.
					if (monitor.service.wiredHeadsetOn || monitor.service.a2dpOn) {
						if (currentVolume != monitor.headsetMusicLevel) {
							monitor.setStreamVolume(AudioManager.STREAM_MUSIC, monitor.headsetMusicLevel, 0, monitor.mediaLock);
							hasChanged = true;
						}
					} else {
						if (currentVolume != monitor.musicLevel) {
							monitor.setStreamVolume(AudioManager.STREAM_MUSIC, monitor.musicLevel, 0, monitor.mediaLock);
							hasChanged = true;
						}
					}
				}

				/* STREAM_ALARM */
				if (enforceScreenLock) {
					// Restore the volume saved when the service started
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

					if (currentVolume != monitor.service.alarmVolume) {
						monitor.setStreamVolume(AudioManager.STREAM_ALARM, monitor.service.alarmVolume, 0, true);
					}
				} else if (monitor.alarmLock) {
					// Enforcing the set alarm volume
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

					if (currentVolume != monitor.alarmLevel) {
						monitor.setStreamVolume(AudioManager.STREAM_ALARM, monitor.alarmLevel, 0, monitor.mediaLock);
						hasChanged = true;
					}
				}

				/* STREAM_VOICE_CALL & stream 6 (hidden STREAM_BLUETOOTH_SCO) */
				if (enforceScreenLock) {
					// Last known volume
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

					if (monitor.service.callVolume != currentVolume) {
						monitor.setStreamVolume(AudioManager.STREAM_VOICE_CALL, monitor.service.callVolume, 0, true);
					}

					currentVolume = monitor.service.audioManager.getStreamVolume(6);

					if (monitor.service.bluetoothVolume != currentVolume) {
						monitor.setStreamVolume(6, monitor.service.bluetoothVolume, 0, true);
					}
				} else if (monitor.voiceLock) {
					// Call volume for the wired headset state
					currentVolume = monitor.service.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

					// With only A2DP connected, the call stream is held at voiceLevel.
					if (monitor.service.wiredHeadsetOn) {
						if (currentVolume != monitor.headsetVoiceLevel) {
							monitor.setStreamVolume(AudioManager.STREAM_VOICE_CALL, monitor.headsetVoiceLevel, 0, monitor.mediaLock);
							hasChanged = true;
						}
					} else {
						if (currentVolume != monitor.voiceLevel) {
							monitor.setStreamVolume(AudioManager.STREAM_VOICE_CALL, monitor.voiceLevel, 0, monitor.mediaLock);
							hasChanged = true;
						}
					}

					// Under voiceLock, stream 6 is held at bluetoothLevel whatever the headset
					// state.
					currentVolume = monitor.service.audioManager.getStreamVolume(6);
		
					if (currentVolume != monitor.bluetoothLevel) {					
						monitor.setStreamVolume(6, monitor.bluetoothLevel, 0, monitor.mediaLock);
						hasChanged = true;
					}
				}

				// Shares lastLockTime with the mode-lock toast, so a mode revert and a volume
				// reset within 2000 ms give one toast.
				if (hasChanged) {
					if (System.currentTimeMillis() - monitor.lastLockTime > 2000) {
						if (BootService.prefs.getBoolean("ENV_SCREEN", true)) {
							BootService.showToast(monitor.service, R.string.str_lock, true);
						}
						monitor.lastLockTime = System.currentTimeMillis();
					}
				}
			}
		}
	}
}
