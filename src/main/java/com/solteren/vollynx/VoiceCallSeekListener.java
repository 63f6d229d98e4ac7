/*
 * Links the call slider to the voice call stream: the label follows each step, and the write
 * happens on release. HelponClick always runs afterwards.
 */
package com.solteren.vollynx;

import android.media.AudioManager;
import android.widget.SeekBar;

class VoiceCallSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    VoiceCallSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.updateVoiceLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The stream is written when mode is 3, or when neither a wired headset nor Bluetooth SCO
        // is on; otherwise the wired headset slider handles this stream.
        if (this.activity.mode == 3 || !(this.activity.audioManager.isWiredHeadsetOn() || this.activity.audioManager.isBluetoothScoOn())) {
            this.activity.setVolume(AudioManager.STREAM_VOICE_CALL, seekBar.getProgress(), this.activity.getVolumeFlags());
        }
        this.activity.HelponClick(seekBar);
    }
}
