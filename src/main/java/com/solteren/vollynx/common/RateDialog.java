/*
 * Decides when to ask for a rating and shows the three-button dialog. Counters live in default
 * shared preferences, and show stores the editor, install time and force flag in static fields
 * that the button listeners read later, so show must run before any listener.
 */
package com.solteren.vollynx.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solteren.vollynx.free.R;

public class RateDialog {
    private static SharedPreferences prefs = null;
    static SharedPreferences.Editor editor = null;
    static long installTime = 0;
    private static int uiCount = 0;
    private static int nextCount = 10;
    static boolean forceShow = false;

    public static void show(Context context, boolean force) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        forceShow = force;

        if (!force) {
            // The first call stores the current time, so days are counted from the first unforced
            // call rather than any earlier moment.
            installTime = prefs.getLong("rate_install_time", System.currentTimeMillis());
            uiCount = 1 + prefs.getInt("rate_ui_count", uiCount);
            nextCount = prefs.getInt("rate_next_count", nextCount);
            editor.putLong("rate_install_time", installTime);
            editor.putInt("rate_ui_count", uiCount);
            editor.putInt("rate_next_count", nextCount);
            editor.commit();

            int days = daysSince(installTime);
            // The prompt appears only when days lies between nextCount and 60 and uiCount is at
            // least 10; for example day 12 with nextCount 10 and uiCount 10 shows it, day 61 never
            // does.
            if (days > 60 || days < nextCount) return;
            if (uiCount < 10) return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rta_dialog_title);
        builder.setMessage(R.string.rta_dialog_message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new RateOkListener(context));
        builder.setNeutralButton(R.string.rta_dialog_cancel, new RateLaterListener());
        builder.setNegativeButton(R.string.rta_dialog_contact, new RateContactListener(context));
        builder.setOnCancelListener(new RateCancelListener());
        builder.create().show();
    }

    static int daysSince(long from) {
        int days = 0;
        if (from > 0) {
            try {
                // Integer division truncates, so 3 days and 23 hours counts as 3; a from of 0 or
                // less yields 0.
                days = (int) ((System.currentTimeMillis() - from) / 1000 / 60 / 60 / 24);
            } catch (Exception exception) {
            }
        }
        return days;
    }
}
