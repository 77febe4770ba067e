/*
 * Reports check state changes of rows, with one overload for download rows and one for upload
 * rows.
 */
package de.bralevel.dashface.interfaces;

import de.bralevel.dashface.downloadcenter.DownloadRow;
import de.bralevel.dashface.downloadcenter.UploadRow;

public interface ICheckedChangeListener
{
    void checkChanged(DownloadRow downloadRow, boolean checked);
    void checkChanged(UploadRow uploadRow, boolean checked);
}
