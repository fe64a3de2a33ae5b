package app.ads.recorder.transport;

import app.ads.recorder.Level;

/**
 * Receives each chunk read from the microphone, on the main thread.
 */
public interface LevelCallback {
    void onLevel(Level level);
}
