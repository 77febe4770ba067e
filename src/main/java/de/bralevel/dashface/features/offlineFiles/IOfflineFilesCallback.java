/*
 * Receives per-file progress counts and one completion notice from offline file loading.
 */
package de.bralevel.dashface.features.offlineFiles;

public interface IOfflineFilesCallback
{
    void onFileLoaded(int progress, int maxProgress);

    void onLoadTaskCompleted();
}
