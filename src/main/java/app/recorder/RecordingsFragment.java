/*
 * Lists saved recordings and plays them in a popup. Creating the view starts LoadRecordingsTask,
 * which reads RecordingDatabase on a worker thread and then, on the UI thread, refills the list
 * behind RecordingsAdapter and shows either the list or the empty text. Tapping a row runs
 * showPlayerPopup, which creates mediaPlayer and a ProgressTicker stored in progressUpdater; the
 * ticker reads these fields every second until the popup is dismissed and the player released.
 * Playback failures fall back to a dialog or an external player, and initViews also paces
 * interstitial ads.
 */
package app.recorder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import app.adapters.RecordingsAdapter;
import app.database.RecordingDatabase;
import app.core.permissions.PermissionRequester;

import com.ixdevan.R;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AdManager;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;
import com.ixdevan.utils.RecordingInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RecordingsFragment extends Fragment implements RecordingsAdapter.RingtonePermissionListener, PermissionRequester {

    /**
     * Kept so that onStop can cancel a load that is still running.
     */
    private LoadRecordingsTask loadTask;
    private ProgressBar progressBar;
    private ListView recordingsList;
    private TextView emptyText;
    /**
     * The adapter holds this same list object, so the list is refilled in place. Assigning a new
     * list here would leave the adapter showing the old one.
     */
    private ArrayList<RecordingInfo> recordings = new ArrayList<>();
    private RecordingsAdapter adapter;
    /**
     * Public because ProgressTicker and ProgressRunnable read it. A new player is created for each
     * popup and released when that popup is dismissed.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Holds the latest popup's ProgressTicker. Every ticker reposts this field, so posting and
     * removeCallbacks must go through it to reach the same object.
     */
    Runnable progressUpdater = null;
    private boolean resumed = false;
    /**
     * Caches the formatted total length for the open popup. While it is empty, formatProgress
     * computes it on its next call; onDismiss empties it so the next recording gets its own
     * length.
     */
    private String durationText = "";

    /**
     * Runs on the AsyncTask worker thread and returns the rows in a list of their own, which
     * onPostExecute puts in place of the shown ones.
     */
    private ArrayList<RecordingInfo> loadRecordings() {
        ArrayList<RecordingInfo> loaded = new ArrayList<>();
        // getRecordings orders rows by _id descending, so the list comes out newest first. The
        // cursor is closed on both return paths.
        Cursor cursor = RecordingDatabase.getInstance(getActivity()).getRecordings();
        // An empty table gives an empty list, and onPostExecute then shows the empty text.
        if (cursor.getCount() == 0) {
            cursor.close();
            return loaded;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            RecordingInfo recording = new RecordingInfo();
            // Indexes follow the onCreate column order: _id, RecordingName, Path, TimeStamp,
            // Duration. _id, TimeStamp and RecordingSize (5) are not read.
            recording.setName(cursor.getString(1));
            recording.setPath(cursor.getString(2));
            // Date and size come from the file itself; the stored duration reads "mm : ss".
            recording.setLastModified(new File(recording.getPath()).lastModified());
            recording.setSizeBytes(new File(recording.getPath()).length());
            // Example: "03 : 07" splits into 3 and 7, giving 180000 + 7000 = 187000 ms. A value
            // without " : ", or with non-numeric parts, throws out of doInBackground.
            String[] duration = cursor.getString(4).split(" : ");
            recording.setDurationMs(TimeUnit.MINUTES.toMillis(Long.parseLong(duration[0])) + TimeUnit.SECONDS.toMillis(Long.parseLong(duration[1])));
            loaded.add(recording);
            cursor.moveToNext();
        }
        cursor.close();
        return loaded;
    }

    private void initViews(View view) {
        recordingsList = (ListView) view.findViewById(R.id.myRecordingsListView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.norecordingsFoundTexView);

        // This fragment is passed twice because it implements both RingtonePermissionListener and
        // PermissionRequester.
        adapter = new RecordingsAdapter(getActivity(), recordings, this, this);
        recordingsList.setAdapter(adapter);
        recordingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (recordings.size() != 0) {
                    // The ListView itself is the popup's anchor, and the tapped position indexes
                    // recordings directly.
                    showPlayerPopup(recordingsList, i);
                }
            }
        });
        recordingsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        // A fresh task is created each time the view is created, because an AsyncTask can execute
        // only once.
        loadTask = new LoadRecordingsTask();
        loadTask.execute();
        // Interstitial pacing: shown on the first visit, then again once the counter reaches four
        SharedPreferences preferences = PreferenceHelper.getPreferences(getActivity());
        if (!preferences.getBoolean(AppUtils.purchaseFlagKey, false)) {
            if (AdManager.closedCount < 1) {
                // When the count is 0 an ad is attempted. A shown ad moves the count to 1; a
                // failed one leaves it at 0, so the next visit tries again.
                if (AdManager.adRequestCount == 0) {
                    if (AdManager.showInterstitialAd(getActivity())) {
                        AdManager.adRequestCount++;
                    } else {
                        // resumed is set true by onResume and false by onPause, so a reload is requested only
                        // after a resume.
                        if (resumed) {
                            AdManager.loadInterstitialAd(getActivity());
                        }
                    }
                } else if (AdManager.adRequestCount > 0) {
                    AdManager.adRequestCount++;
                }
                // At 4 another ad is attempted. Success resets the count to 0; failure leaves it
                // at 4 or above, so each following visit tries again.
                if (AdManager.adRequestCount >= 4) {
                    if (AdManager.showInterstitialAd(getActivity())) {
                        AdManager.adRequestCount = 0;
                    } else {
                        if (resumed) {
                            AdManager.loadInterstitialAd(getActivity());
                        }
                    }
                }
            }
        }
        ((MainActivity) getActivity()).getSkipSilenceCheckBox().setVisibility(View.GONE);
    }

    @Override
    public void onDeleteRequested(int position) {
    }

    /**
     * Tries a market: URI first and, when no app handles it, opens the web store page instead; an
     * exception from the fallback is not caught.
     */
    public static void openInMarket(Context context, String appId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play_btn_normal.google.com/store/apps/details?id=" + appId)));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            // cancel(true) interrupts the worker, and a cancelled AsyncTask calls onCancelled
            // instead of onPostExecute, so the views are not touched after the fragment stops.
            loadTask.cancel(true);
        }
    }

    /**
     * An inner class so that its callbacks can reach the fragment's list, adapter and views.
     * doInBackground runs off the UI thread; onPreExecute and onPostExecute run on it.
     */
    private class LoadRecordingsTask extends AsyncTask<Void, Void, ArrayList<RecordingInfo>> {
        @Override
        protected ArrayList<RecordingInfo> doInBackground(Void... voids) {
            return loadRecordings();
        }

        @Override
        protected void onPostExecute(ArrayList<RecordingInfo> loaded) {
            super.onPostExecute(loaded);
            recordings.clear();
            recordings.addAll(loaded);
            progressBar.setVisibility(View.GONE);
            if (recordings.size() != 0) {
                recordingsList.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                recordingsList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called through the PermissionRequester interface; it explains the need and offers the system
     * write-settings screen.
     */
    @Override
    public void onPermissionNeeded() {
        showWriteSettingsDialog();
    }

    private void openInExternalPlayer(String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(AppUtils.getShareableUri(getActivity(), new File(path)), "audio/*");
        // Grants the receiving app read access to the URI from AppUtils.getShareableUri for this
        // intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Builds the popup and its ticker first, then creates and starts the player. When the file is
     * missing or no player can be created, the method returns without showing the popup, so
     * onDismiss never runs for that attempt.
     */
    private void showPlayerPopup(View view, int pos) {
        // Created on the calling UI thread, so the ticker's reposts and the callback removals all
        // use that thread's looper.
        final Handler handler = new Handler();
        final PopupWindow popupWindow = new PopupWindow();
        // Because it is outside-touchable, focusable and has a background, the popup closes on a
        // tap outside it, which runs onDismiss below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        View popup = View.inflate(getActivity(), R.layout.mediaplayer_dialog_layout, null);

        popupWindow.setContentView(popup);

        final TextView recordingTitleTextView = (TextView) popup.findViewById(R.id.recordingTitleTextView);
        final TextView timingsTextView = (TextView) popup.findViewById(R.id.timingsTextView);
        recordingTitleTextView.setText(recordings.get(pos).getName());

        final AppCompatSeekBar seekBar = (AppCompatSeekBar) popup.findViewById(R.id.seekBar);
        final ImageView playPauseBtn = (ImageView) popup.findViewById(R.id.dialogPlayPauseBtn);

        // Replaces progressUpdater, and every ticker reposts that field, so ticks from here on
        // update this popup's views.
        progressUpdater = new ProgressTicker(this, seekBar, timingsTextView, handler);

        playPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing removes the pending tick so the bar stops moving; starting again reposts
                // the tick one second later.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playPauseBtn.setImageResource(R.drawable.ic_action_play_arrow);
                        handler.removeCallbacks(progressUpdater);
                    } else {
                        mediaPlayer.start();
                        playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
                        handler.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // stop is called only while playing, but release frees the player either way.
                // Emptying durationText makes the next popup format its own length.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
                durationText = "";
                if (progressUpdater != null) {
                    handler.removeCallbacks(progressUpdater);
                }
            }
        });
        File file = new File(recordings.get(pos).getPath());
        // For a missing file, the toast is shown and neither a player nor the popup is created.
        if (file.exists()) {
            // MediaPlayer.create returns a player that is already prepared, or null when it cannot
            // play the source.
            mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(recordings.get(pos).getPath()));
            if (mediaPlayer == null) {
                SharedPreferences preferences = PreferenceHelper.getPreferences(getActivity());
                // Until the user chooses "Don't Show again", a failure shows the dialog; after
                // that, the recording goes straight to an external player.
                if (!preferences.getBoolean(AppUtils.playbackFlagKey, false)) {
                    showPlaybackFailedDialog(recordings.get(pos).getPath());
                } else {
                    openInExternalPlayer(recordings.get(pos).getPath());
                }
                return;
            }
            mediaPlayer.start();

            // The max is the duration in milliseconds, so the ticker can set the progress to the
            // raw position.
            seekBar.setMax(mediaPlayer.getDuration());
            playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
            handler.postDelayed(progressUpdater, 1000);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks only when the thumb is released, not on every move.
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(seekBar.getProgress());
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The player stays at position 0, so the play button starts it again from the
                    // beginning. Because mediaPlayer is not null, the ticker keeps running.
                    playPauseBtn.setImageResource(R.drawable.ic_action_play_arrow);
                    mediaPlayer.seekTo(0);
                }
            });
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        } else {
            Toast.makeText(getActivity(), "Recording has been moved or not found in device.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showWriteSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("You need to enable Manage Write Settings permission in order to use this feature.");
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the write-settings page for this app rather than the
                // general list.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Later", null);
        builder.show();
    }

    /**
     * Offers three ways out of a failed playback: the store page for VLC, another installed
     * player, or suppressing this dialog.
     */
    private void showPlaybackFailedDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Playback rejected by Android System. You need to try other App installed or you can Install VLC player if your device already don't have for playback.");
        builder.setPositiveButton("Install VLC", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openInMarket(getActivity(), "org.videolan.vlc");
            }
        });
        builder.setNegativeButton("Other", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openInExternalPlayer(path);
            }
        });
        builder.setNeutralButton("Don't Show again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences preferences = PreferenceHelper.getPreferences(getActivity());
                // Once this is true, showPlayerPopup opens an external player instead of this
                // dialog on later failures.
                preferences.edit().putBoolean(AppUtils.playbackFlagKey, true).apply();
            }
        });
        builder.show();
    }

    /**
     * Formats the position as hh:mm:ss and appends the total, which is computed once per popup.
     * Example: 3725000 ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, so 01:02:05.
     */
    final String formatProgress(long position, long duration) {
        String positionText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(position), TimeUnit.MILLISECONDS.toMinutes(position) % TimeUnit.HOURS.toMinutes(
                1), TimeUnit.MILLISECONDS.toSeconds(position) % TimeUnit.MINUTES.toSeconds(1));
        // The duration argument is used only while durationText is empty; later calls reuse the
        // cached text.
        if (TextUtils.isEmpty(durationText)) {
            durationText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration), TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));
        }
        return positionText + " / " + durationText;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.my_recordings_layout, null);
        initViews(view);
        return view;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }
}
