/*
 * Lets the user pick one or several search results and hands them to a delegate fragment when Save
 * is tapped. The delegate is read from the application in onCreate and cast to
 * MetaViewDetailViewFragment wherever it is used. Each incoming page of results is cleaned in
 * searchComplete: items the delegate already holds are removed, items it had selected before are
 * restored, and on the first page the current selections are pinned to the top. Taps in selectRow
 * toggle checkmarks and keep mSelectedRows and the Save button in step. save passes the selections
 * to the delegate, whose callback trims the results, drops the stored search result and navigates
 * back.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.views.rows.DetailRow;

import java.util.ArrayList;
import java.util.List;

public class SearchSelectViewFragment extends SearchMetaViewFragment {

    /**
     * When true, each tap toggles one row on its own; when false, a tap first clears every other
     * checkmark.
     */
    private boolean mMultiSelect;
    /**
     * Passed unchanged to every delegate call, so the delegate can tell which of its lists the
     * selections belong to.
     */
    private String mParentName;
    private boolean mSelectionRequired;
    private Button mSaveButton;
    private Fragment mDelegate;
    /**
     * Selected result objects; the same instances are inserted into the displayed results so that
     * contains() in CustomizeRow finds them.
     */
    private List<MetaObjectModel> mSelectedRows;
    /**
     * Read only in onCreateView, so setInitialSearchString must be called before the view is
     * created.
     */
    private String mInitialSearchString;

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.mMultiSelect = multiSelect;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        this.mParentName = parentName;
    }

    public boolean isSelectionRequired() {
        return mSelectionRequired;
    }

    public void setSelectionRequired(boolean selectionRequired) {
        this.mSelectionRequired = selectionRequired;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate must already be registered on the application when this fragment is
        // created, because it is read only here.
        this.mDelegate = mApplication.getDelegate();
        // Created here rather than at declaration time, but still before onCreateView and
        // searchComplete, both of which read it.
        this.mSelectedRows = new ArrayList<MetaObjectModel>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Display the Save button
        v.findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
        // button2 acts as Cancel and button3 as Save; both share one handler, which tells them
        // apart by comparing the view with mSaveButton.
        v.findViewById(android.R.id.button2).setOnClickListener(mButtonClickHandler);
        this.mSaveButton = (Button)v.findViewById(android.R.id.button3);
        this.mSaveButton.setOnClickListener(mButtonClickHandler);
        // For example, with selection required and nothing selected yet this gives false; when
        // selection is not required, Save is always enabled.
        this.mSaveButton.setEnabled(!mSelectionRequired || !mSelectedRows.isEmpty());

        // If we are passed a search string, use it.
        if (this.mInitialSearchString != null) {
            ((EditText)v.findViewById(android.R.id.edit)).setText(this.mInitialSearchString);
        }

        return v;
    }

    /**
     * Called when the search result has been received.
     * @param searchResult the list of MetaObjectModels
     * @param totalElements count of total results being returned
     */
    @Override
    public void searchComplete(List<MetaObjectModel> searchResult, int totalElements) {
        // We need to filter the entries for already selected items.
        List<MetaObjectModel> filterList = new ArrayList<MetaObjectModel>(searchResult.size());
        for (MetaObjectModel mo : searchResult) {
            // The third argument is false because this fragment never lists option values, unlike
            // SelectListViewFragment.
            if (((MetaViewDetailViewFragment)mDelegate).isAlreadyInList(mo, mParentName,false)) {
                filterList.add(mo);
            }
            else {
                // Reselect any rows that were previously selected.
                if (((MetaViewDetailViewFragment)mDelegate).wasPreviouslySelected(mo, mParentName)) {
                    // removeIf drops every row the delegate reports as previously selected,
                    // including ones added earlier in this loop, and then adds this fresh result
                    // object.
                    mSelectedRows.removeIf(sel -> ((MetaViewDetailViewFragment)mDelegate).wasPreviouslySelected(sel, mParentName));
                    mSelectedRows.add(mo);
                }
            }
        }

        // Don't show source items that are already selected.
        for (MetaObjectModel mom : filterList) {
            // Removal happens after the loop because removing from searchResult while iterating
            // over it would throw ConcurrentModificationException.
            searchResult.remove(mom);
        }

        // Make sure to include currently selected rows in view.
        // Need to check that this is page one of results
        if (this.mMetaViewModel.getCurrentSearchPage() < 2) {
            // Each selected row is inserted at index 0, so the order is reversed: selections [A,
            // B] end up as [B, A, ...].
            for (MetaObjectModel selRow : this.mSelectedRows) {
                MetaObjectModel foundRow = null;
                for (MetaObjectModel mo : searchResult) {
                    // Matching is by primary key because a new search returns new objects; the
                    // fresh copy is dropped and the selected instance is shown in its place.
                    if (mo.getPrimaryKey().equals(selRow.getPrimaryKey())) {
                        foundRow = mo;
                        break;
                    }
                }
                if (foundRow != null) {
                    searchResult.remove(foundRow);
                }
                searchResult.add(0, selRow);
            }
        }
        // post queues the update on the button's UI thread; mSaveButton is still null if results
        // arrive before onCreateView.
        if (mSaveButton != null) mSaveButton.post(() -> mSaveButton.setEnabled(!mSelectionRequired || !mSelectedRows.isEmpty()));

        super.searchComplete(searchResult, totalElements);
    }

    /**
     * Button click handler to save the changes and go back to the MetaViewDetailViewFragment
     * or to not save changes and go back to MetaViewDetailViewFragment.
     */
    private final View.OnClickListener mButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSaveButton) {
                save();
            }
            else { // Cancel button was selected
                cancel();
            }
        }
    };

    // We need to track the selections for MultiSelect and notify the MetaViewDetailViewFragment on save
    @Override
    protected void selectRow(DetailRow row, int position) {
        // The row tag holds the index into mSearchResults, which is used instead of the position
        // argument.
        int resultPosition = ((Number) row.getTag()).intValue();
        MetaObjectModel metaObject = this.mSearchResults.get(resultPosition);
        if (metaObject == null) {
            return;
        }
        MetaObjectModel tVal = metaObject;

        if (mMultiSelect) {
            if (row.getAccessoryType() == UITableViewCellAccessoryType.CHECKMARK) {
                row.setAccessoryType(UITableViewCellAccessoryType.NONE);
                mSelectedRows.remove(tVal);
            }
            else {
                row.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
                mSelectedRows.add(tVal);
            }
        }
        else {
            // Single select: tapping the row that is already checked leaves nothing selected;
            // tapping any other row selects only that one.
            boolean wasChecked = false;
            if (row.getAccessoryType() == UITableViewCellAccessoryType.CHECKMARK) {
                wasChecked = true;
            }

            // Single select needs to deselect all selected rows before proceeding
            for (int i = 0; i < mResultLayout.getChildCount(); i++) {
                 if (mResultLayout.getChildAt(i) instanceof DetailRow) {
                     ((DetailRow)mResultLayout.getChildAt(i)).setAccessoryType(UITableViewCellAccessoryType.NONE);
                 }
            }
            mSelectedRows.clear();

            if (!wasChecked) {
                row.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
                mSelectedRows.add(tVal);
                // With auto-save, one tap in single-select mode both selects the row and completes
                // the selection.
                if (mMetaViewModel.isSelectAutoSave()) {
                    save();
                }
            }
        }
        // Same enable rule as in onCreateView, applied directly because the click is handled on
        // the UI thread.
        if (mSelectionRequired && mSelectedRows.size() == 0) {
            this.mSaveButton.setEnabled(false);
        }
        else {
            this.mSaveButton.setEnabled(true);
        }
    }

    @Override
    protected void CustomizeRow(int pos, DetailRow row) {
        super.CustomizeRow(pos,row);
        // Positions with no matching result keep only the parent's customization.
        if (mSearchResults == null || mSearchResults.size() == 0 || mSearchResults.size() <= pos) {
            return;
        }
        MetaObjectModel tVal = mSearchResults.get(pos);
        if (mSelectedRows.contains(tVal)) {
            row.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
        }
        else {
            row.setAccessoryType(UITableViewCellAccessoryType.NONE);
        }
    }

    private void cancel() {
        getActivity().onBackPressed();
    }

    private void save() {
        ((MetaViewDetailViewFragment)mDelegate).completedWithSelections(this.mSelectedRows, this.mParentName, false, () -> {
            if (mSearchResults != null) {
                mSearchResults.removeAll(mSelectedRows);
            }
            // Drops the stored last search result for this meta view, so it is not reused on a
            // later visit.
            mMobileSales.removeLastSearchResult(mMetaViewModel.getMetaViewId());
            getActivity().onBackPressed();
        });
    }

    /**
     * Must be called before onCreateView to have any effect.
     */
    public void setInitialSearchString(String lastSearchString) {
        mInitialSearchString = lastSearchString;
    }
}
