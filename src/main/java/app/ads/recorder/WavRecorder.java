/*
 * Records microphone audio into a WAV file through a start, pause and stop cycle. start() writes a
 * placeholder header to an empty file, opens an AudioRecord and runs the read loop on a new
 * thread, which gain-adjusts each chunk and hands it to the source to append. pause() and stop()
 * both end that thread and release the AudioRecord. Only stop() rewrites the header with the real
 * sizes and closes the file, so after pause() a later start() adds to the same file.
 */
package app.ads.recorder;

import android.media.AudioRecord;

import com.ixdevan.utils.AppUtils;

import app.ads.recorder.transport.RecorderSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads PCM from AudioRecord on a thread of its own and hands each chunk to the source, which
 * writes it after the 44-byte WAV header. The header's sizes are fixed when the recording stops.
 */
class WavRecorder implements Recorder, Runnable {
    private static final int HEADER_SIZE = 44;

    private final RecorderSource source;
    private final RandomAccessFile file;
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;

    WavRecorder(RecorderSource source, RandomAccessFile file) {
        this.source = source;
        this.file = file;
    }

    @Override
    public synchronized void start() {
        // A non-null thread means a recording is running, so a second start() does nothing until
        // pause() or stop() clears it.
        if (thread != null) {
            return;
        }
        RecorderConfig config = source.getConfig();
        try {
            // Only an empty or shorter file gets a header here, with a data size of 0; a resumed
            // file keeps its header and samples, and new chunks are appended after them.
            if (file.length() < HEADER_SIZE) {
                writeHeader();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // AudioRecord takes its buffer size in bytes, so four chunks' worth of samples holds two
        // chunks of 16-bit audio or four of 8-bit, unless the platform minimum is larger.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(config.getSampleRate(),
                config.getChannelConfig(), config.getEncoding()), chunkSize() * 4);
        audioRecord = new AudioRecord(config.getAudioSource(), config.getSampleRate(),
                config.getChannelConfig(), config.getEncoding(), bufferSize);
        audioRecord.startRecording();
        // Set before the thread starts so its loop runs; volatile so that the false written by
        // halt() on another thread ends the loop.
        recording = true;
        thread = new Thread(this, "recorder");
        thread.start();
    }

    @Override
    public synchronized void pause() {
        // Leaves the file open and its header sizes stale, so start() can append more.
        halt();
    }

    @Override
    public synchronized void stop() {
        halt();
        try {
            // The header is rewritten only after halt() has joined the reader, so the data size
            // taken from the file length counts every chunk written.
            writeHeader();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        boolean eightBit = source.getConfig().getBitsPerSample() == 8;
        short[] samples = new short[chunkSize()];
        // The byte buffer is used only for 8-bit input; for 16-bit it stays empty and AudioRecord
        // fills the shorts directly.
        byte[] bytes = new byte[eightBit ? samples.length : 0];
        while (recording) {
            int read;
            if (eightBit) {
                read = audioRecord.read(bytes, 0, bytes.length);
                for (int i = 0; i < read; i++) {
                    // Unsigned 8-bit to signed 16-bit: byte 0 becomes -32768, 128 becomes 0 and
                    // 255 becomes 32512, which ByteSink turns back into 255.
                    samples[i] = (short) (((bytes[i] & 0xff) - 128) << 8);
                }
            } else {
                read = audioRecord.read(samples, 0, samples.length);
            }
            // A negative count is an AudioRecord error code and ends the loop; the thread field
            // stays set until halt() clears it.
            if (read < 0) {
                break;
            }
            if (read > 0) {
                // Copies just the samples read, because the buffer is reused by the next read
                // while the chunk is passed on to the main thread by the source.
                short[] chunk = Arrays.copyOf(samples, read);
                applyGain(chunk);
                try {
                    source.onChunk(chunk, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    // 50 ms of samples
    private int chunkSize() {
        RecorderConfig config = source.getConfig();
        // Samples per 50 ms across all channels, e.g. 44100 Hz stereo gives 44100 * 2 / 20 = 4410.
        return config.getSampleRate() * config.getChannels() / 20;
    }

    /**
     * With auto gain off, samples are scaled by the chosen gain level and clipped to the sample
     * range.
     */
    private static void applyGain(short[] chunk) {
        if (AppUtils.defaultEnabled) {
            return;
        }
        for (int i = 0; i < chunk.length; i++) {
            // With a gain of 2.0, 20000 becomes 40000 and is clipped to 32767, and -20000 is
            // clipped to -32768.
            long scaled = Math.round(chunk[i] * AppUtils.gainLevel);
            chunk[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
        }
    }

    private void halt() {
        if (thread == null) {
            return;
        }
        recording = false;
        try {
            // Waits for the reader to leave its loop before the AudioRecord is stopped and
            // released; if interrupted, the interrupt flag is restored and the release goes on.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        thread = null;
    }

    private void writeHeader() throws IOException {
        RecorderConfig config = source.getConfig();
        // Everything past the 44 header bytes is sample data; the clamp gives 0 for the empty file
        // start() writes the first header into.
        int dataSize = (int) Math.max(0, file.length() - HEADER_SIZE);
        // Bytes per frame: 2 channels of 16 bits give 4, so the byte rate at 44100 Hz is 176400;
        // the RIFF size 36 + dataSize equals the file length minus 8.
        int blockAlign = config.getChannels() * config.getBitsPerSample() / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) config.getChannels())
                .putInt(config.getSampleRate()).putInt(config.getSampleRate() * blockAlign)
                .putShort((short) blockAlign).putShort((short) config.getBitsPerSample())
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        // The header always goes at offset 0; ByteSink seeks to the end before each write, so
        // leaving the pointer here does not misplace later chunks.
        file.seek(0);
        file.write(header.array());
    }
}
