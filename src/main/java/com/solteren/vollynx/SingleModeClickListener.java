/*
 * Single mode button: applyMode(3) always runs, and the help toast follows only while the
 * activity's statusEnabled flag is set.
 */
package com.solteren.vollynx;

import android.view.View;

import com.solteren.vollynx.free.R;

/**
 * Single mode button: switches via applyMode(3), then explains it.
 */
class SingleModeClickListener implements View.OnClickListener {
    final MainActivity activity;

    SingleModeClickListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        activity.applyMode(3);
        if (activity.statusEnabled) {
            BootService.showToast(activity, R.string.help_single, false);
        }
    }
}
