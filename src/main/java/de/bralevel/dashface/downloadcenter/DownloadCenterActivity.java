/*
 * Shows two lists: templates and offline aggregations that can be downloaded, and local changes
 * waiting to be uploaded. Download rows are built once in onCreate and keyed in metaObjectRowMap.
 * A download starts the sync adapter with the selected ids, reloads aggregations directly, and
 * then follows progress and end through broadcast receivers. On resume a check-sync pass visits
 * downloadObjects one at a time, with checkSyncElementAtIndex and checkSyncCompleted calling each
 * other under a cancellable progress dialog. The upload list is rebuilt by RefreshUploadTask, and
 * uploadSync sends one checked row at a time, continuing from each success callback;
 * mChangedPrimaryKeys carries keys changed by the server into the uploads that follow.
 */
package de.bralevel.dashface.downloadcenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.dialogs.TextDialog;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.enums.DLC_DownloadStatus;
import de.bralevel.dashface.enums.DLC_UploadStatus;
import de.bralevel.dashface.features.binary.BinaryDatabaseService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.offlinebackup.OfflineBackup;
import de.bralevel.dashface.fragments.DetailViewFragment;
import de.bralevel.dashface.fragments.viewtypes.DetailListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaViewDetailViewFragment;
import de.bralevel.dashface.helper.ClearLocalDataTask;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.ICheckedChangeListener;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DLCDownloadObject;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.models.turnover.AggregationRoot;
import de.bralevel.dashface.network.DeleteNetworkTask;
import de.bralevel.dashface.network.SaveNetworkTask;
import de.bralevel.dashface.network.WebServiceNetworkTask;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;
import de.bralevel.dashface.upload.UploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Implements both checkChanged callbacks, which keep the selection lists in step with row
 * checkboxes, and checkSyncCompleted, through which each template reports the end of its checkSync
 * call.
 */
public class DownloadCenterActivity extends AppCompatActivity implements ICheckedChangeListener, ICheckSyncResultDelegate {

   /**
    * Core model taken from the application singleton in onCreate; it supplies the templates,
    * aggregations, credentials and network state used throughout.
    */
   private CoreModel m_model;
   /**
    * Read by onPrepareOptionsMenu to disable refresh and local data deletion; set when a download
    * starts or one is already running at creation, cleared by syncFinishedReceiver.
    */
   private boolean isInSync;

   /**
    * Filled from the model in init; its size is both the end count of the check-sync pass and the
    * mark-all comparison value.
    */
   private List<DLCDownloadObject> downloadObjects;
   /**
    * Rows currently shown in mUploadLayout; cleared only in onPostExecute of RefreshUploadTask and
    * shrunk by removeRow after a successful upload or delete.
    */
   private List<UploadRow> uploadObjectRows;
   /**
    * Null until the first RefreshUploadTask finishes; then replaced as a whole on each refresh,
    * with the previous models destroyed.
    */
   private List<MetaObjectModel> uploadObjects;

   // Daten, welche vom Anwender zum Download ausgewählt wurden
   private List<DLCDownloadObject> selectedDownloadObjects;

   /**
    * Kept in step by checkChanged for upload rows and by markAllUpload; emptied on every upload
    * list refresh.
    */
   private List<MetaObjectModel> selectedUploadObjects;

   // Map, welche die MetaObjectId bzw. den Aggregationsschlüssel (Key) und die zugehörige Zeile in der Liste (value) beinhaltet
   // Damit kann ein Status für die entsprechende Zeile gesetzt werden.
   private Map<String, DownloadRow> metaObjectRowMap;
   /**
    * Download sync button; disabled while a sync runs and, when the credentials forbid downloading
    * after upload errors, while uploads are still pending.
    */
   private Button dl_synchronize;

   // Fehlermeldungen der Uploads, die beim Anzeigen eines Eintrages wiedergegeben werden
   private Map<String, String> uploadErrorDictionary;

   /**
    * Container of the upload rows; emptied and refilled by displayUploadObjects.
    */
   private LinearLayout mUploadLayout;

   /**
    * Static so DetailActivity can be started with a plain intent; openSelectedItem stores the
    * fragment just before startActivity.
    */
   private static DetailViewFragment currentDetailFragment;
   /**
    * Maps a primary key held before a successful save to the key held after it, only when the two
    * differ; later uploads get their reference values rewritten with it.
    */
   private final Map<String, String> mChangedPrimaryKeys = new HashMap<>();

   /**
    * Read-once handoff: the stored fragment is returned and the field cleared, so a second call
    * returns null until openSelectedItem stores another.
    */
   public static DetailViewFragment getCurrentDetailFragment() {
      DetailViewFragment temp = currentDetailFragment;
      currentDetailFragment = null;

      return temp;
   }

   /**
    * Must run after m_model is set and before onCreate builds rows from downloadObjects; the
    * loaded error dictionary decides whether refreshDownload checks with the server or only counts
    * local data.
    */
   private void init() {
      downloadObjects = m_model.getOfflineObjects();
      selectedDownloadObjects = new ArrayList<DLCDownloadObject>();
      selectedUploadObjects = new ArrayList<MetaObjectModel>();
      metaObjectRowMap = new HashMap<String, DownloadRow>();
      uploadObjectRows = new ArrayList<UploadRow>();

      uploadErrorDictionary = SyncUtils.LoadUploadErrorDictionary(this);
   }

   /**
    * Non-null while a check-sync pass is running; onResume uses this to choose between showing it
    * again and scheduling a new pass.
    */
   private ProgressDialog mDialog;
   /**
    * Number of checkSync results counted in the current pass; it is also the index of the next
    * object to check.
    */
   private int templateSyncCount = 0;
   private boolean checkSyncCancelled = false;

   /**
    * Called from both the dialog's cancel listener and its cancel button; the flag makes later
    * checkSyncCompleted calls stop before counting or moving on, and the reset count lets the next
    * pass start at index 0.
    */
   private void cancelCheckSync() {

      checkSyncCancelled = true;
      templateSyncCount = 0;
      mDialog = null;
      for (final DownloadRow row : metaObjectRowMap.values()) {
         row.cancelSync();
      }
   }

