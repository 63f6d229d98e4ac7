/*
 * Shows one slider per audio stream (ring, media, alarm, voice call, headset media, headset voice
 * and stream 6) and four mode buttons: 0 normal, 1 vibrate, 2 silent and 3 single. Modes 0 to 2
 * each keep their own slider values and lock flags in shared preferences under a NORMAL_, VIBRATE_
 * or SILENT_ prefix, and push those values to the system. Mode 3 stores nothing and mirrors the
 * current system levels instead. applyMode saves the outgoing mode's values, loads the incoming
 * ones and calls syncVolumes to apply them. Static state is shared with BootService (running,
 * suspended, safeVolumeState) and BootWidget (pendingMode, timestamps). onStart sets suspended,
 * and onStop or the back key calls saveEnvironment to persist everything and start the service.
 */
package com.solteren.vollynx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solteren.vollynx.common.BannerAds;
import com.solteren.vollynx.common.RateDialog;
import com.solteren.vollynx.free.R;

/**
 * Slider and toggle changes are applied to AudioManager at once, but they reach preferences only
 * through saveSettings and saveEnvironment.
 */
public class MainActivity extends android.app.Activity {
   private ImageButton ringerLockButton;
   private LinearLayout headsetMLayout;
   SeekBar ringerSeekBar;
   private ImageView mediaIcon;
   private ImageView alarmIcon;
   private ImageView voiceIcon;
   private ImageButton normalButton;
   private ImageView headsetVIcon;
   AudioManager audioManager;
   private SeekBar headsetBSeekBar;
   private TextView headsetBText;
   Handler handler;
   private ImageView headsetMIcon;
   /**
    * Holds -1 until the first applyMode, so that call skips saveSettings and no prefix is written
    * with empty state.
    */
   int mode;
   FrameLayout maskLayout;
   private TextView ringerText;
   private ImageButton singleButton;
   private TextView mediaText;
   private TextView alarmText;
   private ImageButton alarmLockButton;
   private TextView headsetMText;
   private ImageButton voiceLockButton;
   private Boolean screenLockEnabled;
   private ImageButton silentButton;
   /**
    * Read by HelponClick and ImageButtononClick to decide whether help toasts appear, and stored
    * as ENV_STATUS only by saveEnvironment.
    */
   Boolean statusEnabled;
   private TextView voiceText;
   /**
    * Started at the end of onCreate and interrupted and cleared in onDestroy.
    */
   private Thread worker;
   private Boolean strongLockEnabled;
   private SeekBar headsetMSeekBar;
   private LinearLayout headsetVLayout;
   private Boolean playSound;
   private ImageView headsetBIcon;
   private ImageButton vibrateButton;
   private SeekBar alarmSeekBar;
   private TextView headsetVText;
   private SeekBar voiceSeekBar;
   private SeekBar headsetVSeekBar;
   private ImageButton mediaLockButton;
   Vibrator vibrator;
   private SharedPreferences prefs;
   private ImageView ringerIcon;
   private Boolean foregroundEnabled;
   private SeekBar mediaSeekBar;
   private SharedPreferences.Editor prefsEditor;
   private FrameLayout headsetBLayout;
   long volumeAppliedTime;

   /**
    * These values act as the defaults for the getBoolean calls in onCreate, so they hold on a
    * first run with empty preferences.
    */
   public MainActivity() {
      this.mode = -1;
      this.volumeAppliedTime = 0L;
      this.foregroundEnabled = true;
      this.screenLockEnabled = false;
      this.strongLockEnabled = false;
      this.statusEnabled = true;
      this.playSound = false;
      this.worker = null;
   }

