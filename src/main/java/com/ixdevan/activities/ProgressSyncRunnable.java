/*
 * Copies the player's current position into the seek bar and writes the formatted elapsed and
 * total time; any exception from the player is swallowed.
 */
package com.ixdevan.activities;

class ProgressSyncRunnable implements Runnable {
    final PlaybackTicker ticker;

    ProgressSyncRunnable(PlaybackTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void run() {
        try {
            ticker.bar.setProgress(ticker.activity.mediaPlayer.getCurrentPosition());
            ticker.timingsView.setText(ticker.activity.formatProgress(ticker.activity.mediaPlayer.getCurrentPosition(), ticker.activity.mediaPlayer.getDuration()));
        } catch (Exception exception) {
        }
    }
}
