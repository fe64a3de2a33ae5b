/*
 * Lists audio under an IxdeVan folder on external storage, plays one recording at a time in a
 * dialog, and deletes or refreshes entries. onCreate calls setupViews, which starts a
 * LoadRecordingsTask. Its background query builds a separate list, which onPostExecute appends to
 * the shared recordings list and binds to a new adapter. Tapping a row opens a player dialog: the
 * MediaPlayer sits in the public mediaPlayer field and a PlaybackTicker in drivePlayRunnable
 * drives the UI once a second, reading those fields and formatProgress. Deletes arrive through
 * onDeleteRequested, are confirmed, then run on a DeleteRecordingTask that removes the row by
 * index.
 */
package com.ixdevan.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.ixdevan.R;
import com.ixdevan.utils.AdManager;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;
import com.ixdevan.utils.RecordingInfo;
import app.ads.BannerAdController;
import app.adapters.RecordingsAdapter;
import app.core.permissions.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Screen that lists audio found through MediaStore under the IxdeVan folder, plays one at a time
 * in a dialog, and handles delete and refresh. It also serves as the adapter's ringtone-permission
 * and delete callback.
 */
public class MyRecordingsActivity extends AppCompatActivity implements RecordingsAdapter.RingtonePermissionListener, PermissionRequester {

    private ProgressBar progressBar;
    private ListView listView;
    /**
     * Backs the adapter directly. LoadRecordingsTask appends to it without clearing, so a refresh
     * must clear it first.
     */
    private ArrayList<RecordingInfo> recordings = new ArrayList<>();
    /**
     * Scratch list filled by collectLocalFiles and cleared at the end of loadRecordings, so it is
     * written from the background thread.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    private RecordingsAdapter adapter;
    private TextView noRecordingsText;
    private DeleteRecordingTask recordingDeleteTask;
    /**
     * Holds the most recent load so a refresh or onDestroy can cancel it.
     */
    private LoadRecordingsTask loadTask;
    /**
     * Set true by the Refresh item and not reset here, so once set, every later load shows the
     * success toast.
     */
    private boolean refreshing = false;
    private boolean interstitialChecked = false;
    private LinearLayout adsLayout;
    /**
     * Package-private so PlaybackTicker can read it. It is replaced each time a player dialog
     * opens, and PlaybackTicker reposts whatever this field holds.
     */
    Runnable drivePlayRunnable = null;


    /**
     * Formatted total for the open dialog. formatProgress fills it when empty, and the cancel
     * listener empties it so the next recording computes its own.
     */
    private String totalDuration = "";


    /**
     * Asks before deleting the row at position. Yes starts a DeleteRecordingTask for that index
     * and No only closes the dialog. The task later removes whatever row sits at that index.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure want to delete " + recordings.get(position).getName() + "?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordingDeleteTask = new DeleteRecordingTask(position);
                recordingDeleteTask.execute();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }


    /**
     * Runs the MediaStore query off the main thread, then adds its rows to recordings and binds a
     * fresh adapter on the main thread. A cancelled task adds nothing.
     */
    private class LoadRecordingsTask extends AsyncTask<Void, Void, ArrayList<RecordingInfo>> {

        @Override
        protected ArrayList<RecordingInfo> doInBackground(Void... voids) {
            // Runs the MediaStore query and the folder scan on the background thread, then hands
            // the list to onPostExecute.
            return loadRecordings("IxdeVan");
        }

