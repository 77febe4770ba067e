/*
 * Holds the mutable state of one downloadable item: its status, whether it is selected for sync,
 * and its display text, all set through setters. The constructor is protected, so instances come
 * from subclasses or same-package code.
 */
package de.bralevel.dashface.models;

import de.bralevel.dashface.enums.DLC_DownloadStatus;

public class DLCDownloadObject {
    private DLC_DownloadStatus dlcStatus;
    private boolean syncSelected;
    private String dlcText;

    protected DLCDownloadObject() {
    }

    public DLC_DownloadStatus getDlcStatus() {
        return dlcStatus;
    }

    public void setDlcStatus(DLC_DownloadStatus dlcStatus) {
        this.dlcStatus = dlcStatus;
    }

    public boolean isSyncSelected() {
        return syncSelected;
    }

    public void setSyncSelected(boolean syncSelected) {
        this.syncSelected = syncSelected;
    }

    public String getDlcText() {
        return dlcText;
    }

    public void setDlcText(String dlcText) {
        this.dlcText = dlcText;
    }

    /**
     * Has no body here, so calling it does nothing unless a subclass overrides it.
     */
    public void cancelCurrentSyncTask()
    {
    }
}
