/*
 * Shows one binary attachment as a detail row. It reads its settings from a map, inflates its
 * layout, and shows the file's download state with an icon and summary text. In edit mode it lets
 * the user pick a replacement file or edit the cached copy. Picker and editor results come back
 * through handleBinarySelectionResult, which records the upload source and updates the shared
 * BinaryFileModel; saveFile later copies that source into app-private storage and marks the model
 * for upload. Download progress arrives either through the IBinaryDownloadChanged callbacks or by
 * polling DownloadManager in trackDownload. init must run before setFileState or setEditingStyle,
 * because the view fields are only assigned in initUI, and a model must be set before any
 * selection, edit click or saveFile.
 */
package de.bralevel.dashface.views.rows;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.FileState;
import de.bralevel.dashface.features.AppPermissions.AppPermission;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.binary.IBinaryDownloadChanged;
import de.bralevel.dashface.helper.FileUtils;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IBinarySelectionResultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Cloneable only through clone below, which delegates to the superclass and narrows the type; no
 * field of this class is copied on its own.
 */
public class BinaryDetailRow extends DetailRow implements IBinaryDownloadChanged, IBinarySelectionResultHandler, Cloneable {

    private String title;
    /**
     * Name of the source field as read from the map key "sourceField"; the matching value is only
     * set from outside through setSourceFieldValue.
     */
    private String sourceField;
    private String sourceFieldValue;
    private String sourcePathField;
    private String sourcePathFieldValue;
    private String thumbnailField;
    private String thumbnailPathField;
    /**
     * Used as the thumbnail's maximum height in initUI, so it must be set before initUI runs; it
     * stays 0 when the map has no "maxCellHeight".
     */
    private int maxCellHeight;
    /**
     * Compared against file lengths in bytes; zero or negative means no limit.
     */
    private long maxUploadFilesize;
    /**
     * From the map key "editable" and combined with fieldEditable in setEditingStyle; both must be
     * true to show the attachment icon.
     */
    private boolean editable;
    /**
     * Set raw from the map, braces included, by init; only setFileName applies sanitizing.
     */
    private String fileName;
    /**
     * We may want to differentiate between file name field name and field value (file name)
     */
    private String fileNameField;

    /**
     * Should this row allow field editing? We have rows, especially in master detail edit views where we do not want to allow editing a modelField.
     */
    private boolean fieldEditable;

    private String contenttype;
    private boolean loadImmediately;
    /**
     * DownloadManager id that trackDownload queries on each polling pass.
     */
    private long downloadID;
    private Uri localUri;
    /**
     * Content length of the file, if set
     */
    private long contentLength;

    private BinaryFileModel mBinaryFileModel;

    private ImageView thumbNailView;
    private ImageView mAttachmentIcon;
    private ImageView mEditBinaryIcon;
    private ImageView mIcon2;
    private ProgressBar downloadProgress;
    private TextView progressText;
    private TextView mTitleTextView;
    private TextView summaryTextView;
    /**
     * Container to work with on saving the edited file
     */
    private File mEditingFile;

    /**
     * Starts as NONE so that initUI first shows the download icon and text.
     */
    private FileState fileState = FileState.NONE;
    /**
     * Holds either a content URI string or a plain file path; saveFile chooses how to open it by
     * the "content" prefix, and null means no file was picked (see hasUploadFile).
     */
    private String uploadAttachmentFilePath;

    /**
     * OR-assignment: once true it stays true, and passing false never clears it.
     */
    public void setFieldEditable(boolean fieldEditable) {
        this.fieldEditable |= fieldEditable;
    }

