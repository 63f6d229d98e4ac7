/*
 * Later button of the rating dialog: unless forced, it delays the next prompt to five days past
 * today and resets the count of calls to show.
 */
package com.solteren.vollynx.common;

import android.content.DialogInterface;

final class RateLaterListener implements DialogInterface.OnClickListener {
    RateLaterListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!RateDialog.forceShow) {
            // Combined with the count reset, show needs ten further calls and day daysSince + 5
            // before prompting again.
            RateDialog.editor.putInt("rate_next_count", 5 + RateDialog.daysSince(RateDialog.installTime));
            RateDialog.editor.putInt("rate_ui_count", 0);
            RateDialog.editor.commit();
        }
    }
}
