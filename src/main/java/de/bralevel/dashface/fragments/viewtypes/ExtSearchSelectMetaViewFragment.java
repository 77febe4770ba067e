/*
 * Lets the user pick one or more search results and hand them back to the delegate detail
 * fragment. searchComplete drops results the delegate already holds, carries over earlier
 * selections and, on the first page, moves selected rows to the top. selectRow toggles checkmarks
 * and keeps mSelectedRows in step, and CustomizeRow redraws checkmarks from that list. save passes
 * the list to the delegate with a callback that prunes the results and goes back. onCreate must
 * run before any search result or row tap arrives, because it creates the selection list and
 * fetches the delegate.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.views.rows.DetailRow;

import java.util.ArrayList;
import java.util.List;

public class ExtSearchSelectMetaViewFragment extends ExtSearchMetaViewFragment {

	private boolean mMultiSelect;
	private String mParentName;
	private boolean mSelectionRequired;
    /**
     * Current selection, shared by searchComplete, selectRow, CustomizeRow and save; it is created
     * in onCreate.
     */
    private List<MetaObjectModel> mSelectedRows;
	/**
	 * Cast to MetaViewDetailViewFragment at every use, so a delegate of another type raises
	 * ClassCastException.
	 */
	private Fragment mDelegate;	
	private Button mSaveButton;
	
	
	public boolean isMultiSelect() {
		return mMultiSelect;
	}
	public void setMultiSelect(boolean multiSelect) {
		this.mMultiSelect = multiSelect;
	}
	public String getParentName() {
		return mParentName;
	}
	public void setParentName(String name) {
		this.mParentName = name;
	}
	public boolean isSelectionRequired() {
		return mSelectionRequired;
	}
	public void setSelectionRequired(boolean selectionRequired) {
		this.mSelectionRequired = selectionRequired;
	}

	@Override
	public void searchComplete(List<MetaObjectModel> searchResults, int count) {
		
		// Removal is deferred to a second loop because removing from searchResults inside its own
		// for-each loop would throw ConcurrentModificationException.
		List<MetaObjectModel> toRemove = new ArrayList<MetaObjectModel>(searchResults.size());
		
		for (MetaObjectModel model : searchResults)
		{
			if (((MetaViewDetailViewFragment)mDelegate).isAlreadyInList(model, mParentName, false))
			{
				toRemove.add(model);
			}
			else if (((MetaViewDetailViewFragment)mDelegate).wasPreviouslySelected(model, mParentName))
			{
				// Drops every held row that the delegate reports as previously selected before
				// adding this result, so repeated searches don't pile up duplicates of that
				// selection.
				mSelectedRows.removeIf(sel -> ((MetaViewDetailViewFragment)mDelegate).wasPreviouslySelected(sel, mParentName));
				mSelectedRows.add(model);
			}
		}
		
		
		for (MetaObjectModel model : toRemove) 
		{
			searchResults.remove(model);
		}
		
		// On the first page, each selected row replaces its primary-key match and is inserted at
		// index 0, so the last selection ends up first. With selected [A,B] and results [x,B',y],
		// A gives [A,x,B',y]; B removes B' and gives [B,A,x,y].
		if (mMetaViewModel.getCurrentSearchPage() <= 1)
		{
			for(MetaObjectModel selModel : mSelectedRows)
			{
				MetaObjectModel removeModel = null;
				for (MetaObjectModel model : searchResults)
				{
					if (model.getPrimaryKey().equals(selModel.getPrimaryKey()))
					{
						removeModel = model;
						break;
					}
				}
				if (removeModel != null) searchResults.remove(removeModel);
				searchResults.add(0, selModel);
			}
		}
		// Offline searches call this off the UI thread, so the button is updated through post.
		if (mSaveButton != null) mSaveButton.post(() -> mSaveButton.setEnabled(!mSelectionRequired || !mSelectedRows.isEmpty()));
		super.searchComplete(searchResults, count);
	}
	
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		mDelegate = mApplication.getDelegate();
        mSelectedRows = new ArrayList<MetaObjectModel>();
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
		
		
		(view.findViewById(android.R.id.button2)).setOnClickListener(mButtonClickHandler);
		mSaveButton = (Button)view.findViewById(android.R.id.button3);
		mSaveButton.setOnClickListener(mButtonClickHandler);
		// Save stays disabled while a selection is required and nothing is selected; selectRow and
		// searchComplete apply the same rule later.
		mSaveButton.setEnabled(!mSelectionRequired || !mSelectedRows.isEmpty());
		return view;
	}
	
	@Override
	protected void selectRow(DetailRow v, int pos)
	{
		// Each row's tag holds its index into mSearchResults.
		final int row = ((Number)v.getTag()).intValue();
		final MetaObjectModel model = mSearchResults.get(row);
		if (model == null) return;
		if (mMultiSelect)
		{
			if (v.getAccessoryType() == UITableViewCellAccessoryType.CHECKMARK)
			{
		        v.setAccessoryType(UITableViewCellAccessoryType.NONE);
		        mSelectedRows.remove(model);
			}
			else
			{
		        v.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
		        mSelectedRows.add(model);
			}
		}
		else
		{
			// The prior state is read before all checkmarks are cleared, so tapping the already
			// checked row leaves nothing selected, and picking a new row may save at once when
			// auto-save is set.
			boolean rowWasChecked = v.getAccessoryType() == UITableViewCellAccessoryType.CHECKMARK;
			for (int i = 0; i < mResultLayout.getChildCount(); i++)
			{
				if (mResultLayout.getChildAt(i) instanceof DetailRow)
				{
		    		((DetailRow)mResultLayout.getChildAt(i)).setAccessoryType(UITableViewCellAccessoryType.NONE);
				}
			}
	        mSelectedRows.clear();
	        
	        if (!rowWasChecked) {
	        	v.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
		        mSelectedRows.add(model);
		        if (mMetaViewModel.isSelectAutoSave())
		        {
		        	save();
		        }
	        }
		}
		

    	// mSaveButton is assigned in onCreateView, so this relies on the view existing before any
    	// row tap.
    	if (mSelectionRequired && (mSelectedRows.size() == 0))
    	{
    		mSaveButton.setEnabled(false);
    	}
    	else
    	{
    		mSaveButton.setEnabled(true);
    	}	    				
	}
	
	@Override
	protected void CustomizeRow(int i, DetailRow row) {
		super.CustomizeRow(i, row);
		MetaObjectModel model = mSearchResults.get(i);
		// Uses MetaObjectModel equality, so rebuilt rows keep their checkmark as long as the same
		// objects stay in mSearchResults.
		if (mSelectedRows.contains(model))
		{
	        row.setAccessoryType(UITableViewCellAccessoryType.CHECKMARK);
		}
		else
		{
	        row.setAccessoryType(UITableViewCellAccessoryType.NONE);
		}
	}

	private void cancel()
	{
		getActivity().onBackPressed();
	}
	
	private void save()
	{
		((MetaViewDetailViewFragment)mDelegate).completedWithSelections(mSelectedRows, mParentName, false, () ->
		{
			// Removes the selected rows from the list of results.
			if (mSearchResults != null)
			{
				// Chosen rows leave the result list before navigating back.
				mSearchResults.removeAll(mSelectedRows);
			}
			getActivity().onBackPressed();
		});
	}

	// Listener
	final private View.OnClickListener mButtonClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View clickedView) {
			
			// Any other wired button, here button2, cancels.
			if (clickedView == mSaveButton)
			{
				save();
			}
			else
			{
				cancel();
			}
			
		}
	};
	
	
	
}
