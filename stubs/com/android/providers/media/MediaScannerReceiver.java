package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for Android's media scanner on the Robolectric host, which has none. On a scan request
 * for a file, it drops the file's entry from the audio table and, if the file exists, indexes it
 * again with its name, size, date and the duration its WAV header gives. The start and the tests
 * register it; the app's manifest does not.
 */
public class MediaScannerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        File file = new File(intent.getData().getPath());
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        context.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        if (file.isFile()) {
            context.getContentResolver().insert(table, describe(file));
        }
    }

    /** The columns a file gives of itself: path, name, size, date and duration. */
    static ContentValues describe(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.DURATION, wavDurationMs(file));
        return values;
    }

    /**
     * Data bytes over bytes per second, from the 44-byte header; 0 for a file that isn't WAV.
     */
    public static long wavDurationMs(File file) {
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < header.length) {
                return 0;
            }
            in.readFully(header);
        } catch (IOException e) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = buffer.getInt(28);
        if (!new String(header, 0, 4).equals("RIFF") || byteRate <= 0) {
            return 0;
        }
        return (buffer.getInt(40) & 0xffffffffL) * 1000 / byteRate;
    }
}
