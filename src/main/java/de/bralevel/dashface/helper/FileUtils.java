package de.bralevel.dashface.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Name, size and path of a picked file Uri, read from the ContentResolver for content Uris.
 */
public class FileUtils {

    /**
     * Reads one column of the first row for the Uri, or null when there is none.
     */
    private static String queryColumn(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    public static String getFileName(Context context, Uri uri) {
        String name = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? queryColumn(context, uri, OpenableColumns.DISPLAY_NAME) : null;
        // Falls back to the last path segment
        return name != null ? name : uri.getLastPathSegment();
    }

    public static long getFileSize(Context context, Uri uri) {
        String size = queryColumn(context, uri, OpenableColumns.SIZE);
        return size != null ? Long.parseLong(size) : 0;
    }

    /**
     * The file system path: the Uri's own path for file Uris, the _data column for content Uris.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return queryColumn(context, uri, "_data");
        }
        return uri.getPath();
    }
}