        @Override
        protected void onPostExecute(ArrayList<RecordingInfo> loaded) {
            super.onPostExecute(loaded);

            recordings.addAll(loaded);
            // The adapter wraps the same recordings list, so later removals by DeleteRecordingTask
            // show after notifyDataSetChanged.
            adapter = new RecordingsAdapter(MyRecordingsActivity.this, recordings, MyRecordingsActivity.this, MyRecordingsActivity.this);
            listView.setAdapter(adapter);

            // The rows and adapter above are set even while finishing; only these view updates are
            // skipped.
            if (!isFinishing()) {

                if (refreshing) {
                    Toast.makeText(MyRecordingsActivity.this, "Refreshed successfully.", Toast.LENGTH_SHORT).show();
                }

                progressBar.setVisibility(View.GONE);

                // An empty result, for example zero MediaStore rows, shows the no-recordings text.
                if (recordings.size() != 0) {
                    noRecordingsText.setVisibility(View.GONE);
                } else {
                    noRecordingsText.setVisibility(View.VISIBLE);
                }
            }
            // interstitialChecked becomes true once an interstitial was tried or ads are removed.
            // While AdManager.closedCount is 1 or more, it stays false and every later load checks
            // again.
            if (!interstitialChecked) {
                // Users with the purchase flag set never see an interstitial, and the check is
                // marked done at once.
                if (!PreferenceHelper.getPreferences(MyRecordingsActivity.this).getBoolean(AppUtils.purchaseFlagKey, false)) {
                    if (AdManager.closedCount < 1) {
                        // When no ad is ready to show, one is requested instead, and the check is
                        // still marked done.
                        final boolean isInterstitialShown = AdManager.showInterstitialAd(MyRecordingsActivity.this);
                        if (!isInterstitialShown) {
                            AdManager.loadInterstitialAd(MyRecordingsActivity.this);
                        }
                        interstitialChecked = true;
                    }
                } else {
                    interstitialChecked = true;
                }
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only the spinner is hidden; the list stays as the refresh left it.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays up for the whole background run, including the folder scan.
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Must run after setContentView because it looks up views from that layout. It then binds the
     * listeners and starts the first load.
     */
    private void setupViews() {
        setupActionBar("My Recordings");
        listView = (ListView) findViewById(R.id.myRecordingsListView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        adsLayout = (LinearLayout) findViewById(R.id.adsLayout);
        noRecordingsText = (TextView) findViewById(R.id.norecordingsFoundTexView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while the list is empty, such as during a refresh after recordings
                // was cleared.
                if (recordings.size() != 0) {
                    showPlayerDialog(position);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes long presses, so they do nothing and are not turned into
                // clicks.
                return true;
            }
        });

        // Purchasers get the ad container hidden. onResume and onPause check the same flag before
        // touching the banner.
        if (PreferenceHelper.getPreferences(this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            adsLayout.setVisibility(View.GONE);
        }
        loadTask = new LoadRecordingsTask();
        loadTask.execute();
    }

    /**
     * Adds the absolute path of each entry directly inside the IxdeVan folder at the root of
     * external storage. Subfolders are added as entries, but their contents are not. listFiles
     * returns null when the folder is missing or unreadable, which leaves filePaths unchanged.
     */
    private void collectLocalFiles() {
        String mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IxdeVan";
        Log.d("Files", "Path: " + mCurrentPath);
        File directory = new File(mCurrentPath);
        File[] files = directory.listFiles();
        if (files != null) {
            Log.d("Files", "Size: " + files.length);
            for (int i = 0; i < files.length; ++i) {

                String path = files[i].getAbsolutePath();
                if (path != null) {
                    filePaths.add(path);
                }
            }
        }

    }

    public static void openInMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException exception) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Any exception from building the shareable URI or starting the chooser ends in the toast
     * instead of a crash.
     */
    private void playWithOtherApp(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The player opens the data URI, with read access granted for it.
            intent.setDataAndType(AppUtils.getShareableUri(MyRecordingsActivity.this, new File(path)), "audio/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Play with"));
        } catch (Exception exception) {
            Toast.makeText(MyRecordingsActivity.this, "No app found to play file.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the background thread and returns the rows in a list of their own. The LIKE pattern
     * "%/IxdeVan/%" matches the folder at any depth, for example
     * "/storage/emulated/0/IxdeVan/a.wav" and ".../IxdeVan/sub/b.wav".
     */
    public ArrayList<RecordingInfo> loadRecordings(String folderName) {
        ArrayList<RecordingInfo> loaded = new ArrayList<>();
        // Columns are read by index below: 0 path, 1 display name, 2 size, 3 duration. Rows arrive
        // newest _id first, but the sort below reorders them.
        Cursor cursor = getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED}, MediaStore.Audio.Media.DATA + " like ? ", new String[]{"%" + "/" + folderName + "/" + "%"}, "_id DESC");

        if (cursor != null) {

            while (cursor.moveToNext()) {

                RecordingInfo item = new RecordingInfo();

                item.setPath(cursor.getString(0));

                String name = cursor.getString(1);
                if (name != null) {
                    // Only a .wav extension is trimmed: "take1.wav" becomes "take1", while
                    // "take1.mp3" keeps its suffix. A null name becomes empty.
                    if (name.endsWith(".wav")) {
                        name = name.substring(0, name.lastIndexOf("."));
                    }
                } else {
                    name = "";
                }

                item.setName(name);

                item.setSizeBytes(cursor.getLong(2));
                item.setDurationMs(cursor.getLong(3));
                // lastModified is not set when the file no longer exists on disk.
                File file = new File(item.getPath());
                if (file.exists()) {
                    long modified = file.lastModified();
                    item.setLastModified(modified);
                }
                loaded.add(item);
            }
            cursor.close();
        }

        // Sorts newest modification time first. date2.compareTo(date1) reverses the natural order,
        // so a file changed at 2000 ms comes before one changed at 1000 ms.
        Collections.sort(loaded, new Comparator<RecordingInfo>() {
            @Override
            public int compare(RecordingInfo object1, RecordingInfo object2) {
                Date date1 = new Date(object1.getLastModified());
                Date date2 = new Date(object2.getLastModified());
                return date2.compareTo(date1);
            }
        });

        // Fills filePaths on this background thread.
        collectLocalFiles();

        // dbPaths holds every MediaStore path so each folder file can be checked with contains,
        // which is a linear search per file.
        ArrayList<String> dbPaths = new ArrayList<>();
        for (int i = 0; i < loaded.size(); i++) {
            dbPaths.add(loaded.get(i).getPath());
        }

        // Files in the folder that MediaStore did not return get scanned
        for (int i = 0; i < filePaths.size(); i++) {
            if (!dbPaths.contains(filePaths.get(i))) {
                // The scanned file is not added to loaded, so this load does not list it.
                AppUtils.scanMediaFile(MyRecordingsActivity.this, new File(filePaths.get(i)));
            }
        }

        // Cleared so the next load starts from an empty scratch list.
        filePaths.clear();
        return loaded;
    }

    /**
     * Relies on the theme supplying a support action bar, since getSupportActionBar returns null
     * otherwise. The title goes into the custom layout's text view, not the standard title.
     */
    private void setupActionBar(String title) {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setElevation(0);

        TextView titleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.titleTextView);
        titleTextView.setText(title);
    }

