/*
 * Links the ringer slider to the ring stream. The mode decides the allowed positions: mode 0 keeps
 * the slider at 1 or above, modes 1 and 2 hold it at 0, other modes leave it free. On release the
 * level is written, then the ringer mode is refreshed.
 */
package com.solteren.vollynx;

import android.media.AudioManager;
import android.widget.SeekBar;

class RingerSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    RingerSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress re-enters onProgressChanged with the corrected value, which then passes the
        // check, so each correction recurses once; for example a drag to 0 in mode 0 becomes 1.
        switch (this.activity.mode) {
            case 0:
                if (progress == 0) {
                    this.activity.ringerSeekBar.setProgress(1);
                    break;
                }
                break;
            case 1:
                if (progress != 0) {
                    this.activity.ringerSeekBar.setProgress(0);
                    break;
                }
                break;
            case 2:
                if (progress != 0) {
                    this.activity.ringerSeekBar.setProgress(0);
                    break;
                }
                break;
        }
        this.activity.updateRingerLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Order matters: updateRingerMode runs after the stream has its new level, then
        // HelponClick runs for the slider.
        this.activity.setVolume(AudioManager.STREAM_RING, seekBar.getProgress(), this.activity.getVolumeFlags());
        this.activity.updateRingerMode();
        this.activity.HelponClick(seekBar);
    }
}
