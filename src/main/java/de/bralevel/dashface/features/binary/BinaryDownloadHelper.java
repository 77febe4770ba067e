package de.bralevel.dashface.features.binary;

import android.net.Uri;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.enums.FileState;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IWorkFinishedHandler;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.views.rows.BinaryDetailRow;

import java.util.List;
import java.util.UUID;

/**
 * Helper class for progressing binary entries of mobile entity sub objects
 */
public class BinaryDownloadHelper
{

	List<BinaryDetailRow> binaryRowList;
	List<MetaObjectModel> metaObjectModelList;
	IWorkFinishedHandler finishedHandler;
	int currentMetaObject = 0;
	int currentBinaryRow = -1;

	public BinaryDownloadHelper(List<BinaryDetailRow> rowList, List<MetaObjectModel> objectList){
		binaryRowList = rowList;
		metaObjectModelList = objectList;
	}

	/**
	 * sets the finished handler
	 * @param handler
	 */
	public void setFinishedHandler(IWorkFinishedHandler handler){

		finishedHandler = handler;
	}

	/**
	 * starts the progressing
	 */
	public void startWork(){

		if(metaObjectModelList.size() == 0 || binaryRowList.size() == 0){

			finishWork();

		} else {

			progressNextItem();
		}

	}

	/**
	 * finishes the work by calling the finishedHandler
	 */
	private void finishWork(){

		if(finishedHandler != null){

			finishedHandler.workFinished();
		}
	}

	/**
	 * progresses to next binary entry
	 */
	private void progressNextItem(){

		if(++currentBinaryRow >= binaryRowList.size()){

			currentBinaryRow = 0;
			currentMetaObject++;
		}

		if(currentMetaObject < metaObjectModelList.size()) {

			progressItem(metaObjectModelList.get(currentMetaObject), binaryRowList.get(currentBinaryRow));

		} else {

			finishWork();
		}
	}

	/**
	 * actually progresses the binary entry
	 * (reads the following file and saves the object locally after loading finished)
	 * @param metaObjectModel
	 * @param binaryDetailRow
	 */
	private void progressItem(MetaObjectModel metaObjectModel, BinaryDetailRow binaryDetailRow){

		BinaryDetailRow currentRow;

		try {

			currentRow = (BinaryDetailRow) binaryDetailRow.clone();
		}	catch (CloneNotSupportedException ex) {

			// TODO: show warning
			progressNextItem();
			return;
		}

		currentRow.setLoadImmediately(true);
		currentRow.setFileState(FileState.NONE);

		// read the path values from data fields of the entry
		if (currentRow.getSourcePathField() != null && currentRow.getSourcePathField().length() > 0) {
			// remove { and }
			String fieldName = currentRow.getSourcePathField().replace("{", "").replace("}", "");
			currentRow.setSourcePathFieldValue(metaObjectModel.getFields().get(fieldName));
		}

		// read the filename values from data fields of the entry
		if (currentRow.getFileName() != null && currentRow.getFileName().length() > 0) {
			// remove { and }
			String fieldName = currentRow.getFileName().replace("{", "").replace("}", "");
			if (metaObjectModel.getFields().containsKey(fieldName))
					currentRow.setFileName(metaObjectModel.getFields().get(fieldName));

		}

		// read the title values from data fields of the entry
		if (currentRow.getTitle() != null && currentRow.getTitle().length() > 0) {
			// remove { and }
			String fieldName = currentRow.getTitle().replace("{", "").replace("}", "");
			if (metaObjectModel.getFields().containsKey(fieldName))
					currentRow.setTitle(metaObjectModel.getFields().get(fieldName));
		}

		Uri uri = null;

		try {
			uri = Uri.parse(currentRow.getSourcePathFieldValue());
		} catch (Exception ex) {
			// TODO: catch exception and log
		}

		currentRow.setFileState(FileState.DOWNLOADING);

		if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
			
			// load relative path directly using query mechanism
			BinaryFileModel fileModel = new BinaryFileModel();
			fileModel.setMetaObjectId(metaObjectModel.getMetaObjectId());
			fileModel.loadFieldsFromRowAndObject(currentRow, metaObjectModel);

			if (!fileModel.checkModel()) {

				fileModel.setStatus(BinaryFileModel.Status.Downloading);
				fileModel.setTransferStatus(BinaryFileModel.TransferStatus.Working);
				fileModel.setServiceId(UUID.randomUUID().toString());
				fileModel.saveModel();
			}

			BinaryDownloadService service = new BinaryDownloadService(CoreModel.getInstance().getCurrentContext(), fileModel);
			service.setShowNotification(true);
			service.setProgressListener(new IBinaryDownloadChanged() {
				@Override
				public void onBinaryDownloadCancelled(BinaryFileModel loadedModel) {

					progressNextItem();
				}

				@Override
				public void onBinaryDownloaded(BinaryFileModel loadedModel) {

					progressNextItem();
				}
			});
			service.load();

		} else {

			long downloadId;

			downloadId = Util.downloadFile(DashfaceApplication.getInstance(), currentRow.getSourcePathFieldValue(), currentRow.getTitle(), currentRow.getFileName(), false);
			currentRow.setDownloadID(downloadId);
			currentRow.trackDownload();
			progressNextItem();
		}
	}
}