   /**
    * The widget and mode buttons are redrawn before mode changes. Modes 0 to 2 also post a status
    * notification with their icon, but mode 3 posts none. A value outside 0..3 selects no button,
    * yet it is still stored in mode.
    */
   void applyMode(int newMode) {
      BootWidget.resetTimestamps();
      this.normalButton.setSelected(false);
      this.vibrateButton.setSelected(false);
      this.silentButton.setSelected(false);
      this.singleButton.setSelected(false);
      BootWidget.updateWidget(this, BootWidget.toWidgetIndex(newMode));
      switch (newMode) {
         default:
            break;
         case 0:
            this.normalButton.setSelected(true);
            BootService.showModeNotification(R.drawable.ic_normal, true);
            break;
         case 1:
            this.vibrateButton.setSelected(true);
            BootService.showModeNotification(R.drawable.ic_vibrate, true);
            break;
         case 2:
            this.silentButton.setSelected(true);
            BootService.showModeNotification(R.drawable.ic_silent, true);
            break;
         case 3:
            this.singleButton.setSelected(true);
      }

      // Saving runs before mode is overwritten, so the sliders go under the outgoing prefix. For
      // example, going from 0 to 2 writes NORMAL_ keys, then loads SILENT_ keys.
      if (this.mode >= 0) {
         this.saveSettings();
      }

      this.mode = newMode;
      this.updateControlVisibility();
      this.loadSettings();
      this.syncVolumes();
      // Single mode runs without the service. saveEnvironment likewise starts it only outside mode
      // 3.
      if (BootService.running && this.mode == 3) {
         this.stopService(new Intent(this.getBaseContext(), BootService.class));
      }

   }

   /**
    * Returns true only when setStreamVolume did not throw. Any exception is swallowed.
    */
   boolean setVolumeSafely(int stream, int volume, int flags) {
      boolean success = false;

      try {
         this.audioManager.setStreamVolume(stream, volume, flags);
         success = true;
      } catch (Exception ignored) {
      }

      return success;
   }

   /**
    * Any exception is swallowed here, including the SecurityException the platform can raise when
    * the ringer mode change needs do-not-disturb access, so the ringer mode simply stays as it
    * was.
    */
   private void setRingerModeSafely(int ringerMode) {
      try {
         this.audioManager.setRingerMode(ringerMode);
      } catch (Exception ignored) {
      }

   }

   /**
    * A request equal to the current system level does nothing at all, so widget timestamps are
    * reset only by real changes. Negative flags are replaced by 0 before the call.
    */
   final void setVolume(int stream, int volume, int flags) {
      if (volume != this.audioManager.getStreamVolume(stream)) {
         BootWidget.resetTimestamps();
         int safeFlags;
         if (flags < 0) {
            safeFlags = 0;
         } else {
            safeFlags = flags;
         }

         this.setVolumeSafely(stream, volume, safeFlags);
         // A pending media warning (safeVolumeState > 0) clears once the system really holds the
         // requested music level.
         if (BootService.safeVolumeState > 0 && stream == AudioManager.STREAM_MUSIC && volume == this.audioManager.getStreamVolume(stream)) {
            BootService.safeVolumeState = 0;
         }
      }

   }

   /**
    * Persists at once and stops a running service. saveEnvironment starts it again when the screen
    * is left, unless the mode is 3.
    */
   final void setForeground(boolean enabled) {
      this.foregroundEnabled = enabled;
      this.prefsEditor.putBoolean("ENV_FOREGROUND", this.foregroundEnabled);
      this.prefsEditor.commit();
      if (BootService.running) {
         this.stopService(new Intent(this.getBaseContext(), BootService.class));
      }

      BootService.showToastWithState(this, R.string.action_foreground, false, this.foregroundEnabled);
   }

   /**
    * Unlike setForeground, this only persists the flag and shows the toast. The service is left as
    * it is.
    */
   final void setStrongLock(boolean enabled) {
      this.strongLockEnabled = enabled;
      this.prefsEditor.putBoolean("ENV_STRONG_LOCK", this.strongLockEnabled);
      this.prefsEditor.commit();
      BootService.showToastWithState(this, R.string.action_strong_lock, false, this.strongLockEnabled);
   }

   /**
    * Each label shows progress over max, for example "5/7" with the slider at 5 on a stream whose
    * maximum is 7.
    */
   final void updateRingerLabel() {
      this.ringerText.setText(this.ringerSeekBar.getProgress() + "/" + this.ringerSeekBar.getMax());
   }

   final void updateMediaLabel() {
      this.mediaText.setText(this.mediaSeekBar.getProgress() + "/" + this.mediaSeekBar.getMax());
   }

   final void updateAlarmLabel() {
      this.alarmText.setText(this.alarmSeekBar.getProgress() + "/" + this.alarmSeekBar.getMax());
   }

