/*
 * Device stand-in (stubs/, tests and the start runner only): the media store of the Robolectric
 * device. It keeps one row for each image, video and audio file that the media scanner was shown
 * (see DeviceApplication), answers the queries and deletes of content://media/<volume>/<images|
 * video|audio>/media[/<id>] with the columns the app reads, and forgets a row only when it is
 * deleted, as a device does: a row may outlive its file. Its cursors are told when the scanner
 * adds a row.
 */
package com.brisavel.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                        + " date_added INTEGER, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** What the media scanner does with a file or, recursively, a folder. */
    public void scan(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) scan(child);
            return;
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String kind = kindOf(extension);
        if (kind == null || !file.isFile()) return;
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, kind.equals("images") ? "image/" + extension
                : kind.equals("video") ? "video/" + extension : "audio/" + extension);
        values.put("bucket_id", String.valueOf(file.getParentFile().getAbsolutePath().toLowerCase(Locale.US).hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put("duration", durationOf(file));
        if (db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1)
            getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/" + kind + "/media"), null);
    }

    static String kindOf(String extension) {
        switch (extension) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "images";
            case "mp4": case "3gp": case "mkv": case "webm":
                return "video";
            case "mp3": case "wav": case "ogg": case "m4a": case "aac": case "flac": case "amr":
                return "audio";
        }
        return null;
    }

    /** The length of an MP3 file in ms, read from its frames; 0 for what mp3agic cannot read. */
    static long durationOf(File file) {
        try {
            return new Mp3File(file).getLengthInMilliseconds();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The selection that limits a request to the uri's kind of file and, with an id, to that row. */
    private static String where(Uri uri, String selection) {
        String where = DatabaseUtils.concatenateWhere("kind = ?", selection);
        return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(where, "_id = ?") : where;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String[] args = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) },
                selectionArgs == null ? new String[0] : selectionArgs);
        return uri.getPathSegments().size() > 3 ? DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() }) : args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("files", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Files reach this media store through the media scanner");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Files reach this media store through the media scanner");
    }
}
