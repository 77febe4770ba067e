/*
 * Listener for one binary download: the start and progress hooks default to doing nothing, while
 * finish and cancel must be implemented.
 */
package de.bralevel.dashface.features.binary;

public interface IBinaryDownloadChanged {

    default void onBinaryDownloadStarted() {
    }

    default void onProgressChanged(float progress, long downloadedBytes, long totalBytes) {
    }

    void onBinaryDownloaded(BinaryFileModel binaryFileModel);

    void onBinaryDownloadCancelled(BinaryFileModel binaryFileModel);

}
