/*
 * Shows the files whose database status is Cached, opens one on tap, and deletes the checked ones
 * through a multi-choice action mode. mCachedFiles is loaded once in onCreate and is the list that
 * FileViewAdapter displays, so every change to it must be followed by notifyListChanged. Two local
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, add a file when a
 * download or upload finishes. The file is added only if it is not already listed and its reloaded
 * model is Cached.
 */
package de.bralevel.dashface.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.binary.BinaryDatabaseService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists the locally cached files and lets the user open or delete them.
 */
public class RecentFilesFragment extends Fragment implements AbsListView.OnItemClickListener {

    private AbsListView mListView;

    /**
     * Built in onCreate and attached to the list in onCreateView, so it outlives a recreated view.
     */
    private ListAdapter mAdapter;

    /**
     * Shared backing list of the adapter, since ArrayAdapter keeps the list it is given; receivers
     * and the delete action change this list in place.
     */
    private LinkedList<BinaryFileModel> mCachedFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must run before the adapter is built, because the adapter wraps whatever list loadLists
        // assigned.
        loadLists();

        mAdapter = new FileViewAdapter(getActivity(), R.layout.files_manager_row, mCachedFiles);

        // Registration is tied to the fragment's onCreate/onDestroy, not to its view, so the
        // receivers also fire while no view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadingFinishedReceiver, new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_FINISHED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadingFinishedReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_FINISHED"));
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadingFinishedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadingFinishedReceiver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recentfiles_list, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(this);

        // Drives the contextual action bar: the subtitle shows the checked count, and any action
        // item deletes every checked row.
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Kept so the subtitle can be refreshed after deletion; it is cleared again when the
            // mode ends.
            ActionMode activeMode;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                updateSubtitle(mode);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.menu_file_manager, menu);
                mode.setTitle("Menü");
                updateSubtitle(mode);
                activeMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                SparseBooleanArray checked = mListView.getCheckedItemPositions();

                ArrayList<Integer> positions = new ArrayList<Integer>();
                // SparseBooleanArray can hold positions that were unchecked with a false value, so
                // only true entries are collected.
                for(int i = 0; i < checked.size(); i++) {
                    if(checked.valueAt(i)) {
                        positions.add(checked.keyAt(i));
                    }
                }

                // remove from the end so the remaining positions stay valid
                Collections.sort(positions, Collections.reverseOrder());

                // The loop variable is an int, so remove(int) removes by index rather than by
                // object. For checked positions [1, 3], the reverse sort gives [3, 1], and index 1
                // still names the same file after index 3 is gone.
                for(int pos : positions) {
                    mCachedFiles.get(pos).deleteFile();
                    mCachedFiles.get(pos).deleteModel();
                    mCachedFiles.remove(pos);
                }

                notifyListChanged();

                // Clears the old checks so they do not point at rows that moved after the
                // removals.
                mListView.clearChoices();

                updateSubtitle(activeMode);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                activeMode = null;
            }

            private void updateSubtitle(ActionMode mode) {
                mode.setSubtitle("(" + mListView.getCheckedItemCount() + ")");
            }

        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolves the tapped row through the same list the adapter shows, so position maps
        // directly to a model.
        Util.openFile(getActivity(), new File(mCachedFiles.get(position).getLocalPath()));
    }

    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * Builds a fresh database service over the shared CoreModel and replaces mCachedFiles with the
     * models in state Cached.
     */
    private void loadLists() {
        CoreModel cm = CoreModel.getInstance();
        BinaryDatabaseService db = new BinaryDatabaseService(cm);

        mCachedFiles = db.getModelsWithState(BinaryFileModel.Status.Cached);
    }

    /**
     * Reaches the adapter through the list view, so it needs onCreateView to have run.
     */
    private void notifyListChanged() {
        ((ArrayAdapter)mListView.getAdapter()).notifyDataSetChanged();
    }

    private final BroadcastReceiver mDownloadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Skips ids that are already listed, so a repeated finish broadcast never duplicates a
            // row.
            long id = intent.getLongExtra("id", -1);

            for (int i = 0; i < mCachedFiles.size(); i++) {
                if(mCachedFiles.get(i).getId() == id) {
                    return;
                }
            }

            CoreModel cm = CoreModel.getInstance();
            BinaryDatabaseService db = new BinaryDatabaseService(cm);
            BinaryFileModel fileModel = db.loadBinaryFileModelByRowId(id);

            // Reloads the model from its row id and adds it only if the database now reports it as
            // Cached.
            if (fileModel.getStatus() == BinaryFileModel.Status.Cached) {
                mCachedFiles.add(fileModel);
            }

            notifyListChanged();
        }
    };

    /**
     * Same logic as the download receiver, triggered by a finished upload.
     */
    private final BroadcastReceiver mUploadingFinishedReceiver = new BroadcastReceiver() {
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

            if (fileModel.getStatus() == BinaryFileModel.Status.Cached) {
                mCachedFiles.add(fileModel);
            }

            notifyListChanged();
        }
    };

    /**
     * Binds each model to a row showing file name, size in MB and a thumbnail.
     */
    private class FileViewAdapter extends ArrayAdapter<BinaryFileModel> {

        private final int mTextViewResourceId;

        public FileViewAdapter(Context context, int textViewResourceId, List<BinaryFileModel> objects) {
            super(context, textViewResourceId, objects);
            mTextViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            if (convertView == null) {
                LayoutInflater vi;
                // A new row is inflated only when no recycled view is offered; the minimum height
                // and the theme's activated background are set once per inflated row. The
                // activated background lets checked rows appear highlighted in choice mode.
                vi = LayoutInflater.from(DashfaceApplication.getInstance());
                view = vi.inflate(mTextViewResourceId, null);
                view.findViewById(R.id.row).setMinimumHeight(Util.dipToPx(getContext(), 50));

                TypedValue outValue = new TypedValue();
                RecentFilesFragment.this.getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator,
                        outValue, true);
                view.setBackgroundResource(outValue.resourceId);

            } else {
                view = convertView;
            }

            BinaryFileModel obj = getItem(position);

            TextView t1 = (TextView) view.findViewById(android.R.id.title);
            t1.setText(obj.getFileName());

            TextView t2 = (TextView) view.findViewById(android.R.id.summary);
            // Bytes are divided by 1024², so 3,145,728 bytes show as "Größe: 3.00 MB"; the decimal
            // separator follows the default locale.
            t2.setText(String.format("Größe: %.2f MB", obj.getFileSize() / (1024.0f * 1024.0f)));

            ImageView img = (ImageView) view.findViewById(android.R.id.icon1);
            obj.loadThumbnailIcon(img);
            img.setVisibility(View.VISIBLE);


            return view;
        }
    }
}
