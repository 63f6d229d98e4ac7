/*
 * Mirrors the alarm slider into the alarm stream. The label is refreshed on every progress change,
 * but the volume is written only once, when the finger lifts, using the activity's current volume
 * flags; HelponClick then runs for the slider.
 */
package com.solteren.vollynx;

import android.media.AudioManager;
import android.widget.SeekBar;

class AlarmVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    AlarmVolumeSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.updateAlarmLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reading getProgress here, not a stored value, picks up the final position after any drag
        // steps that onProgressChanged only reported to the label.
        this.activity.setVolume(AudioManager.STREAM_ALARM, seekBar.getProgress(), this.activity.getVolumeFlags());
        this.activity.HelponClick(seekBar);
    }
}
