/*
 * Links the media slider to the music stream. The label follows every step, while the stream is
 * written on release only if mode is 3 or no wired or A2DP headset is on, so outside mode 3 the
 * headset slider owns the stream.
 */
package com.solteren.vollynx;

import android.media.AudioManager;
import android.widget.SeekBar;

class MediaSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    MediaSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.updateMediaLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.activity.mode == 3 || !(this.activity.audioManager.isWiredHeadsetOn() || this.activity.audioManager.isBluetoothA2dpOn())) {
            this.activity.setVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), this.activity.getVolumeFlags());
            // A second attempt through setVolumeSafely with FLAG_SHOW_UI runs only when the stream
            // level read back differs from the slider.
            if (seekBar.getProgress() != this.activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                this.activity.setVolumeSafely(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_SHOW_UI);
            }
        }
        this.activity.HelponClick(seekBar);
    }
}
