package com.solteren.vollynx;

import android.content.DialogInterface;
import android.view.View;

class DialogClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	DialogClickListener(MainActivity mainactivity) {
		activity = mainactivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.maskLayout.setVisibility(View.GONE);
		// The mask is hidden on any button. Only from safeVolumeState 2 does the state drop to 1 and
		// the task move to the back.
		if (BootService.safeVolumeState == 2) {
			BootService.safeVolumeState = 1;
			activity.moveTaskToBack(true);
		}
	}
}
