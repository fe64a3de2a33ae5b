package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for Android's media provider on the Robolectric host, which has none: the media
 * store's audio table, kept in memory. The start and the tests register it under the "media"
 * authority; the app's manifest does not.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "audio";

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, artist TEXT, _size INTEGER,"
                + " duration INTEGER, date_added INTEGER, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // As Android's provider does, a row naming a file gets what it leaves out from the file
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        ContentValues row = path == null ? new ContentValues() : MediaScannerReceiver.describe(new File(path));
        row.putAll(values);
        return ContentUris.withAppendedId(uri, database.insert(TABLE, null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(TABLE, where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(TABLE, values, where(uri, selection), selectionArgs);
    }

    // A uri that ends in a row id names that row
    private static String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) {
            return selection;
        }
        return "_id = " + id + (selection == null ? "" : " AND (" + selection + ")");
    }
}
