/*
 * Keeps play progress in one SQLite table, progress, with a url, a position and a percent per row.
 * saveItem inserts a new row on each call, even for a url already stored. updateItem rewrites
 * position and percent of every row with that url. getAllItems reads every row back into VideoItem
 * objects, so callers pick between saving and updating.
 */
package com.videoplayer.shared.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.data.VideoItem;

/**
 * Play progress per video file: url, position in ms and the watched percent.
 */
public class VideoDatabase extends SQLiteOpenHelper {

    public VideoDatabase(Context context) {
        super(context, "video_progress.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url has no unique constraint or index.
        db.execSQL("CREATE TABLE progress (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, position INTEGER, percent INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<VideoItem> getAllItems() {
        List<VideoItem> items = new ArrayList<>();
        // Columns are read by index in the SELECT's order; with no ORDER BY, row order is whatever
        // SQLite returns. The cursor closes at the end of the try block.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, url, position, percent FROM progress", null)) {
            while (cursor.moveToNext()) {
                VideoItem item = new VideoItem();
                item.setId(cursor.getLong(0));
                item.setUrl(cursor.getString(1));
                item.setPosition(cursor.getLong(2));
                item.setPercent(cursor.getInt(3));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Updates the row of the item's url.
     */
    public void updateItem(VideoItem item) {
        ContentValues values = new ContentValues();
        values.put("position", item.getPosition());
        values.put("percent", item.getPercent());
        // Rows are matched by url, not id; with no matching row nothing is written and no row is
        // added.
        getWritableDatabase().update("progress", values, "url = ?", new String[]{item.getUrl()});
    }

    public void saveItem(String url, long position, int percent) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("position", position);
        values.put("percent", percent);
        // The row id returned by insert, -1 on failure, is ignored.
        getWritableDatabase().insert("progress", null, values);
    }
}
