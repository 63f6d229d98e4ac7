/*
 * Dialog button that passes setStrongLock the inverse of the captured value: true leads to
 * setStrongLock(false), false to setStrongLock(true).
 */
package com.solteren.vollynx;

import android.content.DialogInterface;

class DialogToggleListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean value;

    DialogToggleListener(MainActivity activity, boolean value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setStrongLock(!value);
    }
}
