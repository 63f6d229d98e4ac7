/*
 * Handles a tap on the normal-mode control: applies mode 0 through the activity, then shows a
 * bottom help toast only when statusEnabled is set.
 */
package com.solteren.vollynx;

import android.view.View;

import com.solteren.vollynx.free.R;

class NormalModeClickListener implements View.OnClickListener {

	final MainActivity activity;

	NormalModeClickListener(MainActivity mainactivity) {
		activity = mainactivity;
	}

	@Override
	public void onClick(View v) {
		// Select normal mode
		activity.applyMode(0);
		if (activity.statusEnabled) {
			BootService.showToast(activity, R.string.help_normal,false);
		}
	}
}
