/*
 * Base class and factory for search criterion views. createSearchCriteriaView picks a subclass
 * from the criterion's field type, then copies the criterion's search key and attaches the search
 * controller. Subclasses override getSearchValue and setSearchValue; the base returns null and
 * ignores input.
 */
package de.bralevel.dashface.views.extsearch;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.enums.SearchType;
import de.bralevel.dashface.fragments.viewtypes.ExtSearchMetaViewFragment;

public class SearchCriteriaBaseView extends LinearLayout {
	/**
	 * Package-private so subclass constructors can set it; the factory's fallback base view leaves
	 * it null.
	 */
	SearchCriteria mSearchCriteria;
	ExtSearchMetaViewFragment mSearchController;
	private String mSearchKey;
	
	/**
	 * Builds the layout on the application instance rather than a caller's context; subclasses
	 * reach it through their implicit super().
	 */
	SearchCriteriaBaseView() {
		super(DashfaceApplication.getInstance());
	}
	
	public static SearchCriteriaBaseView createSearchCriteriaView(final Context context, SearchCriteria searchCriteria, TextView.OnEditorActionListener enterListener, ExtSearchMetaViewFragment searchController) {
	
		SearchCriteriaBaseView view;
		// DATETIME and DATETIME_OFFSET share the date view; NUMERIC and STRING share the string
		// view and differ only in the last boolean argument.
		switch (searchCriteria.getFieldType()) {
		case BOOL:
			view = new SearchCriteriaToggleView(context, searchCriteria);
			break;
		case DATETIME:
		case DATETIME_OFFSET:
			view = new SearchCriteriaDateTimeView(context, searchCriteria);
			break;
			
		case KEY:
			view = new SearchCriteriaOptionView(context, searchCriteria);
			break;
		case NUMERIC:
			view = new SearchCriteriaStringView(context, searchCriteria, enterListener, searchController, true);
			break;
			
		case SORT:
			view = new SearchCriteriaSortOrderView(context, searchCriteria);
			break;

		case APT:
			view = new SearchCriteriaDropDownView(context, searchCriteria);
			// Allow multiple selection for SELECTED_MULTIPLE search types
			((SearchCriteriaDropDownView)view).setMultiSelect(searchCriteria.getSearchType() == SearchType.SELECTED_MULTIPLE);
			
			break;
			
		case STRING:
			view = new SearchCriteriaStringView(context, searchCriteria, enterListener, searchController, false);
			break;
			
		default:
			view = new SearchCriteriaBaseView();
			break;
		}
		
		// Assigned after construction, so both values are still null while subclass constructors
		// run.
		view.mSearchKey = searchCriteria.getSearchKey();
		view.setSearchController(searchController);
		
		return view;
	}
	
	public SearchCriteria getSearchCriteria() {
		return mSearchCriteria;
	}
	
	public String getSearchKey() {
		return mSearchKey;
	}
	
	public void setSearchKey(String searchKey) {
		mSearchKey = searchKey;
	}
	
	/**
	 * Private, so only the factory sets the controller.
	 */
	private void setSearchController(ExtSearchMetaViewFragment searchController) {
		mSearchController = searchController;
	}
		
	// Override for specific value strings
	public String getSearchValue() {
		// The date view returns "" for an empty criterion, while this base returns null.
		return null;
	}
	
	// Override for specific value types
	public void setSearchValue(Object object) {
	}

}
