/*
 * Shows a checkable list from which the user picks values for a delegate fragment, either from
 * configured field options or from search results. loadItems chooses the source: when the meta
 * view has a data template field, it builds rows from that field's options, or from the child
 * options of mParentMetaFieldOption, and marks the instance as an APT selection; otherwise it
 * starts a search unless preventNewSearch was set. searchComplete expands semicolon-joined values
 * for non-APT results, drops items the delegate already holds and restores earlier selections.
 * Options that have child options show a disclosure indicator; tapping one opens a nested
 * SelectListViewFragment with the same settings and delegate. save hands the selections to the
 * delegate and then returns either one step or to the delegate's back stack entry.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaFieldOption;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.views.rows.DetailRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectListViewFragment extends ListMetaViewFragment {

    private boolean mMultiSelect;
    private String mParentName;
    /**
     * Null for the top-level list; a nested fragment gets the tapped option here and lists that
     * option's child options instead of the field's options.
     */
    private MetaFieldOption mParentMetaFieldOption;
    private boolean mSelectionRequired;
    /**
     * Only consulted by loadItems when the view has no data template field.
     */
    private boolean mPreventNewSearch;
    private Button mSaveButton;
    private Fragment mDelegate;
    private List<MetaObjectModel> mSelectedRows;
    /**
     * Only ever set to true, in loadItems; it then skips value expansion in searchComplete and is
     * passed to the delegate on both the filtering and the save calls.
     */
    private boolean mIsAPTSelection;

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.mMultiSelect = multiSelect;
    }

    private String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        this.mParentName = parentName;
    }

    public MetaFieldOption getParentMetaFieldOption() {
        return mParentMetaFieldOption;
    }

    /**
     * Private, and only called on a newly created nested instance in selectRow.
     */
    private void setParentMetaFieldOption(MetaFieldOption parentMetaFieldOption) {
        this.mParentMetaFieldOption = parentMetaFieldOption;
    }

    private boolean isSelectionRequired() {
        return mSelectionRequired;
    }

    public void setSelectionRequired(boolean selectionRequired) {
        this.mSelectionRequired = selectionRequired;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate must be registered on the application before creation; a nested fragment
        // gets it because selectRow re-registers it first.
        this.mDelegate = mApplication.getDelegate();
        this.mSelectedRows = new ArrayList<MetaObjectModel>();
    }

    @Override
    public void onResume() {
        // Because the buttons are wired here and not in onCreateView, returning from a nested list
        // re-evaluates the Save state; getView() must be non-null at this point.
        super.onResume();
        // Display the Save button
        getView().findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.button2).setOnClickListener(mButtonClickHandler);
        this.mSaveButton = (Button)getView().findViewById(android.R.id.button3);
        this.mSaveButton.setOnClickListener(mButtonClickHandler);
        this.mSaveButton.setEnabled(!mSelectionRequired || !mSelectedRows.isEmpty());
    }

    /**
     * Lists the options of the APT field as rows if the view has one,
     * otherwise starts a search unless new searches are prevented.
     */
    @Override
    protected void loadItems() {
        // A non-null field from the subview lookup is what switches this fragment into option-list
        // mode.
        DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey().get(this.mMetaViewModel.getMetaObjectId());
        DataTemplateFieldModel dtf = this.mMetaViewModel.findDataTemplateFieldInSubview(dataTemplate);
        if (dtf != null) {
            this.mIsAPTSelection = true;
            Map<String, MetaFieldOption> metaOptions = null;
            if (this.mParentMetaFieldOption == null) {
                metaOptions = dtf.getMetaFieldOptions();
            }
            else {
                metaOptions = this.mParentMetaFieldOption.getChildOptions();
            }

            Collection<MetaFieldOption> configuredValues = metaOptions.values();
            // The capacity comes from the top-level option count even when child options are
            // listed; it only sizes the list.
            List<MetaObjectModel> newModelList = new ArrayList<>(dtf.getMetaFieldOptions().size());
            List<MetaFieldOption> mfoList = new ArrayList<>(configuredValues);
            // Sorted by display value. Options with a null display value sort first.
            Collections.sort(mfoList, (o1, o2) -> o1.getValue() == null ? (o2.getValue() == null ? 0 : -1)
                    : (o2.getValue() == null ? 1 : o1.getValue().compareTo(o2.getValue())));
            // The blank item needs to be added first.
            for (MetaFieldOption mfo : mfoList) {
                if (!mfo.getIsReadonly() && mfo.getKey().length() == 0) {
                    MetaObjectModel model = new MetaObjectModel();
                    model.setTag(mfo.getKey());
                    Map<String, String> fields = new HashMap<String, String>();
                    fields.put(dtf.getName(), mfo.getValue());
                    model.setFields(fields);
                    newModelList.add(model);
                }
            }

            for (MetaFieldOption mfo : mfoList) {
                if (!mfo.getIsReadonly() && mfo.getKey().length() > 0) {
                    MetaObjectModel model = new MetaObjectModel();
                    model.setTag(mfo.getKey());
                    Map<String, String> fields = new HashMap<String, String>();
                    fields.put(dtf.getName(), mfo.getValue());
                    model.setFields(fields);
                    newModelList.add(model);
                }
            }
            // The rows go through searchComplete with a total of 0; since mIsAPTSelection is
            // already true, they are filtered but not expanded.
            this.searchComplete(newModelList, 0);
            this.displaySearchResult(null, null);
        }
        else if (!this.mPreventNewSearch) {
            this.search();
        }
    }

    /**
     * Called when the search result has been received.
     *
     * @param searchResult the list of MetaObjectModels
     * @param totalElements count of total results being returned
     */
    @Override
    public void searchComplete(List<MetaObjectModel> searchResult, int totalElements) {
        // Map the result to new model prior to processing.
        List<MetaObjectModel> newModel = searchResult;
        // Only search results are expanded; option rows built by loadItems are already one row per
        // value.
        if (!mIsAPTSelection) {  // if the result is an APT, then don't map the result list.
            newModel = checkForListAPTValues(mMetaViewModel, searchResult);
        }
        // We need to filter the entries for already selected items.
        List<MetaObjectModel> filterList = new ArrayList<MetaObjectModel>(newModel.size());
        // When the delegate is not a MetaViewDetailViewFragment, filterList stays empty and no
        // rows are shown.
        if (mDelegate instanceof MetaViewDetailViewFragment) {
            for (MetaObjectModel mo : newModel) {
                if (((MetaViewDetailViewFragment) mDelegate).isAlreadyInList(mo, mParentName, this.mIsAPTSelection)) {
                    continue;
                } else {
                    // Reselect any rows that were previously selected.
                    if (((MetaViewDetailViewFragment) mDelegate).wasPreviouslySelected(mo, mParentName)) {
                        // Replaces any earlier entry the delegate reports as previously selected
                        // with this new result object, as in SearchSelectViewFragment.
                        mSelectedRows.removeIf(sel -> ((MetaViewDetailViewFragment) mDelegate).wasPreviouslySelected(sel, mParentName));
                        mSelectedRows.add(mo);
                    }
                }
                // Items the delegate does not already hold are kept, whether or not they were
                // restored as selected.
                filterList.add(mo);
            }
        }

        // Posted to the button's UI thread; mSaveButton is null until the first onResume.
        if (mSaveButton != null) mSaveButton.post(() -> mSaveButton.setEnabled(!mSelectionRequired || !mSelectedRows.isEmpty()));
        super.searchComplete(filterList, totalElements);
    }

    @Override
    protected void CustomizeRow(int pos, DetailRow row) {
        super.CustomizeRow(pos, row);

        // The checkmark is set first so that the disclosure check below can override it for
        // options with children.
        MetaObjectModel tVal = mSearchResults.get(pos);
        if (mSelectedRows.contains(tVal)) {
            row.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
        } else {
            row.setAccessoryType(UITableViewCellAccessoryType.NONE);
        }

        // See if the option has any sub-options and if so display Disclosure Indicator
        DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        DataTemplateFieldModel dtf = mMetaViewModel.findDataTemplateFieldInSubview(dataTemplate);
        if (dtf != null) {
            Map<String, MetaFieldOption> metaOptions = null;
            if (this.mParentMetaFieldOption == null) {
                metaOptions = dtf.getMetaFieldOptions();
            }
            else {
                metaOptions = this.mParentMetaFieldOption.getChildOptions();
            }
            // Option rows carry the option key as their tag, so this lookup finds the matching
            // option in the same map that loadItems used.
            MetaFieldOption mfo = metaOptions.get(tVal.getTag());
            if (mfo != null && mfo.getChildOptions().size() > 0) {
                row.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
            }
        }
    }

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

        if (!mMultiSelect) {
            // Membership is taken from mSelectedRows rather than from the row's accessory, which
            // may be a disclosure indicator.
            boolean wasChecked = mSelectedRows.contains(tVal);

            // Single select needs to deselect all selected rows before proceeding
            for (int i = 0; i < mResultLayout.getChildCount(); i++) {
                // Make sure we are not deselecting parent rows.
                if (row.getAccessoryType() != UITableViewCellAccessoryType.DISCLOSURE_INDICATOR) {
                    if (mResultLayout.getChildAt(i) instanceof DetailRow) {
                        if (((DetailRow) mResultLayout.getChildAt(i)).getAccessoryType() != UITableViewCellAccessoryType.DISCLOSURE_INDICATOR) {
                            ((DetailRow) mResultLayout.getChildAt(i)).setAccessoryType(UITableViewCellAccessoryType.NONE);
                        }
                    }
                }
            }
            mSelectedRows.clear();

            // Combined with the toggle below: if selection is not required, tapping the checked
            // row ends with nothing selected; if it is required, the list is emptied, the toggle
            // re-adds the row and it stays selected.
            if (!mSelectionRequired) {
                if (wasChecked) {
                    mSelectedRows.add(tVal);
                }
            }

        }

        // See if this is a disclosure indicator
        if (row.getAccessoryType() == UITableViewCellAccessoryType.DISCLOSURE_INDICATOR) {
            DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
            DataTemplateFieldModel dtf = mMetaViewModel.findDataTemplateFieldInSubview(dataTemplate);
            if (dtf != null) {
                // Only METAOPTION fields can be drilled into.
                if (dtf.getFieldType() == DataTemplateFieldModel.FieldType.METAOPTION) {
                    Map<String, MetaFieldOption> metaOptions = null;
                    if (this.mParentMetaFieldOption == null) {
                        metaOptions = dtf.getMetaFieldOptions();
                    } else {
                        metaOptions = this.mParentMetaFieldOption.getChildOptions();
                    }
                    MetaFieldOption mfo = metaOptions.get(tVal.getTag());
                    if (mfo != null && mfo.getChildOptions().size() > 0) {
                        // Re-registers the delegate so the nested fragment's onCreate picks up the
                        // same one.
                        mApplication.setDelegate(mDelegate);
                        SelectListViewFragment selectListViewFragment = new SelectListViewFragment();
                        selectListViewFragment.setMetaViewModel(this.mMetaViewModel);
                        selectListViewFragment.setSearchKey(this.mSearchKey);
                        selectListViewFragment.setMultiSelect(getMultiSelect());
                        selectListViewFragment.setParentMetaFieldOption(mfo);
                        selectListViewFragment.setSelectionRequired(isSelectionRequired());
                        selectListViewFragment.setParentName(getParentName());
                        // The nested list reuses this meta view, search key and selection
                        // settings, and it lists the children of mfo.
                        mMobileSales.getMasterActivityManager().replaceFragment(this, selectListViewFragment, true);
                    }
                }
            }
        } else {
            // Just a normal row that was selected, so add/remove from list.
            if (mSelectedRows.contains(tVal)) {
                row.setAccessoryType(UITableViewCellAccessoryType.NONE);
                mSelectedRows.remove(tVal);
            } else {
                row.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
                mSelectedRows.add(tVal);
            }
            // Auto-save happens only in single-select mode and only once a row is actually
            // selected.
            if (mSelectionRequired && mSelectedRows.size() == 0) {
                this.mSaveButton.setEnabled(false);
            } else {
                this.mSaveButton.setEnabled(true);
                if (!isMultiSelect() && mMetaViewModel.isSelectAutoSave() && mSelectedRows.size() > 0) {
                    save();
                }
            }
        }
    }

    private boolean getMultiSelect() {
        return mMultiSelect;
    }

    /**
     * The SelectList fragment needs to process the result before updating the adapter.
     * If the view has an APT field, the semicolon-delimited values of each result
     * are split and every value is added as its own row.
     *
     * @param metaViewModel MetaViewModel which configured this model
     * @param oldResult result model from search results
     * @return new model with expanded values, or the old result if there is no APT field
     */
    private List<MetaObjectModel> checkForListAPTValues(MetaViewModel metaViewModel, List<MetaObjectModel> oldResult) {
        // Uses the same field lookup as loadItems; without a field, the results pass through
        // unchanged.
        DataTemplateFieldModel dtf = metaViewModel.findDataTemplateFieldInSubview(mMobileSales.getDataTemplatesByKey().get(metaViewModel.getMetaObjectId()));
        if (dtf != null) {
            List<MetaObjectModel> newModel = new ArrayList<MetaObjectModel>(oldResult.size());
            for (MetaObjectModel mom : oldResult) {
                // Just grab the values of the key's to get the first, and only, column name.
                String key = mom.getFields().keySet().iterator().next();
                String value = mom.getFields().get(key);
                // An empty value produces no rows. For example, "A;B" yields two rows tagged "A"
                // and "B", each showing its option's display value, or the raw code when that
                // value is null.
                if (value.length() > 0) {
                    for (String v : value.split(";")) {
                        MetaObjectModel newmo = new MetaObjectModel();
                        newmo.setTag(v);
                        MetaFieldOption mfo = dtf.getMetaFieldOptions().get(v);
                        String fieldValue = mfo.getValue();
                        if (fieldValue == null) {
                            fieldValue = v;
                        }
                        Map<String, String> fields = new HashMap<String, String>();
                        fields.put(key, fieldValue);
                        newmo.setFields(fields);
                        newModel.add(newmo);
                    }
                }
            }
            return newModel;
        }
        return oldResult;
    }

    private void save() {
        ((MetaViewDetailViewFragment)mDelegate).completedWithSelections(this.mSelectedRows, this.mParentName, mIsAPTSelection, () -> {
            if (mSearchResults != null) {
                mSearchResults.removeAll(mSelectedRows);
            }
            // A top-level list goes back one step. A nested list pops every nested level at once;
            // with flags 0, popBackStack stops at the delegate's entry and keeps that entry.
            if (mParentMetaFieldOption == null) {
                getActivity().onBackPressed();
            } else {
                getFragmentManager().popBackStack(((DetailListMetaViewFragment) mDelegate).getBackStackEntryId(), 0);
            }
        });
    }

    /**
     * From a nested list this returns only to the parent list, without saving.
     */
    private void cancel() { getActivity().onBackPressed(); }

    /**
     * Button click handler to save the changes and go back to the MetaViewDetailViewFragment
     * or to not save changes and go back to the MetaViewDetailViewFragment.
     */
    private final View.OnClickListener mButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are compared by identity; any view other than the Save button is treated as
            // Cancel.
            if (v == mSaveButton) {
                save();
            }
            else { // Cancel button was selected
                cancel();
            }
        }
    };

    /**
     * Has an effect only if it is called before loadItems runs.
     */
    public void preventNewSearch(boolean preventNewSearch) {
        mPreventNewSearch = preventNewSearch;
    }
}
