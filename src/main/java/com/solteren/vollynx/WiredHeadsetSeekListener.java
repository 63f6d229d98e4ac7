/*
 * Links the wired headset call slider to the voice call stream. The label follows each step, and
 * on release the stream is written only while a wired headset is detected. HelponClick then runs
 * for the slider either way.
 */
package com.solteren.vollynx;

import android.media.AudioManager;
import android.widget.SeekBar;

class WiredHeadsetSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    WiredHeadsetSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.updateHeadsetVLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.activity.audioManager.isWiredHeadsetOn()) {
            this.activity.setVolume(AudioManager.STREAM_VOICE_CALL, seekBar.getProgress(), this.activity.getVolumeFlags());
        }
        this.activity.HelponClick(seekBar);
    }
}
