/*
 * Dialog button that applies a music level captured when the dialog was built.
 */
package com.solteren.vollynx;

import android.content.DialogInterface;
import android.media.AudioManager;

class VolumeApplyListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int volume;

    VolumeApplyListener(MainActivity activity, int volume) {
        this.activity = activity;
        this.volume = volume;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // FLAG_SHOW_UI is passed here rather than getVolumeFlags, so this write does not use the
        // activity's flag setting.
        this.activity.setVolumeSafely(AudioManager.STREAM_MUSIC, this.volume, AudioManager.FLAG_SHOW_UI);
        // Stamping volumeAppliedTime lets StatusPollTask hide the mask about 1500 ms later.
        this.activity.volumeAppliedTime = System.currentTimeMillis();
    }
}