    @Override
    public void init(Map<String, ? extends Object> map) {

        // With a null map the layout is never inflated, so the view fields stay null.
        if (map == null) {
            return;
        }

        // Each value is cast directly, so a map entry of the wrong type throws ClassCastException
        // out of init.
        String sourceField = (String) map.get("sourceField");

        if (sourceField != null) {
            this.setSourceField(sourceField);
        }

        String title = (String) map.get("title");
        if (title != null) {
            this.setTitle(title);
            // Runs before initUI, so mTitleTextView is still null and setText does nothing here;
            // initUI puts the title into the view afterwards.
            this.setText(getTitle());
        }


        String sourcePathField = (String) map.get("sourcePathField");
        if (sourcePathField != null) {
            this.setSourcePathField(sourcePathField);
        }

        String thumbnailField = (String) map.get("thumbnailField");
        if (thumbnailField != null) {
            this.setThumbnailField(thumbnailField);
        }


        String thumbnailPathField = (String) map.get("thumbnailPathField");
        if (thumbnailPathField != null) {
            this.setThumbnailPathField(thumbnailPathField);
        }

        // Read as Number so that Integer, Long or Double map values all work.
        Number maxCellHeight = (Number) map.get("maxCellHeight");
        if (maxCellHeight != null) {
            this.setMaxCellHeight(maxCellHeight.intValue());
        }


        Number maxUploadFilesize = (Number) map.get("maxUploadFilesize");
        if (maxUploadFilesize != null) {
            this.maxUploadFilesize = maxUploadFilesize.longValue();
        }

        Number editable = (Number) map.get("editable");
        if (editable != null) {
            // Only the exact value 1 enables editing; 0 or 2 both give false.
            this.setEditable(editable.intValue() == 1);
        }

        // file name
        String fileName = (String) map.get("filename");

        if (fileName != null) {
            this.fileName = fileName;
            // field name
            this.fileNameField = fileName.replace("{", "").replace("}", "");
        }

        String contenttype = (String) map.get("contenttype");
        if (contenttype != null) {
            this.setContenttype(contenttype);
        }


        // The field is only written when the key is present; otherwise it keeps its previous
        // value.
        boolean loadImmediately = false;
        Number loadImmediately2 = (Number) map.get("loadImmediately");
        if (loadImmediately2 != null) {
            loadImmediately = (loadImmediately2.intValue() == 1);
            this.setLoadImmediately(loadImmediately);

        }

        String rowId = (String) map.get("rowId");
        if (rowId != null) {
            this.setRowId(rowId);
        }

        // Runs last so that maxCellHeight and title are already known when the views are set up.
        initUI();
    }

    @Override
    public void setEditingStyle(boolean isEditing) {
        // Called first so the required asterisk is added or removed before the icons change.
        indicateRequired(isEditing);
        if (isEditing) {
            findViewById(R.id.downloadContainer).setVisibility(GONE);
            if (this.editable && this.fieldEditable) {
                this.mAttachmentIcon.setVisibility(VISIBLE);
                // The edit icon needs a cached local copy to open, so it is shown only when the
                // model reports Cached.
                if (this.mBinaryFileModel != null && this.mBinaryFileModel.getStatus() == BinaryFileModel.Status.Cached) {
                    this.mEditBinaryIcon.setVisibility(VISIBLE);
                }
            }
        } else {
            // Leaving edit mode restores the download area and hides both edit icons.
            findViewById(R.id.downloadContainer).setVisibility(VISIBLE);
            this.mAttachmentIcon.setVisibility(GONE);
            this.mEditBinaryIcon.setVisibility(GONE);
        }

    }

