package app.ads.recorder;

/**
 * One chunk of samples as it was read from the microphone.
 */
public class Level {
    private final short[] value;

    public Level(short[] value) {
        this.value = value;
    }

    public short[] getValue() {
        return value;
    }
}
