package app.recorder.listener;

/**
 * Receives each chunk of samples read from the microphone, on the main thread.
 */
public interface LevelListener {
    void onAudioSamples(short[] samples);
}