    public void setImageFromBase64Async(final String base64Thumbnail) {
        // Decodes on a worker thread and hands only the finished bitmap to the UI thread. If the
        // bytes cannot be decoded the bitmap is null, and the thumbnail is cleared.
        new Thread(() -> {
            byte[] decodedString = Base64.decode(base64Thumbnail, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 16 KB scratch buffer that the decoder may use.
            options.inTempStorage = new byte[16 * 1024];
            final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
            DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                if (thumbNailView != null) {
                    thumbNailView.setImageBitmap(bitmap);
                }
            });
        }).start();
    }

    public void setText(String text) {
        if (mTitleTextView != null) {
            // Turns a literal backslash-n in the text into a real line break. Multi-line text
            // switches off single-line mode, and nothing shown here switches it back on.
            String formattedText = text.replace("\\n", "\n");
            if (formattedText.contains("\n")) {
                mTitleTextView.setSingleLine(false);
            }
            mTitleTextView.setText(formattedText);
        }
    }

    public String getText() {
        // Reads back from the view, so the result includes any " *" added by indicateRequired.
        return mTitleTextView.getText().toString();
    }

    public void setFileState(FileState value) {
        fileState = value;
        // Detaches the animation left by the previous state before the new state's icon is
        // applied.
        this.mIcon2.setAnimation(null);
        // The state checks are independent ifs on one value, so exactly one branch runs. REQUESTED
        // and DOWNLOADING leave the summary text as it was.
        if (fileState == FileState.CACHED) {
            this.mIcon2.setImageResource(R.drawable.navigation_next_item);
            this.mIcon2.setVisibility(VISIBLE);
            this.summaryTextView.setText(R.string.open);
        }
        if (fileState == FileState.MISSING || fileState == FileState.NONE) {
            this.mIcon2.setImageResource(R.drawable.av_download);
            this.mIcon2.setVisibility(VISIBLE);
            this.summaryTextView.setText(R.string.download);
        }
        if (fileState == FileState.REQUESTING) {
            this.mIcon2.setImageResource(R.drawable.navigation_refresh);
            this.mIcon2.setVisibility(VISIBLE);
            // Full turn around the icon's centre, 700 ms per turn, linear so the speed stays
            // constant, repeating until the state changes.
            RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setInterpolator(new LinearInterpolator());
            rotateAnim.setRepeatCount(Animation.INFINITE);
            rotateAnim.setDuration(700);
            this.mIcon2.startAnimation(rotateAnim);
        }
        if (fileState == FileState.REQUESTED) {
            this.mIcon2.setImageResource(R.drawable.av_download);
            this.mIcon2.setVisibility(VISIBLE);
        }

        if (fileState == FileState.DOWNLOADING) {
            this.mIcon2.setImageResource(R.drawable.av_download);
            this.mIcon2.setVisibility(VISIBLE);
            // Moves the icon down by a third of its height, by integer division: 48 px gives 16
            // px. Before layout the height is 0, and the icon does not move.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, this.mIcon2.getHeight() / 3);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(1200);
            this.mIcon2.startAnimation(animation);
        }
    }

    public FileState getFileState() {
        return fileState;
    }

    private void initUI() {
        View view = LayoutInflater.from(DashfaceApplication.getInstance()).inflate(R.layout.binary_detail_row, this, true);
        if (view == null) {
            return;
        }
        mTitleTextView = view.findViewById(android.R.id.title);
        thumbNailView = view.findViewById(R.id.thumbNailView);
        // With no configured maxCellHeight this is 0.
        thumbNailView.setMaxHeight(maxCellHeight);
        mIcon2 = view.findViewById(android.R.id.icon2);
        summaryTextView = view.findViewById(android.R.id.summary);
        downloadProgress = view.findViewById(R.id.progressBarDownload);
        progressText = view.findViewById(R.id.progressText);

        mAttachmentIcon = view.findViewById(R.id.setAttachmentView);
        // The listeners are final field initializers, which have already run before init calls
        // initUI, so they are non-null here.
        mAttachmentIcon.setOnClickListener(mAttachmentListener);
        mEditBinaryIcon = view.findViewById(R.id.editBinaryView);
        mEditBinaryIcon.setOnClickListener(mEditBinaryListener);

        if (this.getTitle() != null) {
            mTitleTextView.setText(this.getTitle());
        }
        // Applies the current state so the icon and summary match it right after inflation.
        setFileState(this.fileState);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSourceFieldValue() {
        return sourceFieldValue;
    }

    public void setSourceFieldValue(String sourceFieldValue) {
        this.sourceFieldValue = sourceFieldValue;
    }

    public String getSourceField() {
        return sourceField;
    }

    private void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getSourcePathField() {
        return sourcePathField;
    }

    private void setSourcePathField(String sourcePathField) {
        this.sourcePathField = sourcePathField;
    }

    public String getSourcePathFieldValue() {
        return sourcePathFieldValue;
    }

    public void setSourcePathFieldValue(String sourcePathFieldValue) {
        this.sourcePathFieldValue = sourcePathFieldValue;
    }

    public String getThumbnailField() {
        return thumbnailField;
    }

    public void setThumbnailField(String thumbnailField) {
        this.thumbnailField = thumbnailField;
    }

    public String getThumbnailPathField() {
        return thumbnailPathField;
    }

    public void setThumbnailPathField(String thumbnailPathField) {
        this.thumbnailPathField = thumbnailPathField;
    }

    public int getMaxCellHeight() {
        return maxCellHeight;
    }

    private void setMaxCellHeight(int maxCellHeight) {
        this.maxCellHeight = maxCellHeight;
    }

    public boolean isEditable() {
        return editable;
    }

    private void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        // Replaces every character other than letters, digits, dot and hyphen: "my file(1).pdf"
        // becomes "my_file_1_.pdf".
        this.fileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    public String getContenttype() {
        return contenttype;
    }

    public void setContenttype(String contenttype) {
        this.contenttype = contenttype;
    }

    public boolean isLoadImmediately() {
        return loadImmediately;
    }

    public void setLoadImmediately(boolean loadImmediately) {
        this.loadImmediately = loadImmediately;
    }

    public long getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    /**
     * Polls the download on a worker thread. While the status is pending or running it sleeps 500
     * ms, then posts a new trackDownload to the UI thread, which starts a fresh thread, so each
     * chain has one pass at a time. Polling stops on any other status or when no row matches the
     * id.
     */
    public void trackDownload() {
        new Thread(() -> {
            Cursor cursor = Util.getDownloadManagerInstance().query(new DownloadManager.Query().setFilterById(getDownloadID()));
            int status;
            if (cursor == null) {
                return;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_PENDING) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                    trackDownload();
                });
            } else if (status == DownloadManager.STATUS_RUNNING) {

                long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                // Progress is shown only when both counts are positive, which also avoids dividing
                // by zero. Multiplying before dividing keeps precision: 2,500,000 of 10,000,000
                // bytes gives 25 %.
                if (bytesTotal > 0 && bytesDownloaded > 0) {
                    int progress = (int) (bytesDownloaded * 100 / bytesTotal);
                    DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                        summaryTextView.setText(progress + " %");
                    });
                }

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                    trackDownload();
                });
            }

            // The cursor is closed here on the pending and running paths too, after the next pass
            // has been scheduled.
            cursor.close();

        }).start();
    }

    private String getUploadAttachmentFilePath() {
        return uploadAttachmentFilePath;
    }

    private boolean selectionFollowsMaxUploadSize(long binaryFileSize) {

        // A limit of 5,242,880 accepts a file of exactly 5,242,880 bytes and rejects 5,242,881.
        if (this.maxUploadFilesize <= 0) {
            // no limit on upload size -> everything is fine
            return true;
        }

        return binaryFileSize <= this.maxUploadFilesize;
    }

    private void showMaxUploadFilesizeDialogHint() {

        // Converts bytes to mebibytes for the message: 5,242,880 gives 5.0.
        double maxSize = this.maxUploadFilesize / (1024.0 * 1024.0);

        String message = String.format(this.getContext().getString(R.string.maxUploadFilesizeDialogMessage), maxSize);

        AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());
        builder.setTitle(R.string.information);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create();
        builder.show();
    }

    private void indicateRequired(boolean isEditing) {

        // Only required rows change their title.
        if (this.isRequired()) {

            if (isEditing) {

                // only add required indicator if it is no there yet
                if (!this.getText().endsWith(("*"))) {
                    // Appends " *": "Photo" becomes "Photo *", and the else branch drops those two
                    // characters to give "Photo" again. A title already ending in "*" gets no
                    // second marker.
                    this.setText(String.format("%s *", this.getText()));
                }

            } else {

                // remove the required indicator again
                if (this.getText().endsWith((" *"))) {
                    this.setText(this.getText().substring(0, this.getText().length() - 2));
                }
            }
        }
    }

    public boolean hasUploadFile() {
        // True once a picked or edited file has been accepted in this row.
        return (this.uploadAttachmentFilePath != null);
    }

    public String getFilenameField() {
        return fileNameField;
    }

    public String getUploadFilename() {

        // The model's file name, which the selection handling overwrites with the chosen file's
        // name.
        return mBinaryFileModel.getFileName();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        BinaryDetailRow clone = (BinaryDetailRow) super.clone();
        return clone;
    }

    private final View.OnClickListener mEditBinaryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Registers this row so that the root activity sends the result back to this row's
            // handleBinarySelectionResult.
            DashfaceApplication.getInstance().getRootActivity().setBinarySelectionResultHandler(BinaryDetailRow.this);

            File editable = getBinaryFileModel().createEditableCopy();
            // Kept so that handleBinarySelectionResult, when called with null, can compare this
            // copy's hash against the original.
            mEditingFile = editable;

            Util.openFileEditable(DashfaceApplication.getInstance().getRootActivity(), editable);
        }
    };

    private final View.OnClickListener mAttachmentListener = view -> {

        DashfaceApplication.getInstance().getRootActivity().setBinarySelectionResultHandler(BinaryDetailRow.this);

        Intent intent = new Intent();
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Log.d("dashface", String.valueOf(contenttype));
        DashfaceApplication.getInstance().getRootActivity().startActivityForResult(Intent.createChooser(intent, "Test"), Util.CHOOSE_FILE_ACTIVITY);

    };


    @Override
    public void handleBinarySelectionResult(Uri inputFilename) {
        // A null Uri is treated as a return from the editor rather than from the file picker.
        if (inputFilename == null) {

            // check if we have an edited binary
            if (this.mEditingFile != null && this.mEditingFile.exists()) {
                try {
                    // get md5 checksum of it
                    String mEditingFileHash = Util.MD5Checksum.getMD5Checksum(this.mEditingFile);
                    // is it different to the original file?
                    if (!mEditingFileHash.equalsIgnoreCase(mBinaryFileModel.getFileHash())) {
                        // show dialog, that we will set the file for upload
                        AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());
                        builder.setTitle(R.string.information)
                                .setMessage(R.string.binary_file_changed_note)
                                .setCancelable(false)
                                .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel())
                                .setPositiveButton(android.R.string.ok, (dialog, id) -> {

                                    // On OK the edited copy becomes the upload source and the
                                    // model is reset for upload: waiting, 0 bytes, Uploading, new
                                    // size and hash, empty service id, then saved. Cancel leaves
                                    // the model as it was.
                                    mTitleTextView.setText(mEditingFile.getPath());
                                    uploadAttachmentFilePath = mEditingFile.getPath();
                                    getBinaryFileModel().setLocalPath(mEditingFile.getPath());
                                    // apply changes also to binary file model
                                    mBinaryFileModel.setFileName(mEditingFile.getName());
                                    mBinaryFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Waiting);
                                    mBinaryFileModel.setTransferedBytes(0);
                                    mBinaryFileModel.setStatus(BinaryFileModel.Status.Uploading);
                                    mBinaryFileModel.setFileSize(mEditingFile.length());
                                    mBinaryFileModel.setFileHash(mEditingFileHash);
                                    mBinaryFileModel.setServiceId("");
                                    getBinaryFileModel().saveModel();

                                    dialog.cancel();
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        }




        // The selection is handled only inside the permission callback; if permission is refused,
        // nothing changes.
        AppPermission.requestPermission(DashfaceApplication.getInstance().getRootActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, request -> {
            if (request) {

                try {

                    // Content URIs get their name and size through FileUtils, and no hash is
                    // computed in this branch, so the model keeps its previous hash. Other URIs
                    // are resolved to a filesystem path.
                    if (inputFilename.toString().startsWith("content")) {

                        String fileName = FileUtils.getFileName(DashfaceApplication.getInstance(), inputFilename);
                        long filesize = FileUtils.getFileSize(DashfaceApplication.getInstance(), inputFilename);

                        if (selectionFollowsMaxUploadSize(filesize)) {

                            mTitleTextView.setText(fileName);
                            uploadAttachmentFilePath = inputFilename.toString();
                            getBinaryFileModel().setLocalPath(inputFilename.toString());

                            // base filename
                            mBinaryFileModel.setFileName(fileName);
                            // filesize
                            mBinaryFileModel.setFileSize(filesize);

                        } else {
                            // information to the user
                            this.showMaxUploadFilesizeDialogHint();
                            // Returning here skips the shared model reset below, so a rejected
                            // file leaves the model unchanged.
                            return;
                        }

                    } else {

                        String filename = FileUtils.getPath(getContext(), inputFilename);

                        File inputFile = new File(filename);

                        if (this.selectionFollowsMaxUploadSize(inputFile.length())) {
                            mTitleTextView.setText(filename);
                            uploadAttachmentFilePath = filename;
                            getBinaryFileModel().setLocalPath(filename);

                            // base filename
                            mBinaryFileModel.setFileName(inputFile.getName());
                            // filesize
                            mBinaryFileModel.setFileSize(inputFile.length());

                            try {
                                // A hash failure is only logged; the selection is still accepted.
                                String fileHash = Util.MD5Checksum.getMD5Checksum(inputFile);
                                mBinaryFileModel.setFileHash(fileHash);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // information to the user
                            this.showMaxUploadFilesizeDialogHint();
                            return;
                        }
                    }
                    // apply changes also to binary file model
                    mBinaryFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Waiting);
                    mBinaryFileModel.setTransferedBytes(0);
                    mBinaryFileModel.setStatus(BinaryFileModel.Status.Uploading);
                    mBinaryFileModel.setServiceId("");
                    getBinaryFileModel().saveModel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Copies the current upload source into the app's private files directory, under the name
     * built by getOfflineUploadFileName, then points the model at that copy. Any exception,
     * including a missing upload path or model, is printed, and the model stays unchanged.
     */
    public void saveFile(String binaryFileModelId, String uploadFieldRowValue) {

        // Content URIs are opened through the ContentResolver; anything else is opened as a file
        // path.
        try (InputStream inputData = this.getUploadAttachmentFilePath().startsWith("content") ?
                DashfaceApplication.getInstance().getContentResolver().openInputStream(Uri.parse(this.getUploadAttachmentFilePath())) :
                new FileInputStream(this.getUploadAttachmentFilePath());
             OutputStream dataWriter = DashfaceApplication.getInstance().openFileOutput(
                     this.mBinaryFileModel.getOfflineUploadFileName(binaryFileModelId, uploadFieldRowValue, this.getUploadFilename()), Context.MODE_PRIVATE)) {

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            // only write as many bytes as were read
            int len = 0;
            // Copies in 1024-byte chunks; read returns -1 at the end, which stops the loop.
            while ((len = inputData.read(buffer)) > 0) {
                dataWriter.write(buffer, 0, len);
            }
            inputData.close();
            dataWriter.close();

            // Builds the same name again to find the file just written.
            File fileToBeModified = new File(DashfaceApplication.getInstance().getFilesDir(),
                    this.mBinaryFileModel.getOfflineUploadFileName(binaryFileModelId, uploadFieldRowValue, this.getUploadFilename()));
            // Check existence
            if (fileToBeModified.exists()) {
                // View state and the local Uri are set through runOnUiThread, while the model
                // fields below are set on the calling thread.
                DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                    this.setFileState(FileState.CACHED);
                    this.setLocalUri(Uri.fromFile(fileToBeModified));
                });

                mBinaryFileModel.setLocalPath(fileToBeModified.getPath());
                mBinaryFileModel.setFileName(fileToBeModified.getName());
                mBinaryFileModel.setTransferStatus(BinaryFileModel.TransferStatus.Waiting);
                mBinaryFileModel.setTransferedBytes(0);
                mBinaryFileModel.setStatus(BinaryFileModel.Status.Uploading);
                mBinaryFileModel.setFileSize(fileToBeModified.length());
                // Hash of the private copy, so it matches what will be uploaded; the row value is
                // stored as the meta object load id.
                mBinaryFileModel.setFileHash(Util.MD5Checksum.getMD5Checksum(fileToBeModified));
                mBinaryFileModel.setServiceId("");
                mBinaryFileModel.setMetaObjectLoadId(uploadFieldRowValue);
                mBinaryFileModel.saveModel();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public BinaryFileModel getBinaryFileModel() {
        return mBinaryFileModel;
    }

    public void setBinaryFileModel(BinaryFileModel binaryFileModel) {
        this.mBinaryFileModel = binaryFileModel;
    }

    @Override
    public void onBinaryDownloadStarted() {
        // Makes the progress bar and byte text visible for the duration of the download.
        downloadProgress.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);
    }

    @Override
    public void onBinaryDownloaded(BinaryFileModel binaryFileModel) {
        downloadProgress.setVisibility(GONE);
        // Reset to 0 so that the next download starts from an empty bar; CACHED switches the icon
        // to open.
        downloadProgress.setProgress(0);
        progressText.setVisibility(GONE);
        progressText.setText("");
        setFileState(FileState.CACHED);
    }

    @Override
    public void onBinaryDownloadCancelled(BinaryFileModel binaryFileModel) {
        downloadProgress.setVisibility(GONE);
        downloadProgress.setProgress(0);
        progressText.setVisibility(GONE);
        progressText.setText("");
        // MISSING shows the download icon and text again so the user can retry.
        setFileState(FileState.MISSING);
    }

    @Override
    public void onProgressChanged(float progress, long downloadedBytes, long totalBytes) {
        // The cast truncates, so 42.9 becomes 42; the bar's default maximum of 100 matches a
        // percentage.
        downloadProgress.setProgress((int) progress);

        progressText.post(() -> {
            // Integer division by 1024 gives whole kilobytes: 1,536,000 of 3,072,000 bytes shows
            // "1500/3000 KBytes".
            progressText.setText(((downloadedBytes / 1024)) + "/" + (totalBytes / 1024) + " " + "KBytes");
        });
    }
}
