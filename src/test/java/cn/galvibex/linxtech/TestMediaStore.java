/*
 * Stands in for the media gallery provider. insert gives each row the next id and a fresh temp
 * file, and openFile opens that file in the caller's mode. The static maps let a test find both
 * the values and the bytes the app wrote, and the other operations return null or 0.
 */
package cn.galvibex.linxtech;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The gallery for tests: each inserted row gets a file that the app writes and the test reads. */
public class TestMediaStore extends ContentProvider {
    /**
     * These are static, so every instance and every test shares them; onCreate empties them, and
     * the linked maps keep insertion order.
     */
    static final Map<Uri, File> FILES = new LinkedHashMap<>();
    static final Map<Uri, ContentValues> ROWS = new LinkedHashMap<>();

    @Override public boolean onCreate() { FILES.clear(); ROWS.clear(); return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // Ids count from 1. When the temp file fails nothing is recorded, so the next insert
        // reuses the same id.
        Uri item = ContentUris.withAppendedId(uri, FILES.size() + 1);
        try {
            FILES.put(item, File.createTempFile("media", ".bin"));
        } catch (IOException error) {
            return null;
        }
        ROWS.put(item, values);
        return item;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            return ParcelFileDescriptor.open(FILES.get(uri), ParcelFileDescriptor.parseMode(mode));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
