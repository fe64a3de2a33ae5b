package app.ads.recorder;

import app.ads.recorder.transport.RecorderSource;

import java.io.RandomAccessFile;

public class RecorderFactory {

    /**
     * A recorder that reads with the source's config and writes, through the source, to the file.
     */
    public static Recorder create(RecorderSource source, RandomAccessFile file) {
        return new WavRecorder(source, file);
    }
}
