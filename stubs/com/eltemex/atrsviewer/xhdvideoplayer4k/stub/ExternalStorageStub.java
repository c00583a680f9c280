package com.eltemex.atrsviewer.xhdvideoplayer4k.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's external-storage documents provider, which the Robolectric host lacks:
 * tests register it under its authority, "com.android.externalstorage.documents", over the
 * removable volumes (SD cards) that Context.getExternalFilesDirs lists after the first, each root
 * cut before its "/Android" as on a device. A document id is the volume's name, a colon and the
 * path below the volume root: "ABCD-1234:" is the card's root, "ABCD-1234:Movies/a.mp4" a file.
 * It serves only what DocumentFile.fromTreeUri, findFile, renameTo and delete call: a document's
 * id and display name, a folder's children, and the rename and delete calls, done on the files.
 */
public class ExternalStorageStub extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The removable volumes' roots: each app external files dir after the first, cut before its "/Android". */
    static List<File> cardRoots(Context context) {
        List<File> roots = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            String path = dirs[i].getAbsolutePath();
            roots.add(new File(path.substring(0, path.indexOf("/Android"))));
        }
        return roots;
    }

    private File file(String documentId) {
        String volume = documentId.substring(0, documentId.indexOf(':'));
        for (File root : cardRoots(getContext())) {
            if (root.getName().equals(volume)) return new File(root, documentId.substring(volume.length() + 1));
        }
        throw new IllegalArgumentException("No volume " + volume);
    }

    private static String child(String documentId, String name) {
        return documentId + (documentId.endsWith(":") ? "" : "/") + name;
    }

    private static void addRow(MatrixCursor cursor, String[] projection, String documentId, String name) {
        Object[] row = new Object[projection.length];
        for (int c = 0; c < projection.length; c++) {
            if (projection[c].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) row[c] = documentId;
            if (projection[c].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) row[c] = name;
        }
        cursor.addRow(row);
    }

    /** A document's row, or with a ".../children" URI one row per file in the folder. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if ("children".equals(uri.getLastPathSegment())) {
            String[] names = file(documentId).list();
            Arrays.sort(names);
            for (String name : names) addRow(cursor, projection, child(documentId, name), name);
        } else {
            addRow(cursor, projection, documentId, file(documentId).getName());
        }
        return cursor;
    }

    /** DocumentsContract.renameDocument and deleteDocument arrive here, the document's URI under "uri". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = file(documentId);
        Bundle out = new Bundle();
        if (method.equals("android:deleteDocument")) {
            if (!file.delete()) throw new IllegalStateException("Failed to delete " + file);
        } else if (method.equals("android:renameDocument")) {
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            if (!file.renameTo(new File(file.getParentFile(), name))) throw new IllegalStateException("Failed to rename " + file);
            String parent = documentId.substring(0, Math.max(documentId.lastIndexOf('/'), documentId.indexOf(':') + 1));
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child(parent, name)));
        }
        return out;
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
