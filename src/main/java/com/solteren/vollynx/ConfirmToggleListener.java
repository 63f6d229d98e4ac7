package com.solteren.vollynx;

import android.content.DialogInterface;

/**
 * Dialog button that hands setForeground the opposite of the value captured here.
 */
class ConfirmToggleListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean value;

    ConfirmToggleListener(MainActivity activity, boolean value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Inverted on purpose: value true leads to setForeground(false).
        activity.setForeground(!value);
    }
}
