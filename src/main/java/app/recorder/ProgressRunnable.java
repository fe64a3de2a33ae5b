/*
 * Copies the fragment player's position into the ticker's seek bar and position/duration text;
 * ProgressTicker runs it on the UI thread.
 */
package app.recorder;

class ProgressRunnable implements Runnable {

    private final ProgressTicker ticker;

    ProgressRunnable(ProgressTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void run() {
        ticker.seekBar.setProgress(ticker.fragment.mediaPlayer.getCurrentPosition());
        ticker.timingsText.setText(ticker.fragment.formatProgress(ticker.fragment.mediaPlayer.getCurrentPosition(), ticker.fragment.mediaPlayer.getDuration()));
    }
}
