/*
 * Lists search results for one meta view, with pull-to-refresh, and searches online or locally
 * depending on the object type. onCreateView resets paging and sets the page size. onCreate
 * schedules the first search 150 ms later, and onResume, swipe refresh and the search-again item
 * run it again. Results come back through displaySearchResult, which stops the spinner. When
 * mSearchKey is set, it replaces the inherited search map.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListMetaViewFragment extends SearchMetaViewFragment implements SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout swipeLayout;
	/**
	 * Package-private, unlike the other fields.
	 */
	String mSearchKey;
    private boolean initialSearched;

    public String getSearchKey() {
		return mSearchKey;
	}

    public Map<String, String> getSearchMap() {
        return mSearchMap;
    }
	
	public void setSearchKey(String searchKey) {
		this.mSearchKey = searchKey;
	}
	


	@Override
	public void displaySearchResult(List<MetaObjectModel> searchResultList, String status) {
        // Stops the refresh spinner whatever the search returned, and empties the parse cache
        // before the base class renders the list.
        swipeLayout.setRefreshing(false);
        if (mParseCache != null)
			mParseCache.clear();
		super.displaySearchResult(searchResultList, status);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("dashface", "onCreate: called to do initial creation of the fragment");

		Handler handler = new Handler();
        // Runs only if the fragment is visible by then; otherwise initialSearched stays false, so
        // onResume won't search either.
        handler.postDelayed(() -> {
            if(isVisible()) {
                loadItems();
                initialSearched = true;
            }
        }, 150);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.list_view, container, false);
		// Without a meta view model, the bare layout comes back with no swipe listener, result
		// layout or paging set up.
		if (mMetaViewModel == null) return view;

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
		mResultLayout = (LinearLayout)view.findViewById(android.R.id.list);

		mMetaViewModel.newSearch();
		mPage = 1;


		DataTemplateModel dataTemplateModel = mMobileSales.getDataTemplatesByKey().get(
				mMetaViewModel.getMetaObjectId());
		if (dataTemplateModel != null) {
			mNumResults = dataTemplateModel.getNumResults();
		}
		// Page size falls back to 25 when no template exists or the template reports zero.
		if (mNumResults == 0) {
			mNumResults = 25;
		}
		
		initViewHeader(view);
		fragmentView = view;
		return fragmentView;
    }

	@Override
	public void onStart() {
		super.onStart();
		Log.v("dashface", "onStart: makes the fragment visible to the user");
	}

	@Override
	public void onResume()
	{

        // Starts a fresh search from page 1 only after the first delayed search has run and while
        // backStackEntryId is -1.
        if(initialSearched && backStackEntryId == -1) {
            if (mParseCache != null)
                mParseCache.clear();
            mMetaViewModel.newSearch();
            mPage = 1;
            loadItems();
		}

		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Search again keeps the current page and last search id, unlike onRefresh, which resets
		// both.
		if (item.getItemId() == R.id.searchAgain)
		{
			loadItems();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == R.id.searchAgain)
		{
			loadItems();
			return true;
		}
		return super.onMenuItemClick(item);
	}

	void loadItems()
	{
		search();
	}

	
	@Override
	protected void search()
	{
		mSelectedView = null;
		Map<String, String> searchDict = null;
		
		// A search key becomes a single entry under the empty-string key and overrides mSearchMap
		// entirely; a missing map becomes an empty one, so the search never gets null.
		if (mSearchKey != null) 
		{ 
			searchDict = new HashMap<String, String>();
			searchDict.put("", mSearchKey);
		}
		else searchDict = mSearchMap;
		
		if (searchDict == null)
			searchDict = new HashMap<String, String>();

		// Online searches run in a SearchTask; local ones call back into this fragment directly.
		boolean searchLocally = !mMobileSales.searchOnline(mMetaViewModel.getMetaObjectId());
		if (!searchLocally)
		{
			SearchTask task = new SearchTask(mMobileSales, getActivity(), searchDict, mMetaViewModel.getMetaObjectId(),
					mMetaViewModel.getMetaViewId(), mMetaViewModel.getLastSearchId(), mPage);
			task.execute();
		}
		else
		{
			mMobileSales.performSearchWithDict(searchDict, mMetaViewModel.getMetaObjectId(),
					mMetaViewModel.getMetaViewId(), mMetaViewModel.getLastSearchId(), mPage, this);
		}
		
	}
	
	
	@Override
	public void reachabilityChanged(boolean connected)
	{
		// When the connection drops, the load-more footer is removed once the current page reaches
		// the pages held offline; with 3 offline pages it goes on page 3.
		if (!connected && mFooterListItem != null && mFooterListItem.getParent() == mResultLayout)
		{
			int offlinePages = mMobileSales.getOfflineSearchPages(mSearchKey, mMetaViewModel.getMetaObjectId(), mMetaViewModel.getMetaViewId());
			if (mMetaViewModel.getCurrentSearchPage() >= offlinePages)
			{
				mResultLayout.removeView(mFooterListItem);
			}
		}
	}

    @Override
    public void onRefresh() {
        if (mParseCache != null)
            mParseCache.clear();
        mMetaViewModel.newSearch();
        mPage = 1;
        loadItems();
    }
}
