package com.solteren.vollynx;

import android.view.View;

/**
 * Periodic check run against the owner's activity: it hides the mask, applies a queued widget mode
 * and refreshes the widget.
 */
class StatusPollTask implements Runnable {
    final StatusPollThread owner;

    StatusPollTask(StatusPollThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Fires once per stamp. volumeAppliedTime is reset to 0, so a later run does nothing until
        // a new stamp is set.
        if (this.owner.activity.volumeAppliedTime > 0 && System.currentTimeMillis() - this.owner.activity.volumeAppliedTime > 1500) {
            this.owner.activity.volumeAppliedTime = 0;
            this.owner.activity.maskLayout.setVisibility(View.GONE);
            // safeVolumeState 2 is turned into 1 so the activity is sent to the back only once.
            if (BootService.safeVolumeState == 2) {
                BootService.safeVolumeState = 1;
                this.owner.activity.moveTaskToBack(true);
            }
        }

        // -2 asks only for a widget redraw, with no mode change.
        if (BootWidget.pendingMode == -2) {
            BootWidget.pendingMode = -1;
            BootWidget.updateWidget(this.owner.activity, BootWidget.toWidgetIndex(this.owner.activity.mode));
        } else if (BootWidget.pendingMode > -1 && BootService.suspended) {
            int pendingMode = BootWidget.pendingMode;
            // The request is cleared before dispatch, so it runs once even if the switch below
            // fails.
            BootWidget.pendingMode = -1;
            switch (pendingMode) {
                case 0:
                    this.owner.activity.applyMode(2);
                    break;
                case 1:
                    this.owner.activity.applyMode(1);
                    // If vibration fails, the mode change still stands and the poll carries on.
                    try {
                        this.owner.activity.vibrator.vibrate(100);
                        break;
                    } catch (Exception exception) {
                        break;
                    }
                case 2:
                    this.owner.activity.applyMode(0);
                    break;
            }
        }

        // Draws the widget while widgetDrawn is 0, that is until its first draw.
        if (BootWidget.widgetDrawn == 0) {
            BootWidget.updateWidget(this.owner.activity, BootWidget.toWidgetIndex(this.owner.activity.mode));
        }
    }
}
