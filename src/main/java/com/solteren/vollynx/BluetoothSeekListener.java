/*
 * Drives the Bluetooth headset bar. Each progress step refreshes its label through the activity.
 * Release writes stream 6 with the screen's volume flags, then passes the bar to HelponClick.
 */
package com.solteren.vollynx;

import android.widget.SeekBar;

/**
 * The label tracks the drag. Stream 6 is set only when the thumb is released.
 */
class BluetoothSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    BluetoothSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This also fires for setProgress calls made in code, because fromUser is not checked.
        this.activity.updateHeadsetBLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.activity.setVolume(6, seekBar.getProgress(), this.activity.getVolumeFlags());
        this.activity.HelponClick(seekBar);
    }
}
