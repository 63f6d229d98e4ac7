package com.solteren.vollynx;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * App info button of the foreground warning. It opens this app's system page, where its
 * notification can be blocked instead.
 */
class ForegroundInfoListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ForegroundInfoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("package:" + this.activity.getPackageName());
        this.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
    }
}
