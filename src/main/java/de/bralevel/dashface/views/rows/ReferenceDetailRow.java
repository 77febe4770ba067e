/*
 * Shows a table row that points to another object and lets the user search for it inline, by
 * typing or by scanning a barcode. init reads the row's settings from an attribute map.
 * onUIInflated wires the text field, the search button and the barcode button, and each of them
 * ends in executeInlineSearch, which hands the search text to the search delegate. setEditable and
 * setEditingStyle decide whether the row can be edited and whether the inline search bar shows,
 * using the scripting flag, the child list view id, the network state and the target template's
 * offline flag. objectHasChanged restores the original text when the referenced object is deleted.
 */
package de.bralevel.dashface.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.RowActionType;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.enums.UITableViewCellStyle;
import de.bralevel.dashface.interfaces.IMetaObjectChangeHandler;
import de.bralevel.dashface.interfaces.IReferenceSearchDelegate;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaObjectModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferenceDetailRow extends TextDetailRow implements IMetaObjectChangeHandler {

	private boolean showBarcodeButton;
	private String referenceObjectId;
	private String referenceField;
	private boolean hasRef;
	private boolean hasDetailView;
	private MetaObjectModel referencedObject;
	private String hiddenText;
	private String hiddenDetailText;
	private boolean hasMultipleResults;
	private String lastSearchString;
	private boolean useInlineSearch;
	private LinearLayout mSearchView;
	private ImageButton searchButton;
	private AutoCompleteTextView mTextView;
	private IReferenceSearchDelegate searchDelegate;
	/**
	 * When true, the editor's search action does nothing for blank or whitespace-only input, and
	 * setDenyEmptySearch also disables the search button.
	 */
	private boolean mDenyEmptySearch = false;
	private boolean mEditing = false;
	private List<String> dependingFields;
	private String searchRef;
	private String childDetailViewId;
	private String childListViewId;
	/**
	 * Set from outside through setScriptingAllowsEdit; when false, setEditable forces 0 and
	 * setEditingStyle treats the row as not editing.
	 */
	private boolean mScriptingAllowsEdit = true;
	
	public ReferenceDetailRow()
	{
		super();
	}
	
	public void setScriptingAllowsEdit(boolean allowed)
	{
		mScriptingAllowsEdit = allowed;
	}
	
	public String getHiddenText() {
		return hiddenText;
	}

	public void setHiddenText(String hiddenText) {
		this.hiddenText = hiddenText;
	}

	public String getHiddenDetailText() {
		return hiddenDetailText;
	}

	public void setHiddenDetailText(String hiddenDetailText) {
		this.hiddenDetailText = hiddenDetailText;
	}

	public String getSearchRef() {
		return searchRef;
	}

	public boolean isEditing() {
		return mEditing;
	}

	public void setSearchRef(String searchRef)
	{
		this.searchRef = searchRef;
	}

	public String getChildDetailViewId() {
		return childDetailViewId;
	}

	public void setChildDetailViewId(String childDetailViewId) {
		this.childDetailViewId = childDetailViewId;
	}

	public boolean hasRef() {
		return hasRef;
	}

	public void setHasRef(boolean hasRef) {
		this.hasRef = hasRef;
	}

	public boolean hasDetailView() {
		return hasDetailView;
	}

	public void setHasDetailView(boolean hasDetailView) {
		this.hasDetailView = hasDetailView;
	}

	public MetaObjectModel getReferencedObject() {
		return referencedObject;
	}

	public void setReferencedObject(MetaObjectModel referencedObject) {
		this.referencedObject = referencedObject;
	}

	public String getReferenceObjectId()
	{
		return referenceObjectId;
	}
	
	public String getReferenceField()
	{
		return referenceField;
	}
	
	public List<String> getDependingFields() {
		return dependingFields;
	}

	public void setDependingFields(List<String> _dependingFields) {
		this.dependingFields = _dependingFields;
	}

	@Override
	public void init(Map<String, ? extends Object> attributes)
	{
		// The reference object id is lowercased, and setEditingStyle uses it in that form as the
		// key into the core model's data templates.
		Object tmpVal = attributes.get("ReferenceObjectId");
		if(tmpVal != null){ this.referenceObjectId = ((String)tmpVal).toLowerCase(); }
		tmpVal = attributes.get("ReferenceField");
		if(tmpVal != null){ this.referenceField = (String)tmpVal; }
		tmpVal = attributes.get("text");
		if(tmpVal != null){ this.hiddenText = (String)tmpVal; }
		tmpVal = attributes.get("detailText");
		if(tmpVal != null){ this.hiddenDetailText = (String)tmpVal; }
		// The list is created on every init, even without the attribute, so hasDependingFields and
		// getAreAllDependingRowsSet find a list once init has run.
		dependingFields = new ArrayList<String>();
		tmpVal = attributes.get("dependsOnFields");
		if(tmpVal != null)
		{
			// Names are split on commas and trimmed, so "a, b" gives [a, b]; an empty attribute
			// string gives one empty name.
			String[] dependingFieldNames = ((String)tmpVal).split(",");
			for(String curFieldName : dependingFieldNames)
			{
				dependingFields.add(curFieldName.trim());
			}
		}
		tmpVal = attributes.get("useInlineSearch");
		// Numeric flag: only the value 1 turns it on, and any other number leaves it false.
		if(tmpVal != null) { this.useInlineSearch = (((Number)tmpVal).intValue() == 1); }
		tmpVal = attributes.get("showBarcodeButton");
		if(tmpVal != null) { this.showBarcodeButton = (((Number)tmpVal).intValue() == 1); }
		// This row's own attributes are stored before the parent's init runs, so they are already
		// set for whatever the parent does with them.
		super.init(attributes);
	}

	public boolean hasDependingFields()
	{
		return dependingFields.size() > 0;
	}
	
	/**
	 * For each depending field name, finds the first row in refDict whose reference field matches
	 * and ANDs in its hasRef. A name with no matching row does not make the result false, and a
	 * row without dependencies returns true. Example: depending on [a, b], with row a set and no
	 * row for b, gives true.
	 */
	public boolean getAreAllDependingRowsSet(Map<String, ReferenceDetailRow> refDict)
	{
		boolean areSet = true;
		for(String curDepField : getDependingFields())
		{
			for(String curKey : refDict.keySet())
			{
				ReferenceDetailRow curRefRow = refDict.get(curKey);
				if(curRefRow.getReferenceField().equals(curDepField))
				{
					areSet &= curRefRow.hasRef(); 
					break;
				}
			}
		}
		return areSet;
	}

    /**
     * Walks the search bar's view tree and makes each ImageView background transparent. SearchView
     * is tested before LinearLayout because it is a LinearLayout subclass, and both branches
     * recurse into their children; text views and other views are left as they are.
     */
    private void traverseView(View v, int childIndex) {
        if (v instanceof SearchView) {
            final SearchView sv = (SearchView)v;
            for (int i = 0; i < sv.getChildCount(); i++)
            	traverseView(sv.getChildAt(i), i);
        }
        else if (v instanceof LinearLayout) {
            final LinearLayout lv = (LinearLayout)v;
            for (int i = 0; i < lv.getChildCount(); i++)
            	traverseView(lv.getChildAt(i), i);
        }
        else if ((v instanceof EditText) || (v instanceof TextView))
        {
        	// text views keep their background
        }
        else if (v instanceof ImageView)
        {
        	v.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }
    }
	
	@Override
	public void setStyle(UITableViewCellStyle style)
	{
		super.setStyle(style);
		// After the parent applies the style, the search bar is looked up again, its image
		// backgrounds are cleared and it is kept from taking focus.
		mSearchView = (LinearLayout)this.findViewById(R.id.searchView1);
		traverseView(mSearchView, 0);
		mSearchView.setFocusable(false);
	}
	
	@Override
	protected void onUIInflated(View v)
	{
		super.onUIInflated(v);
		mSearchView = (LinearLayout)this.findViewById(R.id.searchView1);
		mTextView = (AutoCompleteTextView)this.findViewById(android.R.id.edit);
		if(mTextView != null)
		{
			mTextView.setOnEditorActionListener(new OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Triggers on the keyboard's search action or on a hardware Enter or Search
					// key. Returning true consumes the event, while returning false lets the field
					// handle other actions itself.
					if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                            event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))) {
						// With empty searches denied, blank input is consumed without searching.
						if(mDenyEmptySearch)
						{
							if(TextUtils.getTrimmedLength(mTextView.getText()) == 0){
								return true;
							}
						}
						executeInlineSearch();
						return true;
                    }
					return false;
				}
				
			});
		}
		searchButton = (ImageButton)this.findViewById(R.id.searchButton);
		if(searchButton != null) {
			searchButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					executeInlineSearch();
				}
			});
		}
		
		ImageButton barcodeButton = (ImageButton) this.findViewById(R.id.barcodeButton);
		if(barcodeButton != null)
		{
			barcodeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row registers itself as the root activity's barcode handler before the
					// scan starts, so the scan result comes back through handleBarcodeResult.
					DashfaceApplication.getInstance().getRootActivity().setBarcodeResultHandler(ReferenceDetailRow.this);
					IntentIntegrator integrator = new IntentIntegrator(DashfaceApplication.getInstance().getRootActivity());
					integrator.initiateScan();
				}
			});
			barcodeButton.setVisibility(showBarcodeButton ? View.VISIBLE : View.GONE);
		}

		if(mSearchView != null)
		{
			// Removes the bar's own background, clears its icon backgrounds and stops the
			// container itself from taking focus.
			mSearchView.setBackgroundResource(0);
			traverseView(mSearchView, 0);
			mSearchView.setFocusable(false);
			mSearchView.setFocusableInTouchMode(false);
		}
		
		if(hasRef && hasDetailView)
		{
			this.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
		}
		else
		{
			this.setAccessoryType(UITableViewCellAccessoryType.NONE);
		}
		
		// setRowAction recomputes the accessory from the editing state, so it overrides the
		// accessory set just above when mEditing is true.
		this.setRowAction(RowActionType.SETREF);
	}
	
	@Override
	public void setRowAction(RowActionType action)
	{
		super.setRowAction(action);
		if(this.mEditing)
		{
			// While editing, the disclosure indicator depends only on editability; otherwise it
			// needs both a set reference and a detail view.
			this.setAccessoryType((this.getEditable() == 1) ? UITableViewCellAccessoryType.DISCLOSURE_INDICATOR : UITableViewCellAccessoryType.NONE);
		}
		else
		{
			if(hasRef && hasDetailView)
			{
				this.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
			}
			else
			{
				this.setAccessoryType(UITableViewCellAccessoryType.NONE);
			}
		}
	}
	
	@Override
	public void setEditable(int value) {
		// Editing is forced off unless a child list view id was set beforehand and scripting
		// allows it, so setChildListViewId has to come before setEditable. An editable row gets a
		// transparent background.
		if((childListViewId == null) || !mScriptingAllowsEdit)
		{
			value = 0;
		}
		super.setEditable(value);
		if(value == 1)
		{
			this.setBackgroundColor(0);
		}
	}
	
	@Override
	public void setEditingStyle(boolean isEditing) {
		// A scripting veto turns an editing request into non-editing mode.
		boolean editingAllowed = isEditing & mScriptingAllowsEdit;
		mEditing = editingAllowed;
		super.setEditingStyle(editingAllowed);
		if(editingAllowed)
		{
			this.setEditingAccessoryType((this.getEditable() == 1) ? UITableViewCellAccessoryType.DISCLOSURE_INDICATOR : UITableViewCellAccessoryType.NONE);
			this.setAccessoryType((this.getEditable() == 1) ? UITableViewCellAccessoryType.DISCLOSURE_INDICATOR : UITableViewCellAccessoryType.NONE);
			CoreModel theModel = DashfaceApplication.getInstance().getCoreModel();
			boolean isOffline = false;
			// The target template's offline flag lets the inline search show without a network
			// connection; an id missing from the templates counts as not offline.
			if(referenceObjectId != null) {
				if(theModel.getDataTemplatesByKey().containsKey(referenceObjectId))
					isOffline = theModel.getDataTemplatesByKey().get(referenceObjectId).isOfflineObject();
			}
			// The search bar shows only when inline search is on, the bar exists, the network is
			// up or the target is offline, and the row is editable.
			if(useInlineSearch && mSearchView != null && (theModel.isNetworkConnected() || isOffline) && getEditable() == 1)
			{
				mSearchView.setVisibility(View.VISIBLE);
				mSearchView.setGravity(Gravity.RIGHT);
			} else {
				if(mSearchView != null)
				{
					mSearchView.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// editing was requested but scripting denies it: show the row greyed out
			if(isEditing) {
				// The grey tint is applied only when no background color is set, so an existing
				// color is kept.
				if(this.getBackgroundColor() == null) {
					this.setBackgroundColor(Color.argb(33, 209, 209, 209));
				}
				this.mTitleTextView.setEnabled(false);
				this.mSummaryTextView.setEnabled(false);
				this.mTitleTextView.setTextColor(Color.argb(255, 132, 132, 132));
				this.mSummaryTextView.setTextColor(Color.argb(255, 132, 132, 132));
			}
			if(hasRef && hasDetailView)
			{
				this.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
			}
			else
			{
				this.setAccessoryType(UITableViewCellAccessoryType.NONE);
			}
			// Outside editing, the summary text takes the place of the search bar.
			if(this.useInlineSearch && mSearchView != null)
			{
				mSummaryTextView.setVisibility(View.VISIBLE);
				mSearchView.setVisibility(View.GONE);
			}
		}
	}

	public boolean isUseInlineSearch() {
		return useInlineSearch;
	}

	public void setUseInlineSearch(boolean useInlineSearch) {
		this.useInlineSearch = useInlineSearch;
	}
	
	public boolean getHasMultipleResults() {
		return hasMultipleResults;
	}

	public void setHasMultipleResults(boolean hasMultipleResults) {
		this.hasMultipleResults = hasMultipleResults;
	}

	public String getLastSearchString() {
		return lastSearchString;
	}

	public void setLastSearchString(String lastSearchString) {
		this.lastSearchString = lastSearchString;
	}

	public IReferenceSearchDelegate getSearchDelegate() {
		return searchDelegate;
	}

	public void setSearchDelegate(IReferenceSearchDelegate searchDelegate) {
		this.searchDelegate = searchDelegate;
	}	

	@Override
	public void objectHasChanged(MetaObjectModel curObject) {
		// Only a deletion is handled: the row falls back to the text and detail text read in init
		// and drops its reference.
		if(curObject.getIsDeleted())
		{
			this.setText(getHiddenText());
			this.setDetailText(getHiddenDetailText());
			this.setHasRef(false);
			this.setReferencedObject(null);
		}
	}
	
	public void setDenyEmptySearch(boolean bValue){
		mDenyEmptySearch = bValue;
		searchButton.setEnabled(!bValue);
	}
	
	public void setChildListViewId(String metaViewId){
		childListViewId = metaViewId;
	}
	
	public void setSearchString(String searchString){
		if(mTextView != null) {
			mTextView.setText(searchString);
		}
	}
	
	@Override
	public void handleBarcodeResult(IntentResult result) {
		if(mTextView != null) {
			// The scanned contents are put into the search field and then searched as if they had
			// been typed.
			mTextView.setText(result.getContents());
		}
		executeInlineSearch();
	}

	private void executeInlineSearch()
	{
		// The delegate receives the current text before the field is cleared at the end; without a
		// delegate the search only hides the keyboard and empties the field.
		if(searchDelegate != null) {
			searchDelegate.searchRequested(mTextView.getText().toString(), this);
		}
        // The keyboard is hidden both through the input method manager and through the application
        // helper, and then the bar loses focus.
        InputMethodManager imm = (InputMethodManager) DashfaceApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		DashfaceApplication.getInstance().hideSoftInput(mSearchView);
        mSearchView.clearFocus();
		mTextView.setText("");
	}
}
