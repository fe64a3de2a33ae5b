package app.ads.recorder;

import android.media.AudioFormat;

/**
 * The AudioRecord settings of a recording: source, encoding, channel layout and sample rate.
 */
public class RecorderConfig {
    private final int audioSource;
    private final int encoding;
    private final int channelConfig;
    private final int sampleRate;

    RecorderConfig(int audioSource, int encoding, int channelConfig, int sampleRate) {
        this.audioSource = audioSource;
        this.encoding = encoding;
        this.channelConfig = channelConfig;
        this.sampleRate = sampleRate;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getEncoding() {
        return encoding;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public int getBitsPerSample() {
        return encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    /**
     * Takes the four settings at once; the builder is itself the finished config.
     */
    public static class Builder extends RecorderConfig {
        public Builder(int audioSource, int encoding, int channelConfig, int sampleRate) {
            super(audioSource, encoding, channelConfig, sampleRate);
        }
    }
}
