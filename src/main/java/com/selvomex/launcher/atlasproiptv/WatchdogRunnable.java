/*
 * Runs on the handler set up by launchCoreApp and requests the config with the Watchdog action. An
 * empty message reschedules it every 60 seconds. Any message restarts MainActivity in a cleared
 * task, so the update check runs again and this instance finishes.
 */
package com.selvomex.launcher.atlasproiptv;

import android.content.Intent;

class WatchdogRunnable implements Runnable {

    final MainActivity activity;

    WatchdogRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.requestConfig(true);
        if (activity.message.isEmpty()) {
            activity.watchdogHandler.postDelayed(this, 60 * 1000);
        } else {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
