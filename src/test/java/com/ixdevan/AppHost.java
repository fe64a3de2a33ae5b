/*
 * Prepares the Robolectric application and drives it as a user and the system would. setUp()
 * installs the media provider and scanner, durations for MediaPlayer taken from the WAV file,
 * granted permissions, a fresh Microphone for every AudioRecord, and an AwakeService whose binder
 * answers bindService. The other helpers start the activity an intent asked for, tap drawer items
 * and dialog buttons, and run queued main-looper work after each so that its effects are visible.
 */
package com.ixdevan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.android.providers.media.MediaScannerReceiver;
import com.google.android.material.navigation.NavigationView;
import com.ixdevan.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import services.AwakeService;

/**
 * The host's part of running the app under Robolectric, for the start and the tests: the media
 * store and its scanner, MediaPlayer's durations, the microphone, the permissions a user grants
 * and the real AwakeService handed to the binding.
 */
public final class AppHost {
    public static Microphone microphone;
    public static AwakeService service;

    private AppHost() {
    }

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers MediaProvider under the media authority, for the app's media-store queries.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        // Scan requests for file: URIs reach the scanner receiver.
        app.registerReceiver(new MediaScannerReceiver(), scan);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            long duration = MediaScannerReceiver.wavDurationMs(new File(path.replaceFirst("^file://", "")));
            // A file without a positive WAV duration gets no media info.
            return duration > 0 ? new ShadowMediaPlayer.MediaInfo((int) duration, 0) : null;
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each setUp() makes a new Microphone; the provider keeps its own reference, so every
        // AudioRecord reads the same one, which the static field also exposes.
        Microphone fresh = new Microphone();
        microphone = fresh;
        ShadowAudioRecord.setSourceProvider(record -> {
            // Stores the source the recorder asked for, so tests can check it.
            fresh.audioSource = record.getAudioSource();
            return fresh;
        });
        // The service is created and started once, and its instance is kept for tests to inspect.
        service = Robolectric.buildService(AwakeService.class).create().startCommand(0, 1).get();
        // Any bindService to AwakeService gets this instance's binder, so activities talk to the
        // same service the tests see.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AwakeService.class), service.onBind(null));
        return app;
    }

    /** MainActivity as the splash opens it: resumed, with the service connected. */
    public static MainActivity launchMain() {
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when no activity was started or a different class was, naming the intent that was
        // found.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // Built from the captured intent, so the new activity sees the extras its caller sent.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the drawer item, as a user would. */
    public static void nav(MainActivity main, int item) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when no drawer item with that id handles the
        // action.
        if (!drawer.getMenu().performIdentifierAction(item, 0)) {
            throw new AssertionError("no drawer item " + item);
        }
        idle();
    }

    /** Taps a button of the dialog, whichever kind of AlertDialog it is. */
    public static void press(Dialog dialog, int which) {
        // Works with both the framework AlertDialog and the AppCompat one; a dialog of any other
        // type fails the cast. which is a button constant such as DialogInterface.BUTTON_POSITIVE.
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, including the posted level callbacks and any
        // handler work the taps started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "IxdeVan");
    }

    /** The microphone: hands out the samples fed to it, and nothing more once they are read. */
    public static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the AudioRecord that sets it is created on a thread other than the
         * test's; -1 until an AudioRecord is created.
         */
        public volatile int audioSource = -1;
        private short[] pending = new short[0];
        private int position;

        /** Feeds the samples and waits until the recorder has read them. */
        public void feed(short[] samples) {
            synchronized (this) {
                // Keeps the unread tail and adds the new samples after it: with 10 pending, 6 read
                // and 3 fed, the new array holds 4 + 3 = 7 and reading restarts at 0.
                short[] joined = new short[pending.length - position + samples.length];
                System.arraycopy(pending, position, joined, 0, pending.length - position);
                System.arraycopy(samples, 0, joined, pending.length - position, samples.length);
                pending = joined;
                position = 0;
            }
            // Polls for up to 1000 * 5 ms, about five seconds, for the recorder thread to drain
            // everything.
            for (int i = 0; i < 1000 && remaining() > 0; i++) {
                sleep();
            }
            if (remaining() > 0) {
                throw new AssertionError("the recorder did not read the samples");
            }
        }

        private synchronized int remaining() {
            return pending.length - position;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            synchronized (this) {
                // Hands out at most size samples, and only ones not read before.
                int count = Math.min(size, pending.length - position);
                if (count > 0) {
                    System.arraycopy(pending, position, data, offset, count);
                    position += count;
                    return count;
                }
            }
            // Sleeps outside the lock so that feed() can add samples meanwhile; returning 0 makes
            // WavRecorder skip the chunk and read again.
            sleep();
            return 0;
        }

        private static void sleep() {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
