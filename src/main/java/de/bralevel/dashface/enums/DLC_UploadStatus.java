/*
 * Declares four upload status constants; only their names and order exist.
 */
package de.bralevel.dashface.enums;

public enum DLC_UploadStatus {
    DLC_Status_UP_Neutral,
    DLC_Status_UP_Success, // Entspricht Unveraendert
    DLC_Status_UP_InProgress,
    DLC_Status_UP_Failed
}