   final void updateVoiceLabel() {
      this.voiceText.setText(this.voiceSeekBar.getProgress() + "/" + this.voiceSeekBar.getMax());
   }

   final void updateHeadsetMLabel() {
      this.headsetMText.setText(this.headsetMSeekBar.getProgress() + "/" + this.headsetMSeekBar.getMax());
   }

   final void updateHeadsetVLabel() {
      this.headsetVText.setText(this.headsetVSeekBar.getProgress() + "/" + this.headsetVSeekBar.getMax());
   }

   final void updateHeadsetBLabel() {
      this.headsetBText.setText(this.headsetBSeekBar.getProgress() + "/" + this.headsetBSeekBar.getMax());
   }

   /**
    * The flags the bars pass to setVolume: the volume-change sound while playSound is set.
    */
   final int getVolumeFlags() {
      int flags;
      if (this.playSound) {
         flags = AudioManager.FLAG_PLAY_SOUND;
      } else {
         flags = 0;
      }

      return flags;
   }

   private void updateControlVisibility() {
      // Mode 3 (single) hides the lock buttons and headset rows
      int visibility;
      if (this.mode == 3) {
         visibility = View.GONE;
      } else {
         visibility = View.VISIBLE;
      }

      this.ringerLockButton.setVisibility(visibility);
      this.mediaLockButton.setVisibility(visibility);
      this.alarmLockButton.setVisibility(visibility);
      this.voiceLockButton.setVisibility(visibility);
      this.headsetBLayout.setVisibility(visibility);
      this.headsetVLayout.setVisibility(visibility);
      this.headsetMLayout.setVisibility(visibility);
      // Only normal and single modes let the ringer slider move. In vibrate and silent it is
      // greyed out, and loadSettings defaults it to 0.
      Boolean ringerEnabled;
      if (this.mode == 3 || this.mode == 0) {
         ringerEnabled = true;
      } else {
         ringerEnabled = false;
      }

      this.ringerIcon.setEnabled(ringerEnabled);
      this.ringerText.setEnabled(ringerEnabled);
      this.ringerSeekBar.setEnabled(ringerEnabled);
   }

   /**
    * Gives a 100 ms buzz only when the system ringer is in vibrate mode and the ringer slider sits
    * at 0. A vibrator failure is swallowed.
    */
   final void vibrateIfSilent() {
      if (this.audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && this.ringerSeekBar.getProgress() == 0) {
         try {
            this.vibrator.vibrate(100L);
         } catch (Exception ignored) {
         }
      }

   }

   final void updateRingerMode() {
      // 0 = silent, 1 = vibrate, 2 = normal
      int ringerMode = AudioManager.RINGER_MODE_VIBRATE;
      if (this.ringerSeekBar.getProgress() == 0) {
         if (this.mode == 2) {
            ringerMode = AudioManager.RINGER_MODE_SILENT;
         }
      } else {
         ringerMode = AudioManager.RINGER_MODE_NORMAL;
      }

      // Only a change to silent stamps BootWidget.lastRingerModeTime.
      if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
         BootWidget.lastRingerModeTime = System.currentTimeMillis();
      }

