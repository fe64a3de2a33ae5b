/*
 * Drives recording end to end through the main screen's recorder fragment. Tests tap start, pause,
 * resume, stop and cancel, push chosen samples through AppHost's microphone, and read the saved
 * WAV back to compare it sample by sample. readWav checks the 44-byte header against the expected
 * rate and channel count before returning the samples. When a test needs a non-default shape, it
 * writes preferences before launch. ramp and concat build predictable sequences, so skipped
 * silence, gain and clipping show up as exact array differences.
 */
package com.ixdevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;
import com.ixdevan.utils.VisualizerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import services.AwakeService;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private Application app;
    private MainActivity main;
    private View screen;

    @Before
    public void setUp() {
        app = AppHost.setUp();
    }

    private void launch() {
        main = AppHost.launchMain();
        // The recorder's buttons live in the fragment shown in mainView, so lookups go through
        // that fragment's view.
        screen = main.getSupportFragmentManager().findFragmentById(R.id.mainView).getView();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // samples[i] = start + i * step
    private static short[] ramp(int count, int start, int step) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            // The cast wraps any value outside the short range; every caller here stays inside it.
            samples[i] = (short) (start + i * step);
        }
        return samples;
    }

    private static short[] concat(short[] first, short[] second) {
        // copyOf pads the tail with zeros, then the second array overwrites that tail.
        short[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /** The samples of a 16-bit WAV file, after checking its header against the rate, channels and data. */
    static short[] readWav(File file, int rate, int channels) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Assumes the canonical header with nothing between fmt and data, so everything past byte
        // 44 is samples.
        int dataSize = wav.capacity() - 44;
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Offsets 22, 24, 28 and 34 hold channel count, sample rate, byte rate and bits per
        // sample. Byte rate is rate × channels × 2 for 16-bit samples, e.g. 8000 × 2 × 2 = 32000.
        assertEquals(channels, wav.getShort(22));
        assertEquals(rate, wav.getInt(24));
        assertEquals(rate * channels * 2, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals(dataSize, wav.getInt(40));
        short[] samples = new short[dataSize / 2];
        wav.position(44);
        // The short view keeps the buffer's little-endian order, matching the file's layout.
        wav.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void startThenStopSavesTheFedSamplesAsWav() throws IOException {
        launch();
        // Default settings: 16 kHz, mono, 16-bit.
        assertEquals("16000 Hz, Mono, 16 bit", text(R.id.configTextView));
        assertTrue(text(R.id.timeLeftTextView).matches("\\d+:\\d\\d hours"));
        // A visualizer that was never laid out must accept a sample and a clear without failing.
        VisualizerView unsized = new VisualizerView(app, null);
        unsized.addSample(1f);
        unsized.clear();
        tap(R.id.commonRecordingBtn);
        assertEquals("Pause", text(R.id.playPauseTextView));
        // Recording runs as a foreground service with a notification.
        assertNotNull(shadowOf(AppHost.service).getLastForegroundNotification());
        // 1600 samples from -8000 up to 7990, a tenth of a second at 16 kHz.
        short[] fed = ramp(1600, -8000, 10);
        AppHost.microphone.feed(fed);
        AppHost.idle();
        List<Float> drawn = ReflectionHelpers.getField(screen.findViewById(R.id.visualizer), "samples");
        // The expected values equal the largest magnitude of each 800-sample half: 8000 for the
        // first half and 7990 for the second.
        assertEquals(Arrays.asList(8000f, 7990f), drawn);
        tap(R.id.stopRecordingBtn);
        File file = new File(AppHost.service.getOutputPath());
        assertEquals(AppHost.appFolder(), file.getParentFile());
        assertTrue(file.getName().matches("Record_\\d+\\.wav"));
        // The file must hold exactly what was fed, with no padding or lost samples.
        assertArrayEquals(fed, readWav(file, 16000, 1));
        assertEquals("Recording Saved : " + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(R.id.playPauseTextView));
        assertEquals(AwakeService.RecordState.STOP, AppHost.service.state);
        assertTrue(shadowOf(AppHost.service).isForegroundStopped());
    }

    @Test
    public void pauseThenResumeAppendsToTheSameFile() throws IOException {
        launch();
        tap(R.id.commonRecordingBtn);
        // The halves run in opposite directions, so a misordered or dropped half would show in the
        // comparison.
        short[] first = ramp(800, 100, 1);
        AppHost.microphone.feed(first);
        // The second tap pauses and the third resumes, writing into the same output path.
        tap(R.id.commonRecordingBtn);
        assertEquals("Resume", text(R.id.playPauseTextView));
        tap(R.id.commonRecordingBtn);
        assertEquals("Pause", text(R.id.playPauseTextView));
        short[] second = ramp(800, -100, -1);
        AppHost.microphone.feed(second);
        tap(R.id.stopRecordingBtn);
        assertArrayEquals(concat(first, second), readWav(new File(AppHost.service.getOutputPath()), 16000, 1));
    }

    @Test
    public void cancelAsksFirstThenDeletesTheRecording() {
        launch();
        tap(R.id.commonRecordingBtn);
        AppHost.microphone.feed(ramp(800, 0, 3));
        File file = new File(AppHost.service.getOutputPath());
        tap(R.id.cancelRecordingBtn);
        // Negative leaves the recording running.
        AppHost.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AwakeService.RecordState.RECORDING, AppHost.service.state);
        tap(R.id.cancelRecordingBtn);
        AppHost.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertNull(AppHost.service.recorder);
        // A broadcast limited to this package; after it the fragment is back to its idle look with
        // skip-silence enabled again.
        app.sendBroadcast(new Intent("time.to.quite").setPackage(app.getPackageName()));
        AppHost.idle();
        assertEquals("Start", text(R.id.playPauseTextView));
        assertTrue(main.getSkipSilenceCheckBox().isEnabled());
    }

    @Test
    public void skipSilenceLeavesOutSilenceLongerThanTheInterval() throws IOException {
        launch();
        // Turns skip-silence on before recording starts.
        main.getSkipSilenceCheckBox().performClick();
        assertTrue(PreferenceHelper.getPreferences(app).getBoolean(AppUtils.skipSilenceKey, false));
        tap(R.id.commonRecordingBtn);
        // 3200 samples (0.2 s) of sound, then 16000 zeros (1 s), then the sound again.
        short[] sound = ramp(3200, 5000, 1);
        short[] silence = new short[16000];
        AppHost.microphone.feed(concat(concat(sound, silence), sound));
        tap(R.id.stopRecordingBtn);
        // Only 8000 zeros (0.5 s) of the silent second are expected to remain between the two
        // sounds.
        short[] kept = concat(concat(sound, new short[8000]), sound);
        assertArrayEquals(kept, readWav(new File(AppHost.service.getOutputPath()), 16000, 1));
    }

    @Test
    public void advancedSettingsShapeTheRecording() throws IOException {
        // Written before launch: 8000 Hz, stereo, manual gain 2.0, noise reduction and
        // keep-screen-on.
        PreferenceHelper.getPreferences(app).edit()
                .putInt(AppUtils.bitrateKey, 8000).putInt(AppUtils.audioChannelsKey, 2)
                .putBoolean(AppUtils.autoGainKey, false).putString(AppUtils.micGainSeekValueKey, "2.0")
                .putBoolean(AppUtils.noiseReductionModeKey, true)
                .putBoolean(AppUtils.screenOnFlagKey, true).apply();
        launch();
        tap(R.id.commonRecordingBtn);
        // With these settings the recorder is expected to open the voice-communication source.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AppHost.microphone.audioSource);
        // A 40 ms vibration is expected on the tap.
        assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // 799 ramp samples plus 20000, a value that exceeds the short range once doubled.
        AppHost.microphone.feed(concat(ramp(799, -300, 1), new short[]{20000}));
        tap(R.id.stopRecordingBtn);
        // Gain 2.0 doubles each sample, so the ramp starts at -600 with step 2, and 40000 is
        // clamped to 32767 instead of wrapping.
        short[] doubled = concat(ramp(799, -600, 2), new short[]{Short.MAX_VALUE});
        assertArrayEquals(doubled, readWav(new File(AppHost.service.getOutputPath()), 8000, 2));
        // Stopping clears the keep-screen-on flag again.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
