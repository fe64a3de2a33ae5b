/*
 * Appends every chunk to the file as it comes, through a ByteSink of its own, at the bit depth of
 * its config.
 */
package app.ads.recorder.transport;

import android.content.Context;

import app.ads.recorder.RecorderConfig;
import app.ads.recorder.writer.ByteSink;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes every chunk.
 */
public class SimpleRecorderSource extends RecorderSource {

    public SimpleRecorderSource(RecorderConfig config, LevelCallback levelCallback, Context context) {
        super(config, levelCallback, new ByteSink(), context);
    }

    @Override
    protected void write(short[] samples, RandomAccessFile file) throws IOException {
        // Nothing is skipped here, so the file's data grows by every chunk read.
        sink.write(file, samples, getConfig().getBitsPerSample());
    }
}
