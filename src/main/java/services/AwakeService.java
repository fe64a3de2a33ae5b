/*
 * Records audio to .wav files from a bound, sticky Android service. onStartCommand requests audio
 * focus and picks the first non-empty supported rate list and its bit depth. startRecording or
 * startIntervalRecording then builds a Recorder from preferences and a new output file, and
 * resumeRecording starts it, registers the stop receiver and moves the service to the foreground.
 * pauseRecording, stopRecording, the stop broadcast and discardRecording move the shared state
 * field between RECORDING, PAUSE and STOP, while bound clients follow along through the optional
 * RecordingListener and LevelListener. A broadcast stop with no listener also inserts the
 * recording into RecordingDatabase with a formatted date, duration and size.
 */
package services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.database.RecordingDatabase;
import app.ads.recorder.Level;
import app.ads.recorder.Recorder;
import app.ads.recorder.RecorderConfig;
import app.ads.recorder.RecorderFactory;
import app.ads.recorder.transport.LevelCallback;
import app.ads.recorder.transport.SimpleRecorderSource;
import app.ads.recorder.transport.TimedRecorderSource;
import app.ads.recorder.writer.ByteSink;
import app.recorder.listener.LevelListener;
import app.recorder.listener.RecordingListener;

import com.ixdevan.R;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AwakeService extends Service implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    private String outputPath;
    /**
     * Rates for the format picked in onStartCommand; createRecorderConfig chooses its rate from
     * this list, so onStartCommand must run first.
     */
    private ArrayList<Integer> sampleRates = new ArrayList<>();
    /**
     * Stays true once any 16-bit list has been picked, because onStartCommand never sets it back
     * to false.
     */
    private boolean sixteenBit = false;
    private RecordingListener listener;
    private LevelListener levelListener;
    public IBinder binder = new LocalBinder();
    public Recorder recorder;
    /**
     * Starts at STOP; onUnbind, onLowMemory and discardRecording branch on it.
     */
    public RecordState state = RecordState.STOP;
    /**
     * Never shown on screen; only its base, set to the start time, is read to work out elapsed
     * time on focus loss.
     */
    public Chronometer chronometer;

    /**
     * Builds the capture settings from preferences and writes the chosen rate back, so the stored
     * rate always names one that is really used.
     */
    private RecorderConfig createRecorderConfig() {
        SharedPreferences preferences = PreferenceHelper.getPreferences(getApplicationContext());
        int rate = 16000;
        int sampleRate = preferences.getInt(AppUtils.bitrateKey, 16000);
        int channels = PreferenceHelper.getPreferences(getApplicationContext()).getInt(AppUtils.audioChannelsKey, 1);

        // these stored values are not used as a rate; 16000 is kept instead
        if (sampleRate != 65536 && sampleRate != 131072 && sampleRate != 327680) {
            rate = sampleRate;
        }

        int encoding = AudioFormat.ENCODING_PCM_16BIT;

        boolean isMono;
        if (channels == 1) {
            // With one channel asked for, mono is used if any mono list exists; with more, stereo
            // is used unless no stereo list exists.
            isMono = hasMonoRates();
        } else {
            isMono = !hasStereoRates();
        }

        // A stored rate missing from the list is replaced by the second entry, or the first if
        // there is only one. For the list 8000, 11025, 16000 and a stored 44100, the rate becomes
        // 11025 and is saved. An empty list makes get(0) throw IndexOutOfBoundsException.
        if (!sampleRates.contains(rate)) {
            if (sampleRates.size() > 1) {
                rate = sampleRates.get(1);
                PreferenceHelper.getPreferences(getApplicationContext())
                        .edit().putInt(AppUtils.bitrateKey, rate).apply();
            } else {
                rate = sampleRates.get(0);
                PreferenceHelper.getPreferences(getApplicationContext())
                        .edit().putInt(AppUtils.bitrateKey, rate).apply();
            }
        } else {
            PreferenceHelper.getPreferences(getApplicationContext())
                    .edit().putInt(AppUtils.bitrateKey, rate).apply();
        }

        // sixteenBit is set only by onStartCommand when a 16-bit rate list was picked. The channel
        // layout comes from isMono.
        if (!sixteenBit) {
            encoding = AudioFormat.ENCODING_PCM_8BIT;
        }

        String pref = PreferenceHelper.getPreferences(getApplicationContext())
                .getString(AppUtils.sourceKey, "Default");
        boolean noiseReduction = PreferenceHelper.getPreferences(getApplicationContext())
                .getBoolean(AppUtils.noiseReductionModeKey, false);
        int audioSource = MediaRecorder.AudioSource.DEFAULT;

        // Noise reduction wins over the chosen source; any source name other than the two checked
        // keeps DEFAULT.
        if (noiseReduction) {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else if (pref.equals("Mic")) {
            audioSource = MediaRecorder.AudioSource.MIC;
        } else if (pref.equals("MicEnhanced")) {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }

        return new RecorderConfig.Builder(audioSource, encoding,
                isMono ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO, rate);

    }

    /**
     * Lets a client in the same process get this service object directly and call its public
     * methods.
     */
    public class LocalBinder extends Binder {
        public AwakeService getService() {
            return AwakeService.this;
        }
    }

    private boolean hasMonoRates() {
        return AppUtils.getMonoPcm16Rates().size() != 0 || AppUtils.getMonoPcm8Rates().size() != 0;
    }

    private boolean hasStereoRates() {
        return AppUtils.getStereoPcm16Rates().size() != 0 || AppUtils.getStereoPcm8Rates().size() != 0;
    }

    /**
     * Opens a new RandomAccessFile with the specified filepath.
     *
     * @param outputFile The File used to create the RandomAccessFile.
     * @return RandomAccessFile, An open RandomAccessFile for recording.
     */
    private RandomAccessFile openRandomAccessFile(File outputFile) {
        RandomAccessFile file = null;

        try {
            file = new RandomAccessFile(outputFile, "rw");
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        return file;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus-loss codes are negative, so this pauses a running recording on every kind of loss.
        // Pausing is on by default when the preference was never set.
        if (focusChange <= 0 && PreferenceHelper.getPreferences(this)
                .getBoolean(AppUtils.pauseFlagKey, true)) {
            if (recorder != null && state == RecordState.RECORDING) {
                pauseRecording();
                // Stores the elapsed time as a negative number of milliseconds: a base of 10000
                // read at 25000 gives -15000.
                PreferenceHelper.getPreferences(this).edit().putLong(AppUtils.currentDurationKey,
                        chronometer.getBase() - SystemClock.elapsedRealtime()).apply();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so unregisterStopReceiver
        // ignores that.
        unregisterStopReceiver();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Builds a database row from the file at path and the current time, then shows a toast with
     * the path.
     */
    private void saveRecording(String path) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        // Takes the text between the last slash and the first dot, so ".../Record_123.wav" gives
        // "Record_123"; a dot earlier in the path would break this.
        String name = path.substring(path.lastIndexOf("/") + 1,
                path.indexOf("."));

        String date_time = year + "-" + month + "-" + day + " " + hour + ":"
                + min + ":00";
        // formatDate returns null if parsing fails, and that null is what gets stored.
        date_time = formatDate(date_time);
        String duration = "";

        MediaPlayer durationPlayer = MediaPlayer.create(getApplicationContext(),
                Uri.fromFile(new File(path)));

        // A file MediaPlayer cannot open counts as zero length and gives "00 : 00".
        int countingTime = durationPlayer == null ? 0
                : durationPlayer.getDuration();
        if (durationPlayer != null) {
            durationPlayer.release();
        }
        // Minutes, then the seconds left over: 125000 ms gives "02 : 05".
        duration = String.format("%02d : %02d", TimeUnit.MILLISECONDS
                        .toMinutes(countingTime),
                TimeUnit.MILLISECONDS.toSeconds(countingTime)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(countingTime)));
        // Stays empty when the file is missing or reading its size fails.
        String size = "";
        try {
            File file = new File(path);
            if (file.exists()) {
                long fileSize = file.length();
                size = AppUtils.formatFileSize(fileSize);
            }
        } catch (Exception err) {
        }
        RecordingDatabase.getInstance(getApplicationContext()).insertRecording(
                name, path, date_time, duration, size);
        Toast.makeText(getApplicationContext(), "Recording Saved : " + path,
                Toast.LENGTH_SHORT).show();
    }

    private void registerStopReceiver() {
        IntentFilter intentFilter = new IntentFilter("time.to.quite");
        // Not exported, so only broadcasts from this app can stop a recording this way.
        ContextCompat.registerReceiver(this, stopReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterStopReceiver() {
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles the stop broadcast: stops, drops the recorder and saves the row itself only when no
     * RecordingListener is set.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            stopRecording();
            // Nulling the recorder makes a later onUnbind stop the service.
            recorder = null;
            if (listener == null) {
                saveRecording(getOutputPath());
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Focus is requested once per service instance, since later start commands find
        // audioManager already set.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // Tries mono 16-bit, mono 8-bit, stereo 16-bit, then stereo 8-bit, keeping the first
        // non-empty list and storing its bit count. If all are empty, sampleRates stays empty and
        // no bit count is stored.
        sampleRates.clear();
        sampleRates = AppUtils.getMonoPcm16Rates();
        if (sampleRates.size() != 0) {
            sixteenBit = true;
            PreferenceHelper.getPreferences(getApplicationContext())
                    .edit().putInt(AppUtils.bitsPerRateKey, 16).apply();
        } else {
            sampleRates = AppUtils.getMonoPcm8Rates();
            if (sampleRates.size() != 0) {
                PreferenceHelper.getPreferences(getApplicationContext())
                        .edit().putInt(AppUtils.bitsPerRateKey, 8).apply();
            } else {
                sampleRates = AppUtils.getStereoPcm16Rates();
                if (sampleRates.size() != 0) {
                    sixteenBit = true;
                    PreferenceHelper.getPreferences(getApplicationContext())
                            .edit().putInt(AppUtils.bitsPerRateKey, 16).apply();
                } else {
                    sampleRates = AppUtils.getStereoPcm8Rates();
                    if (sampleRates.size() != 0) {
                        PreferenceHelper.getPreferences(getApplicationContext())
                                .edit().putInt(AppUtils.bitsPerRateKey, 8).apply();
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service stops itself once unbound unless a recorder exists and is recording or
        // paused.
        if (recorder != null) {
            if (state != RecordState.RECORDING &&
                    state != RecordState.PAUSE &&
                    state == RecordState.STOP) {
                try {
                    stopForeground(true);
                } catch (Exception ex) {
                }
                stopSelf();
            }
        } else {
            stopSelf();
        }
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    public void clearLevelListener() {
        if (levelListener != null) {
            levelListener = null;
        }
    }

    public void setLevelListener(LevelListener levelListener) {
        this.levelListener = levelListener;
    }

    public void clearListener() {
        listener = null;
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLowMemory() {
        // Stops an active or paused recording so the file is finalised before the service shuts
        // down.
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            if (recorder != null) {
                stopRecording();
            }
        }
        stopForeground(true);
        stopSelf();
        try {
            if (audioManager != null){
                audioManager.abandonAudioFocus(this);
            }
        } catch (Exception e) {

        }

        super.onLowMemory();
    }

    /**
     * Only builds the recorder and output file; resumeRecording must be called to begin capture.
     */
    public void startRecording() {


        // Arguments run left to right, so the config is built before openOutputFile sets
        // outputPath.
        recorder = RecorderFactory.create(
                new SimpleRecorderSource(
                        createRecorderConfig(),
                        new LevelCallback() {
                            @Override
                            public void onLevel(Level level) {

                                // The listener is read on each level, so clearing it stops
                                // forwarding without rebuilding the recorder.
                                if(levelListener!=null) {
                                    levelListener.onAudioSamples(level.getValue());
                                }

                            }
                        },
                        getApplicationContext()
                ),
                openOutputFile()

        );

        chronometer = new Chronometer(getApplicationContext());
        chronometer.setBase(SystemClock.elapsedRealtime());

    }

    /**
     * Makes sure the app folder exists and creates a new timestamped file whose path is kept in
     * outputPath for later stop, save and discard calls.
     */
    private RandomAccessFile openOutputFile() {
        File folder = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + getString(R.string.app_name));
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                folder.mkdir();
            }
        }

        outputPath = buildRecordingPath();
        File file = new File(outputPath);
        try {
            // A failed createNewFile is only logged; opening in "rw" mode still creates the file
            // or fails with an exception.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return openRandomAccessFile(file);
    }

    public String getOutputPath() {
        return outputPath;
    }


    /**
     * Like startRecording, but uses a timed source driven by the skip-silence value in
     * milliseconds, 500 by default; progress reports are ignored.
     */
    public void startIntervalRecording() {
        if (recorder != null) {
            recorder = null;
        }

        int milSec = PreferenceHelper.getPreferences(getApplicationContext())
                .getInt(AppUtils.skipSilValueKey, 500);

        recorder = RecorderFactory.create(
                new TimedRecorderSource(
                        createRecorderConfig(),
                        new LevelCallback() {
                            @Override
                            public void onLevel(Level level) {
                                if(levelListener!=null) {
                                    levelListener.onAudioSamples(level.getValue());
                                }

                            }
                        },
                        new ByteSink(),

                        new Recorder.ProgressCallback() {
                            @Override
                            public void onProgress(long milis) {

                            }
                        },
                        milSec,
                        getApplicationContext()
                ),
                openOutputFile()
        );
        chronometer = new Chronometer(getApplicationContext());
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    /**
     * Starts both fresh and paused recordings; recorder must already be set or this throws
     * NullPointerException.
     */
    public void resumeRecording() {
        registerStopReceiver();
        recorder.start();
        state = RecordState.RECORDING;
        // Putting the service in the foreground with a notification keeps it alive while
        // recording.
        startForegroundNotification();
        if (listener != null) {
            listener.onRecordingStarted();
        }
    }

    public void pauseRecording() {
        recorder.pause();
        state = RecordState.PAUSE;
        if (listener != null) {
            // false tells the listener this is a pause; stopRecording passes true.
            listener.onRecordingStopped(false);
        }
    }

    public void stopRecording() {
        // The receiver may not be registered, for example after an earlier stop.
        unregisterStopReceiver();
        recorder.stop();
        // Scanning makes the finished file visible to media apps.
        AppUtils.scanMediaFile(getApplicationContext(), new File(outputPath));
        state = RecordState.STOP;
        // true also removes the notification.
        stopForeground(true);
        if (listener != null) {
            listener.onRecordingStopped(true);
        }

    }

    public enum RecordState {
        RECORDING, PAUSE, STOP
    }

    /**
     * Builds a silent notification that opens MainActivity in a new, cleared task and uses it to
     * start the foreground state.
     */
    private void startForegroundNotification() {

        String appName = getString(R.string.app_name);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Bitmap largeIcon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cast needs the drawable to be a BitmapDrawable, or a ClassCastException is
            // thrown.
            largeIcon = ((BitmapDrawable) getDrawable(R.drawable.notification_icon)).getBitmap();

        } else {
            //noinspection deprecation
            largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.notification_icon)).getBitmap();

        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        String notificationChannelId = "tv_01";
        // Notification channels exist only from Android O on; the channel is made with no sound,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId, appName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        Notification notification;


        mBuilder.setSmallIcon(getNotificationIcon());
        mBuilder.setLargeIcon(largeIcon);
        mBuilder.setContentTitle("IxdeVan is running");
        mBuilder.setContentText("click to gain control...");
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(null);
        mBuilder.setContentIntent(pendingIntent);
        notification = mBuilder.build();


        // AppUtils.requestCode is the notification id, so later calls replace the same
        // notification.
        startForeground(AppUtils.requestCode,
                notification);
    }

    private int getNotificationIcon() {
        // From Lollipop on, the white variant is used as the small icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_white_icon : R.drawable.notification_icon;
    }

    /**
     * Gives a path in the same app folder that openOutputFile creates, named from the current time
     * in milliseconds.
     */
    private String buildRecordingPath() {
        String storageRoot = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String directoryName = getString(R.string.app_name) + File.separator
                + "Record_" + System.currentTimeMillis() + ".wav";

        return storageRoot + File.separator + directoryName;
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into day, short month, year and 12-hour time with AM or
     * PM, so hour 14 and minute 7 become 02:07 PM. Single-digit fields still parse, which
     * saveRecording relies on; a parse failure returns null.
     */
    public String formatDate(String dateTime) {
        SimpleDateFormat standardFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat requiredFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
        String time = null;
        try {
            Date date = standardFormat.parse(dateTime);
            time = requiredFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Acts only on a recording that is active or paused. It unregisters the stop receiver, deletes
     * the file and asks the media scanner to rescan its path, and no database row is written.
     */
    public void discardRecording() {
        if (recorder != null) {
            if (state == RecordState.RECORDING ||
                    state == RecordState.PAUSE) {
                // The recorder stays non-null with state STOP, so a later onUnbind still stops the
                // service.
                recorder.stop();
                state = RecordState.STOP;
                unregisterStopReceiver();
                try {
                    File file = new File(outputPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(file)));
                } catch (Exception err) {
                }
            }
        }
    }
}
