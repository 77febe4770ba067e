/*
 * Lists the files whose database status is Uploading, shows per-row upload progress, and offers
 * open, pause, upload and delete through a context menu. mCachedFiles is the adapter's backing
 * list. Three local broadcast receivers keep it current: start adds a row, progress patches
 * visible rows directly through their ViewHolder, and finish swaps in the reloaded model. A row
 * tap opens the context menu, and the menu's items depend on the model's Status and
 * TransferStatus.
 */
package de.bralevel.dashface.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.binary.BinaryDatabaseService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.upload.UploadService;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists the files that are being uploaded and shows their progress.
 */
public class UploadFilesFragment extends Fragment implements AbsListView.OnItemClickListener {

    private AbsListView mListView;

    private ListAdapter mAdapter;
    /**
     * Backing list shared with FileViewAdapter; positions in it equal list view positions.
     */
    private LinkedList<BinaryFileModel> mCachedFiles;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadLists();

        // Requires loadLists to have assigned mCachedFiles first.
        mAdapter = new FileViewAdapter(getActivity(), R.layout.files_manager_row, mCachedFiles);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadingProgressReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadStartedReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_STARTED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadingFinishedReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_FINISHED"));
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadingProgressReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadStartedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadingFinishedReceiver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloadfiles_list, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // Tapping a row opens the context menu rather than the file; registerForContextMenu below
        // is what lets the list supply one.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                parent.showContextMenuForChild(v);
            }
        });

        registerForContextMenu(mListView);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Util.openFile(getActivity(), new File(mCachedFiles.get(position).getLocalPath()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The item comes from the list view at the long-pressed or tapped position, so it matches
        // the row the menu belongs to.
        BinaryFileModel item = (BinaryFileModel) mListView.getItemAtPosition(info.position);

        menu.setHeaderTitle(item.getFileName());

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.file_manager_uploads_context, menu);

        MenuItem openItem = menu.findItem(R.id.open);
        // Open only for finished (Cached) files, pause only while a transfer is Working, and
        // upload only for files that are neither working nor cached. For example, a stopped,
        // uncached file shows upload but not open or pause.
        openItem.setVisible(item.getStatus() == BinaryFileModel.Status.Cached);

        MenuItem pauseItem = menu.findItem(R.id.pause);
        pauseItem.setVisible(item.getTransferStatus() == BinaryFileModel.TransferStatus.Working);

        MenuItem uploadItem = menu.findItem(R.id.upload);
        uploadItem.setVisible(item.getTransferStatus() != BinaryFileModel.TransferStatus.Working && item.getStatus() != BinaryFileModel.Status.Cached);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context item selections are dispatched to every fragment in the activity; returning
        // false when this fragment is not the visible one leaves the selection to another
        // fragment.
        if(!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        BinaryFileModel obj = (BinaryFileModel) mListView.getItemAtPosition(info.position);
        switch (item.getItemId()) {
            case R.id.open:
                Util.openFile(getActivity(), new File(obj.getLocalPath()));
                return true;
            case R.id.pause: {

                // Pausing cancels the transfer by broadcasting the file id; the upload service is
                // expected to be listening for this action.
                Intent intent = new Intent("UploadService.BINARY_UPLOAD_CANCEL");
                intent.putExtra("id", obj.getId());

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                return true;
            }
            case R.id.upload: {
                // Restarts the upload for this model in the background; the row is updated later
                // by the start, progress and finish broadcasts.
                UploadService upload = new UploadService(getActivity(), obj, false);
                upload.startUploadAsync();

                return true;
            }
            case R.id.delete: {
                // The upload is cancelled before the file and its database model are deleted, and
                // then the row is removed by index.
                Intent intent = new Intent("UploadService.BINARY_UPLOAD_CANCEL");
                intent.putExtra("id", obj.getId());

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                obj.deleteFile();
                obj.deleteModel();

                mCachedFiles.remove(info.position);

                notifyListChanged();
                return true;
            }
            default:
                // Unknown items are passed on so their owner can handle them.
                return super.onContextItemSelected(item);
        }
    }

    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * Creates a database service over the shared CoreModel and fills the list with models whose
     * state is Uploading.
     */
    private void loadLists() {
        CoreModel cm = CoreModel.getInstance();
        BinaryDatabaseService db = new BinaryDatabaseService(cm);

        mCachedFiles = db.getModelsWithState(BinaryFileModel.Status.Uploading);
    }

    /**
     * Formats transferred and total size in MB; 1,572,864 of 3,145,728 bytes gives "1.50 von 3.00
     * MB" in the default locale.
     */
    private void updateRow(BinaryFileModel fileModel, ViewHolder holder) {
        holder.summary.setText(String.format("%.2f von %.2f MB",  fileModel.getTransferedBytes() / (1024.0f * 1024.0f), fileModel.getFileSize() / (1024.0f * 1024.0f)));
    }

    private void notifyListChanged() {
        ((ArrayAdapter)mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Updates the transferred byte count on the model, and touches the view only if the row is on
     * screen, avoiding a full adapter refresh for every progress tick.
     */
    private final BroadcastReceiver mUploadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra("id", -1);
            long down = intent.getLongExtra("down", 0);
            // The percentage is later truncated by the int cast, so 42.9 shows as 42.
            float percentage = intent.getFloatExtra("percentage", 0);

            BinaryFileModel item = null;
            int position = 0;

            // Linear search by id; after the loop, position holds the index of the match, or the
            // list size when there is none.
            for (position = 0; position < mCachedFiles.size(); position++) {
                BinaryFileModel candidate = mCachedFiles.get(position);

                if(candidate.getId() == id) {
                    item = candidate;
                    break;
                }
            }

            if(item != null) {
                item.setTransferedBytes(down);

                int firstListItemPosition = mListView.getFirstVisiblePosition();
                int lastListItemPosition = mListView.getLastVisiblePosition();

                if ((position >= firstListItemPosition) && (position <= lastListItemPosition)) {

                    // Only visible rows have child views, so the child index is offset by the
                    // first visible position; with first visible 5 and item 7, the child is index
                    // 2.
                    View downView = mListView.getChildAt(position - firstListItemPosition);

                    ViewHolder holder = (ViewHolder) downView.getTag();

                    ProgressBar progress = holder.progressBar;
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress((int) percentage);

                    UploadFilesFragment.this.updateRow(item, holder);
                }
            }
        }
    };

    /**
     * Adds a newly started upload unless its id is already listed, so repeated start broadcasts do
     * not duplicate rows. Unlike the finish receiver, it does not check the status.
     */
    private final BroadcastReceiver mUploadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", -1);

            for (int i = 0; i < mCachedFiles.size(); i++) {
                if(mCachedFiles.get(i).getId() == id) {
                    return;
                }
            }

            CoreModel cm = CoreModel.getInstance();
            BinaryDatabaseService db = new BinaryDatabaseService(cm);

            BinaryFileModel fileModel = db.loadBinaryFileModelByRowId(id);
            mCachedFiles.add(fileModel);

            notifyListChanged();
        }
    };

    /**
     * Ignores ids not in the list; otherwise it replaces the stored model at the same index with a
     * freshly loaded one.
     */
    private final BroadcastReceiver mUploadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", -1);

            BinaryFileModel item = null;
            int position = 0;

            for (position = 0; position < mCachedFiles.size(); position++) {
                BinaryFileModel candidate = mCachedFiles.get(position);

                if(candidate.getId() == id) {
                    item = candidate;
                    break;
                }
            }

            if (item == null) {
                return;
            }

            CoreModel cm = CoreModel.getInstance();
            BinaryDatabaseService db = new BinaryDatabaseService(cm);

            // replace the entry with the freshly loaded model
            mCachedFiles.remove(position);

            BinaryFileModel fileModel = db.loadBinaryFileModelByRowId(id);
            // Inserting at the same index keeps the row order, so the visible-range check below
            // still refers to this row.
            mCachedFiles.add(position, fileModel);

            // Only a file that reached Cached gets its visible row updated; other outcomes keep
            // the reloaded model but leave the row as it was.
            if (fileModel.getStatus() != BinaryFileModel.Status.Cached) {
                return;
            }

            int firstListItemPosition = mListView.getFirstVisiblePosition();
            int lastListItemPosition = mListView.getLastVisiblePosition();

            if ((position >= firstListItemPosition) && (position <= lastListItemPosition)) {

                View downView = mListView.getChildAt(position - firstListItemPosition);

                ViewHolder holder = (ViewHolder) downView.getTag();

                ProgressBar progress = holder.progressBar;
                // Hides the bar and refreshes the size text so the finished row no longer shows
                // transfer progress.
                progress.setVisibility(View.GONE);

                UploadFilesFragment.this.updateRow(fileModel, holder);
            }

        }
    };

    /**
     * Binds rows through a ViewHolder stored as the view's tag; the progress receivers rely on
     * that tag to reach a row's widgets.
     */
    private class FileViewAdapter extends ArrayAdapter<BinaryFileModel> {

        private final int mTextViewResourceId;

        public FileViewAdapter(Context context, int textViewResourceId, List<BinaryFileModel> objects) {
            super(context, textViewResourceId, objects);
            mTextViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            View view = null;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi = LayoutInflater.from(DashfaceApplication.getInstance());
                view = vi.inflate(mTextViewResourceId, null);

                // Inflation, the minimum height and the view lookups happen only for new rows;
                // recycled rows reuse the holder from their tag.
                view.findViewById(R.id.row).setMinimumHeight(Util.dipToPx(getContext(), 50));

                view.setTag(holder);

                holder.title = (TextView) view.findViewById(android.R.id.title);
                holder.summary = (TextView) view.findViewById(android.R.id.summary);
                holder.icon = (ImageView) view.findViewById(android.R.id.icon1);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);

            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            BinaryFileModel item = getItem(position);
            holder.title.setText(item.getFileName());

            // Progress bar state is rebuilt on every bind as well, so recycled rows do not keep
            // another item's bar.
            if (item.getStatus() == BinaryFileModel.Status.Cached) {
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                // Progress is computed from bytes so a freshly bound row is correct without a
                // broadcast. For example, 512 of 2048 bytes gives 25, and a size of 0 yields 0
                // instead of dividing by zero.
                holder.progressBar.setProgress(item.getFileSize() > 0 ? (int) (item.getTransferedBytes() * 100.0f / item.getFileSize()) : 0);
            }
            item.loadThumbnailIcon(holder.icon);

            UploadFilesFragment.this.updateRow(item, holder);

            return view;
        }
    }

    /**
     * Holds a row's looked-up widgets so binding and the receivers can reach them without repeated
     * findViewById calls.
     */
    private class ViewHolder {
        public TextView title;
        public TextView summary;
        public ImageView icon;
        public ProgressBar progressBar;
    }
}
