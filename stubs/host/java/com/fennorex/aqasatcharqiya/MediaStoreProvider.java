/*
 * Stand-in for the phone's media store (its MediaProvider, content://media), which Robolectric
 * leaves out: it keeps the rows apps insert, gives each an id under the table's Uri, and answers
 * queries and the MIME type of a row from what was inserted, booleans read back as 1 or 0 as the
 * store's SQLite gives them.
 */
package com.fennorex.aqasatcharqiya;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class MediaStoreProvider extends ContentProvider
{
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = row(uri);
        if (row != null)
        {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; ++i)
            {
                Object value = row.get(projection[i]);
                values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        ContentValues row = row(uri);
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    private ContentValues row(Uri uri)
    {
        long id = ContentUris.parseId(uri);
        return id > 0 && id <= rows.size() ? rows.get((int) id - 1) : null;
    }
}