   /**
    * Chooses between a server check of every object and a local fallback that only counts stored
    * objects per template row; some combinations of state leave both paths out and return early.
    */
   private void refreshDownload(boolean calledFromOnResume) {
      // Starts an asynchronous reload, so the uploadObjects tested below is still the list from
      // before (or null on the very first call).
      refreshUpload();

      boolean pullFromDownloadCenter = false;
      if (m_model.isNetworkConnected()) {
         // Weitere Prüfungen:
         // 1. Ist ein Element bereits in Synchronisation?
         // 2. Sind Uploads durchzuführen?
         if (uploadErrorDictionary == null || uploadErrorDictionary.size() <= 0) {
            // Online, no stored upload errors and nothing to check: returns without the local
            // fallback as well.
            if (downloadObjects.size() == 0) {
               return;
            }

            // Any object still downloading stops the whole refresh, since a check would race the
            // running download.
            for (DLCDownloadObject o : downloadObjects) {
               if (o.getDlcStatus() == DLC_DownloadStatus.DLC_Status_InProgress) {
                  return;
               }
            }

            // Only the automatic call from onResume waits for pending uploads; the refresh menu
            // item checks even when uploads remain.
            if (calledFromOnResume) {
               if (uploadObjects != null && uploadObjects.size() > 0) {
                  return; // Es gibt noch eine auszuführende Uploadsync
               }
            }

            // Clears a cancel left over from an earlier pass, otherwise checkSyncElementAtIndex
            // would return at once.
            checkSyncCancelled = false;
            mDialog = new ProgressDialog(this);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(dialog -> cancelCheckSync());

            mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> cancelCheckSync());

            mDialog.setTitle(getText(R.string.refresh_sync_status));
            mDialog.setMessage(getText(R.string.refresh_sync_status));
            // Progress runs from 0 to the object count; with 3 objects the dialog shows 0, 1 and 2
            // and is closed when the third result arrives.
            mDialog.setMax(downloadObjects.size());
            mDialog.setIndeterminate(false);
            // If showing the dialog throws, the pass is not started.
            try
            {
               mDialog.show();
            } catch (Exception ex) {
               System.out.print(ex.getMessage());
               return;
            }

            pullFromDownloadCenter = false;
            // Only the first element is started here; every further index is started from
            // checkSyncCompleted once the previous result is in.
            checkSyncElementAtIndex(0);
         } else {
            pullFromDownloadCenter = true; // Es gibt noch Upload-Fehler
         }
      } else {
         pullFromDownloadCenter = true;
      }

