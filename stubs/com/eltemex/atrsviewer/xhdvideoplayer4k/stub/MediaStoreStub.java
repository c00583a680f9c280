package com.eltemex.atrsviewer.xhdvideoplayer4k.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media store, which the Robolectric host lacks: the tests and the start
 * command register it under the media store's authority ("media"), e.g.
 * Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY). Every query is
 * answered like a video query: one row per video file under the external storage directory
 * (hidden files and folders skipped, as the device's scanner skips them), looked up afresh each
 * time, so files written or deleted show at once. Columns: _id, _data, _display_name, duration
 * (ms; a WAV file's real length, 0 for other content); other columns are null. It serves nothing
 * else: insert, update and delete change nothing. A removable volume (SD card) counts as external
 * storage too: its root is an app external files dir after the first, cut before its "/Android".
 */
public class MediaStoreStub extends ContentProvider {

    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mkv", "3gp", "webm", "avi", "mov");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = new String[]{"_id", "_data", "_display_name", "duration"};
        }
        ArrayList<File> videos = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), videos);
        for (File root : ExternalStorageStub.cardRoots(getContext())) collect(root, videos);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < videos.size(); i++) {
            File file = videos.get(i);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case "_id": row[c] = i + 1L; break;
                    case "_data": row[c] = file.getAbsolutePath(); break;
                    case "_display_name": row[c] = file.getName(); break;
                    case "duration": row[c] = durationMs(file); break;
                    default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".")) continue;
            if (child.isDirectory()) {
                collect(child, out);
            } else if (VIDEO_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
                out.add(child);
            }
        }
    }

    // A canonical WAV file: 44-byte header (byte rate at offset 28), then the samples.
    private static long durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.getInt(0) != 0x46464952 || buffer.getInt(28) <= 0) return 0; // "RIFF"
            return (file.length() - 44) * 1000 / buffer.getInt(28);
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
