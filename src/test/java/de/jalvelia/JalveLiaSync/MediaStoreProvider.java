/*
 * Keeps MediaStore rows in a list and their bytes in cache files, so tests can see what the app
 * inserts and writes. Row ids are positions counted from 1. insert appends a row, update merges
 * values into it, delete empties a row without removing it, and openFile opens the matching cache
 * file.
 */
package de.jalvelia.JalveLiaSync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Android's part for the tests: a minimal MediaStore ("media" authority) keeping rows and file bytes. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Row i has the id i + 1 in every URI handed out.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The new row's id is the list size after adding, so the first insert gives .../1.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Downloads._ID });
        for (int i = 0; i < rows.size(); i++) {
            ContentValues row = rows.get(i);
            // Matches the display name against the first selection argument and the relative path
            // against the second. Other selections and the URI are ignored.
            if (Objects.equals(selectionArgs[0], row.getAsString(MediaStore.Downloads.DISPLAY_NAME))
                && Objects.equals(selectionArgs[1], row.getAsString(MediaStore.Downloads.RELATIVE_PATH))) {
                cursor.addRow(new Object[] { i + 1 });
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The emptied row keeps its place, so later ids still point at the right rows.
        rows.get((int) ContentUris.parseId(uri) - 1).clear();
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns mode strings such as "w" or "rw" into open flags.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
