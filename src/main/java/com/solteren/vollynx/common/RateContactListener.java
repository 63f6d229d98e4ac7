/*
 * Contact button of the rating dialog: unless the dialog was forced, it pushes the next prompt
 * five days past today and resets the count, then opens a contact page in a browser.
 */
package com.solteren.vollynx.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateContactListener implements DialogInterface.OnClickListener {
    final Context context;

    RateContactListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!RateDialog.forceShow) {
            // Example: installed 20 days ago, rate_next_count becomes 25, so show stays silent
            // until day 25 and ten more counted calls.
            RateDialog.editor.putInt("rate_next_count", 5 + RateDialog.daysSince(RateDialog.installTime));
            RateDialog.editor.putInt("rate_ui_count", 0);
            RateDialog.editor.commit();
        }
        // startActivity runs even when forceShow skipped the preference update.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/loadurl.php?key=contact"));
        this.context.startActivity(intent);
    }
}
