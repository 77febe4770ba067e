/*
 * Downloads a binary file described by a BinaryFileModel, choosing one of two paths at
 * construction. When the service supports streaming, start() writes the file into app storage
 * through WebServiceHandler and resumes from the bytes already on disk. Otherwise start() fills
 * the request parameters and calls load on the binary endpoint, and the parsed response reaches
 * processResult, which exposes it through getBinaryResult. Each path retries after a five-second
 * pause: the streaming path from start() itself, the other from requestNotSuccessful. Both share
 * one retryCount.
 */
package de.bralevel.dashface.network;

import android.util.Log;

import de.bralevel.dashface.features.ServiceCapabilities;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.BinaryResult;
import de.bralevel.dashface.models.CoreModel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * A class used to load binary files from the service.
 */

public class BinaryNetworkTask extends WebServiceNetworkTask {

    /**
     * Counts retries across both paths. After the first attempt at most five more follow, so a
     * task makes up to six tries.
     */
    private int retryCount = 0;

    private final BinaryFileModel mBinaryFileModel;
    private BinaryResult mBinaryResult;
    private final boolean useStreamingApi;

    /**
     * Returns a new BinaryNetworkTask
     *
     * @param binaryFileModel Object holding data about the file to load.
     */
    public BinaryNetworkTask(BinaryFileModel binaryFileModel) {
        super(CoreModel.getInstance());

        mBinaryFileModel = binaryFileModel;
        // Fixed at construction, so start() and requestNotSuccessful always agree on which path is
        // active.
        useStreamingApi = ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Binary_Streaming);
    }

    public BinaryResult getBinaryResult() {
        return mBinaryResult;
    }

    @Override
    public void start() {
        if (useStreamingApi) {
            File path = new File(mContext.getFilesDir() + File.separator + mBinaryFileModel.getFileName());
            // A file name such as "../x" resolves outside the files directory. In that case
            // mResponse becomes false and no request is sent.
            if (!isInsideDirectory(mContext.getFilesDir(), path)) {
                mResponse = false;
                return;
            }
            path.setWritable(true, false);
            path.setReadable(true, false);
            long transferredBytes = 0;

            // Resume a partial download
            if (path.exists()) {
                // The existing file length becomes the resume offset. A 4096-byte partial file
                // makes the request start at byte 4096, and the handler is told the same count.
                transferredBytes = path.length();
            }

            // The base URL, "downloadStream", the service id and the offset are joined with
            // slashes between them but none after the base, giving base +
            // "downloadStream/<serviceId>/4096".
            final String requestUri = String.format("%s%s/%s/%s",
                    mCoreModel.getStreamingServerUrl(),
                    "downloadStream",
                    mBinaryFileModel.getServiceId(),
                    transferredBytes);
            // The timeout of ten minutes is converted to 600000 milliseconds and cast to int.
            mWebServiceHandler = new WebServiceHandler(WebServiceHandler.RequestMethod.GET,
                    requestUri,
                    progressListener,
                    (int) TimeUnit.MINUTES.toMillis(10));
            mWebServiceHandler.setContentLength(mBinaryFileModel.getFileSize());
            mWebServiceHandler.setTransferedBytes(transferredBytes);
            mResponse = mWebServiceHandler.downloadStreamingFile(path, mBinaryFileModel);

            // On failure the task waits five seconds and calls start() again. That call recomputes
            // the offset from the file length, so bytes already written are kept.
            if (!(boolean) mResponse && retryCount < 5) {
                try {
                    //Retry after 5 seconds.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retryCount++;
                start();
            }
        } else {
            try {
                mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
                mRequestParams.put("metaObjectId", mBinaryFileModel.getMetaObjectId());
                mRequestParams.put("fieldNameData", mBinaryFileModel.getFieldNameData());
                mRequestParams.put("fieldNamePath", mBinaryFileModel.getFieldNamePath());
                mRequestParams.put("metaObjectLoadId", mBinaryFileModel.getMetaObjectLoadId());
                mRequestParams.put("languageKey", Util.getServiceLanguageKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            load("smartCRM/binary");
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check.
     * Appending the separator keeps a sibling directory such as "files2" from matching "files".
     * Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    void requestNotSuccessful(Exception ex) {
        LogDatabaseService.INSTANCE.addLog(LogLevel.Exception, "BinaryDownload", "Download fehlgeschlagen", ex);
        Log.v("dashface", "Binary Download fehlgeschlagen. Versuch: " + retryCount);

        // Only the non-streaming path retries here, because streaming failures are retried inside
        // start().
        if (!useStreamingApi && retryCount < 5) {
            try {
                //Retry after 5 seconds.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retryCount++;
            start();
        }
    }

    @Override
    protected boolean processResult(Map<String, Object> results) {
        // Wraps the LoadBinaryResult object. The method returns false whatever that result holds.
        Map<String, Object> data = (Map<String, Object>) results.get("LoadBinaryResult");
        mBinaryResult = new BinaryResult(data);
        mBinaryResult.getSucceed();
        return false;
    }
}
