package cn.galvibex.linxtech;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    private static final String PATH = "package";

    /**
     * The file lives under cache/updates, and openFile refuses requests while it is absent.
     */
    static File updateFile(Context context) {
        return new File(new File(context.getCacheDir(), "updates"), "linxtech-update.apk");
    }

    static Uri updateUri(Context context) {
        return new Uri.Builder()
            .scheme("content")
            .authority(context.getPackageName() + ".update")
            .appendPath(PATH)
            .build();
    }

    /**
     * Compares the authority with this app's package name plus ".update" and requires the last
     * segment to be "package". Because only the last segment is checked, extra leading segments
     * still pass.
     */
    private boolean valid(Uri uri) {
        return uri != null
            && PATH.equals(uri.getLastPathSegment())
            && getContext() != null
            && (getContext().getPackageName() + ".update").equals(uri.getAuthority());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The APK MIME type lets a receiving installer recognize the content.
        return valid(uri) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is served; write and other modes fail as not found.
        if (!valid(uri) || !"r".equals(mode)) throw new FileNotFoundException("Invalid update package request");
        File file = updateFile(getContext());
        if (!file.isFile()) throw new FileNotFoundException("Update package is unavailable");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder
    ) {
        if (!valid(uri)) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
        });
        File file = updateFile(getContext());
        // Reports the file's name and byte length; length is 0 while the file does not exist.
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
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
