package com.solteren.vollynx;

import android.content.DialogInterface;

/**
 * Applies the captured level to stream 3 when the dialog button is pressed.
 */
class VolumeApplyListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int stream;

    VolumeApplyListener(MainActivity activity, int stream) {
        this.activity = activity;
        this.stream = stream;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.setVolumeSafely(3, this.stream, 1);
        // Stamping lastTime lets StatusPollTask hide the mask about 1500 ms later.
        this.activity.lastTime = System.currentTimeMillis();
    }
}
