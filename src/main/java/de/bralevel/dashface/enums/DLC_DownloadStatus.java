/*
 * Declares eight download status constants with no fields or methods.
 */
package de.bralevel.dashface.enums;

public enum DLC_DownloadStatus {

    DLC_Status_Unknown,
    DLC_Status_New,
    DLC_Status_Changed,
    DLC_Status_Unchanged,
    DLC_Status_InProgress,
    DLC_Status_SaveToDB,
    DLC_Status_Check,
    DLC_Status_Binary

}