      this.setRingerModeSafely(ringerMode);
   }

   /**
    * In mode 3 data flows from the system into the sliders. In the other modes it flows from the
    * sliders into the system. The ringer mode is set before the volume writes and again at the
    * end. Writing the ring stream can shift the system ringer mode, so the final call decides the
    * end state.
    */
   private void syncVolumes() {
      int ringVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_RING);
      int musicVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      int alarmVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
      int voiceVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
      int bluetoothVolume = this.audioManager.getStreamVolume(6);
      if (this.mode == 3) {
         // setProgress notifies the attached seek listeners, so the labels follow the system
         // levels.
         this.ringerSeekBar.setProgress(ringVolume);
         this.mediaSeekBar.setProgress(musicVolume);
         this.alarmSeekBar.setProgress(alarmVolume);
         this.voiceSeekBar.setProgress(voiceVolume);
         this.headsetBSeekBar.setProgress(bluetoothVolume);
      } else {
         this.updateRingerMode();
         this.setVolume(AudioManager.STREAM_RING, this.ringerSeekBar.getProgress(), 0);
         // Notification and system sounds share the ringer slider's level.
         this.setVolume(AudioManager.STREAM_NOTIFICATION, this.ringerSeekBar.getProgress(), 0);
         this.setVolume(AudioManager.STREAM_SYSTEM, this.ringerSeekBar.getProgress(), 0);
         this.setVolume(AudioManager.STREAM_ALARM, this.alarmSeekBar.getProgress(), 0);
         int mediaProgress = this.mediaSeekBar.getProgress();
         int voiceProgress = this.voiceSeekBar.getProgress();
         // When a headset is connected, the headset sliders replace the plain ones. A2DP swaps
         // only the media level, while a wired headset swaps both media and voice. For example,
         // with only A2DP connected, music takes headsetM and voice keeps the voice slider.
         if (this.audioManager.isBluetoothA2dpOn()) {
            mediaProgress = this.headsetMSeekBar.getProgress();
         }

         if (this.audioManager.isWiredHeadsetOn()) {
            voiceProgress = this.headsetVSeekBar.getProgress();
            mediaProgress = this.headsetMSeekBar.getProgress();
         }

         this.setVolume(AudioManager.STREAM_MUSIC, mediaProgress, 0);
         this.setVolume(AudioManager.STREAM_VOICE_CALL, voiceProgress, 0);
         // Stream 6 always takes the headsetB slider, whatever is connected.
         this.setVolume(6, this.headsetBSeekBar.getProgress(), 0);
      }

      // This also runs in mode 3, so the ringer mode is derived again from a slider just read from
      // the system. A ring level of 0 there gives vibrate.
      this.updateRingerMode();
   }

   /**
    * Mode 3 keeps no stored values, so the sliders are left as they are. Each missing key falls
    * back to the current system level, except the ringer, whose default follows the rules below.
    * The headset media and voice sliders default to the music and voice-call levels.
    */
   private void loadSettings() {
      if (this.mode != 3) {
         String prefix = "NORMAL_";
         switch (this.mode) {
            default:
            // Any mode outside 1 and 2 reads the NORMAL_ keys.
            case 0:
               prefix = "NORMAL_";
               break;
            case 1:
               prefix = "VIBRATE_";
               break;
            case 2:
               prefix = "SILENT_";
         }

         int defaultRinger;
         int volume;
         // In normal mode a stored ringer level is used if present. Otherwise the current ring
         // level is used, or 2 when that level is 0. In vibrate and silent the default is 0.
         if (this.mode == 0) {
            volume = this.audioManager.getStreamVolume(AudioManager.STREAM_RING);
            if (volume != 0) {
               defaultRinger = volume;
            } else {
               defaultRinger = 2;
            }
         } else {
            defaultRinger = 0;
         }

         this.ringerSeekBar.setProgress(this.prefs.getInt(prefix + "RINGER", defaultRinger));
         volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
         this.mediaSeekBar.setProgress(this.prefs.getInt(prefix + "MEDIA", volume));
         this.headsetMSeekBar.setProgress(this.prefs.getInt(prefix + "HEADSET_M", volume));
         volume = this.audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
         this.alarmSeekBar.setProgress(this.prefs.getInt(prefix + "ALARM", volume));
         volume = this.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
         this.voiceSeekBar.setProgress(this.prefs.getInt(prefix + "VOICE", volume));
         this.headsetVSeekBar.setProgress(this.prefs.getInt(prefix + "HEADSET_V", volume));
         volume = this.audioManager.getStreamVolume(6);
         this.headsetBSeekBar.setProgress(this.prefs.getInt(prefix + "HEADSET_B", volume));
         // Lock flags default to unlocked when no key is stored for this prefix.
         this.ringerLockButton.setSelected(this.prefs.getBoolean(prefix + "RINGER_LOCK", false));
         this.mediaLockButton.setSelected(this.prefs.getBoolean(prefix + "MEDIA_LOCK", false));
         this.alarmLockButton.setSelected(this.prefs.getBoolean(prefix + "ALARM_LOCK", false));
         this.voiceLockButton.setSelected(this.prefs.getBoolean(prefix + "VOICE_LOCK", false));
      }

   }

   /**
    * The mode-to-prefix mapping matches loadSettings, and mode 3 writes nothing. commit blocks
    * until the values are on disk.
    */
   private void saveSettings() {
      if (this.mode != 3) {
         String prefix = "NORMAL_";
         switch (this.mode) {
            default:
               prefix = "NORMAL_";
               break;
            case 0:
               break;
            case 1:
               prefix = "VIBRATE_";
               break;
            case 2:
               prefix = "SILENT_";
         }

         this.prefsEditor.putInt(prefix + "RINGER", this.ringerSeekBar.getProgress());
         this.prefsEditor.putInt(prefix + "MEDIA", this.mediaSeekBar.getProgress());
         this.prefsEditor.putInt(prefix + "ALARM", this.alarmSeekBar.getProgress());
         this.prefsEditor.putInt(prefix + "VOICE", this.voiceSeekBar.getProgress());
         this.prefsEditor.putInt(prefix + "HEADSET_M", this.headsetMSeekBar.getProgress());
         this.prefsEditor.putInt(prefix + "HEADSET_V", this.headsetVSeekBar.getProgress());
         this.prefsEditor.putInt(prefix + "HEADSET_B", this.headsetBSeekBar.getProgress());
         this.prefsEditor.putBoolean(prefix + "RINGER_LOCK", this.ringerLockButton.isSelected());
         this.prefsEditor.putBoolean(prefix + "MEDIA_LOCK", this.mediaLockButton.isSelected());
         this.prefsEditor.putBoolean(prefix + "ALARM_LOCK", this.alarmLockButton.isSelected());
         this.prefsEditor.putBoolean(prefix + "VOICE_LOCK", this.voiceLockButton.isSelected());
         this.prefsEditor.commit();
      }

   }

   /**
    * The persistence block runs only while suspended is set, which onStart does. It clears the
    * flag, so when the back key and onStop both call this, only the first call writes. syncVolumes
    * runs first, so the system levels match what is saved.
    */
   private void saveEnvironment() {
      if (BootService.suspended) {
         this.saveSettings();
         this.syncVolumes();
         this.prefsEditor.putInt("ENV_MODE", this.mode);
         this.prefsEditor.putBoolean("ENV_STATUS", this.statusEnabled);
         this.prefsEditor.putBoolean("ENV_FOREGROUND", this.foregroundEnabled);
         this.prefsEditor.putBoolean("ENV_SCREEN_LOCK", this.screenLockEnabled);
         this.prefsEditor.putBoolean("ENV_STRONG_LOCK", this.strongLockEnabled);
         this.prefsEditor.commit();
         // Clears any pending widget mode, as onStart also does.
         BootWidget.pendingMode = -1;
         BootService.suspended = false;
      }

      // This check runs on every call, even when nothing was persisted.
      if (!BootService.running && this.mode != 3) {
         this.startService(new Intent(this.getBaseContext(), BootService.class));
      }

   }

   /**
    * Maps the tapped icon or slider to its help string. Any view that matches none of the listed
    * pairs falls through to the headset media text, which covers headsetMIcon and headsetMSeekBar.
    * Nothing is shown while statusEnabled is off.
    */
   public void HelponClick(View view) {
      if (this.statusEnabled) {
         int helpText;
         if (view != this.ringerIcon && view != this.ringerSeekBar) {
            if (view != this.mediaIcon && view != this.mediaSeekBar) {
               if (view != this.alarmIcon && view != this.alarmSeekBar) {
                  if (view != this.voiceIcon && view != this.voiceSeekBar) {
                     if (view != this.headsetBIcon && view != this.headsetBSeekBar) {
                        if (view != this.headsetVIcon && view != this.headsetVSeekBar) {
                           helpText = R.string.help_headset_m;
                        } else {
                           helpText = R.string.help_headset_v;
                        }
                     } else {
                        helpText = R.string.help_headset_b;
                     }
                  } else {
                     helpText = R.string.help_voice;
                  }
               } else {
                  helpText = R.string.help_alarm;
               }
            } else {
               helpText = R.string.help_media;
            }
         } else {
            helpText = R.string.help_ring;
         }

         BootService.showToast(this, helpText, false);
      }

   }

   /**
    * Flips a lock button's selected state. The lock is stored only when saveSettings next runs for
    * the current mode.
    */
   public void ImageButtononClick(View view) {
      ImageButton button = (ImageButton)view;
      button.setSelected(!button.isSelected());
      if (this.statusEnabled) {
         if (button.isSelected()) {
            BootService.showToast(this, R.string.help_lock, false);
         } else {
            BootService.showToast(this, R.string.help_unlock, false);
         }
      }

   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      // On back key down, the state is saved before finishing. The event still
      // goes on to the superclass.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         switch(event.getKeyCode()) {
         default:
            break;
         case KeyEvent.KEYCODE_BACK:
            // Holding back produces repeated ACTION_DOWN events. Only the first persists state,
            // because saveEnvironment clears BootService.suspended.
            this.saveEnvironment();
            this.finish();
         }
      }

      return super.dispatchKeyEvent(event);
   }

   /**
    * Runs only while BootService.safeVolumeState is above 0. It first tries to set the music level
    * the active slider asks for. If the system now reports that level, the state is cleared.
    * Otherwise a dialog is shown that cannot be dismissed by back, with the mask layout raised
    * behind it. The positive button's listener receives the target level.
    */
   public void showSafeVolumeWarning() {
      if (BootService.safeVolumeState > 0) {
         int progress;
         // Mode 3 hides the headset rows, so in that mode the media slider is used even when a
         // headset is connected.
         if (this.mode != 3 && (this.audioManager.isWiredHeadsetOn() || this.audioManager.isBluetoothA2dpOn())) {
            progress = this.headsetMSeekBar.getProgress();
         } else {
            progress = this.mediaSeekBar.getProgress();
         }

         this.setVolumeSafely(AudioManager.STREAM_MUSIC, progress, 0);
         if (progress == this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            BootService.safeVolumeState = 0;
         } else {
            BootService.cancelToast();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Information");
            builder.setMessage(R.string.dialog_safe_message);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setNeutralButton(R.string.dialog_safe_skip, new DialogClickListener(this));
            builder.setPositiveButton(R.string.dialog_safe_ok, new VolumeApplyListener(this, progress));
            this.maskLayout.bringToFront();
            this.maskLayout.setVisibility(View.VISIBLE);
            builder.show();
         }
      }

   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The view fields must all be bound before applyMode, because it touches every slider,
      // button and layout.
      this.setContentView(R.layout.activity_main);
      BannerAds.loadBanner(this, this.findViewById(R.id.fl_ad), "ca-app-pub-0000000000000000/0000000000");
      this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
      this.prefsEditor = this.prefs.edit();
      this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
      this.vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
      this.maskLayout = this.findViewById(R.id.fl_mask);
      this.headsetBLayout = this.findViewById(R.id.fl_Headset_b);
      this.headsetVLayout = this.findViewById(R.id.ll_Headset_v);
      this.headsetMLayout = this.findViewById(R.id.ll_Headset_m);
      this.normalButton = this.findViewById(R.id.ib_Normal);
      this.vibrateButton = this.findViewById(R.id.ib_Vibrate);
      this.silentButton = this.findViewById(R.id.ib_Silent);
      this.singleButton = this.findViewById(R.id.ib_Single);
      this.ringerIcon = this.findViewById(R.id.iv_Ringer);
      this.ringerSeekBar = this.findViewById(R.id.sb_Ringer);
      this.ringerText = this.findViewById(R.id.tv_Ringer);
      this.ringerLockButton = this.findViewById(R.id.ib_Ringer);
      this.mediaIcon = this.findViewById(R.id.iv_Media);
      this.mediaSeekBar = this.findViewById(R.id.sb_Media);
      this.mediaText = this.findViewById(R.id.tv_Media);
      this.mediaLockButton = this.findViewById(R.id.ib_Media);
      this.alarmIcon = this.findViewById(R.id.iv_Alarm);
      this.alarmSeekBar = this.findViewById(R.id.sb_Alarm);
      this.alarmText = this.findViewById(R.id.tv_Alarm);
      this.alarmLockButton = this.findViewById(R.id.ib_Alarm);
      this.voiceIcon = this.findViewById(R.id.iv_Voice);
      this.voiceSeekBar = this.findViewById(R.id.sb_Voice);
      this.voiceText = this.findViewById(R.id.tv_Voice);
      this.voiceLockButton = this.findViewById(R.id.ib_Voice);
      this.headsetMIcon = this.findViewById(R.id.iv_Headset_m);
      this.headsetMSeekBar = this.findViewById(R.id.sb_Headset_m);
      this.headsetMText = this.findViewById(R.id.tv_Headset_m);
      this.headsetVIcon = this.findViewById(R.id.iv_Headset_v);
      this.headsetVSeekBar = this.findViewById(R.id.sb_Headset_v);
      this.headsetVText = this.findViewById(R.id.tv_Headset_v);
      this.headsetBIcon = this.findViewById(R.id.iv_Headset_b);
      this.headsetBSeekBar = this.findViewById(R.id.sb_Headset_b);
      this.headsetBText = this.findViewById(R.id.tv_Headset_b);
      // Listeners are attached before setMax and applyMode, so the progress they set is also
      // reported to them, and every label is drawn even when a level is unchanged.
      this.ringerSeekBar.setOnSeekBarChangeListener(new RingerSeekListener(this));
      this.mediaSeekBar.setOnSeekBarChangeListener(new MediaSeekListener(this));
      this.alarmSeekBar.setOnSeekBarChangeListener(new AlarmVolumeSeekListener(this));
      this.voiceSeekBar.setOnSeekBarChangeListener(new VoiceCallSeekListener(this));
      this.headsetMSeekBar.setOnSeekBarChangeListener(new HeadsetVolumeSeekListener(this));
      this.headsetVSeekBar.setOnSeekBarChangeListener(new WiredHeadsetSeekListener(this));
      this.headsetBSeekBar.setOnSeekBarChangeListener(new BluetoothSeekListener(this));
      // Each slider's range comes from its stream's maximum, so progress values are system volume
      // steps. For example, a ring stream with maximum 7 gives a 0..7 slider.
      this.ringerSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
      this.mediaSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      this.alarmSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
      this.voiceSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
      this.headsetMSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      this.headsetVSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
      this.headsetBSeekBar.setMax(this.audioManager.getStreamMaxVolume(6));
      this.normalButton.setOnClickListener(new NormalModeClickListener(this));
      this.vibrateButton.setOnClickListener(new VibrateModeClickListener(this));
      this.silentButton.setOnClickListener(new SilentModeClickListener(this));
      this.singleButton.setOnClickListener(new SingleModeClickListener(this));
      // Stored flags override the constructor defaults. ENV_SCREEN is not kept in a field and is
      // read where needed.
      this.statusEnabled = this.prefs.getBoolean("ENV_STATUS", this.statusEnabled);
      this.foregroundEnabled = this.prefs.getBoolean("ENV_FOREGROUND", this.foregroundEnabled);
      this.screenLockEnabled = this.prefs.getBoolean("ENV_SCREEN_LOCK", this.screenLockEnabled);
      this.strongLockEnabled = this.prefs.getBoolean("ENV_STRONG_LOCK", this.strongLockEnabled);

      try {
         // ENV_MODE defaults to 0 (normal) on a first run. Because mode is still -1, this first
         // applyMode saves nothing.
         this.applyMode(this.prefs.getInt("ENV_MODE", 0));
      } catch (Exception ignored) {
      }

      // The no-argument Handler binds to the calling thread's looper, which here is the main
      // thread.
      this.handler = new Handler();
      this.worker = new StatusPollThread(this);
      this.worker.start();
      RateDialog.show(this, false);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_main, menu);
      return true;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The worker and banner are torn down on every destroy, so a recreated screen leaves no old
      // poll to take a widget or notification press.
      try {
         if (this.worker != null) {
            this.worker.interrupt();
         }
      } catch (Exception e) {
         Log.d("Exception", "Exception");
      } finally {
         this.worker = null;
      }

      // Paired with loadBanner in onCreate, just as onPause and onResume forward to BannerAds.
      BannerAds.onDestroy();

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      int itemId = item.getItemId();
      if (itemId == R.id.action_status) {
         this.statusEnabled = !item.isChecked();
         BootService.showToastWithState(this, R.string.action_status, false, this.statusEnabled);
      } else if (itemId == R.id.action_screen) {
         Boolean screenEnabled = !item.isChecked();
         this.prefsEditor.putBoolean("ENV_SCREEN", screenEnabled);
         this.prefsEditor.commit();
         BootService.showToastWithState(this, R.string.action_screen, false, screenEnabled);
      } else if (itemId == R.id.action_foreground) {
         boolean checked = item.isChecked();
         // A warning dialog appears only when turning the foreground option off. The confirm
         // listener gets the old checked state. Turning it on calls setForeground directly.
         if (this.foregroundEnabled) {
            String message = this.getResources().getText(R.string.dialog_icon_message).toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveButton(android.R.string.ok, new ConfirmToggleListener(this, checked));
            builder.setNegativeButton(android.R.string.cancel, null);
            // On API 16 and later the dialog gets an extra neutral button, and its text is
            // appended to the message.
            if (Build.VERSION.SDK_INT >= 16) {
               builder.setNeutralButton(R.string.dialog_icon_info, new ForegroundInfoListener(this));
               message = message + this.getResources().getText(R.string.dialog_app_info_message).toString();
            }

            builder.setMessage(message);
            builder.show();
         } else {
            this.setForeground(!checked);
         }
      } else if (itemId == R.id.action_screen_lock) {
         this.screenLockEnabled = !item.isChecked();
         this.prefsEditor.putBoolean("ENV_SCREEN_LOCK", this.screenLockEnabled);
         this.prefsEditor.commit();
         BootService.showToastWithState(this, R.string.action_screen_lock, false, this.screenLockEnabled);
      } else if (itemId == R.id.action_strong_lock) {
         boolean checked = item.isChecked();
         // A warning dialog appears only when turning strong lock on. Turning it off applies at
         // once.
         if (!this.strongLockEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage(R.string.dialog_strong_message);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveButton(android.R.string.ok, new DialogToggleListener(this, checked));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
         } else {
            this.setStrongLock(!checked);
         }
      } else if (itemId == R.id.action_rate) {
         RateDialog.show(this, true);
      } else if (itemId == R.id.action_help) {
         // Opening the help page fails when no app can handle the view intent. The exception is
         // logged and the menu still reports the item as handled.
         try {
            Uri uri = Uri.parse("http://app.example/loadurl.php?key=vollynx-help");
            this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
         } catch (Exception e) {
            Log.d("Exception", "Exception");
         }
      } else {
         // Items not listed here go to the superclass, which decides the return value.
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   protected void onPause() {
      BannerAds.onPause();
      super.onPause();
   }

   /**
    * Each item is looked up on its own and skipped if the menu lacks it. The screen option reads
    * preferences with a default of on.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.action_status);
      if (item != null) {
         item.setChecked(this.statusEnabled);
      }

      item = menu.findItem(R.id.action_screen);
      if (item != null) {
         item.setChecked(this.prefs.getBoolean("ENV_SCREEN", true));
      }

      item = menu.findItem(R.id.action_foreground);
      if (item != null) {
         item.setChecked(this.foregroundEnabled);
      }

      item = menu.findItem(R.id.action_screen_lock);
      if (item != null) {
         item.setChecked(this.screenLockEnabled);
      }

      item = menu.findItem(R.id.action_strong_lock);
      if (item != null) {
         item.setChecked(this.strongLockEnabled);
      }

      return true;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   @Override
   protected void onResume() {
      super.onResume();
      BannerAds.onResume();
   }

   /**
    * Marks the screen as active, so saveEnvironment persists on the next stop or back press. A
    * stored mode that differs from the field is applied in full. An unchanged single mode instead
    * re-reads the system levels, which may have moved while the screen was stopped. An unchanged
    * mode 0 to 2 keeps its current sliders.
    */
   @Override
   protected void onStart() {
      super.onStart();
      BootWidget.pendingMode = -1;
      BootService.suspended = true;
      int savedMode = this.prefs.getInt("ENV_MODE", this.mode);
      if (savedMode != this.mode) {
         this.applyMode(savedMode);
      } else if (savedMode == 3) {
         this.syncVolumes();
      }

      // The safe-volume check runs on every start.
      this.showSafeVolumeWarning();
      // Repeated here because applyMode, which also stops the service in mode 3, runs only when
      // the mode changed.
      if (BootService.running && this.mode == 3) {
         this.stopService(new Intent(this.getBaseContext(), BootService.class));
      }

   }

   /**
    * Leaving the screen by any path persists state and restarts the service, unless a back press
    * already did the persisting.
    */
   @Override
   protected void onStop() {
      super.onStop();
      this.saveEnvironment();
   }
}
