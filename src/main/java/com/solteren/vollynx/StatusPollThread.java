package com.solteren.vollynx;

/**
 * The screen's poll. It posts a StatusPollTask to the screen's handler about every 500 ms until
 * MainActivity.onDestroy interrupts it.
 */
class StatusPollThread extends Thread {
    final MainActivity activity;

    StatusPollThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                this.activity.handler.post(new StatusPollTask(this));
                Thread.sleep(500L);
            }
        } catch (InterruptedException ignored) {
        }
    }
}
