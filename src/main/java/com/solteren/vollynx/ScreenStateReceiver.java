package com.solteren.vollynx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps BootService.screenOn, which RingerWatcher reads for the ENV_SCREEN_LOCK restore. A screen
 * turned on behind the keyguard still counts as off until the user unlocks it.
 */
class ScreenStateReceiver extends BroadcastReceiver {
	final BootService service;

	ScreenStateReceiver(BootService bootService) {
		service = bootService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			service.screenOn = false;
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			service.screenOn = true;
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			service.screenOn = !service.keyguardManager.inKeyguardRestrictedInputMode();
		}
	}
}
