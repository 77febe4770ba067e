/*
 * Uploads a locally stored binary file for a meta object field, in one of two ways chosen at
 * construction by the service capability check. With streaming, start asks the streaming server
 * for an upload id. processResult then reconciles that id with the one stored on the file model
 * and picks the resume offset, and uploadStreamingFile pushes the file from that offset. Without
 * streaming, start reads the whole file into a Base64 string and posts it in one request. Both
 * paths write the outcome into the shared BinaryFileModel as Completed and Cached or as Broken,
 * and failures are retried after pauses before the task gives up.
 */
package de.bralevel.dashface.network;

import android.util.Base64;
import android.util.Base64OutputStream;

import de.bralevel.dashface.features.ServiceCapabilities;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.models.BinaryRequestResult;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.upload.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SaveBinaryNetworkTask extends WebServiceNetworkTask {

    private final String mMetaObjectId;
    private final String mFieldNameData;
    private final String mFieldNamePath;
    private final String mMetaObjectLoadId;
    private final String mLocalPath;
    private final BinaryFileModel mFileModel;
    /**
     * Fixed for the task's lifetime, so the first request, processResult and both retry paths
     * follow the same upload mode.
     */
    private final boolean useStreamingApi;

    private String mData;

    /**
     * Shared retry ceiling. requestNotSuccessful counts with mCurrentTry and uploadStreamingFile
     * counts with retryCount, so each path allows up to five retries on its own.
     */
    private final int NUM_RETRYS = 5;
    private int mCurrentTry = 0;

    public SaveBinaryNetworkTask(CoreModel coreModel, BinaryFileModel binaryFileModel) {
        super(coreModel);

        mMetaObjectId = binaryFileModel.getMetaObjectId();
        mMetaObjectLoadId = binaryFileModel.getMetaObjectLoadId();
        mFieldNameData = binaryFileModel.getFieldNameData();
        mFieldNamePath = binaryFileModel.getFieldNamePath();
        mLocalPath = binaryFileModel.getLocalPath();
        useStreamingApi = ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Binary_Streaming);
        mFileModel = binaryFileModel;
    }

    public void start() {
        if(useStreamingApi) {
            File binaryFile = new File(mLocalPath);
            try {
                mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
                // The byte count comes from File.length, which is 0 when the path does not exist.
                mRequestParams.put("size", binaryFile.length());
                mRequestParams.put("metaObjectId", mMetaObjectId);
                mRequestParams.put("isNew", false);
                mRequestParams.put("fieldNameData", mFieldNameData);
                mRequestParams.put("fieldNamePath", mFieldNamePath);
                mRequestParams.put("metaObjectLoadId", mMetaObjectLoadId);
                // Sends the service id the model already holds, which is null until processResult
                // has stored one.
                mRequestParams.put("uploadId", mFileModel.getServiceId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The first stream request passes a timeout argument of 0, while the retry in
            // requestNotSuccessful passes five minutes.
            loadWithCustomServer(mCoreModel.getStreamingServerUrl(), "requestUploadStream", 0);

        } else {
            try {
                mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
                mRequestParams.put("metaObjectId", mMetaObjectId);

                // Without preset data the file content is sent Base64 encoded
                if (mData != null) {
                    mRequestParams.put("data", mData);
                } else {
                    String data = new Base64Loader().getBase64FromFile(mLocalPath);
                    // Encoding failed, so the model is marked Broken and the user is notified.
                    // Returning here means no request is sent and no retry follows.
                    if (data == null) {
                        mFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Broken);
                        mFileModel.saveModel();
                        UploadService.createUploadErrorNotification(mContext, mFileModel);
                        return;
                    }
                    mRequestParams.put("data", data);
                }

                mRequestParams.put("fieldNameData", mFieldNameData);
                mRequestParams.put("fieldNamePath", mFieldNamePath);
                mRequestParams.put("metaObjectLoadId", mMetaObjectLoadId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            load("smartCRM/binarysave");
        }
    }

    @Override
    protected boolean processResult(Map<String, Object> result) {

        if(useStreamingApi) {
            Map<String, Object> streamUploadResult = (Map<String, Object>) result.get("RequestUploadStreamResult");

            BinaryRequestResult requestResult = new BinaryRequestResult(streamUploadResult);

            // A missing or changed service id means a fresh upload: the new id is adopted and the
            // offset is reset to 0. A matching id makes the returned file size the resume offset,
            // e.g. 40000 bytes reported means the upload resumes at byte 40000.
            if (mFileModel.getServiceId() == null || !mFileModel.getServiceId().equals(requestResult.getServiceId())) {
                mFileModel.setServiceId(requestResult.getServiceId());
                mFileModel.setTransferedBytes(0);
            } else {
                mFileModel.setTransferedBytes(requestResult.getFileSize());
            }

            // Stored before the upload starts, so the id and offset are saved even if the upload
            // below fails.
            mFileModel.saveModel();

            // The streaming upload runs inside processResult itself, so this returns only after
            // the transfer and any of its retries have finished.
            uploadStreamingFile(mFileModel.getServiceId());
            return true;
        } else {
            // The non-streaming request carried the whole file, so receiving a result is enough to
            // mark the transfer Completed and the file Cached.
            mFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Completed);
            mFileModel.setStatus(BinaryFileModel.Status.Cached);
            mFileModel.saveModel();
        }

        return false;
    }

    @Override
    protected void requestNotSuccessful(Exception exception) {
        super.requestNotSuccessful(exception);

        // mCurrentTry starts at 0, so up to five retries follow the first failure. The sixth
        // failure marks the model Broken and notifies the user.
        if (mCurrentTry < NUM_RETRYS) {
            mCurrentTry++;

            try {
                // A fixed five-second pause blocks the calling thread before each retry.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(useStreamingApi) {
                try {
                    // Puts the model's current service id again, so the retry carries the newest
                    // stored id rather than the one put by start.
                    mRequestParams.put("uploadId", mFileModel.getServiceId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Retries pass explicit timeouts: five minutes for the stream request here and
                // thirty minutes for the Base64 save below.
                loadWithCustomServer(mCoreModel.getStreamingServerUrl(), "requestUploadStream", (int) TimeUnit.MINUTES.toMillis(5));
            } else {
                load("smartCRM/binarysave", (int) TimeUnit.MINUTES.toMillis(30));
            }
        } else {
            mFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Broken);
            mFileModel.saveModel();
            UploadService.createUploadErrorNotification(mContext, mFileModel);
        }
    }

    /**
     * Counts streaming upload retries separately from mCurrentTry and is never reset, so its five
     * retries are shared across every restart of this task.
     */
    private int retryCount = 0;

    private void uploadStreamingFile(String uploadId) {
        // "uploadStream" is appended to the base URL with no separator added.
        String url = String.format("%s%s", mCoreModel.getStreamingServerUrl(), "uploadStream");
        // Replaces the shared handler with a POST handler that has a ten-minute timeout and
        // reports through progressListener.
        mWebServiceHandler = new WebServiceHandler(WebServiceHandler.RequestMethod.POST, url, progressListener, (int) TimeUnit.MINUTES.toMillis(10));

        boolean result = false;

        File localFile = new File(mLocalPath);

        // Sends the file from the offset chosen in processResult, which is 0 for a new upload.
        result = mWebServiceHandler.uploadStreamingFile(uploadId,
                localFile,
                mFileModel.getTransferedBytes());

        // A failed upload restarts the whole flow through start, which requests the upload id
        // again and recomputes the offset in processResult. The pause grows linearly: 5, 10, 15,
        // 20 and 25 seconds for retries one to five.
        if (!result && retryCount < NUM_RETRYS) {
            retryCount++;

            long waitTime = 5000 * retryCount;

            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            start();
            // Returning leaves the final status to the restarted flow, which comes back to this
            // method.
            return;
        }

        if (result) {
            mFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Completed);
            mFileModel.setStatus(BinaryFileModel.Status.Cached);
        } else {
            mFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Broken);
            UploadService.createUploadErrorNotification(mContext, mFileModel);
        }

        mFileModel.saveModel();
    }

    /**
     * Encodes a whole file into one Base64 string held in memory. Any exception yields null.
     */
    class Base64Loader {

        private String getBase64FromFile(final String path) {
            // The worker counts the latch down only after s has been set, and the caller awaits
            // the latch before reading s.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Thread thread = new Thread(() -> {
                try {
                    InputStream is = new FileInputStream(path);
                    final int BUFFER_SIZE = 8192;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Base64.DEFAULT wraps the output into lines of 76 characters, so the
                    // resulting string contains newlines.
                    Base64OutputStream b64os = new Base64OutputStream(bos, Base64.DEFAULT);

                    try {

                        // A read error inside this loop is logged and passed on, so no partial
                        // encoding is returned.
                        while ((read = is.read(buffer)) != -1) {
                            b64os.write(buffer, 0, read);
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        throw e1;
                    }

                    // Closing the Base64 stream flushes the final padded block, so bos holds the
                    // complete encoding only after this call.
                    b64os.close();
                    // Base64 output is ASCII, so converting it with the platform charset leaves
                    // the text intact.
                    s = bos.toString();
                    bos.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including the rethrown read error, leaves null, which start
                    // treats as a broken file.
                    s = null;
                }

                countDownLatch.countDown();
            });
            thread.run();
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return s;
        }

        /**
         * Holds the result written by the lambda, since a lambda cannot assign the method's local
         * variables. Each call overwrites it.
         */
        private String s;
    }
}
