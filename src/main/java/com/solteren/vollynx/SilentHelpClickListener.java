package com.solteren.vollynx;

import android.view.View;

import com.solteren.vollynx.free.R;

/**
 * Help button for silent mode: switches via applyMode(2), then explains it.
 */
class SilentHelpClickListener implements View.OnClickListener {
    final MainActivity activity;

    SilentHelpClickListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        activity.applyMode(2);
        // The hint toast is shown only while statusEnabled is set.
        if (activity.statusEnabled) {
            BootService.showToast(activity, R.string.help_silent, false);
        }
    }
}
