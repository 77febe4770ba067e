/*
 * Shows the binary files that are in the Downloading state and keeps their rows current from local
 * broadcasts. loadLists fills mCachedFiles from the database in onCreate, and the adapter is built
 * over that same list, so any change to the list appears after notifyListChanged. Three receivers,
 * registered in onCreate and removed in onDestroy, find entries by the broadcast's id to add a
 * started file, advance progress or reload a finished one. Tapping a row opens a context menu
 * whose actions open, start, pause or delete a file; pause and delete send a cancel broadcast
 * carrying the file id.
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
import de.bralevel.dashface.features.binary.BinaryDownloadService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DownloadFilesFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; the receivers and the context menu handlers read rows through it.
     */
    private AbsListView mListView;
    private ListAdapter mAdapter;
    /**
     * Backing list of the adapter, so list indexes match adapter positions, which the receivers
     * and the delete action rely on.
     */
    private LinkedList<BinaryFileModel> mCachedFiles;

    /**
     * Progress update: stores the transferred byte count on the matching model and, only if its
     * row is on screen, writes the bar and summary straight into that row's views without
     * notifying the adapter. Off-screen rows pick up the new byte count the next time getView
     * draws them.
     */
    private final BroadcastReceiver mDownloadingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long currentId = intent.getLongExtra("id", -1);
            long downloadedBytes = intent.getLongExtra("down", 0);
            float downloadedPercentage = intent.getFloatExtra("percentage", 0);

            for (int i = 0; i < mCachedFiles.size(); ++i) {
                BinaryFileModel model = mCachedFiles.get(i);
                if (model.getId() == currentId) {
                    model.setTransferedBytes(downloadedBytes);

                    int first = mListView.getFirstVisiblePosition();
                    int last = mListView.getLastVisiblePosition();

                    if (i >= first && i <= last) {
                        // Children hold only the visible rows, so the list index is shifted by the
                        // first visible one: with first at 3, entry 5 is child 2.
                        View v = mListView.getChildAt(i - first);
                        ViewHolder holder = (ViewHolder) v.getTag();

                        ProgressBar progressBar = holder.progressBar;
                        progressBar.setVisibility(View.VISIBLE);
                        // The percentage is truncated, so 42.9 shows as 42.
                        progressBar.setProgress((int) downloadedPercentage);

                        updateRow(model, holder);
                    }
                    // Only the first matching entry is updated.
                    break;
                }
            }
        }
    };

    /**
     * Download start: ignores ids already listed; otherwise it loads the file model by row id from
     * the database, appends it and refreshes the list.
     */
    private final BroadcastReceiver mDownloadingStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long currentId = intent.getLongExtra("id", -1);

            for (int i = 0; i < mCachedFiles.size(); ++i) {
                BinaryFileModel model = mCachedFiles.get(i);
                if (model.getId() == currentId) {
                    return;
                }
            }

            BinaryDatabaseService db = new BinaryDatabaseService(CoreModel.getInstance());
            mCachedFiles.add(db.loadBinaryFileModelByRowId(currentId));
            notifyListChanged();
        }
    };

    /**
     * Download finish: swaps the entry for a fresh database copy at the same index so its status
     * is current.
     */
    private final BroadcastReceiver mDownloadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long currentId = intent.getLongExtra("id", -1);

            for (int i = 0; i < mCachedFiles.size(); ++i) {
                BinaryFileModel model = mCachedFiles.get(i);
                if (model.getId() == currentId) {
                    BinaryDatabaseService db = new BinaryDatabaseService(CoreModel.getInstance());
                    mCachedFiles.remove(i);
                    model = db.loadBinaryFileModelByRowId(currentId);
                    mCachedFiles.add(i, model);

                    // A file that didn't end up Cached keeps its row as drawn, with no adapter
                    // refresh.
                    if (model.getStatus() != BinaryFileModel.Status.Cached) {
                        return;
                    }

                    int first = mListView.getFirstVisiblePosition();
                    int last = mListView.getLastVisiblePosition();

                    // Visible cached rows lose their progress bar and get the final byte count;
                    // the entry stays in the list.
                    if (i >= first && i <= last) {
                        View v = mListView.getChildAt(i - first);
                        ViewHolder holder = (ViewHolder) v.getTag();

                        ProgressBar progressBar = holder.progressBar;
                        progressBar.setVisibility(View.GONE);

                        updateRow(model, holder);
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter is built, since the adapter wraps mCachedFiles.
        loadLists();

        mAdapter = new FileViewAdapter(getActivity(), R.layout.files_manager_row, mCachedFiles);

        // The receivers stay registered for the fragment's whole lifetime, from onCreate to
        // onDestroy, not just while its view exists.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDownloadingProgressReceiver,
                        new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_CHANGED"));

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDownloadingStartedReceiver,
                        new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_STARTED"));

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDownloadingFinishedReceiver,
                        new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_FINISHED"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mDownloadingProgressReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mDownloadingStartedReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mDownloadingFinishedReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloadfiles_list, container, false);

        // Set the adapter
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        // The empty view shows when the adapter has no rows; setEmptyText fills it.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                a.showContextMenuForChild(v);
            }
        });

        // Needed so that long presses and showContextMenuForChild reach onCreateContextMenu.
        registerForContextMenu(mListView);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Util.openFile(getActivity(), new File(mCachedFiles.get(position).getLocalPath()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes the adapter, which is backed by mCachedFiles.
        BinaryFileModel file = (BinaryFileModel) mListView.getItemAtPosition(info.position);

        menu.setHeaderTitle(file.getFileName());
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.file_manager_downloads_context, menu);

        // Open shows only for a cached file, pause only while a transfer is working, and download
        // when neither holds; delete keeps the visibility set in the menu resource.
        menu.findItem(R.id.open).setVisible(file.getStatus() == BinaryFileModel.Status.Cached);
        menu.findItem(R.id.pause).setVisible(file.getTransferStatus() == BinaryFileModel.TransferStatus.Working);
        menu.findItem(R.id.download).setVisible(file.getTransferStatus() != BinaryFileModel.TransferStatus.Working
                && file.getStatus() != BinaryFileModel.Status.Cached);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When the fragment isn't visible to the user, returning false leaves the selection to
        // other handlers.
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        BinaryFileModel file = (BinaryFileModel) mListView.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.id.download:
                BinaryDownloadService service = new BinaryDownloadService(getActivity(), file);
                service.load();
                break;

            case R.id.open:
                Util.openFile(getActivity(), new File(file.getLocalPath()));
                break;

            case R.id.pause: {
                // Pause only sends the cancel broadcast with the file id; the entry stays listed.
                Intent intent = new Intent("BinaryDownloadService.BINARY_DOWNLOAD_CANCEL");
                intent.putExtra("id", file.getId());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
            break;

            case R.id.delete: {
                // Delete cancels any transfer first, then removes the file, its model and the list
                // entry at the menu's position.
                Intent intent = new Intent("BinaryDownloadService.BINARY_DOWNLOAD_CANCEL");
                intent.putExtra("id", file.getId());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                file.deleteFile();
                file.deleteModel();
                mCachedFiles.remove(info.position);
                notifyListChanged();
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    public void setEmptyText(CharSequence emptyText) {
        // Works only after onCreateView, and sets the text only when the empty view is a TextView.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    private void updateRow(BinaryFileModel file, ViewHolder holder) {
        // Summary in MB with 1024*1024 bytes per MB: 5,242,880 of 10,485,760 bytes gives "5.00 von
        // 10.00 MB", and the decimal mark follows the default locale.
        holder.summary.setText(String.format("%.2f von %.2f MB",
                ((float)file.getTransferedBytes()) / (1024 * 1024),
                ((float)file.getFileSize()) / (1024 * 1024)));
    }

    private void loadLists() {
        BinaryDatabaseService db = new BinaryDatabaseService(CoreModel.getInstance());
        // Only files in the Downloading state are listed at start; files in other states are left
        // out.
        mCachedFiles = db.getModelsWithState(BinaryFileModel.Status.Downloading);
    }

    private void notifyListChanged() {
        ((ArrayAdapter)mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Holds the views of a single list row.
     *
     */
    private class ViewHolder {
        public TextView title;
        public TextView summary;
        public ImageView icon;
        public ProgressBar progressBar;
    }

    private class FileViewAdapter extends ArrayAdapter<BinaryFileModel> {

        /**
         * Layout inflated for each new row.
         */
        private final int mTextViewResourceId;

        public FileViewAdapter(Context context, int textViewResourceId, List<BinaryFileModel> items) {
            super(context, textViewResourceId, items);
            this.mTextViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;

            // New rows are inflated once and their views cached in the tag; recycled rows reuse
            // that cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                final LayoutInflater vi = LayoutInflater.from(DashfaceApplication.getInstance());
                convertView = vi.inflate(mTextViewResourceId, null);
                // Rows are at least 50 dp tall.
                convertView.findViewById(R.id.row).setMinimumHeight(Util.dipToPx(getContext(), 50));
                convertView.setTag(holder);

                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                holder.icon = (ImageView) convertView.findViewById(android.R.id.icon1);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarDownload);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BinaryFileModel file = getItem(position);
            holder.title.setText(file.getFileName());
            file.loadThumbnailIcon(holder.icon);

            // The bar shows only for files not yet cached that have received some bytes.
            holder.progressBar.setVisibility(file.getStatus() != BinaryFileModel.Status.Cached
                    && file.getTransferedBytes() > 0 ? View.VISIBLE : View.GONE);
            // Progress uses long math to avoid int overflow and guards against a zero size: with
            // max 100, 3,000,000 of 12,000,000 bytes gives 25.
            holder.progressBar.setProgress(file.getFileSize() > 0
                    ? (int) (file.getTransferedBytes() * (long) holder.progressBar.getMax() / file.getFileSize())
                    : 0);

            updateRow(file, holder);

            return convertView;
        }
    }
}
