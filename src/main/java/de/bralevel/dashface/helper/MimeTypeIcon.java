/*
 * Maps a file name's extension to a drawable icon id, returning -1 for any extension without a
 * dedicated icon.
 */
package de.bralevel.dashface.helper;

import android.webkit.MimeTypeMap;

import de.bralevel.dashface.R;

import java.util.Locale;

public class MimeTypeIcon {

    private MimeTypeIcon() {
    }

    public static int getIconResource(String fileName) {
        // The extension is lowercased before matching, so "Report.PDF" gives "pdf". A name with no
        // usable extension yields "", which matches no case.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase(Locale.getDefault());

        // -1 is returned for unmatched extensions, so callers must treat it as "no icon" rather
        // than pass it on as a resource id.
        int dtAdapterIconId = -1;

        switch (extension) {
            case "docx":
                dtAdapterIconId = R.drawable.icon_docx;
                break;
            case "pdf":
                dtAdapterIconId = R.drawable.icon_pdf;
                break;
            case "pptx":
                dtAdapterIconId = R.drawable.icon_pptx;
                break;
            case "xlsx":
                dtAdapterIconId = R.drawable.icon_xlsx;
                break;
            case "txt":
                dtAdapterIconId = R.drawable.icon_txt;
                break;
            case "jpg":
                dtAdapterIconId = R.drawable.icon_jpg;
                break;
            case "mp4":
                dtAdapterIconId = R.drawable.icon_mp4;
                break;
            case "zip":
                dtAdapterIconId = R.drawable.icon_zip;
                break;
        }

        return dtAdapterIconId;
    }

}
