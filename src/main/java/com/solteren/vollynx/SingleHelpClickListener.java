package com.solteren.vollynx;

import android.view.View;

import com.solteren.vollynx.free.R;

/**
 * Help button for single mode: switches via applyMode(3), then explains it.
 */
class SingleHelpClickListener implements View.OnClickListener {
    final MainActivity activity;

    SingleHelpClickListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        activity.applyMode(3);
        // The hint toast is shown only while statusEnabled is set.
        if (activity.statusEnabled) {
            BootService.showToast(activity, R.string.help_single, false);
        }
    }
}
