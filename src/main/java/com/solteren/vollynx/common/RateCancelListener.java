/*
 * Cancel handler for the rating dialog; it writes nothing, so stored counters keep their values.
 */
package com.solteren.vollynx.common;

import android.content.DialogInterface;

final class RateCancelListener implements DialogInterface.OnCancelListener {
    RateCancelListener() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
