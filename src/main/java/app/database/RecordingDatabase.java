/*
 * Stores recordings in one SQLite table through a shared helper: getInstance hands out one
 * instance per process, insertRecording adds a row of text columns and getRecordings returns every
 * row newest first. Schema version 2 includes RecordingSize, and databases from an older version
 * gain that column in onUpgrade.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordingDatabase extends SQLiteOpenHelper {

    private static RecordingDatabase instance;

    public RecordingDatabase(Context context) {
        super(context, "IxdeVanDataBase.manish", null, 2);
    }

    /**
     * Synchronized so that two threads calling it at once cannot create two helpers. Later calls
     * return the first instance, whatever context they pass.
     */
    public static synchronized RecordingDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecordingDatabase(context);
        }
        return instance;
    }

    public void insertRecording(String recordingName, String path, String timeStamp, String duration, String size) {
        ContentValues cv = new ContentValues(3);
        cv.put("RecordingName", recordingName);
        cv.put("Path", path);
        cv.put("TimeStamp", timeStamp);
        cv.put("Duration", duration);
        cv.put("RecordingSize", size);
        this.getWritableDatabase().insert("recordings", "RecordingName", cv);
    }

    /**
     * Ordering by _id DESC puts the latest insert first. The caller owns the returned cursor and
     * must close it.
     */
    public Cursor getRecordings() {
        return this.getReadableDatabase().rawQuery("SELECT * from recordings ORDER BY _id DESC", null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, RecordingName TEXT, Path TEXT, TimeStamp TEXT, Duration TEXT,RecordingSize TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.execSQL("ALTER TABLE recordings ADD COLUMN RecordingSize TEXT");
        }
    }
}
