/*
 * Builds zip archives of the upload database and of binaries not yet uploaded, stores them in an
 * offline_backup folder under the app's files directory, and finds or prunes them there. Every
 * method rebuilds the same folder path from the application context, so the methods share no state
 * beyond the files on disk. createOfflineBackupFolder should run before createOfflineBackArchive,
 * which writes its archive straight into that folder. deleteOldArchives and getLatestBackupFile
 * compare entries by last-modified time.
 */
package de.bralevel.dashface.features.offlinebackup;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.binary.BinaryDatabaseService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.models.CoreModel;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OfflineBackup {
	
	public final static String OFFLINE_BACKUP = "offline_backup";
	
	/**
	 * Only builds the File for the folder; nothing is created or checked on disk.
	 */
	public static File getOfflineBackupFolder() {
		String folderPath = DashfaceApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + OFFLINE_BACKUP + File.separator;
		File folder = new File(folderPath);
		return folder;
	}

	public static void createOfflineBackupFolder() {
		String folderPath = DashfaceApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + OFFLINE_BACKUP + File.separator;
		File folder = new File(folderPath);
		if (!folder.exists()){
		    folder.mkdirs();
		}
	}
	
	public static File createOfflineBackArchive() {

		// The name has minute resolution, so two archives made within the same minute get the same
		// file name.
		DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd_HH-mm");
		String filename = String.format("Offline_Backup_%s.zip", DateTime.now().toString(dtfOut));
		String filePath = DashfaceApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + OFFLINE_BACKUP + File.separator + filename;
		File zipFile = new File(filePath);
		ZipFile zip = new ZipFile(zipFile);

		//Add DB
		File DbFile = new File(DashfaceApplication.getInstance().getCacheDir(), "UploadBackupDatabase.sqlite");
		// A failed add of the database returns null, so no backup is reported. A failed add of a
		// binary is logged and skipped, so the returned file can lack some binaries.
		try {
			zip.addFile(DbFile);
		} catch (ZipException e) {
			e.printStackTrace();
			return null;
		}

		//Add all binaries still waiting for upload
		BinaryDatabaseService binaryDatabaseService = new BinaryDatabaseService(CoreModel.getInstance());
		// Only binaries in Uploading state are fetched, and the loop keeps just those whose
		// transfer is Broken or Waiting, so other transfer states are left out of the archive.
		ArrayList<BinaryFileModel> binaries = new ArrayList<>(binaryDatabaseService.getModelsWithState(BinaryFileModel.Status.Uploading));

		for (BinaryFileModel currentBinary : binaries) {
			if (currentBinary.getTransferStatus() == BinaryFileModel.TransferStatus.Broken ||
					currentBinary.getTransferStatus() == BinaryFileModel.TransferStatus.Waiting) {

				//Add binary to zip folder
				File binaryFile = new File(currentBinary.getLocalPath());
				try {
					zip.addFile(binaryFile);
				} catch (ZipException e) {
					e.printStackTrace();
				}
			}
		}
		return zipFile;
	}

	public static File getLatestBackupFile(){

		File latestArchive = null;
		String filePath = DashfaceApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + OFFLINE_BACKUP + File.separator;

		File folder = new File(filePath);
		if (folder.isDirectory()){
			// Keeps the entry with the greatest last-modified time; every entry in the folder
			// counts, not only zip files, and null is returned when the folder is missing or
			// empty.
			for (File currentFile : folder.listFiles()) {
				if (latestArchive == null || latestArchive.lastModified() < currentFile.lastModified())
					latestArchive = currentFile;
			}
		}
		return latestArchive;
	}

	public static void deleteOldArchives(){
		String filePath = DashfaceApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + OFFLINE_BACKUP + File.separator;
		File folder = new File(filePath);
		if(folder.isDirectory()){
			// Removes at most one file per call: with four entries the oldest goes and three
			// remain, with five entries four remain, and three or fewer are left alone.
			if(folder.list().length > 3){
				File oldestArchive = null;
				for (File currentFile : folder.listFiles()) {
					if (oldestArchive == null || oldestArchive.lastModified() > currentFile.lastModified())
						oldestArchive = currentFile;
				}
				if(oldestArchive != null){
					oldestArchive.delete();
				}
			}
		}
	}
}