      // Fallback used offline or when upload errors are stored: each template row shows the number
      // of objects held locally; aggregation rows are skipped by the instanceof test.
      if (pullFromDownloadCenter) {
         for (DownloadRow row : metaObjectRowMap.values()) {
            if (!(row.getDownloadModel() instanceof DataTemplateModel)) {
               continue;
            }

            final DataTemplateModel dataTemplateModel = (DataTemplateModel)row.getDownloadModel();
            int localSynchronizedObjectCount;
            // Templates backed by an offline table are counted in the offline database, all others
            // in the SearchResult store.
            if (dataTemplateModel.getUseOfflineTable()) {
               localSynchronizedObjectCount = new OfflineDatabaseBaseService(m_model).getLocalObjectCount(dataTemplateModel);
            } else {
               localSynchronizedObjectCount = SearchResult.getLocalObjectCount(dataTemplateModel.getMetaObjectId());
            }

            String count = String.format(Locale.getDefault(),
                    getString(R.string.synchronized_x_objects),
                    localSynchronizedObjectCount);
            ((DataTemplateModel)row.getDownloadModel()).setDlcText(count);
            row.setDetailText(count);

            // Status becomes unchanged only when at least one object is stored locally; with zero
            // the previous status stays.
            if (localSynchronizedObjectCount > 0) {
               ((DataTemplateModel)row.getDownloadModel()).setDlcStatus(DLC_DownloadStatus.DLC_Status_Unchanged);
               row.setStatus(DLC_DownloadStatus.DLC_Status_Unchanged);
            }
         }
      }
   }

   /**
    * Prüft den Synchronisationsstatus des Bezugstemplates am angegebenen Index und
    * aktualisiert dabei den Fortschrittsdialog.
    * @param elementAtIndex Index des zu prüfenden Bezugstemplates in downloadObjects
    */
   private void checkSyncElementAtIndex(int elementAtIndex) {
      // Stops the chain after a cancel so no further requests or dialog updates are made.
      if (checkSyncCancelled) {
         return;
      }

      // The index comes from templateSyncCount, which checkSyncCompleted keeps below the list size
      // before calling here.
      final DLCDownloadObject obj = downloadObjects.get(elementAtIndex);

      // Only templates are checked; the result comes back asynchronously through
      // checkSyncCompleted because this activity is passed as delegate.
      if (obj instanceof DataTemplateModel) {
         if (mDialog != null) {
            String message = getString(R.string.check_sync_current_object,
                    ((DataTemplateModel) obj).getName());
            mDialog.setMessage(message);
            mDialog.setProgress(elementAtIndex);
         }

         ((DataTemplateModel) obj).checkSync(m_model, this);
      }
   }

   /**
    * Sends only the first checked row per call and returns; the completion handlers remove a
    * successful row and call here again, so checked rows upload one after another in list order
    * until none is left or one fails.
    */
   private void uploadSync() {
      // Offline nothing is sent and the controls disabled by the selection dialog are enabled
      // again.
      if (!m_model.isNetworkConnected()) {
         enableUpload();
         return;
      }

      for (UploadRow row : uploadObjectRows) {
         if (row.isChecked()) {
            MetaObjectModel model = row.getObjectModel();

            // Key captured before the save, because a save may give the object a new key; the
            // completion handler compares against it.
            String primaryKey = model.getPrimaryKey();
            DataTemplateModel template = getMobileSalesModel().getDataTemplatesByKey().get(model.getMetaObjectId());
            model.loadFields(m_model, template);
            // For offline-table templates the delete-after-sync flag is set in the database before
            // sending, subject to the check below.
            if (template.getUseOfflineTable()) {
               // Bei Offline-Tabellen das DeleteAfterSync-Flag setzen, sofern zulässig
               boolean shouldSetDeleteAfterSyncFlag = getShouldSetDeleteAfterSyncToOne(model);
               if (shouldSetDeleteAfterSyncFlag) {
                  OfflineDatabaseSaveService saveService = new OfflineDatabaseSaveService(m_model);
                  saveService.changeDeleteAfterSync(template, model.getPrimaryKey(), 1);
               }
            }

            // Only objects that already exist on the server are sent as delete; a new object
            // flagged deleted still goes through the save path.
            if (model.getIsDeleted() && !model.getIsNew()) {
               DeleteTask task = new DeleteTask(m_model, this, model.getFields(), model.getMetaObjectId(), (task1, result) -> deleteTaskDidCompleteWithResult(task1, result, row));
               task.execute();
            } else {
               String keyField = template.getKeyField().getName();

               SaveTask task = new SaveTask(m_model, this, model.getFields(), model.getMetaObjectId(), model.getLastSaveMetaViewId(), model.getIsNew(), model, keyField, (task1, result) -> saveTaskDidCompleteWithResult(task1, result, row, primaryKey));
               // Saves run on the thread pool, while deletes use execute and so the serial
               // executor.
               task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Marked in progress before returning; the return keeps exactly one upload running at
            // a time.
            row.setStatus(DLC_UploadStatus.DLC_Status_UP_InProgress);

            return;
         }
      }

      // Reached when no row is checked, either from the start or because every checked row has
      // been uploaded and removed.
      enableUpload();

      // With this setting the download button was disabled by the refresh; it is enabled again
      // only once no upload row remains.
      if (m_model.getCredentials().isNoDownloadAfterUploadErrors()) {
         if (uploadObjectRows.size() == 0) {
            dl_synchronize.setEnabled(true);
         }
      }
   }

   /**
    * Prüft, ob für das Objekt das DeleteAfterSync-Flag gesetzt werden soll.
    * @param currentUploadObject das Objekt, für das geprüft wird, ob das Flag gesetzt werden soll.
    * @return true, wenn das Flag gesetzt werden soll
    */
   private boolean getShouldSetDeleteAfterSyncToOne(MetaObjectModel currentUploadObject) {
      // Wenn das Objekt kein neues Objekt ist, dann kann das Flag gesetzt werden
      if (!currentUploadObject.getIsNew()) {
         return true;
      }

      // Bei neuen Objekten nur, wenn kein nicht neues Objekt mit gleichem Primärschlüssel und
      // gleicher MetaObjectId zum Upload ansteht
      for (MetaObjectModel obj : uploadObjects) {
         // RefreshUploadTask gives every listed object without key a random UUID, so equals is
         // called on a non-null key for these objects.
         if (!obj.getIsNew() && obj.getPrimaryKey().equals(currentUploadObject.getPrimaryKey())
                 && obj.getMetaObjectId().equals(currentUploadObject.getMetaObjectId())) {
            return false; // Nicht neues Objekt mit gleichem Schlüssel gefunden
         }
      }

      return true;
   }

   /**
    * Undoes the disabling done when the upload button is pressed or a sync chain starts; called at
    * every place a chain or dialog ends.
    */
   private void enableUpload() {
      for (UploadRow row : uploadObjectRows) {
         row.setCheckEnabled(true);
      }

      ((Button) findViewById(R.id.btnUpMarkAll)).setEnabled(true);
      ((Button) findViewById(R.id.btnUpSync)).setEnabled(true);
   }

   /**
    * The entered text is compared with a fixed string; a match deletes the checked rows, a
    * mismatch shows a toast and re-enables the controls, and cancelling the dialog re-enables them
    * too.
    */
   private void showDeletePasswordDialog() {
      TextDialog dialog = new TextDialog(DownloadCenterActivity.this, (view, value) -> {
         String deleteTest = view.getText().toString();
         if (deleteTest.equals("dash$face.DEL2016")) {
            deleteSelectedItems();
         } else {
            Toast.makeText(DownloadCenterActivity.this, "Passwort stimmt nicht mit der Vorgabe überein. Löschen wird abgebrochen.", Toast.LENGTH_LONG).show();
            enableUpload();
         }
      }, "Passwortschutz", "", false, false, true, 0, true);
      dialog.setMessage("Zum Löschen der Daten aus dem Uploadbereich wird ein Passwort benötigt.\nBitte wenden Sie sich gegebenenfalls an Ihren Administrator.\nPasswort:");

      dialog.setOnCancelListener(dialog12 -> enableUpload());

      dialog.show();
   }

   /**
    * Protection applies when the service URL starts with a fixed prefix, and always when the app
    * has debug permissions.
    */
   private boolean isDeleteProtected() {
      boolean result = m_model.getCredentials().getServiceUrl().startsWith("https://customer.example/");

      if (DashfaceApplication.getInstance().hasDebugPermissions()) {
         result = true;
      }

      return result;
   }

   /**
    * Reverts the local changes of all checked rows without contacting the server, then removes
    * them from the upload list.
    */
   private void deleteSelectedItems() {
      List<MetaObjectModel> deletedItems = new ArrayList<MetaObjectModel>();

      for (UploadRow row : uploadObjectRows) {
         if (row.isChecked()) {
            MetaObjectModel model = row.getObjectModel();
            DataTemplateModel template = m_model.getDataTemplatesByKey().get(model.getMetaObjectId());
            // Offline-table objects get their backup copy restored; all others are undone step by
            // step in the SearchResult store below.
            if (template.getUseOfflineTable()) {
               OfflineDatabaseSaveService saveService = new OfflineDatabaseSaveService(m_model);
               saveService.restoreBackupObject(template, model.getPrimaryKey());
            } else {
               // Allgemein: Lösche Objekt aus den gespeicherten Objekten
               SearchResult.deleteSavedObject(model.getSaveCacheId());

               // Lösche ggf. den Löschstatus des Objektes im Datenbestand
               if (model.getIsDeleted()) {
                  SearchResult.undeleteOfflineObject(model.getMetaObjectId(), model.getPrimaryKey());
               }

               // Setze ggf. den hasChanged-Status zurück
               if (model.getHasChanged()) {
                  SearchResult.resetChangedFlagOnObject(model.getMetaObjectId(), model.getPrimaryKey());
               }

               // Bei neuen Objekten reicht es neben dem Löschen des Objektes aus den gespeicherten Objekten auch
               // dieses aus der Datenbank zu löschen
               if (model.getIsNew()) {
                  SearchResult.removeOfflineObject(model.getMetaObjectId(), model.getPrimaryKey());
               }
            }

            deletedItems.add(model);
         }
      }

      // Removed from the current list at once; refreshUpload then rebuilds rows and list
      // asynchronously.
      uploadObjects.removeAll(deletedItems);

      enableUpload();

      refreshUpload();

      // Checked against the list as it is right after removal, before the asynchronous refresh
      // replaces it.
      if (uploadObjects.size() == 0) {
         dl_synchronize.setEnabled(true);
      }
   }

   /**
    * Opens the first checked row whose last save view is known; rows without a view id or with an
    * unknown view are skipped.
    */
   private void openSelectedItem() {
      for (UploadRow uploadRow : uploadObjectRows) {
         if (!uploadRow.isChecked()) {
            continue;
         }

         MetaObjectModel metaObjectModel = uploadRow.getObjectModel();
         if (metaObjectModel == null) {
            continue;
         }

         if (m_model != null && m_model.getMetaViewsByKey() != null && metaObjectModel.getLastSaveMetaViewId() != null) {
            MetaViewModel metaViewModel = m_model.getMetaViewsByKey().get(metaObjectModel.getLastSaveMetaViewId());
            if (metaViewModel == null) {
               continue;
            }

            DataTemplateModel template = getMobileSalesModel().getDataTemplatesByKey().get(metaObjectModel.getMetaObjectId());
            metaObjectModel.loadFields(m_model, template);

            DetailViewFragment fragment;
            // The fragment class depends on the view type: a detail view, or a detail list view
            // for every other type.
            if (metaViewModel.getViewType() == MetaViewModel.ViewType.DETAIL) {
               fragment = new MetaViewDetailViewFragment();
            } else {
               fragment = new DetailListMetaViewFragment();
            }

            fragment.setMetaViewModel(metaViewModel);
            fragment.setMetaObject(metaObjectModel);

            // Handed over through the static field read by getCurrentDetailFragment.
            currentDetailFragment = fragment;

            Intent intent = new Intent(this, DetailActivity.class);
            startActivity(intent);
            break;
         }
      }

      // Re-enables the controls whether or not a row was opened.
      enableUpload();
   }

   /**
    * Builds a text for the first checked row from its row texts, the object's JavaScript form and
    * its ids, and shows it in a text dialog.
    */
   private void showDebugInformation() {
      for (UploadRow uploadRow : uploadObjectRows) {
         if (!uploadRow.isChecked()) {
            continue;
         }

         MetaObjectModel metaObjectModel = uploadRow.getObjectModel();
         if (metaObjectModel == null) {
            continue;
         }

         String debugInfo;

         DataTemplateModel template = getMobileSalesModel().getDataTemplatesByKey().get(metaObjectModel.getMetaObjectId());
         metaObjectModel.loadFields(m_model, template);

         Map<String, String> fields = metaObjectModel.getDisplayFieldTexts(m_model, template);
         UploadRowModel uploadRowModel = uploadRow.getUploadRowModel();
         // loadTexts is passed the stored upload errors, so the text includes any error recorded
         // for this object.
         debugInfo = uploadRowModel.loadTexts(this, uploadErrorDictionary, fields);

         String javaScriptObject = metaObjectModel.getJavaScriptObject();
         debugInfo += "\n" + javaScriptObject + "\n";

         String lastSaveMetaViewId = "LastSaveMetaViewId: " + metaObjectModel.getLastSaveMetaViewId();
         debugInfo += lastSaveMetaViewId + "\n";

         String primaryKey = "PrimaryKey: " + metaObjectModel.getPrimaryKey();
         debugInfo += primaryKey + "\n";

         String offlineObjectId = "OfflineObjectId: " + metaObjectModel.getOfflineObjectId();
         debugInfo += offlineObjectId + "\n";

         String saveCacheId = "SaveCacheId: " + metaObjectModel.getSaveCacheId();
         debugInfo += saveCacheId + "\n";

         TextDialog dialog = new TextDialog(this, null, "Upload-Debug-Info", debugInfo, false, false, false, -1);
         dialog.show();
         break; // Es soll immer nur ein Dialog angezeigt werden
      }
   }

   /**
    * Removes the row from every place that holds it: the row list, the model list and the layout;
    * the model is destroyed first, and the same reference is then removed from uploadObjects.
    */
   private void removeRow(String primaryKey, UploadRow uploadRow) {
      uploadObjectRows.remove(uploadRow);

      MetaObjectModel model = uploadRow.getObjectModel();
      MetaObjectModel.Destroy(model);

      uploadObjects.remove(uploadRow.getObjectModel());

      mUploadLayout.removeView(uploadRow);
   }

   /**
    * Asynchronous; the rows and uploadObjects change only when onPostExecute runs on the UI
    * thread.
    */
   private void refreshUpload() {
      RefreshUploadTask refreshUploadTask = new RefreshUploadTask();
      refreshUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   /**
    * Appends to uploadObjectRows without clearing it, so callers must clear it first, as
    * onPostExecute does.
    */
   private void displayUploadObjects(List<UploadRowModel> uploadRowModels) {
      mUploadLayout.removeAllViews();

      for (final UploadRowModel uploadRowModel : uploadRowModels) {
         UploadRow row = new UploadRow(this);
         row.setUploadRowModel(uploadRowModel);
         row.setOnCheckChangeListener(this);

         row.setText(uploadRowModel.getUploadRowText());
         row.setDetailText(uploadRowModel.getUploadRowDetailText());
         uploadObjectRows.add(row);

         mUploadLayout.addView(row);
      }
   }

   /**
    * mLoadedUploadObjects carries the list built in the background over to onPostExecute, where it
    * replaces uploadObjects.
    */
   private class RefreshUploadTask extends AsyncTask<Object, Object, List<UploadRowModel>>
   {
      private List<MetaObjectModel> mLoadedUploadObjects;

      /**
       * Builds the upload list from three sources. These are pending upload objects, saved objects
       * not yet in the list (matched by SaveCacheId), and changes in the offline tables. The rows
       * list is cleared and refilled on the UI thread in onPostExecute.
       */
      protected  List<UploadRowModel> doInBackground(Object... nothings) {
         List<MetaObjectModel> uploadObjects = SearchResult.getUploadObjects(false);

         // SaveCacheIds der bereits geladenen Objekte
         List<Integer> existingObjectIDs = new ArrayList<Integer>();
         for (MetaObjectModel modelObj : uploadObjects) {
            existingObjectIDs.add(modelObj.getSaveCacheId());
         }

         // Gespeicherte Objekte ergänzen, die noch nicht enthalten sind
         List<MetaObjectModel> savedObjects = SearchResult.loadSavedObjects(existingObjectIDs, m_model, false);
         for (MetaObjectModel modelSavedObject : savedObjects) {
            if (!existingObjectIDs.contains(modelSavedObject.getSaveCacheId())) {
               uploadObjects.add(modelSavedObject);
            }
         }

         // Lokale Datenänderungen aus der Offline-Datenbank hinzufügen
         OfflineDatabaseBaseService service = new OfflineDatabaseBaseService(m_model);
         // Offline-table changes are appended without the SaveCacheId check used above.
         uploadObjects.addAll(service.getUploadObjectsV2(false));

         final List<UploadRowModel> uploadRowModels = new ArrayList<>();

         for (MetaObjectModel modelObj : uploadObjects) {
            UploadRowModel uploadRowModel = new UploadRowModel();
            uploadRowModels.add(uploadRowModel);

            uploadRowModel.setObjectModel(modelObj);

            DataTemplateModel templateModel = m_model.getDataTemplatesByKey().get(modelObj.getMetaObjectId());
            uploadRowModel.setTemplateModel(templateModel);
            // A missing key is replaced by a random UUID so every row has a key for the key
            // comparisons made during upload.
            if (modelObj.getPrimaryKey() == null) {
               modelObj.setPrimaryKey(UUID.randomUUID().toString());
            }

            Map<String, String> fields = modelObj.getDisplayFieldTexts(m_model, templateModel);
            // The text returned by loadTexts is not used here.
            uploadRowModel.loadTexts(DownloadCenterActivity.this, uploadErrorDictionary, fields);
         }

         mLoadedUploadObjects = uploadObjects;
         return uploadRowModels;
      }

      /**
       * Runs on the UI thread; the old row objects are discarded, so the selection that referred
       * to their models is cleared as well.
       */
      protected void onPostExecute(List<UploadRowModel> uploadRowModels) {
         uploadObjectRows.clear();
         selectedUploadObjects.clear();

         // The previous list's models are destroyed before the new list takes their place.
         MetaObjectModel.Destroy(uploadObjects);
         uploadObjects = mLoadedUploadObjects;

         // Disabled here but never enabled in this method; uploadSync, deleteSelectedItems and
         // syncFinishedReceiver enable it again.
         if(m_model.getCredentials().isNoDownloadAfterUploadErrors() && uploadObjects.size() > 0) {
            dl_synchronize.setEnabled(false);
         }

         displayUploadObjects(uploadRowModels);
      }
   }

   /**
    * Drops both lists; markAllUpload returns early while uploadObjects is null.
    */
   public void reset() {
      downloadObjects = null;
      uploadObjects = null;

   }

   @SuppressWarnings("deprecation")
   protected void onCreate(Bundle savedInstanceState) {
      // Theme and model are set before super.onCreate and setContentView so the layout is built
      // with this theme.
      setTheme(R.style.DashfaceTheme_Dark);
      m_model = DashfaceApplication.getInstance().getCoreModel();

      super.onCreate(savedInstanceState);

      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);

      // The screen stays on while this window is visible, so long syncs are not interrupted by the
      // screen turning off.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(R.layout.download_center_activity_layout);

      init();

      LinearLayout mDownloadLayout = findViewById(R.id.downloadScrollViewLinearLayout);
      mDownloadLayout.removeAllViews();

      mUploadLayout = findViewById(R.id.uploadScrollViewLinearLayout);
      mUploadLayout.removeAllViews();

      final Button button_all = findViewById(R.id.btnMarkAll);

      button_all.setOnClickListener(v -> markAllDownload());

      dl_synchronize = findViewById(R.id.btnSync);

      dl_synchronize.setOnClickListener(v -> startDownloadSynchonisation());

      // One row per template, keyed by meta object id so broadcasts and check results can find it;
      // other object types get no row here.
      for (DLCDownloadObject o : downloadObjects) {
         if (!(o instanceof DataTemplateModel)) {
            continue;
         }

         DataTemplateModel model = (DataTemplateModel) o;

         DownloadRow row = new DownloadRow(this);
         row.setDownloadModel(model);
         row.setText(model.getName());
         row.setChecked(model.isSyncSelected());
         row.setDetailText(model.getDlcText());
         row.setOnCheckChangeListener(this);

         if (model.getDlcStatus() != null) {
            row.setStatus(model.getDlcStatus());
         }

         mDownloadLayout.addView(row);
         metaObjectRowMap.put(model.getMetaObjectId(), row);
      }

      // Hole alle Aggregationen
      List<AggregationRoot> allAggRoots = m_model.getAggregations();
      // Only offline aggregations get a row; it is keyed by aggregation key and receives its
      // progress from the aggregation itself as a listener.
      for (AggregationRoot root : allAggRoots) {
         if (root.isOfflineAggregate()) {
            DownloadRow row = new DownloadRow(this);
            row.setText(root.getTitle());
            row.setDownloadModel(root);
            metaObjectRowMap.put(root.getKey(), row);
            row.setChecked(root.isSyncSelected());
            row.setDetailText(root.getDlcText());
            row.setStatus(root.getDlcStatus());
            row.setOnCheckChangeListener(this);

            row.setAggregateRow(true);

            // Die Aggregation meldet sich nun selbst, sobald sich der Fortschritt geändert hat
            root.addChildDownloadProgressListener(row);

            mDownloadLayout.addView(row);
         }
      }

      final Button upbutton_all = findViewById(R.id.btnUpMarkAll);
      upbutton_all.setOnClickListener(v -> markAllUpload());

      final Button upsync = findViewById(R.id.btnUpSync);
      // Both upload buttons stay disabled until the chosen dialog action or a cancel calls
      // enableUpload.
      upsync.setOnClickListener(v -> {
         upbutton_all.setEnabled(false);
         upsync.setEnabled(false);

         showUploadSelectionDialog();
      });

      // A sync started earlier and still running is shown by disabling the download button and the
      // sync-dependent menu items.
      if (SyncUtils.GetSyncRunning(this)) {
         isInSync = true;
         DashfaceApplication.getInstance().setIsSyncRunning(true);
         invalidateOptionsMenu();
         dl_synchronize.setEnabled(false);
      }
   }

   /**
    * Toggles on the sizes: when the selection is as large as the object list everything is
    * cleared, otherwise everything is selected; with 5 objects and 2 selected, all 5 become
    * selected.
    */
   private void markAllDownload() {
      if (selectedDownloadObjects.size() == downloadObjects.size()) {
         selectedDownloadObjects.clear();

         for (DownloadRow row : metaObjectRowMap.values()) {
            row.setChecked(false);
         }
      } else {
         selectedDownloadObjects.clear();
         selectedDownloadObjects.addAll(downloadObjects);

         for (DownloadRow row : metaObjectRowMap.values()) {
            row.setChecked(true);
         }
      }
   }

   /**
    * Same toggle for uploads, comparing the selection with uploadObjects.
    */
   private void markAllUpload() {
      if (selectedDownloadObjects == null || uploadObjects == null)
         return;

      if (selectedUploadObjects.size() == uploadObjects.size()) {
         selectedUploadObjects.clear();

         for (UploadRow row : uploadObjectRows) {
            row.setChecked(false);
         }
      } else {
         selectedUploadObjects.clear();
         selectedUploadObjects.addAll(uploadObjects);

         for (UploadRow row : uploadObjectRows) {
            row.setChecked(true);
         }
      }
   }

   /**
    * Does nothing offline; the sync flags are set only when at least one object is selected, but
    * the refresh request is sent in either case, with an empty id array when none is.
    */
   private void startDownloadSynchonisation() {
      if (!m_model.isNetworkConnected()) {
         return;
      }

      // When no offline object is stored at all, the database index is removed before downloading.
      boolean deleteOfflineCheckpoints = SearchResult.getOfflineObjectCount() == 0;

      if (selectedDownloadObjects.size() > 0) {
         if (deleteOfflineCheckpoints) {
            SearchResult.removeDatabaseIndex();
         }

         isInSync = true;

         DashfaceApplication.getInstance().setIsSyncRunning(true);
         this.invalidateOptionsMenu();
         dl_synchronize.setEnabled(false);
      }

      List<String> webIds = new ArrayList<String>();

      // Templates are only collected for the sync adapter, while aggregations have their old data
      // cleared and are reloaded here directly.
      for (DLCDownloadObject obj : selectedDownloadObjects) {

         if (obj instanceof DataTemplateModel) {
            DataTemplateModel template = (DataTemplateModel) obj;
            webIds.add(template.getMetaObjectId());

            DownloadRow row = metaObjectRowMap.get(template.getMetaObjectId());
            row.setStatus(DLC_DownloadStatus.DLC_Status_InProgress);
         }

         // Ist das Objekt ein Aggregations-Objekt?
         if (obj instanceof AggregationRoot) {
            AggregationRoot aggRoot = (AggregationRoot)obj;
            DownloadRow row = metaObjectRowMap.get(aggRoot.getKey());
            row.setStatus(DLC_DownloadStatus.DLC_Status_InProgress);

            aggRoot.setDlcStatus(DLC_DownloadStatus.DLC_Status_InProgress);

            // Alte Daten löschen
            SearchResult.clearRootAggregate(aggRoot.aggregationId());

            // nun laden
            aggRoot.reloadWithDelegate(this, m_model, aggRoot);
         }
      }

      // The ids go to the sync adapter as a JSON array string, such as ["A","B"], together with
      // the offline-checked setting.
      JSONArray jsonArray = new JSONArray(webIds);
      SyncUtils.TriggerRefresh(this, jsonArray.toString(), DashfaceApplication.getInstance().getSettings().areOfflineObjectsChecked());
   }

   /**
    * Item positions are fixed: 0 open, 1 upload, 2 delete, and 3 debug information only with debug
    * permissions.
    */
   private void showUploadSelectionDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      CharSequence[] items;
      if (DashfaceApplication.getInstance().hasDebugPermissions()) {
         items = new CharSequence[]{getString(R.string.open2), getString(R.string.sync), getString(R.string.delete), "Debug-Information"};
      } else {
         items = new CharSequence[]{getString(R.string.open2), getString(R.string.sync), getString(R.string.delete)};
      }

      builder.setSingleChoiceItems(items, -1, (dialog, item) -> {
         switch (item) {
            case 0: {
               openSelectedItem();
               break;
            }

            case 1: {
               // Checkboxes are locked so the selection cannot change while the upload chain walks
               // the rows; enableUpload unlocks them.
               for (UploadRow row : uploadObjectRows) {
                  row.setCheckEnabled(false);
               }
               uploadSync();
               break;
            }

            case 2: {
               if (isDeleteProtected()) {
                  showDeletePasswordDialog();
               } else {
                  deleteSelectedItems();
               }
               break;
            }

            case 3: {
               // Der Auswahldialog bleibt hierbei geöffnet
               showDebugInformation();
               return;
            }

            default: {
               return;
            }
         }

         // Reached only for open, upload and delete; debug and unknown positions return before
         // dismissing.
         dialog.dismiss();
      });

      // Both the cancel button and cancelling the dialog re-enable the upload controls that were
      // disabled when the button was pressed.
      builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> enableUpload());

      builder.setOnCancelListener(md -> enableUpload());

      builder.create();
      builder.show();
   }

   /**
    * The credentials' language is updated on each configuration change.
    */
   public void onConfigurationChanged(@NonNull Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      DashfaceApplication app = DashfaceApplication.getInstance();
      CoreModel coreModel = app.getCoreModel();
      coreModel.getCredentials().updateLanguage();
   }

   /**
    * Receivers are registered here and unregistered in onPause, so progress and end broadcasts are
    * handled only while the activity is in the foreground.
    */
   public void onResume() {
      super.onResume();

      LocalBroadcastManager.getInstance(this).registerReceiver(syncChangedReceiver, new IntentFilter("SYNC_PROGRESS_CHANGED"));
      registerReceiver(syncFinishedReceiver, new IntentFilter("SYNC_FINISHED"));

      // Without a running pass, a new one is scheduled after 1000 ms, only if neither the
      // application nor SyncUtils reports a running sync; otherwise the dialog hidden in onPause
      // is shown again.
      if (mDialog == null) {
         Handler handler = new Handler();
         handler.postDelayed(() -> {
            if (!DashfaceApplication.getInstance().getIsSyncRunning() && !SyncUtils.GetSyncRunning(DownloadCenterActivity.this)) {
               SyncUtils.RemoveUploadErrorNotification(DownloadCenterActivity.this);
               refreshDownload(true);
            }
         }, 1000);
      } else {
         mDialog.show();
      }
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   /**
    * The dialog is hidden rather than cancelled so a running pass keeps its state and can be shown
    * again in onResume.
    */
   protected void onPause() {
      if (mDialog != null && mDialog.isShowing()) {
         mDialog.hide();
      }
      LocalBroadcastManager.getInstance(this).unregisterReceiver(syncChangedReceiver);
      unregisterReceiver(syncFinishedReceiver);

      super.onPause();
   }

   @Override
   public void onDestroy() {
      // Cancelling runs the dialog's cancel listener, which stops the check-sync pass.
      if (mDialog != null) {
         mDialog.cancel();
      }

      // Models of the current upload list are destroyed together with the activity.
      MetaObjectModel.Destroy(uploadObjects);
      super.onDestroy();
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.download_center_activity_menu, menu);
      return true;
   }

   /**
    * Re-evaluated after each invalidateOptionsMenu call, so both items follow isInSync.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      menu.findItem(R.id.refresh).setEnabled(!isInSync);
      menu.findItem(R.id.delete_local_data).setEnabled(!isInSync);

      return true;
   }

   /**
    * Each branch ends by returning false; refresh returns early, home and local data deletion
    * break out first.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
           case android.R.id.home:
               finish();
               break;
           case R.id.refresh:
               refreshDownload(false);
               return false;
           case R.id.delete_local_data:
               AlertDialog.Builder builder = new AlertDialog.Builder(this);

               builder.setTitle(getString(R.string.delete_local_data));
               builder.setMessage(getString(R.string.delete_local_data_message));

               builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());

               // After confirmation the clear is logged and started with configuration files kept;
               // when data was cleared and a backup exists, the latest backup file is offered for
               // sharing.
               builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                  dialog.cancel();

                  LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "ClearData", "Daten werden aufgrund eines 'Lokale Daten löschen' vom Benutzer gelöscht");

                  ClearLocalDataTask clearDataTask = new ClearLocalDataTask(DownloadCenterActivity.this, m_model, (dataCleared, backupExists, canceled) -> {
                     if (dataCleared && backupExists) {
                        File backupFile = OfflineBackup.getLatestBackupFile();
                        if (backupFile != null) {
                           Util.shareFile(DownloadCenterActivity.this, backupFile);
                        }
                     }
                  }, true);

                  clearDataTask.setKeepConfigurationFiles(true).start();

                  // Rows and models are reset to new right after start returns, without waiting
                  // for the clear task to finish.
                  for (DownloadRow row : metaObjectRowMap.values()) {
                     row.getDownloadModel().setDlcText("");
                     row.setDetailText("");

                     row.setStatus(DLC_DownloadStatus.DLC_Status_New);
                     row.getDownloadModel().setDlcStatus(DLC_DownloadStatus.DLC_Status_New);
                  }
               });

               AlertDialog alertDialog = builder.create();

               alertDialog.show();
               break;
       }
       return false;
   }

   private CoreModel getMobileSalesModel() {
       return m_model;
   }

   /**
    * Completion of one save: updates the row status, and on success moves keys and binaries over,
    * removes the row and continues the chain; on failure the chain stops.
    */
   private void saveTaskDidCompleteWithResult(SaveNetworkTask task, SaveResult result, UploadRow row, String primaryKey) {
      DataTemplateModel model = m_model.getDataTemplatesByKey().get(task.getMetaObjectId());

      if (result.getSucceed()) {
         row.setDetailText(getString(R.string.syncronized));
         row.setStatus(DLC_UploadStatus.DLC_Status_UP_Success);
      } else {
         row.setDetailText(String.format(getString(R.string.sync_save_failed), result.getMessage()));
         row.setStatus(DLC_UploadStatus.DLC_Status_UP_Failed);
      }

      if (result.getSucceed()) {
         if (!row.getObjectModel().getIsDeleted()) {
            // Example: an object saved under key tmp-1 comes back with 4711, so tmp-1 maps to 4711
            // and the remaining rows' references are rewritten to it.
            if (!primaryKey.equals(row.getObjectModel().getPrimaryKey())) {
               mChangedPrimaryKeys.put(primaryKey, row.getObjectModel().getPrimaryKey());
            }

            // Files are looked up under the key held before the save; only those still uploading
            // are moved to the new key when it changed, and then started.
            List<BinaryFileModel> binaryFileModels = new BinaryDatabaseService(m_model).getModelsForObject(
                    row.getObjectModel().getMetaObjectId(), primaryKey);

            for (BinaryFileModel fileModel : binaryFileModels) {
               if (fileModel.getStatus() != BinaryFileModel.Status.Uploading) {
                  continue;
               }

               if (!primaryKey.equals(row.getObjectModel().getPrimaryKey())) {
                  fileModel.setMetaObjectLoadId(row.getObjectModel().getPrimaryKey());
               }

               UploadService uploadService = new UploadService(this, fileModel, true);
               uploadService.startUpload();
            }
         }

         // The save cache entry is removed only for templates without an offline table.
         if (!model.getUseOfflineTable()) {
            SearchResult.deleteSavedObject(row.getObjectModel().getSaveCacheId());
         }

         removeRow(primaryKey, row);

         // After rewriting references the fields are reset; uploadSync calls loadFields on each
         // object before sending it.
         if (mChangedPrimaryKeys.size() > 0) {
            for (UploadRow nextRow : uploadObjectRows) {
               nextRow.getObjectModel().updateChangedReferenceValues(mChangedPrimaryKeys);
               nextRow.getObjectModel().setFields(null);
            }
         }

         // Continues the chain with the next checked row.
         uploadSync();
      } else {
         // Geänderte Primärschlüssel in die Referenzwerte der verbleibenden Uploads übernehmen
         if (mChangedPrimaryKeys.size() > 0) {
            row.getObjectModel().updateChangedReferenceValues(mChangedPrimaryKeys);
         }

         // Overwrites the formatted failure text set above with the plain server message.
         row.setDetailText(result.getMessage());
         row.getObjectModel().setFields(null);

         if (mChangedPrimaryKeys.size() > 0) {
            for (UploadRow nextRow : uploadObjectRows) {
               MetaObjectModel nextUploadObject = nextRow.getObjectModel();
               nextUploadObject.updateChangedReferenceValues(mChangedPrimaryKeys);
               nextUploadObject.setFields(null);

               MetaObjectModel.Destroy(nextUploadObject);
            }
         }

         // The chain stops at the first failure; the failed row stays in the list with its
         // message.
         enableUpload();
      }
   }

   /**
    * Completion of one delete; the key is read from the task's fields under the template's key
    * field name.
    */
   private void deleteTaskDidCompleteWithResult(DeleteNetworkTask task, SaveResult result, UploadRow row) {
      DataTemplateModel model = m_model.getDataTemplatesByKey().get(task.getMetaObjectId());

      String primaryKey = task.getFields().get(model.getKeyField().getName());

      // A refresh clears uploadObjectRows, so a row no longer listed is ignored and the chain is
      // not continued.
      if (!uploadObjectRows.contains(row)) {
         return;
      }

      if (result.getSucceed()) {
         row.setDetailText(getString(R.string.syncronized));
         row.setStatus(DLC_UploadStatus.DLC_Status_UP_Success);
      } else {
         row.setDetailText(String.format(getString(R.string.sync_save_failed), result.getMessage()));
         row.setStatus(DLC_UploadStatus.DLC_Status_UP_Failed);
      }

      if (result.getSucceed()) {
         // Deleted offline-table objects lose their update-sequence entry and the object itself in
         // the offline database; all others are removed from the SearchResult store and its save
         // cache.
         if (model.getUseOfflineTable() && row.getObjectModel().getIsDeleted()) {
            OfflineDatabaseSaveService saveService = new OfflineDatabaseSaveService(m_model);

            saveService.deleteUpdateSequenceEntry(model, row.getObjectModel().getPrimaryKey());
            saveService.deleteObject(model, row.getObjectModel().getPrimaryKey());
         } else {
            SearchResult.removeOfflineObject(model.getMetaObjectId(), row.getObjectModel().getPrimaryKey());
            SearchResult.deleteSavedObject(row.getObjectModel().getSaveCacheId());
         }

         removeRow(primaryKey, row);

         // Continues the chain with the next checked row; a failure stops it and re-enables the
         // controls.
         uploadSync();
      } else {
         enableUpload();
      }
   }

   /**
    * The contains checks keep the selection free of duplicates and make repeated unchecking
    * harmless.
    */
   @Override
   public void checkChanged(DownloadRow row, boolean newValue) {
      if (newValue && !selectedDownloadObjects.contains(row.getDownloadModel())) {
         selectedDownloadObjects.add(row.getDownloadModel());
      }

      if (!newValue && selectedDownloadObjects.contains(row.getDownloadModel())) {
         selectedDownloadObjects.remove(row.getDownloadModel());
      }
   }

   @Override
   public void checkChanged(UploadRow row, boolean newValue) {
      if (newValue && !selectedUploadObjects.contains(row.getObjectModel())) {
         selectedUploadObjects.add(row.getObjectModel());
      }

      if (!newValue && selectedUploadObjects.contains(row.getObjectModel())) {
         selectedUploadObjects.remove(row.getObjectModel());
      }
   }

   /**
    * Updates the template's row on the UI thread, then either ends the pass or checks the next
    * index.
    */
   @Override
   public void checkSyncCompleted(WebServiceNetworkTask task, String metaObjectId, boolean sanityCheckFailed) {
      if (metaObjectRowMap.containsKey(metaObjectId)) {
         final DownloadRow row = metaObjectRowMap.get(metaObjectId);
         final DataTemplateModel tmplt = (DataTemplateModel)row.getDownloadModel();

         DownloadCenterActivity.this.runOnUiThread(() -> {
            row.setDetailText(tmplt.getDlcText());
            row.setStatus(tmplt.getDlcStatus());
            row.setIndeterminate(false);

            row.invalidate();
            row.postInvalidate();
         });

         // Only callbacks for an id that has a row are counted, and none after a cancel.
         if (checkSyncCancelled) {
            return;
         }
         templateSyncCount++;
      }

      // Example with 3 objects: results raise the count to 1 and 2 and start indexes 1 and 2; at 3
      // the dialog closes, the offline objects are marked as checked and the template sync state
      // is saved.
      if (templateSyncCount >= downloadObjects.size()) {
         templateSyncCount = 0;
         mDialog.cancel();
         mDialog = null;

         // Vermerken, dass die Offline-Objekte geprüft wurden
         DashfaceApplication.getInstance().getSettings().setOfflineObjectsChecked(true);
         m_model.saveDataTemplateSyncState();

         // Zeilen in der Liste auf neuesten Stand bringen
         for (DLCDownloadObject o : downloadObjects) {
            // All template rows are refreshed from their models once the pass is complete.
            if (o instanceof DataTemplateModel && metaObjectRowMap.containsKey(((DataTemplateModel) o).getMetaObjectId())) {
               DownloadRow row = metaObjectRowMap.get(((DataTemplateModel) o).getMetaObjectId());
               row.setDetailText(o.getDlcText());
               row.setStatus(o.getDlcStatus());
            }
         }
      } else {
         checkSyncElementAtIndex(templateSyncCount);
      }
   }

   /**
    * Progress broadcasts carry a type: 0 download progress, 1 download done, 2 secondary progress,
    * 3 secondary done, 4 in progress without known size; other types and ids without a row are
    * ignored, and missing numbers default to 0.
    */
   private final BroadcastReceiver syncChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (metaObjectRowMap == null) {
            return;
         }
         int actionType = intent.getExtras().getInt("type");

         String metaObjectId = intent.getExtras().getString("metaObjectId");

         long down = intent.getExtras().getLong("down", 0);
         long contentLength = intent.getExtras().getLong("contentLength", 0);
         float down_percentage = intent.getExtras().getFloat("percentage", 0);

         DownloadRow row = metaObjectRowMap.get(metaObjectId);
         if (row == null) {
            return;
         }

         switch (actionType) {
            case 0:
               row.setStatus(DLC_DownloadStatus.DLC_Status_InProgress);
               row.downloadProgressChanged(down_percentage, down, contentLength);
               break;

            case 1:
               row.downloadProgressFinished();
               break;

            case 2:
               row.secondaryProgressChanged(down_percentage, down, contentLength);
               break;

            case 3:
               row.secondaryProgressFinished();
               break;

            case 4:
               row.setStatus(DLC_DownloadStatus.DLC_Status_InProgress);
               row.setIndeterminate(true);
               break;
         }
      }
   };

   /**
    * End of a download sync: clears the sync flags, re-evaluates the menu and enables the download
    * button again.
    */
   private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         isInSync = false;
         DashfaceApplication.getInstance().setIsSyncRunning(false);
         invalidateOptionsMenu();
         dl_synchronize.setEnabled(true);
      }
   };
}
