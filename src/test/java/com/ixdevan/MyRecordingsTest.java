/*
 * Drives the recordings list screen under Robolectric. Each test writes small WAV files into the
 * app folder, indexes them in the media store, and opens the screen from the main activity. It
 * then checks rows, dialogs, started intents and toasts. The screen's AsyncTasks run on one
 * private single-thread executor, so settle can wait for that executor to drain and then idle the
 * main looper to apply what the tasks posted back. GatedMedia lets one test freeze a media query
 * mid-load and race a second refresh against it.
 */
package com.ixdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.providers.media.MediaProvider;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.activities.MyRecordingsActivity;
import com.ixdevan.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyRecordingsTest {
    /**
     * Single thread, so a no-op submitted after the screen's tasks completes only once all of them
     * have run; settle and the refresh race test depend on that ordering.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Application app;
    private MyRecordingsActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        app = AppHost.setUp();
        // Routes the screen's AsyncTasks onto background instead of Robolectric's own executor, so
        // a test can both hold a query open and wait for every task to finish.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The folder must exist before wav writes files into it.
        AppHost.appFolder().mkdirs();
        // FileProvider keeps the storage roots it read first; each test here has its own storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        // Stops the executor's thread so threads do not pile up across the run, one per test.
        background.shutdown();
    }

    @Test
    public void listShowsRecordingsNewestFirstWithNameDateDurationAndSize() throws Exception {
        // The 65-second file is 44 + 200 × 65 = 13044 bytes, shown as 13044 / 1024 ≈ 12.74 KB. The
        // 3-second one is 44 + 600 = 644 bytes, under a kilobyte, so it is shown in bytes. The
        // later modification day puts newer in row 0.
        index(wav("newer.wav", 65, 14));
        index(wav("older.wav", 3, 13));
        open();
        assertEquals(2, list.getChildCount());
        assertRow(0, "newer", "14-Nov-2023 10:13:20 PM", "01 : 05", "12.74 KB");
        assertRow(1, "older", "13-Nov-2023 10:13:20 PM", "00 : 03", "644.00 Bytes");
    }

    @Test
    public void fileNotYetIndexedIsScannedAndShowsAfterRefresh() throws Exception {
        // Written but not indexed, so the first load finds nothing and the empty-list text shows.
        wav("memo.wav", 3, 14);
        open();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.norecordingsFoundTexView).getVisibility());
        // The refresh action scans the folder, so the file appears only after it runs.
        refresh();
        assertEquals("Refreshed successfully.", ShadowToast.getTextOfLatestToast());
        assertRow(0, "memo", "14-Nov-2023 10:13:20 PM", "00 : 03", "644.00 Bytes");
        assertEquals(View.GONE, screen.findViewById(R.id.norecordingsFoundTexView).getVisibility());
    }

    @Test
    public void refreshWhileLoadingListsEachRecordingOnceAndChangesTheListOnlyOnTheMainThread() throws Exception {
        Robolectric.setupContentProvider(GatedMedia.class, "media");
        index(wav("memo.wav", 3, 14));
        open();
        // From here on, each media query blocks inside GatedMedia until held is cleared.
        GatedMedia.held = true;
        // First refresh; its background load enters the query and releases a permit on entered.
        shadowOf(screen).clickMenuItem(0);
        assertTrue(GatedMedia.entered.tryAcquire(10, TimeUnit.SECONDS));
        // A second refresh issued while the first load is still stuck inside the query.
        shadowOf(screen).clickMenuItem(0);
        GatedMedia.held = false;
        // Drains the executor, so both loads have done their background work. Nothing they posted
        // has run yet, so the adapter must still be empty.
        background.submit(() -> { }).get();
        assertEquals(0, list.getAdapter().getCount());
        // Results land only once the main looper runs, and two refreshes still yield one row, not
        // a duplicate.
        AppHost.idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The media store, holding each query while a test keeps it held, even through an interrupt. */
    public static class GatedMedia extends MediaProvider {
        /**
         * Read on the loading thread and written on the test thread, hence volatile.
         */
        static volatile boolean held;
        /**
         * Gains one permit for each query that starts while held, so the test knows a load is
         * parked.
         */
        static final Semaphore entered = new Semaphore(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (held) {
                entered.release();
            }
            // Busy-waits rather than sleeping, so an interrupt from a cancelled task cannot end
            // the wait early.
            while (held) {
                Thread.onSpinWait();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void tapPlaysInDialogWithSeekBarAndTimingsAndTheButtonPausesAndPlays() throws Exception {
        // 65 seconds of audio makes the seek bar's max 65000, one unit per millisecond.
        index(wav("memo.wav", 65, 14));
        open();
        AlertDialog player = tapRow();
        assertEquals("memo", ((TextView) player.findViewById(R.id.recordingTitleTextView)).getText().toString());
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        TextView timings = player.findViewById(R.id.timingsTextView);
        assertEquals(65000, seekBar.getMax());
        assertTrue(screen.mediaPlayer.isPlaying());
        // After 2.5 s of main-looper time the progress is about 2500, and integer division by 1000
        // gives second 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("00:00:02 / 00:01:05", timings.getText().toString());
        View button = player.findViewById(R.id.dialogPlayPauseBtn);
        // Pause; the timings text must then stay fixed while 3 more seconds pass.
        button.performClick();
        assertFalse(screen.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:02 / 00:01:05", timings.getText().toString());
        // Play again. One more second moves the position from about 2.5 s to 3.5 s, shown as
        // 00:00:03.
        button.performClick();
        assertTrue(screen.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:00:03 / 00:01:05", timings.getText().toString());
        // Pausing before cancelling checks that a paused player is still released, ending in state
        // END, when the dialog closes.
        button.performClick();
        player.cancel();
        AppHost.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.mediaPlayer).getState());
    }

    @Test
    public void unplayableFileOffersVlcOrAnotherAppAndDontShowAgainGoesStraightToAnotherApp() throws Exception {
        // Not valid audio, so playback is rejected and the fallback dialog appears.
        File bad = new File(AppHost.appFolder(), "bad.wav");
        Files.write(bad.toPath(), "not audio".getBytes());
        index(bad);
        open();
        AlertDialog rejected = tapRow();
        assertTrue(shadowOf(rejected).getMessage().toString().startsWith("Playback rejected by Android System."));
        // Positive asks to install another player app, opening its store page.
        AppHost.press(rejected, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=org.videolan.vlc", shadowOf(screen).getNextStartedActivity().getDataString());
        // Negative hands the file to any other app through a chooser.
        AppHost.press(tapRow(), AlertDialog.BUTTON_NEGATIVE);
        assertHandedOver(Intent.ACTION_VIEW, bad);
        // With activity checks on and no app able to take the chooser, starting it fails and the
        // screen falls back to a toast.
        shadowOf(app).checkActivities(true);
        AppHost.press(tapRow(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No app found to play file.", ShadowToast.getTextOfLatestToast());
        // Checks off again, so later started intents are simply recorded.
        shadowOf(app).checkActivities(false);
        rejected = tapRow();
        // Neutral is the don't-show-again choice; it starts nothing by itself.
        AppHost.press(rejected, AlertDialog.BUTTON_NEUTRAL);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The latest alert is still the old one, so this tap showed no new dialog and went
        // straight to the chooser.
        assertSame(rejected, tapRow());
        assertHandedOver(Intent.ACTION_VIEW, bad);
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        File file = wav("memo.wav", 3, 14);
        index(file);
        open();
        tap(R.id.shareBtn);
        assertHandedOver(Intent.ACTION_SEND, file);
    }

    @Test
    public void missingFileToastsOnPlayAndShare() throws Exception {
        File file = wav("memo.wav", 3, 14);
        index(file);
        open();
        // Deleted after the list loaded, so the row still points at a file that is gone.
        file.delete();
        // Play shows no alert, only a toast; with the share attempt that makes two toasts in
        // total.
        assertNull(tapRow());
        tap(R.id.shareBtn);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Recording has been moved or not found in device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameAndRenamesTheFileAndItsRow() throws Exception {
        File file = wav("memo.wav", 3, 14);
        index(file);
        open();
        // Edit opens a dialog prefilled with the name, without its extension.
        tap(R.id.editBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.commonInput);
        assertEquals("memo", input.getText().toString());
        // The close icon clears the input, so the next submit sees an empty field and the dialog
        // stays open.
        dialog.findViewById(R.id.closeImageView).performClick();
        dialog.findViewById(R.id.commonSubmitBtn).performClick();
        assertEquals("Field is empty.", input.getError().toString());
        assertTrue(dialog.isShowing());
        // A free name: the file is renamed on disk and the same row shows the new name with its
        // old time, duration and size.
        input.setText("talk");
        dialog.findViewById(R.id.commonSubmitBtn).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertFalse(file.exists());
        assertTrue(new File(AppHost.appFolder(), "talk.wav").exists());
        assertRow(0, "talk", "14-Nov-2023 10:13:20 PM", "00 : 03", "644.00 Bytes");
        // After a refresh there is still one row, so the old name did not linger alongside the new
        // one.
        refresh();
        assertEquals(1, list.getChildCount());
        assertRow(0, "talk", "14-Nov-2023 10:13:20 PM", "00 : 03", "644.00 Bytes");
        // other.wav is 44 + 200 × 1 = 244 bytes. It is written but not listed, and its name is now
        // taken.
        File other = wav("other.wav", 1, 13);
        tap(R.id.editBtn);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commonInput)).setText("other");
        // Renaming onto an existing file fails with a toast and leaves both files untouched, which
        // the size check on other confirms.
        dialog.findViewById(R.id.commonSubmitBtn).performClick();
        assertEquals("Can't rename file. Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppHost.appFolder(), "talk.wav").exists());
        assertEquals(244, other.length());
    }

    @Test
    public void deleteAsksAndYesRemovesTheFileAndRowAndTheLastGoneShowsTheEmptyText() throws Exception {
        File older = wav("older.wav", 3, 13);
        File newer = wav("newer.wav", 65, 14);
        index(older);
        index(newer);
        open();
        // Row 0 is newer, the later-modified file.
        tap(R.id.deleteBtn);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to delete newer?", shadowOf(ask).getMessage().toString());
        AppHost.press(ask, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertFalse(newer.exists());
        assertEquals(1, list.getChildCount());
        assertRow(0, "older", "13-Nov-2023 10:13:20 PM", "00 : 03", "644.00 Bytes");
        tap(R.id.deleteBtn);
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        settle();
        assertFalse(older.exists());
        // With the last row gone, the list itself is hidden, not just emptied.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.norecordingsFoundTexView).getVisibility());
        // Refresh finds no rows, so nothing deleted comes back from the folder.
        refresh();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void ringtoneAsksForTheWriteSettingsGrantAndWithItBecomesTheDefault() throws Exception {
        File file = wav("memo.wav", 3, 14);
        index(file);
        open();
        ImageView button = list.getChildAt(0).findViewById(R.id.setAsRingtoneBtn);
        assertEquals(R.drawable.ic_set_ringtone, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Without the write-settings app op, the screen asks to open the system grant page before
        // doing anything else.
        writeSettings(AppOpsManager.MODE_ERRORED);
        tap(R.id.setAsRingtoneBtn);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("You need to enable Manage Write Settings"));
        AppHost.press(ask, AlertDialog.BUTTON_POSITIVE);
        // The grant intent targets this app's own package.
        Intent grant = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:com.ixdevan", grant.getDataString());
        // Now granted, so the same button goes to a confirm dialog and then sets the ringtone.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        tap(R.id.setAsRingtoneBtn);
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("memo successfully set as ringtone.", ShadowToast.getTextOfLatestToast());
        // The default ringtone must be a media row for this exact file, flagged as a ringtone.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(file.getAbsolutePath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        // Flagging the file as a ringtone must not drop it from the recordings list.
        refresh();
        assertRow(0, "memo", "14-Nov-2023 10:13:20 PM", "00 : 03", "644.00 Bytes");
    }

    /**
     * Sets the app op the screen checks before writing system settings, for this app's uid and
     * package.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Checks a row's four texts in order: name, modified time, duration and size.
     */
    private void assertRow(int position, String... texts) {
        View row = list.getChildAt(position);
        int[] ids = {R.id.recodingTextView, R.id.recodingTimeTextView, R.id.durationTextView, R.id.fileSizeTextView};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }
    }

    /**
     * Menu item 0 is the refresh action.
     */
    private void refresh() throws Exception {
        shadowOf(screen).clickMenuItem(0);
        settle();
    }

    /**
     * Returns the latest alert overall, so it can be one left by an earlier tap when this tap
     * shows none, or null if no alert was ever shown.
     */
    private AlertDialog tapRow() {
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void tap(int button) {
        list.getChildAt(0).findViewById(button).performClick();
        AppHost.idle();
    }

    /**
     * The screen wraps the view or share intent in a chooser. VIEW carries the file in its data
     * with a read grant, and SEND carries it in EXTRA_STREAM. Both must use the FileProvider path
     * for the recordings folder.
     */
    private void assertHandedOver(String action, File file) throws Exception {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        assertEquals("audio/*", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (action.equals(Intent.ACTION_VIEW)) {
            uri = intent.getData();
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        assertEquals("content://com.ixdevan.fileProvider/recordings/" + file.getName(), uri.toString());
    }

    /**
     * Enters the screen the way a user does, through the main activity's button, then waits for
     * the first load.
     */
    private void open() throws Exception {
        MainActivity main = AppHost.launchMain();
        main.findViewById(R.id.myRecordingsBtn).performClick();
        screen = AppHost.next(main, MyRecordingsActivity.class);
        list = screen.findViewById(R.id.myRecordingsListView);
        settle();
    }

    /** Waits for the screen's background tasks, then runs what they handed to the main thread. */
    private void settle() throws Exception {
        // An empty task queued behind the screen's tasks on the single thread; get returns only
        // after all of them have run.
        background.submit(() -> { }).get();
        AppHost.idle();
    }

    /**
     * Scans the file into the media store so the list's media query can find it.
     */
    private void index(File file) {
        AppUtils.scanMediaFile(app, file);
        AppHost.idle();
    }

    /** A mono 16-bit WAV of 100 samples a second, modified on the given day of November 2023. */
    private static File wav(String name, int seconds, int day) throws Exception {
        // 100 samples a second at 2 bytes each is 200 bytes a second, so 3 seconds is 600 data
        // bytes.
        int data = 200 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk with PCM format 1, one
        // channel, rate 100, byte rate 200, block align 2 and 16 bits, then the data chunk size.
        // The sample bytes stay zero.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(100).putInt(200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        File file = new File(AppHost.appFolder(), name);
        Files.write(file.toPath(), b.array());
        // Month index 10 because GregorianCalendar months start at zero; the fixed clock time is
        // why every row shows the same time of day.
        file.setLastModified(new GregorianCalendar(2023, 10, day, 22, 13, 20).getTimeInMillis());
        return file;
    }
}
