/*
 * Silent mode button: applyMode(2) always runs, and the help toast follows only while the
 * activity's statusEnabled flag is set.
 */
package com.solteren.vollynx;

import android.view.View;

import com.solteren.vollynx.free.R;

/**
 * Silent mode button: switches via applyMode(2), then explains it.
 */
class SilentModeClickListener implements View.OnClickListener {
    final MainActivity activity;

    SilentModeClickListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        activity.applyMode(2);
        if (activity.statusEnabled) {
            BootService.showToast(activity, R.string.help_silent, false);
        }
    }
}
