/*
 * Encodes samples as little-endian PCM bytes and appends them at the end of the file.
 */
package app.ads.recorder.writer;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Appends samples to a WAV file as little-endian 16-bit or unsigned 8-bit PCM.
 */
public class ByteSink {

    public void write(RandomAccessFile file, short[] samples, int bitsPerSample) throws IOException {
        // One byte per sample at 8 bits, two otherwise; any depth other than 8 takes the 16-bit
        // path.
        byte[] bytes = new byte[samples.length * bitsPerSample / 8];
        for (int i = 0; i < samples.length; i++) {
            if (bitsPerSample == 8) {
                // Signed to unsigned: -32768 gives -128 + 128 = 0 and 32767 gives 127 + 128 = 255.
                bytes[i] = (byte) ((samples[i] >> 8) + 128);
            } else {
                bytes[2 * i] = (byte) samples[i];
                bytes[2 * i + 1] = (byte) (samples[i] >> 8);
            }
        }
        // Seeking to the end on every write puts chunks after the data even when the header was
        // just rewritten at offset 0.
        file.seek(file.length());
        file.write(bytes);
    }
}
