package app.recorder.listener;

/**
 * Told by the recording service when a recording starts, pauses (false) or stops (true).
 */
public interface RecordingListener {
    void onRecordingStarted();

    void onRecordingStopped(boolean completed);
}
