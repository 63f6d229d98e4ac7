/*
 * Rate button: unless forced, it stops further prompts, then opens this app's store page by
 * package name.
 */
package com.solteren.vollynx.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateOkListener implements DialogInterface.OnClickListener {
    final Context context;

    RateOkListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!RateDialog.forceShow) {
            // With nextCount of at least 999, show would need days of at least 999, which the
            // 60-day limit rejects, so unforced prompts never return.
            RateDialog.editor.putInt("rate_next_count", 999 + RateDialog.daysSince(RateDialog.installTime));
            RateDialog.editor.putInt("rate_ui_count", 0);
            RateDialog.editor.commit();
        }
        String packageName = this.context.getPackageName();
        // The store link is built from getPackageName, so each package variant opens its own
        // listing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        this.context.startActivity(intent);
    }
}