    /**
     * Public so PlaybackTicker and ProgressSyncRunnable can read it. It is reassigned each time a
     * dialog opens and released when that dialog is cancelled.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Creates a MediaPlayer for the row, starts playback and the one-second ticker, then shows the
     * dialog. A missing file only shows a toast. If MediaPlayer.create returns null, the dialog is
     * never shown and playback goes to another app or to the rejected dialog.
     */
    private void showPlayerDialog(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MyRecordingsActivity.this);
        // Created on the main thread from a click, so the handler uses the main looper and the
        // ticks run there.
        final Handler handler = new Handler();
        final View dialog = View.inflate(MyRecordingsActivity.this, R.layout.mediaplayer_dialog_layout, null);
        builder.setView(dialog);

        // Cancelling is the only close path handled: it stops and releases the player, clears the
        // cached total and stops the ticker.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                } catch (Exception exception) {
                }
                totalDuration = "";
                if (drivePlayRunnable != null) {
                    handler.removeCallbacks(drivePlayRunnable);
                }
            }
        });

        TextView titleTextView = (TextView) dialog.findViewById(R.id.recordingTitleTextView);
        final TextView timings = (TextView) dialog.findViewById(R.id.timingsTextView);

        titleTextView.setText(recordings.get(position).getName());

        final AppCompatSeekBar seekBar = (AppCompatSeekBar) dialog.findViewById(R.id.seekBar);

        final ImageView playPauseBtn = (ImageView) dialog.findViewById(R.id.dialogPlayPauseBtn);

        // The ticker shares this handler with the cancel listener and the play button, which lets
        // both of them remove its pending posts.
        drivePlayRunnable = new PlaybackTicker(this, seekBar, timings, handler);

        playPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    if (mediaPlayer != null) {
                        // Pausing removes pending ticks so the seek bar freezes. Resuming posts
                        // the first tick again one second later.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playPauseBtn.setImageResource(R.drawable.ic_play_black);
                            handler.removeCallbacks(drivePlayRunnable);
                        } else {
                            mediaPlayer.start();
                            playPauseBtn.setImageResource(R.drawable.ic_pause_black);
                            handler.postDelayed(drivePlayRunnable, 1000);
                        }
                    }
                } catch (Exception exception) {
                }

            }
        });

        if (new File(recordings.get(position).getPath()).exists()) {
            // create parses the path as a URI and prepares synchronously. It returns null when the
            // platform cannot open the file.
            mediaPlayer = MediaPlayer.create(MyRecordingsActivity.this, Uri.parse(recordings.get(position).getPath()));
            if (mediaPlayer == null) {
                try {
                    // The playback flag is set by "Don't Show again"; after that, failed files go
                    // straight to the app chooser.
                    if (PreferenceHelper.getPreferences(this).getBoolean(AppUtils.playbackFlagKey, false)) {
                        playWithOtherApp(recordings.get(position).getPath());
                    } else {
                        showPlaybackRejectedDialog(recordings.get(position).getPath());
                    }
                } catch (Exception exception) {
                }
                return;
            }

            mediaPlayer.start();

            // The seek bar range is in milliseconds, matching getCurrentPosition and seekTo.
            seekBar.setMax(mediaPlayer.getDuration());

            playPauseBtn.setImageResource(R.drawable.ic_pause_black);
            // The first tick comes after one second; each tick then reposts itself through
            // PlaybackTicker.
            handler.postDelayed(drivePlayRunnable, 1000);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.seekTo(seekBar.getProgress());
                        }
                    } catch (Exception exception) {
                    }
                }
            });

            // At the end, the button shows play and the position rewinds to 0. The ticker is not
            // removed, so the bar follows back to the start.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playPauseBtn.setImageResource(R.drawable.ic_play_black);
                    mp.seekTo(0);
                }
            });

            builder.show();
        } else {
            Toast.makeText(MyRecordingsActivity.this, "Recording has been moved or not found in device.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats elapsed and total milliseconds as HH:MM:SS / HH:MM:SS. For example, ms 75000 and dur
     * 3725000 give "00:01:15 / 01:02:05". The total is reused from totalDuration while that is
     * set, so dur is ignored then. Hours are not wrapped, so 100 hours prints as 100.
     */
    final String formatProgress(long ms, long dur) {

        String time = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1)
        );

        time += " / ";

        if (TextUtils.isEmpty(totalDuration)) {
            totalDuration = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(dur),
                    TimeUnit.MILLISECONDS.toMinutes(dur) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(dur) % TimeUnit.MINUTES.toSeconds(1)
            );
        }

        time += totalDuration;

        return time;
    }

    /**
     * deleted is true only when the file existed, its deletion succeeded and no exception was
     * thrown. Otherwise the row stays in place and the error toast shows.
     */
    private class DeleteRecordingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Index captured at confirmation; it is used both to pick the file and to remove the row.
         */
        int position;
        boolean deleted = false;

        DeleteRecordingTask(int position) {
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // On an empty list all work is skipped, leaving deleted false, so the error toast
                // shows.
                if (recordings.size() != 0 && recordings.size() >= position) {
                    File file = new File(recordings.get(position).getPath());
                    if (file.exists()) {
                        // File.delete reports failure by returning false rather than throwing.
                        deleted = file.delete();
                    }
                    // These two calls run whether or not the file existed; a missing file still
                    // leaves deleted false.
                    AppUtils.scanMediaFile(MyRecordingsActivity.this, file);
                    AppUtils.removeFromMediaStore(MyRecordingsActivity.this, file);
                }
            } catch (Exception exception) {
                deleted = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (deleted) {
                // Removes the row from the adapter's backing list, and notifyDataSetChanged
                // redraws it.
                recordings.remove(position);
                adapter.notifyDataSetChanged();

                // When the last row goes, the list hides and the placeholder shows.
                if (recordings.size() == 0) {
                    listView.setVisibility(View.GONE);
                    noRecordingsText.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(MyRecordingsActivity.this, "Something went wrong! Try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the system write-settings screen for this package; NEW_TASK starts it in a task of its
     * own.
     */
    private void showWriteSettingsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MyRecordingsActivity.this);
        dialog.setMessage("You need to enable Manage Write Settings permission in order to use this feature.");
        dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton("Later", null);
        dialog.show();
    }

    /**
     * Offers three outcomes when the built-in player cannot open a file: a player's store listing,
     * the app chooser, or storing the playback flag so showPlayerDialog skips this dialog next
     * time. "Don't Show again" does not play the file now.
     */
    private void showPlaybackRejectedDialog(final String path) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MyRecordingsActivity.this);
        dialog.setMessage("Playback rejected by Android System. You need to try other App installed or you can Install VLC player if your device already don't have for playback.");
        dialog.setPositiveButton("Install VLC", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openInMarket(MyRecordingsActivity.this, "org.videolan.vlc");
            }
        });
        dialog.setNegativeButton("Other", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playWithOtherApp(path);
            }
        });

        dialog.setNeutralButton("Don't Show again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.getPreferences(MyRecordingsActivity.this).edit().putBoolean(AppUtils.playbackFlagKey, true).apply();
            }
        });
        dialog.show();
    }

    @Override
    public void onPermissionNeeded() {
        // Adapter callback; skipped while finishing so no dialog opens over a closing screen.
        if (!isFinishing()) {
            showWriteSettingsDialog();
        }
    }

    @Override
    public void onDeleteRequested(int position) {
        // Adapter callback; it only opens the confirmation, and the delete itself waits for Yes.
        if (!isFinishing()) {
            confirmDelete(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_recordings_layout);
        setupViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds one item with id 0 and order 9. onOptionsItemSelected treats any id other than home
        // as Refresh.
        MenuItem item = menu.add(0, 0, 9, "Refresh");

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_refresh);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back; every other item triggers a refresh.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            refreshing = true;
            recordings.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // An empty adapter is bound at once, so the list shows nothing while the new load
            // runs.
            adapter = new RecordingsAdapter(MyRecordingsActivity.this, recordings, this, this);
            listView.setAdapter(adapter);

            if (loadTask != null) {
                // cancel(true) may interrupt the running query, and its rows are dropped so only
                // the new task fills the list.
                loadTask.cancel(true);
            }

            loadTask = new LoadRecordingsTask();
            loadTask.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!PreferenceHelper.getPreferences(this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            // For non-purchasers, the banner is hidden while paused and reattached in onResume.
            BannerAdController.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!PreferenceHelper.getPreferences(this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            BannerAdController.attachTo(adsLayout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from touching views after the activity is destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
