/*
 * Downloads a data template's records packet by packet on an AsyncTask background thread, turns
 * each packet into MetaObjectModel instances and stores them through SearchResult. When the
 * template asks for offline binaries, it also starts a download for every binary row of every
 * stored object. doInBackground runs the loop and publishes the packet index after each stored
 * packet. onProgressUpdate turns that index into a percentage on the template model, and
 * onPostExecute hands the stored object count to the delegate. Packets whose request fails, whose
 * template or key field is missing, or whose storage throws are skipped rather than retried.
 */
package de.bralevel.dashface.downloadcenter;

import android.net.Uri;
import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.enums.FileState;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.BinaryResult;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.BinaryNetworkTask;
import de.bralevel.dashface.network.RequestSyncNetworkTask;
import de.bralevel.dashface.views.rows.BinaryDetailRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a Synchronization task in the background and returns the result to the calling context (thread) after
 * finishing it's work. After each package, a progress update is published so that the actual
 * sync process can be tracked for each package.
 */
public class RequestSyncTask extends AsyncTask<Void, Integer, Integer> {

    private final DataTemplateModel templateModel;
    private final String metaObjectId;
    private final IRequestSyncResultDelegate delegate;
    private final CoreModel mMobileSales;
    /**
     * Replaced for every packet, so it always holds the latest request; onCancelled cancels only
     * that one, and it is null before the first packet starts.
     */
    private RequestSyncNetworkTask task = null;
    /**
     * Passed unchanged to storeSyncResults for every packet, not only for the first one.
     */
    private final boolean firstCharge;

