/*
 * Repeats once a second while the activity holds a player. Each run hands a ProgressSyncRunnable
 * to the main thread to update the bar and text, then reposts the activity's current
 * drivePlayRunnable.
 */
package com.ixdevan.activities;

import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

class PlaybackTicker implements Runnable {
    final MyRecordingsActivity activity;
    final AppCompatSeekBar bar;
    final TextView timingsView;
    final Handler handler;

    PlaybackTicker(MyRecordingsActivity activity, AppCompatSeekBar bar, TextView timingsView, Handler handler) {
        this.activity = activity;
        this.bar = bar;
        this.timingsView = timingsView;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (activity.mediaPlayer != null) {
            activity.runOnUiThread(new ProgressSyncRunnable(this));
            // Reposts the field rather than this, so a newer dialog's ticker takes over.
            handler.postDelayed(activity.drivePlayRunnable, 1000);
        }
    }
}
