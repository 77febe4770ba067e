package de.bralevel.dashface.helper;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.util.Arrays;

/**
 * Query results always contain a _data column. When it is added here, its value is null in every
 * row.
 */
public class WorkaroundFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String[] columnNames = cursor.getColumnNames();
        String[] newColumnNames = columnNamesWithData(columnNames);
        // The copy is sized to the row count of the original cursor.
        MatrixCursor mx = new MatrixCursor(newColumnNames, cursor.getCount());
        // The cursor is rewound before the first row, so moveToNext starts at row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final MatrixCursor.RowBuilder row = mx.newRow();
            for (int i=0; i<columnNames.length; i++) {
                // Values are copied as strings, so numeric columns become text in the copy.
                row.add(cursor.getString(i));
            }
        }
        cursor.close();
        return mx;
    }

    /**
     * Ensure that the returned columns include _data
     * @param columnNames the column names
     * @return a modified array for such a column
     */
    private String[] columnNamesWithData(String[] columnNames) {
        // No change needed if this column is already present
        for (String columnName : columnNames) {
            if ("_data".equals(columnName)) {
                return columnNames;
            }
        }

        // The added column goes last, after all original columns.
        String[] columns = Arrays.copyOf(columnNames, columnNames.length + 1);
        columns[columnNames.length] = "_data";

        return columns;
    }
}
