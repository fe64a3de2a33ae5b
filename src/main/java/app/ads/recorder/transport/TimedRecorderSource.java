package app.ads.recorder.transport;

import android.content.Context;

import app.ads.recorder.Recorder;
import app.ads.recorder.RecorderConfig;
import app.ads.recorder.writer.ByteSink;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Skips silence: once a silent stretch has lasted longer than the given interval, its further
 * chunks are left out of the file. Sound is always written.
 */
public class TimedRecorderSource extends RecorderSource {
    // A chunk whose loudest sample stays below this is silent
    private static final int SILENCE_PEAK = 1500;

    private final Recorder.ProgressCallback progressCallback;
    private final int silenceIntervalMs;
    private long silentMs;
    private long writtenMs;

    public TimedRecorderSource(RecorderConfig config, LevelCallback levelCallback, ByteSink sink,
                               Recorder.ProgressCallback progressCallback, int silenceIntervalMs, Context context) {
        super(config, levelCallback, sink, context);
        this.progressCallback = progressCallback;
        this.silenceIntervalMs = silenceIntervalMs;
    }

    @Override
    protected void write(short[] samples, RandomAccessFile file) throws IOException {
        long chunkMs = samples.length * 1000L / (getConfig().getSampleRate() * getConfig().getChannels());
        int peak = 0;
        for (short sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        silentMs = peak < SILENCE_PEAK ? silentMs + chunkMs : 0;
        if (silentMs > silenceIntervalMs) {
            return;
        }
        sink.write(file, samples, getConfig().getBitsPerSample());
        writtenMs += chunkMs;
        final long millis = writtenMs;
        post(new Runnable() {
            @Override
            public void run() {
                progressCallback.onProgress(millis);
            }
        });
    }
}
