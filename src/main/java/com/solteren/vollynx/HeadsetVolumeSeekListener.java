/*
 * Links the headset music slider to the music stream. Each progress step only refreshes the
 * headset label; the write happens on release, is skipped when no headset is detected, and
 * HelponClick runs for the slider whether or not anything was written.
 */
package com.solteren.vollynx;

import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * The counterpart of MediaSeekListener: it writes stream 3 only while a wired or A2DP headset is
 * on.
 */
class HeadsetVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    HeadsetVolumeSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.updateHeadsetMLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Without a wired or A2DP headset the slider is left where it is, so its value and the
        // stream can differ until the labels are refreshed.
        if (this.activity.audioManager.isWiredHeadsetOn() || this.activity.audioManager.isBluetoothA2dpOn()) {
            this.activity.setVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), this.activity.getVolumeFlags());
            // When the plain write did not land on the requested level, it is sent again through
            // setVolumeSafely with FLAG_SHOW_UI instead of the usual flags.
            if (seekBar.getProgress() != this.activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                this.activity.setVolumeSafely(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_SHOW_UI);
            }
        }
        this.activity.HelponClick(seekBar);
    }
}
