/*
 * Handles the refresh button shown after a connection error or a failed download: it hides the
 * button and the status text, then repeats the full check.
 */
package com.selvomex.launcher.atlasproiptv;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

    final MainActivity activity;

    RefreshClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.statusText.setVisibility(View.GONE);
        activity.refreshButton.setVisibility(View.GONE);
        activity.launchOrUpdate();
    }
}
