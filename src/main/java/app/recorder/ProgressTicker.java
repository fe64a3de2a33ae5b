/*
 * Holds one popup's seek bar, timings text and handler. Each run hands a ProgressRunnable to the
 * UI thread and reposts the fragment's current progressUpdater, so the loop continues until
 * mediaPlayer is null or the handler's callbacks are removed.
 */
package app.recorder;

import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

// Refreshes the seek bar and timings once a second while a player exists
class ProgressTicker implements Runnable {

    final RecordingsFragment fragment;
    final AppCompatSeekBar seekBar;
    final TextView timingsText;
    final Handler handler;

    ProgressTicker(RecordingsFragment fragment, AppCompatSeekBar seekBar, TextView timingsText, Handler handler) {
        this.fragment = fragment;
        this.seekBar = seekBar;
        this.timingsText = timingsText;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (fragment.mediaPlayer != null) {
            fragment.getActivity().runOnUiThread(new ProgressRunnable(this));
            handler.postDelayed(fragment.progressUpdater, 1000);
        }
    }
}
