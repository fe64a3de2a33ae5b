/*
 * Sends each chunk a recorder reads to two places: the level callback, posted to the main looper
 * of the given context, and the subclass's write(), which runs at once on the recorder's thread.
 */
package app.ads.recorder.transport;

import android.content.Context;
import android.os.Handler;

import app.ads.recorder.Level;
import app.ads.recorder.RecorderConfig;
import app.ads.recorder.writer.ByteSink;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Where a recorder's chunks go: each one is reported to the level callback on the main thread and
 * written to the file as the source decides.
 */
public abstract class RecorderSource {
    private final RecorderConfig config;
    private final LevelCallback levelCallback;
    private final Handler mainHandler;
    protected final ByteSink sink;

    protected RecorderSource(RecorderConfig config, LevelCallback levelCallback, ByteSink sink, Context context) {
        this.config = config;
        this.levelCallback = levelCallback;
        this.sink = sink;
        // Bound to the context's main looper, so everything passed to post() runs on the main
        // thread, whichever thread posts it.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public RecorderConfig getConfig() {
        return config;
    }

    public void onChunk(final short[] samples, RandomAccessFile file) throws IOException {
        post(new Runnable() {
            @Override
            public void run() {
                // The Level wraps this same array rather than a copy, so the callback receives the
                // array that write() is given.
                levelCallback.onLevel(new Level(samples));
            }
        });
        // An IOException from write() goes back to the recorder, whose read loop then stops.
        write(samples, file);
    }

    protected void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected abstract void write(short[] samples, RandomAccessFile file) throws IOException;
}
