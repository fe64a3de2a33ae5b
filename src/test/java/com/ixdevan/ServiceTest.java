/*
 * Drives the recording service through AppHost, which each test sets up afresh, and checks the
 * service's state after focus changes, a quit broadcast and low memory. It then checks what
 * RecordingDatabase stores and how it upgrades a version-1 schema. The shared record helper gives
 * each recording test the same known audio, so file sizes and durations can be asserted exactly.
 */
package com.ixdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.database.RecordingDatabase;
import services.AwakeService;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Application app;
    private AwakeService service;

    @Before
    public void setUp() {
        app = AppHost.setUp();
        service = AppHost.service;
    }

    /**
     * Starts a recording, resumes it and then feeds 16000 silent samples. As two-byte samples that
     * is 32000 data bytes, and with a 44-byte WAV header it makes the 32044 bytes the tests check.
     */
    private void record() {
        service.startRecording();
        service.resumeRecording();
        AppHost.microphone.feed(new short[16000]);
    }

    @Test
    public void audioFocusLossPausesOnlyWhileThePauseFlagIsOn() {
        MainActivity main = AppHost.launchMain();
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.mainView).getView();
        // The click goes through the main fragment's button, as a user's would, so the label check
        // below also covers how the screen reacts.
        screen.findViewById(R.id.commonRecordingBtn).performClick();
        // A transient loss, with the pause flag as setup leaves it, must pause the service and
        // switch the screen's label to Resume.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AwakeService.RecordState.PAUSE, service.state);
        assertEquals("Resume", ((TextView) screen.findViewById(R.id.playPauseTextView)).getText().toString());
        // apply turns the flag off before the next click and loss, so the flag is what separates
        // the two halves of the test.
        PreferenceHelper.getPreferences(app).edit().putBoolean(AppUtils.pauseFlagKey, false).apply();
        screen.findViewById(R.id.commonRecordingBtn).performClick();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // With the flag off, even a permanent loss leaves the service recording; stopRecording
        // then ends that recording.
        assertEquals(AwakeService.RecordState.RECORDING, service.state);
        service.stopRecording();
    }

    @Test
    public void audioFocusLossAfterAStopLeavesTheRecordingStopped() {
        record();
        service.stopRecording();
        // Losing focus after a stop must not move the state on to PAUSE.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AwakeService.RecordState.STOP, service.state);
    }

    @Test
    public void quitBroadcastStopsAndSavesTheRecordingWhenNoScreenListens() {
        // Clearing the singleton makes getInstance build the database for this test's application
        // instead of reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(RecordingDatabase.class, "instance", null);
        record();
        // setPackage keeps the broadcast to the app's own receivers, and no activity is launched
        // here, so the service handles it with no screen listening; AppHost.idle follows before
        // the asserts.
        app.sendBroadcast(new Intent("time.to.quite").setPackage(app.getPackageName()));
        AppHost.idle();
        assertEquals(AwakeService.RecordState.STOP, service.state);
        File file = new File(service.getOutputPath());
        try (Cursor rows = RecordingDatabase.getInstance(app).getRecordings()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // Columns 1 to 5 hold name, path, timestamp, duration and size. The name is the file
            // name without .wav, and the size is formatted from the same 32044 bytes.
            assertEquals(file.getName().replace(".wav", ""), rows.getString(1));
            assertEquals(file.getPath(), rows.getString(2));
            // Two-digit day, three-letter month, four-digit year and a 12-hour time with AM or PM;
            // only the format is checked, not the clock value.
            assertTrue(rows.getString(3).matches("\\d\\d-\\w{3}-\\d{4} \\d\\d:\\d\\d [AP]M"));
            assertEquals("00 : 01", rows.getString(4));
            assertEquals(AppUtils.formatFileSize(32044), rows.getString(5));
        }
    }

    @Test
    public void lowMemoryStopsTheRecording() {
        record();
        service.onLowMemory();
        assertEquals(AwakeService.RecordState.STOP, service.state);
        // The full 32044 bytes, header included, show the file was completed when memory ran low.
        assertEquals(32044, new File(service.getOutputPath()).length());
    }

    @Test
    public void databaseListsNewestFirstAndUpgradesVersionOne() {
        // Builds a version-1 database under the name RecordingDatabase opens, whose recordings
        // table has no RecordingSize column and holds one row named old.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("IxdeVanDataBase.manish"), null);
        old.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, RecordingName TEXT, Path TEXT, TimeStamp TEXT, Duration TEXT)");
        ContentValues row = new ContentValues();
        row.put("RecordingName", "old");
        old.insert("recordings", null, row);
        old.setVersion(1);
        old.close();
        // Opening it through RecordingDatabase must carry it past version 1; reading RecordingSize
        // by name below throws if the upgrade did not add that column.
        RecordingDatabase database = new RecordingDatabase(app);
        database.insertRecording("new", "/new.wav", "01-Jan-2026 10:00 AM", "00 : 02", "2.00 KB");
        try (Cursor rows = database.getRecordings()) {
            // The row inserted last must come first, with the version-1 row kept through the
            // upgrade after it.
            rows.moveToFirst();
            assertEquals("new", rows.getString(rows.getColumnIndexOrThrow("RecordingName")));
            assertEquals("2.00 KB", rows.getString(rows.getColumnIndexOrThrow("RecordingSize")));
            rows.moveToNext();
            assertEquals("old", rows.getString(rows.getColumnIndexOrThrow("RecordingName")));
        }
        database.close();
    }
}
