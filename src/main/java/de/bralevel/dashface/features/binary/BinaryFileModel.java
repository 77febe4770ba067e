/*
 * Holds one binary file's metadata and transfer state, tied to a database row and a local file.
 * Persistence goes through a fresh BinaryDatabaseService on each lookup, save or delete.
 * checkModel finds the row, by the given name or by the offline upload name, loads it into this
 * object, and reports whether a matching cached file exists. The file helpers act only on paths
 * that resolve inside the app's files directory.
 */
package de.bralevel.dashface.features.binary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.helper.MimeTypeIcon;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.views.rows.BinaryDetailRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

public class BinaryFileModel
{
	/**
	 * -1 means no database row; the download service compares cancel broadcast ids with this
	 * value.
	 */
	private long mId = -1;
	private Status mStatus;
	private long mFileSize;
	private String mFileHash;
	private String mServiceId;
	private String mFileName;
	private String mLocalPath;
	private String mMetaObjectId;
	private Calendar mCreated;
	private Calendar mChanged;
	private String mMetaObjectLoadId;
	private String mFieldNameData;
	private TransferStatus mTransferStatus;
	private long mTransferedBytes;
	private String mFieldNamePath;

	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		mId = id;
	}

	public Status getStatus()
	{
		return mStatus;
	}

	/**
	 * Setting Cached copies the current file size into the transferred bytes, so set the size
	 * first; a size of 2048 gives 2048 transferred bytes.
	 */
	public void setStatus(Status status)
	{
		mStatus = status;
		if (status == Status.Cached)
			setTransferedBytes(getFileSize());
	}

	public TransferStatus getTransferStatus()
	{
		return mTransferStatus;
	}

	public void setTransferStatus(TransferStatus transferStatus)
	{
		mTransferStatus = transferStatus;
	}

	public long getTransferedBytes()
	{
		return mTransferedBytes;
	}

	public void setTransferedBytes(long transferedBytes)
	{
		mTransferedBytes = transferedBytes;
	}

	public long getFileSize()
	{
		return mFileSize;
	}

	public void setFileSize(long fileSize)
	{
		mFileSize = fileSize;
	}

	public String getFileHash()
	{
		return mFileHash;
	}

	public void setFileHash(String fileHash)
	{
		mFileHash = fileHash;
	}

	public String getServiceId()
	{
		return mServiceId;
	}

	public void setServiceId(String serviceId)
	{
		mServiceId = serviceId;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public void setFileName(String fileName)
	{
		mFileName = fileName;
	}

	public String getLocalPath()
	{
		return mLocalPath;
	}

	public void setLocalPath(String localPath)
	{
		mLocalPath = localPath;
	}

	public String getMetaObjectId()
	{
		return mMetaObjectId;
	}

	public void setMetaObjectId(String metaObjectId)
	{
		mMetaObjectId = metaObjectId;
	}

	public String getMetaObjectLoadId()
	{
		return mMetaObjectLoadId;
	}

	public void setMetaObjectLoadId(String metaObjectLoadId)
	{
		mMetaObjectLoadId = metaObjectLoadId;
	}

	public String getFieldNameData()
	{
		return mFieldNameData;
	}

	public void setFieldNameData(String fieldNameData)
	{
		mFieldNameData = fieldNameData;
	}

	public String getFieldNamePath()
	{
		return mFieldNamePath;
	}

	public void setFieldNamePath(String fieldNamePath)
	{
		mFieldNamePath = fieldNamePath;
	}

	public Calendar getCreated()
	{
		return mCreated;
	}

	public void setCreated(Calendar created)
	{
		mCreated = created;
	}

	public Calendar getChanged()
	{
		return mChanged;
	}

	public void setChanged(Calendar changed)
	{
		mChanged = changed;
	}

	/**
	 * The row's source and source-path fields must be non-null; braces are stripped, so "{doc}"
	 * becomes "doc".
	 */
	public void loadFieldsFromRowAndObject(BinaryDetailRow currentRow, MetaObjectModel metaObjectModel)
	{
		setMetaObjectLoadId(metaObjectModel.getPrimaryKey());
		setFileName(currentRow.getFileName());
		setFieldNameData(currentRow.getSourceField().replace("{", "").replace("}", ""));
		setFieldNamePath(currentRow.getSourcePathField().replace("{", "").replace("}", ""));
	}

	/**
	 * Example: ("M1", "42", "a b.pdf") formats to "M1_42_a b.pdf". Every character other than
	 * letters, digits, dot and hyphen becomes "_", giving "M1_42_a_b.pdf".
	 */
	public String getOfflineUploadFileName(String metaObjectId, String primaryKey, String fileName)
	{
		// TODO: check if file name is valid

		return String.format("%s_%s_%s", metaObjectId, primaryKey, fileName).replaceAll("[^a-zA-Z0-9.-]", "_");
	}

	/**
	 * Returns true only when a row is found, its local file exists, and the stored hash matches
	 * case-insensitively. A failed first lookup renames this model to the offline upload name even
	 * if the second lookup also fails. A null stored hash throws, which is caught and gives false.
	 */
	public boolean checkModel()
	{
		BinaryDatabaseService databaseService = new BinaryDatabaseService(CoreModel.getInstance());

		long id = databaseService.lookupModel(this);

		if (id == -1)
		{
			if (getMetaObjectId() == null || getMetaObjectLoadId() == null || getFileName() == null)
				return false;

			setFileName(getOfflineUploadFileName(getMetaObjectId(), getMetaObjectLoadId(), getFileName()));

			id = databaseService.lookupModel(this);

			if (id == -1)
				return false;
		}

		// Row values overwrite the fields the caller set before this call.
		databaseService.loadBinaryFileModelByRowId(id, this);

		if (getLocalPath() != null && !getLocalPath().equals(""))
		{
			File cachedFile = new File(getLocalPath());
			if (cachedFile.exists())
			{
				try
				{
					// The checksum is requested through Util with the file name, not the local
					// path.
					String fileHash = Util.MD5Checksum.getMD5Checksum(getFileName());
					if (getFileHash().equalsIgnoreCase(fileHash))
					{
						setStatus(BinaryFileModel.Status.Cached);
						return true;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	public void saveModel()
	{
		BinaryDatabaseService databaseService = new BinaryDatabaseService(CoreModel.getInstance());
		databaseService.saveBinaryFieldModel(this);
	}

	/**
	 * Does nothing when the path is empty, cannot be resolved, or lies outside the files
	 * directory.
	 */
	public void deleteFile()
	{
		if (getLocalPath() == null || getLocalPath().equals(""))
			return;

		File file = new File(getLocalPath());

		try
		{
			if (!isInsideDirectory(DashfaceApplication.getInstance().getFilesDir(), file))
				return;
		}
		catch (IOException e)
		{
			return;
		}

		if (file.exists())
			file.delete();
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException
	{
		String basePath = directory.getCanonicalPath();
		return file.getCanonicalPath().startsWith(basePath + File.separator);
	}

	/**
	 * Copies the cached file to files/editing/<name> in 1 KB chunks. Returns null when the name
	 * would escape that directory, when any step throws, or when the copy is missing afterward.
	 */
	public File createEditableCopy()
	{
		try
		{
			File editPath = new File(DashfaceApplication.getInstance().getFilesDir(), "editing");

			if (!isInsideDirectory(editPath, new File(editPath, getFileName())))
				return null;

			InputStream in = new FileInputStream(getLocalPath());

			if (!editPath.isDirectory())
				editPath.mkdirs();

			OutputStream out = new FileOutputStream(new File(editPath, getFileName()));

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}

			in.close();
			out.close();

			File editingFile = new File(editPath, getFileName());

			if (editingFile.exists())
				return editingFile;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public void deleteModel()
	{
		BinaryDatabaseService databaseService = new BinaryDatabaseService(CoreModel.getInstance());
		databaseService.deleteBinaryFieldModel(this);
	}

	@Override
	public String toString()
	{
		return mFileName;
	}

	public void loadThumbnailIcon(ImageView iconImage)
	{
		// Thumbnails are drawn only for cached jpg, jpeg or png files; the full image is decoded,
		// then center-cropped and scaled to 128×128.
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(getFileName()).toLowerCase(Locale.getDefault());

		if (getStatus() == Status.Cached &&
				(fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("png")))
		{
			Bitmap image = BitmapFactory.decodeFile(getLocalPath());
			Bitmap thumb = ThumbnailUtils.extractThumbnail(image, 128, 128);
			iconImage.setImageBitmap(thumb);
		}
		else
		{
			int resId = MimeTypeIcon.getIconResource(getFileName());
			// A negative result means no icon is known, and the view keeps its current image.
			if (resId > -1)
				iconImage.setImageResource(resId);
		}
	}

	public enum Status
	{
		Downloading, Uploading, Cached
	}

	public enum TransferStatus
	{
		Completed, Waiting, Broken, Working
	}

}