    /**
     * Prepare variables for the RequestSyncTask
     * @param templateModel The meta object which should be synced
     * @param delegate The delegate to catch the result of the task
     * @param salesModel Reference to the CoreModel which should be used for this process
     * @param firstCharge If set to true, the offline table for this object will be truncated before inserting
     *                    the returned values from the server
     */
    public RequestSyncTask(final DataTemplateModel templateModel, final IRequestSyncResultDelegate delegate, CoreModel salesModel, boolean firstCharge) {
        super();
        metaObjectId = templateModel.getMetaObjectId();
        this.templateModel = templateModel;
        this.delegate = delegate;
        mMobileSales = salesModel;
        this.firstCharge = firstCharge;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Read once to bound the loop, while onProgressUpdate reads getDlcNumPackets again on
        // every update.
        int packetCount = templateModel.getDlcNumPackets();

        int countOfSyncedObjects = 0;

        // With no packets, publishing 0 still lets onProgressUpdate reach
        // secondaryProgressFinished through its zero-count branch, and returning 0 makes the
        // delegate report zero objects.
        if (packetCount == 0) {
            publishProgress(0);
            return 0;
        }

        // load and store every package of data
        for (int i = 0; i < packetCount; i++) {
            // Cancellation is only checked between packets; a request already running is stopped
            // by onCancelled through the task field instead.
            if (isCancelled()) {
                break;
            }

            // Marks the packet on the template before the request, and the template is also the
            // request's progress listener, so both track the same packet.
            templateModel.setDlcCurrentPacket(i);

            task = new RequestSyncNetworkTask(mMobileSales, metaObjectId, i);
            task.setMetaObjectId(metaObjectId);
            task.setProgressListener(templateModel);
            task.start();

            // The response is read right after start(); an Exception instance marks a failed
            // request, anything else is treated as the parsed response map below.
            Object result = task.getResponse();

            // A failed packet is only printed and skipped: it is not retried, no progress is
            // published for it, and its objects are missing from the count.
            if (result instanceof Exception) {
                Exception e = (Exception) result;
                System.out.println(e.getLocalizedMessage());
                continue;
            }

            // The template is looked up again in the application's core model rather than
            // mMobileSales; if it is not registered there, the packet is dropped.
            DataTemplateModel mosc = DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(metaObjectId);
            if (mosc == null) {
                continue;
            }

            // The key field names the data field whose value becomes each object's primary key, so
            // a template without one cannot store the packet.
            DataTemplateFieldModel primaryKeyField = mosc.getKeyField();

            if (primaryKeyField == null) {
                continue;
            }


            List<MetaObjectModel> metaObjectModels = new ArrayList<>();


            // The response is expected to hold "RequestSyncResult" with a "Result" list; each
            // entry carries a "DataFields" list plus optional "CanDelete", "CanModify" and "CRC"
            // values.
            Map<String, Object> r = (Map<String, Object>) result;

            Map<String, Object> requestSyncResult = (Map<String, Object>) r.get("RequestSyncResult");

            List<Map<String, Object>> resultList = (List<Map<String, Object>>) requestSyncResult.get("Result");

            for (int i2 = 0; i2 < resultList.size(); ++i2) {
                Map<String, Object> currentObject = resultList.get(i2);

                // load the data into the basic meta object model
                List<Map<String, String>> fieldList = (List<Map<String, String>>) currentObject.get("DataFields");
                MetaObjectModel object = new MetaObjectModel(fieldList);

                // now assign the primary key value to the 'primaryKey' String variable of the model

                object.setPrimaryKey(object.getFields().get(primaryKeyField.getName()));

                // The flags and CRC are only set when the server sends them, so absent values keep
                // whatever the MetaObjectModel defaults to.
                Object canDelete = currentObject.get("CanDelete");

                if (canDelete != null) {
                    object.setCanDelete((Boolean) canDelete);
                }

                Object canModify = currentObject.get("CanModify");

                if (canModify != null) {
                    object.setCanModify((Boolean) canModify);
                }

                Object crc = currentObject.get("CRC");

                if (crc != null) {
                    object.setCrc((String) crc);
                }

                object.setMetaObjectId(metaObjectId);

                metaObjectModels.add(object);
            }

            // A storage failure is printed and the packet is skipped. Its objects are not counted
            // and their binaries are not downloaded.
            try {
                SearchResult.storeSyncResults(metaObjectModels, mMobileSales, mosc, firstCharge);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }


            // Each pair of stored object and binary row gets its own clone, so the setters below
            // change the copy and not the row in binaryRows that is reused for the next object.
            if (mosc.isLoadOfflineBinaryData()) {
                List<BinaryDetailRow> binaryRows = mMobileSales.findBinaryFieldsForMetaObject(mosc);

                for(MetaObjectModel object : metaObjectModels) {

                    for(BinaryDetailRow row : binaryRows) {
                        BinaryDetailRow row_clone = null;

                        try {
                            row_clone = (BinaryDetailRow) row.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }

                        // A row that cannot be cloned is skipped for this object only.
                        if (row_clone == null) continue;

                        row_clone.setLoadImmediately(true);
                        row_clone.setFileState(FileState.NONE);

                        String fieldName;

                        // Placeholders are written like "{ImageUrl}", and stripping the braces
                        // gives the field name "ImageUrl". The source path value is set even when
                        // the field is absent (then null), while file name and title keep their
                        // literal text unless the field exists.
                        if (row_clone.getSourcePathField() != null && row_clone.getSourcePathField().length() > 0) {
                            fieldName = row_clone.getSourcePathField().replace("{", "").replace("}", "");
                            row_clone.setSourcePathFieldValue(object.getFields().get(fieldName));
                        }

                        if (row_clone.getFileName() != null && row_clone.getFileName().length() > 0) {
                            fieldName = row_clone.getFileName().replace("{", "").replace("}", "");

                            if (object.getFields().containsKey(fieldName)) {
                                row_clone.setFileName(object.getFields().get(fieldName));
                            }
                        }

                        if (row_clone.getTitle() != null && row_clone.getTitle().length() > 0) {
                            fieldName = row_clone.getTitle().replace("{", "").replace("}", "");

                            if (object.getFields().containsKey(fieldName)) {
                                row_clone.setTitle(object.getFields().get(fieldName));
                            }
                        }

                        Uri parsedUri = null;

                        // A null source path makes parsing throw, which is caught and leaves
                        // parsedUri null.
                        try {
                            parsedUri = Uri.parse(row_clone.getSourcePathFieldValue());
                        } catch (Exception ignored) {
                        }

                        row_clone.setFileState(FileState.DOWNLOADING);

                        // Only a value with both a scheme and a host is handed to
                        // Util.downloadFile; anything else, such as a relative path or no value,
                        // is fetched through BinaryTask on this background thread.
                        if (parsedUri == null || parsedUri.getScheme() == null || parsedUri.getHost() == null) {
                            new BinaryTask(row_clone, object).start();
                        } else {
                            long downloadId = Util.downloadFile(DashfaceApplication.getInstance().getRootActivity(), row_clone.getSourcePathFieldValue(), row_clone.getTitle(), row_clone.getFileName(), false);
                            // The returned id is kept on the row so trackDownload can follow that
                            // download.
                            row_clone.setDownloadID(downloadId);
                            row_clone.trackDownload();
                        }
                    }
                }
            }

            // Counts the parsed objects of a packet that was stored.
            countOfSyncedObjects += metaObjectModels.size();

            // Progress is only published for packets that were stored, after their binary
            // downloads were started.
            publishProgress(i);
        }

        // Counts only objects from stored packets; skipped packets add nothing.
        return countOfSyncedObjects;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // A null result is reported to the delegate as 0 synced objects.
        if (integer == null) {
            if (delegate != null) {
                delegate.requestSyncCompleted(0, metaObjectId);
            }
        } else {
            if (delegate != null) {
                delegate.requestSyncCompleted(integer, metaObjectId);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute, so after a cancel the delegate is never
        // notified.
        System.out.println ("cancelled Task");
        if (task != null) {
            task.cancelNetworkTask();
        }
    }

    /*
    * Publishes the current percentage of where in the total sync task (basically the meta object) progress is done
    * */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // For packet index 1 of 4 packets this gives (2 * 100) / 4 = 50 percent, and index 3 of 4
        // reaches 100 and also triggers secondaryProgressFinished.
        float progressInPercentage = (float) (((values[0] + 1) * 100.0) / templateModel.getDlcNumPackets());


        templateModel.secondaryProgressChanged(progressInPercentage, values[0], templateModel.getDlcNumPackets());
        if (values[0] +1 == templateModel.getDlcNumPackets() || templateModel.getDlcNumPackets() == 0) {

            templateModel.secondaryProgressFinished();
        }
    }

    /***
     * Helper class to manage the binary download
     */
    private class BinaryTask {
        /**
         * Created in onPreExecute, so start() must run the steps in order before doInBackground
         * can use it.
         */
        private BinaryNetworkTask mBinaryNetworkTask;
        private final BinaryDetailRow mBinaryRow;
        private final MetaObjectModel objectModel;

        public BinaryTask(BinaryDetailRow binaryRowViewModel, MetaObjectModel object) {
            mBinaryRow = binaryRowViewModel;
            objectModel = object;
        }

        /**
         * Runs all three steps synchronously on the calling thread; only the file save in
         * onPostExecute moves to another thread.
         */
        public void start() {
            onPreExecute();

            Object result = doInBackground();

            onPostExecute(result);
        }

        void onPreExecute() {
            // set the row to downloading state
            mBinaryRow.setFileState(FileState.DOWNLOADING);

            String sourceKey = mBinaryRow.getSourceField().replace("{", "").replace("}", "");
            String sourcePathKey = mBinaryRow.getSourcePathField().replace("{", "").replace("}", "");

            // The file model carries the template's id and the field values that the row and
            // object supply for the binary request.
            BinaryFileModel fileModel = new BinaryFileModel();
            fileModel.setMetaObjectId(metaObjectId);
            fileModel.loadFieldsFromRowAndObject(mBinaryRow, objectModel);
            mBinaryNetworkTask = new BinaryNetworkTask(fileModel);
        }

        Object doInBackground() {
            mBinaryNetworkTask.start();
            return mBinaryNetworkTask.getResponse();
        }

        void onPostExecute(Object result) {
            // A map response means the server answered; the BinaryResult's success flag then
            // decides whether data is saved.
            if(result instanceof Map<?, ?>) {
                final BinaryResult mRequestResult = mBinaryNetworkTask.getBinaryResult();

                if (mRequestResult.getSucceed()) {

                    // Save the file only on a background thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // A null Uri from saveFile puts the row back to NONE instead of
                            // CACHED.
                            Uri fileUri = Util.saveFile(mBinaryRow.getFileName(), mRequestResult.getData());
                            mBinaryRow.setLocalUri(fileUri);

                            // mark the row as cached on the UI thread
                            DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBinaryRow.setFileState(fileUri != null ? FileState.CACHED : FileState.NONE);
                                }
                            });
                        }
                    }).start();

                }
                else {
                    // Resets the row so it no longer appears to be downloading.
                    mBinaryRow.setFileState(FileState.NONE);
                }

            }
            else {
                // notify the view plan that an error occurred
                mBinaryRow.setFileState(FileState.NONE);
            }

        }
    }
}
