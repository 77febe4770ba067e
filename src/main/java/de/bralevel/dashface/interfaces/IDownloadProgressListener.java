/*
 * Receives progress as a float plus total and current size, a finish signal, and a separate pair
 * of calls for a secondary task.
 */
package de.bralevel.dashface.interfaces;

public interface IDownloadProgressListener
{
    void downloadProgressChanged(float progress, long totalSize, long currentSize);
    void downloadProgressFinished();

    // für evtl. auszuführende sekundäre Tasks
    void secondaryProgressChanged(float progress, long totalSize, long currentSize);
    void secondaryProgressFinished();
}
