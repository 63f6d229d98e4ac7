/*
 * Handles a tap on the vibrate-mode control: applies mode 1, calls vibrateIfSilent on the
 * activity, then shows a bottom help toast only when statusEnabled is set.
 */
package com.solteren.vollynx;

import android.view.View;

import com.solteren.vollynx.free.R;

class VibrateModeClickListener implements View.OnClickListener {

	final MainActivity activity;

	VibrateModeClickListener(MainActivity mainactivity) {
		activity = mainactivity;
	}

	@Override
	public void onClick(View v) {
		// Select vibrate mode
		activity.applyMode(1);
		activity.vibrateIfSilent();
		if (activity.statusEnabled) {
			BootService.showToast(activity, R.string.help_vibrate,false);
		}
	}
}
