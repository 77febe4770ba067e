/*
 * Describes one search criterion: field type, labels, search key, search type, numeric bounds and
 * an option array. The setters store values as given and the getters return them. sort() reorders
 * the option array in place by option value, ignoring case.
 */
package de.bralevel.dashface.views.extsearch;

import de.bralevel.dashface.enums.SearchFieldType;
import de.bralevel.dashface.enums.SearchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchCriteria {
	
	private SearchFieldType mFieldType;			
	private String mLabelTitle;
	private double mLowerBound;
	/**
	 * Set separately from mOptions; nothing here keeps it equal to mOptions.length.
	 */
	private int mOptionCount;					// Number of entries if this is an option view
	private SearchCriteriaOption[] mOptions;
	private String mSearchKey;					// Key for search view
	private SearchType mSearchType;
	private String mSmallTitle;
	private double mUpperBound;
	
	public SearchFieldType getFieldType() {
		return mFieldType;
	}
	
	public void setFieldType(SearchFieldType fieldType) {
		mFieldType = fieldType;
	}
	
	public String getLabelTitle() {
		return mLabelTitle;
	}
	
	public void setLabelTitle(String labelTitle) {
		mLabelTitle = labelTitle;
	}
	
	public double getLowerBound() {
		return mLowerBound;
	}
	
	public void setLowerBound(double lowerBound) {
		mLowerBound = lowerBound;
	}
	
	public int getOptionCount() {
		return mOptionCount;
	}
	
	public void setOptionCount(int optionCount) {
		mOptionCount = optionCount;
	}
	
	public SearchCriteriaOption[] getOptions() {
		return mOptions;
	}
	
	public void setOptions(SearchCriteriaOption[] options) {
		mOptions = options;
	}
	
	public String getSearchKey() {
		return mSearchKey;
	}
	
	public void setSearchKey(String searchKey) {
		mSearchKey = searchKey;
	}
	
	public SearchType getSearchType() {
		return mSearchType;
	}
	
	public void setSearchType(SearchType searchType) {
		mSearchType = searchType;
	}
	
	public String getSmallTitle() {
		return mSmallTitle;
	}
	
	public void setSmallTitle(String smallTitle) {
		mSmallTitle = smallTitle;
	}
	
	public double getUpperBound() {
		return mUpperBound;
	}
	
	public void setUpperBound(double upperBound) {
		mUpperBound = upperBound;
	}
	
	public void sort() {
		// Requires mOptions to be set. The array is copied into a new ArrayList, so the sort works
		// on that list rather than on the array.
		List<SearchCriteriaOption> list = new ArrayList<SearchCriteriaOption>(Arrays.asList(mOptions));
	
		Collections.sort(list, new Comparator<SearchCriteriaOption>() {
			
			@Override
	        public int compare(SearchCriteriaOption lhs, SearchCriteriaOption rhs) {
	            // Comparison ignores case, and Collections.sort is stable, so values equal up to
	            // case keep their order; "beta", "Alpha", "gamma" become "Alpha", "beta", "gamma".
	            return (lhs.getOptionValue()).compareToIgnoreCase(rhs.getOptionValue());
	        }
			
		});
		
		// The list has the same length as mOptions, so toArray writes the sorted order back into
		// that same array, and anyone holding it sees the new order.
		list.toArray(mOptions);
	}
}
