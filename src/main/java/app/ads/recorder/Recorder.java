package app.ads.recorder;

/**
 * Records from the microphone into a WAV file. start() begins the recording, or resumes it after
 * pause(), appending to the same file; stop() ends it and closes the file.
 */
public interface Recorder {
    void start();

    void pause();

    void stop();

    /**
     * Told how many milliseconds of audio the file holds so far.
     */
    interface ProgressCallback {
        void onProgress(long millis);
    }
}
