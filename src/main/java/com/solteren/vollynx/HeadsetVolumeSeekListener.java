package com.solteren.vollynx;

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
        if (this.activity.audioManager.isWiredHeadsetOn() || this.activity.audioManager.isBluetoothA2dpOn()) {
            this.activity.setVolume(3, seekBar.getProgress(), this.activity.getVolumeFlags());
            // The stream is written only when its reported level differs from the bar.
            if (seekBar.getProgress() != this.activity.audioManager.getStreamVolume(3)) {
                this.activity.setVolumeSafely(3, seekBar.getProgress(), 1);
            }
        }
        this.activity.HelponClick(seekBar);
    }
}
