/*
 * Builds an extended search screen from the meta view's "searchCriteria" plist entries, giving
 * each criterion a tab button and an input view, and shows only the selected criterion's input.
 * The buttons and views are created by a background task that hands each one to the UI thread.
 * Searching gathers every non-empty criterion value into a key/value map, adds the filter key and
 * preset map entries, and then runs an online search task, an offline dictionary search or a
 * lookup of cached offline results. mSearchCriteriaList, mSearchCriteriaViews and the children of
 * both layouts share one index per criterion. mCriteriaLock and mCriteriaLoaded let
 * invokeExtSearch wait until loading has finished.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.SearchFieldType;
import de.bralevel.dashface.enums.SearchType;
import de.bralevel.dashface.enums.UITableViewCellStyle;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.views.extsearch.SearchCriteria;
import de.bralevel.dashface.views.extsearch.SearchCriteriaBaseView;
import de.bralevel.dashface.views.extsearch.SearchCriteriaOption;
import de.bralevel.dashface.views.extsearch.SearchCriteriaSortOrderView;
import de.bralevel.dashface.views.extsearch.SearchCriteriaStringView;
import de.bralevel.dashface.views.extsearch.SearchCriteriaToggleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExtSearchMetaViewFragment extends SearchMetaViewFragment
{
	/**
	 * Input views, one per criterion, at the same index as in mSearchCriteriaList; they are kept
	 * across view recreation so entered values survive.
	 */
	private List<SearchCriteriaBaseView> mSearchCriteriaViews;
	/**
	 * Set by loadCriterias from the plist; loops use it rather than list sizes to tell whether
	 * loading is complete.
	 */
	private int mNumCriterias;
	/**
	 * Holds the criterion input views, inserted at their criterion index.
	 */
	private LinearLayout mSearchCriteriaViewLayout;
	/**
	 * Holds the tab buttons, one per criterion, in criterion order.
	 */
	private LinearLayout mSearchMetaViewLayout;
	private List<SearchCriteria> mSearchCriteriaList;
	private LoadCriteriaTask loadCriteriaTask;
	/**
	 * JSON of the last full search map, filter and presets included; offline result lookup and
	 * page counts use it as their key.
	 */
	private String mSearchCriteriaSaveString;
	/**
	 * Guards mCriteriaLoaded; onPostExecute notifies waiters on it.
	 */
	private final Object mCriteriaLock = new Object();
	private boolean mCriteriaLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ext_search_meta_view, container, false);

		// Without a meta view model the bare layout is returned with no criteria, listeners or
		// load task.
		if (mMetaViewModel == null)
			return view;

		mPage = 1;

		try
		{
			// Parsing errors, such as a plist value of the wrong type or an enum ordinal out of
			// range, are printed and the view is still built.
			loadCriterias(mMetaViewModel.getPlist());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		this.setDefaultCellStyle(UITableViewCellStyle.SUBTITLE);

		this.initParams();

		mResultLayout = (LinearLayout) view.findViewById(android.R.id.list);
		mSearchMetaViewLayout = (LinearLayout) view.findViewById(R.id.extSearchMetaViewLayout);
		mSearchCriteriaViewLayout = (LinearLayout) view.findViewById(R.id.searchCriteriaViewLayout);

		// The existing list is reused when the view is recreated, so getSearchCriteriaView can
		// re-attach the same input views.
		if (mSearchCriteriaViews == null)
			mSearchCriteriaViews = new ArrayList<SearchCriteriaBaseView>(mNumCriterias);

		ImageButton searchButton = (ImageButton) view.findViewById(android.R.id.button1);

		searchButton.setOnClickListener(mSearchHandler);
		mSearchButton = searchButton;

		// Buttons and views reach the layouts through onProgressUpdate, so both layouts must be
		// assigned before this call.
		loadCriteriaTask = new LoadCriteriaTask();
		loadCriteriaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inflater);

		DataTemplateModel templateModel = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
		
		if (templateModel != null)
			mNumResults = templateModel.getNumResults();

		// Falls back to 25 results per page when no template is found or the template gives 0.
		if (mNumResults == 0)
			mNumResults = 25;

		initViewHeader(view);

		this.fragmentView = view;

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// cancel(true) also interrupts the background thread; onResume restarts a cancelled load.
		if (loadCriteriaTask != null && loadCriteriaTask.getStatus() != AsyncTask.Status.FINISHED)
			loadCriteriaTask.cancel(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A load cancelled in onPause starts again with the same view.
		if (loadCriteriaTask != null && loadCriteriaTask.isCancelled() && mSearchMetaViewLayout != null)
		{
			// Removes the old tab buttons so the restarted task does not add a second set.
			mSearchMetaViewLayout.removeAllViews();
			loadCriteriaTask = new LoadCriteriaTask();
			loadCriteriaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LayoutInflater.from(getActivity()));
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (loadCriteriaTask != null && loadCriteriaTask.getStatus() != AsyncTask.Status.FINISHED)
			loadCriteriaTask.cancel(true);
	}

	@Override
	public void handleNfcResult(String result)
	{
		if (isVisible() == false)
			return;

		// Puts the scanned value into the first visible string criterion, which is the selected
		// tab if that tab is a text field; the search runs even if none matched.
		for (int i = 0; i < mNumCriterias; i++)
		{
			SearchCriteriaBaseView baseCriteria = mSearchCriteriaViews.get(i);

			if (baseCriteria instanceof SearchCriteriaStringView &&
					baseCriteria.getVisibility() == View.VISIBLE)
			{
				baseCriteria.setSearchValue(result);
				break;
			}
		}

		mApplication.hideSoftInput(mSearchCriteriaViewLayout);

		mPage = 1;
		search();
	}

	@Override
	protected void search()
	{
		mSelectedView = null;

		boolean hasCriteria = false;

		HashMap<String, String> search = new HashMap<String, String>();

		for (int i = 0; i < mSearchCriteriaViews.size(); i++)
		{
			SearchCriteriaBaseView view = mSearchCriteriaViews.get(i);

			String searchValue = view.getSearchValue();

			// Null and empty values are left out of the map.
			if (searchValue == null || searchValue.length() == 0)
				continue;

			search.put(view.getSearchKey(), searchValue);

			// A sort order alone does not count as a criterion, so deny-empty-search blocks a
			// search that has only a sort order set.
			if (!(view instanceof SearchCriteriaSortOrderView))
				hasCriteria = true;
		}

		if (mMetaViewModel.isDenyEmptySearch() && hasCriteria == false)
			return;

		// The script receives Base64 of the JSON of the user's own criteria only, before the
		// filter and preset entries are added.
		if (mMetaViewModel.hasScriptForKey("onSearch"))
		{
			JSONObject jsonObject = new JSONObject(search);

			mScriptingContainer.onSearch(Base64.encodeBytes(jsonObject.toString().getBytes()));
		}

		if (mFilterKey != null)
			search.put("filter", mFilterKey);

		// Preset entries fill only keys the user left empty, so a user-entered value always wins
		// over a preset with the same key.
		if (mSearchMap != null)
		{
			for (String key : mSearchMap.keySet())
				if (!search.containsKey(key))
					search.put(key, mSearchMap.get(key));
		}

		mSearchCriteriaSaveString = new JSONObject(search).toString();

		if (mParseCache != null)
			mParseCache.clear();

		// Online objects go to SearchTask; offline objects are searched by dictionary with this
		// fragment as callback; otherwise cached results are read by the save string and the page.
		if (mMobileSales.searchOnline(mMetaViewModel.getMetaObjectId()))
			new SearchTask(mMobileSales, getActivity(), search, mMetaViewModel.getMetaObjectId(), mMetaViewModel.getMetaViewId(), null, mPage).execute();
		else
		{
			DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());

			if (dataTemplate.isOfflineObject())
			{
				mMobileSales.performSearchWithDict(search, mMetaViewModel.getMetaObjectId(), mMetaViewModel.getMetaViewId(), mMetaViewModel.getLastSearchId(), mPage, this);
				return;
			}

			// Stays empty when no template field is marked as a key field.
			String keyField = "";

			for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values())
			{
				if (field.getIsKeyField())
				{
					keyField = field.getName();
					break;
				}
			}

			List<MetaObjectModel> searchResults = SearchResult.loadResults(mMetaViewModel.getMetaObjectId(), mMetaViewModel.getMetaViewId(), mSearchCriteriaSaveString, mPage, keyField);

			MetaViewModel metaViewModel = mMobileSales.getMetaViewsByKey().get(mMetaViewModel.getMetaViewId());

			// Results are shown only when the meta view is found in the registry; the page
			// counters are set on that registered model.
			if (metaViewModel != null)
			{
				int total = mMobileSales.getOfflineSearchPages(mSearchCriteriaSaveString, mMetaViewModel.getMetaObjectId(), mMetaViewModel.getMetaViewId());

				metaViewModel.setTotalSearchPages(total);
				metaViewModel.setCurrentSearchPage(mPage);

				displaySearchResult(searchResults, null);
			}
		}
	}

	private class LoadCriteriaTask extends AsyncTask<LayoutInflater, Object, Void>
	{
		@Override
		protected void onPreExecute()
		{
			synchronized (mCriteriaLock)
			{
				mCriteriaLoaded = false;
			}
			// Detaches views left from an earlier load so they can be added to the layout again.
			for (int i = 0; i < mSearchCriteriaViews.size(); i++)
			{
				SearchCriteriaBaseView view = mSearchCriteriaViews.get(i);

				View parent = (View) view.getParent();

				if (parent != null)
					((LinearLayout) parent).removeView(view);
			}
		}

		@Override
		protected Void doInBackground(LayoutInflater... params)
		{
			LayoutInflater inflater = params[0];

			for (int i = 0; i < mNumCriterias; i++)
			{
				// The button text falls back to "- i - " with a zero-based index, so the third
				// criterion without a small title shows "- 2 - ".
				Button button = (Button) inflater.inflate(R.layout.search_criteria_button, null);

				if (mSearchCriteriaList.get(i).getSmallTitle() == null || mSearchCriteriaList.get(i).getSmallTitle().length() == 0)
					button.setText(String.format("- %d - ", i));
				else
					button.setText(mSearchCriteriaList.get(i).getSmallTitle());

				// Zero width combined with the 1.0 weight given in onProgressUpdate gives every
				// tab button an equal share of the row.
				button.setWidth(0);
				// The tag holds the criterion object, which setSearchCriteriaView compares by
				// reference to pick the view to show.
				button.setTag(mSearchCriteriaList.get(i));
				button.setOnClickListener(mSearchCriteriaSwitchHandler);

				this.publishProgress(button, i);
			}

			return null;
		}

		/**
		 * Returns the view for a criterion index. A stored view that is still attached to a parent
		 * is replaced at the same index by a new one, keeping the indices aligned. With no stored
		 * view a new one is appended, which lands at index pos only while updates arrive in order
		 * 0, 1, 2 and so on.
		 */
		private SearchCriteriaBaseView getSearchCriteriaView(int pos)
		{
			if (mSearchCriteriaViews.size() > pos)
			{
				SearchCriteriaBaseView view = mSearchCriteriaViews.get(pos);

				if (view.getParent() != null)
				{
					view = SearchCriteriaBaseView.createSearchCriteriaView(getActivity(), mSearchCriteriaList.get(pos), mEnterListener, ExtSearchMetaViewFragment.this);
					mSearchCriteriaViews.remove(pos);
					mSearchCriteriaViews.add(pos, view);
				}

				return view;
			}

			SearchCriteriaBaseView view = SearchCriteriaBaseView.createSearchCriteriaView(getActivity(), mSearchCriteriaList.get(pos), mEnterListener, ExtSearchMetaViewFragment.this);

			mSearchCriteriaViews.add(view);

			return view;
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			SearchCriteriaBaseView view = getSearchCriteriaView((Integer) values[1]);

			// Hidden until its tab is selected.
			view.setVisibility(View.GONE);

			try
			{
				mSearchMetaViewLayout.addView((View) values[0], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				// Inserting at the criterion index fails if earlier views are missing; any failure
				// shows a short toast and the view is skipped.
				mSearchCriteriaViewLayout.addView(view, (Integer) values[1]);
			}
			catch (Exception ex)
			{
				Toast.makeText(getActivity(), "BITTE NICHT SO SCHNELL!", Toast.LENGTH_SHORT).show();
			}

			// Returns early until every view exists; the final update then sets the bold styling
			// on all buttons.
			searchCriteriaChanged(null);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Clicking the first button selects the first criterion. AsyncTask does not call this
			// after cancel, so mCriteriaLoaded stays false until a restarted load completes.
			if (mSearchMetaViewLayout != null && mSearchMetaViewLayout.getChildCount() > 0)
				mSearchMetaViewLayout.getChildAt(0).performClick();

			synchronized (mCriteriaLock)
			{
				mCriteriaLoaded = true;
				mCriteriaLock.notifyAll();
			}
		}
	}

	private void loadCriterias(Map<String, Object> plist)
	{
		// Clears the previous parse; if the plist has no criteria the count stays 0.
		if (mSearchCriteriaList != null)
		{
			mSearchCriteriaList.clear();
			mNumCriterias = 0;
		}

		List<Map<String, Object>> criterias = (List<Map<String, Object>>) plist.get("searchCriteria");

		if (criterias == null)
			return;

		mNumCriterias = criterias.size();

		mSearchCriteriaList = new ArrayList<SearchCriteria>(mNumCriterias);

		for (int i = 0; i < mNumCriterias; i++)
		{
			Map<String, Object> searchCriteria = criterias.get(i);

			SearchCriteria criteria = new SearchCriteria();

			mSearchCriteriaList.add(i, criteria);

			Object fieldTypeObject = searchCriteria.get("FieldType");

			// FieldType and SearchType are enum ordinals, so a value of 2 selects the third
			// constant; an out-of-range value throws.
			if (fieldTypeObject != null)
				criteria.setFieldType(SearchFieldType.values()[((Number) fieldTypeObject).intValue()]);

			Object searchTypeObject = searchCriteria.get("SearchType");

			if (searchTypeObject != null)
				criteria.setSearchType(SearchType.values()[((Number) searchTypeObject).intValue()]);

			Object labelTitleObject = searchCriteria.get("LabelTitle");

			if (labelTitleObject != null)
				criteria.setLabelTitle((String) labelTitleObject);
			
			Object smallTitleObject = searchCriteria.get("SmallTitle");

			if (smallTitleObject != null)
				criteria.setSmallTitle((String) smallTitleObject);

			Object searchKeyObject = searchCriteria.get("SearchKey");

			if (searchKeyObject != null)
				criteria.setSearchKey((String) searchKeyObject);

			Object lowerBoundObject = searchCriteria.get("LowerBound");

			if (lowerBoundObject != null)
				criteria.setLowerBound(((Number) lowerBoundObject).doubleValue());

			Object upperBoundObject = searchCriteria.get("UpperBound");

			if (upperBoundObject != null)
				criteria.setUpperBound(((Number) upperBoundObject).doubleValue());

			// Only APT, KEY and SORT fields read options; all other fields keep zero options.
			criteria.setOptionCount(0);

			if (criteria.getFieldType() == SearchFieldType.APT ||
					criteria.getFieldType() == SearchFieldType.KEY ||
					criteria.getFieldType() == SearchFieldType.SORT)
			{
				List<Map<String, Object>> options = (List<Map<String, Object>>) searchCriteria.get("SearchCriteriaOptions");

				if (options != null)
				{
					criteria.setOptionCount(options.size());

					criteria.setOptions(new SearchCriteriaOption[criteria.getOptionCount()]);

					for (int x = 0; x < criteria.getOptionCount(); x++)
					{
						Map<String, Object> option = options.get(x);

						SearchCriteriaOption option1 = new SearchCriteriaOption();

						criteria.getOptions()[x] = option1;

						Object key = option.get("Key");

						if (key != null)
							option1.setOptionKey((String) key);

						Object value = option.get("Value");

						if (value != null)
							option1.setOptionValue((String) value);
					}

					// Sorts after every option has been filled in.
					criteria.sort();
				}
			}
		}
	}

	private void setSearchCriteriaView(View v)
	{
		// The pressed button is darkened by multiplying each colour channel by 0xAA; the others
		// are multiplied by white, which leaves them unchanged.
		for (int i = 0; i < mSearchMetaViewLayout.getChildCount(); i++)
		{
			if (mSearchMetaViewLayout.getChildAt(i) == v)
				mSearchMetaViewLayout.getChildAt(i).getBackground().setColorFilter(new LightingColorFilter(0xffAAAAAA, 0xff000000));
			else
				mSearchMetaViewLayout.getChildAt(i).getBackground().setColorFilter(new LightingColorFilter(0xffffffff, 0xff000000));
		}

		SearchCriteria search = (SearchCriteria) v.getTag();

		// Layout child i belongs to criterion i, so only the view whose criterion is the pressed
		// button's tag is shown; children not yet added are skipped.
		for (int i = 0; i < mNumCriterias; i++)
		{
			View view = mSearchCriteriaViewLayout.getChildAt(i);

			if (view == null)
				continue;

			view.setVisibility((mSearchCriteriaList.get(i) == search) ? View.VISIBLE : View.GONE);
		}
	}

	private final View.OnClickListener mSearchCriteriaSwitchHandler = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mApplication.hideSoftInput(mSearchCriteriaViewLayout);

			// Exceptions are swallowed so a failed tab switch does not crash the screen.
			try
			{
				setSearchCriteriaView(v);
			}
			catch (Exception ex)
			{
				// nothing
			}
		}
	};

	private final View.OnClickListener mSearchHandler = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mApplication.hideSoftInput(mSearchCriteriaViewLayout);

			mPage = 1;
			search();
		}
	};

	private final TextView.OnEditorActionListener mEnterListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Reacts to the IME search action or to an Enter or Search key event; any other action
			// returns false so the default handling applies.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)))
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchCriteriaViewLayout.getWindowToken(), 0);

				v.clearFocus();
			}
			else
				return false;

			mPage = 1;
			search();

			return true;
		}
	};

	@Override
	public void reachabilityChanged(final boolean reachable)
	{
		// Acts only while offline: the footer item is removed once the current page reaches the
		// offline page total, for example page 3 of 3.
		if (mMobileSales != null && !mMobileSales.isNetworkConnected() && mFooterListItem != null)
		{
			if (mFooterListItem.getParent() == mResultLayout)
			{
				int total = mMobileSales.getOfflineSearchPages(mSearchCriteriaSaveString, mMetaViewModel.getMetaObjectId(), mMetaViewModel.getMetaViewId());
				
				if (mMetaViewModel.getCurrentSearchPage() >= total)
					mResultLayout.removeView(mFooterListItem);
			}
		}
	}

	@Override
	public void invokeExtSearch(final Map<String, Object> searchDict)
	{
		mPage = 1;
		
		// Starts a new search on the model before any values are applied.
		mMetaViewModel.newSearch();

		// Fewer views than criteria means loading is still in progress; a helper thread waits for
		// the load, then posts this same call to the UI thread, where the views now exist. After
		// an interrupt it posts the call anyway.
		if (mNumCriterias > mSearchCriteriaViews.size())
		{
			// wait until all criteria views are loaded, then retry on the UI thread
			
			Thread thread = new Thread()
			{
				public void run()
				{
					try
					{
						// The thread waits on mCriteriaLock until onPostExecute marks the
						// criteria as loaded and calls notifyAll on it.
						synchronized (mCriteriaLock)
						{
							while (!mCriteriaLoaded)
								mCriteriaLock.wait();
						}

					}
					catch (InterruptedException e)
					{
					}

					DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							invokeExtSearch(searchDict);
						}
					});
				}

			};

			thread.start();
		}
		else
		{
			// Each entry is offered to every criterion, so all criteria sharing that key receive
			// the value and keys with no criterion are ignored.
			for (Map.Entry<String, Object> entry : searchDict.entrySet())
			{
				for (int i = 0; i < mNumCriterias; i++)
				{
					// search criteria list and view must have same index
					SearchCriteriaBaseView criteria = mSearchCriteriaViews.get(i);

					if (criteria.getSearchKey().equals(entry.getKey()))
						criteria.setSearchValue(entry.getValue());
				}
			}

			this.search();
		}
	}

	/**
	 * Updates button styling and the search button state after a criterion changes, or for all
	 * buttons when sender is null.
	 */
	public void searchCriteriaChanged(SearchCriteriaBaseView sender)
	{
		// criteria views are not all created yet
		if (mSearchCriteriaViews.size() < mNumCriterias)
			return;

		// Becomes true when any criterion holds a value: a toggle holding "TRUE" or any non-empty
		// text.
		boolean search = false;

		for (int i = 0; i < mNumCriterias; i++)
		{
			SearchCriteriaBaseView view = mSearchCriteriaViews.get(i);

			// With a sender, only that view's button is updated, but every view is checked for
			// the search flag.
			if (sender != null && view != sender)
			{
				if (view != null && view.getSearchValue() != null && (view instanceof SearchCriteriaToggleView ? view.getSearchValue().equals("TRUE") : view.getSearchValue().length() > 0))
					search = true;

				continue;
			}

			// The button at the same index as the criterion view; it is set bold italic while that
			// criterion has a value.
			View v = mSearchMetaViewLayout.getChildAt(i);

			if (v instanceof Button)
			{
				Button btn = (Button) v;

				Typeface typeface = btn.getTypeface();

				if (view instanceof SearchCriteriaToggleView)
				{
					if (view != null && view.getSearchValue() != null && view.getSearchValue().equals("TRUE"))
					{
						search = true;
						typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
					}
					else
						typeface = Typeface.DEFAULT;
				}
				else
				{
					if (view == null || view.getSearchValue() == null || view.getSearchValue().length() <= 0)
						typeface = Typeface.DEFAULT;
					else
					{
						search = true;
						typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
					}
				}

				btn.setTypeface(typeface);
			}
		}

		// With deny-empty-search the button is enabled only while some criterion has a value.
		if (mMetaViewModel.isDenyEmptySearch())
			mSearchButton.setEnabled(search);

		// Any change by the user resets the model to a new search.
		if (sender != null)
			mMetaViewModel.newSearch();

		// A barcode-filled text field triggers one immediate search; the flag is cleared first so
		// it does not fire again.
		if (sender != null && sender instanceof SearchCriteriaStringView && mMetaViewModel.isEnableBarcodeAutoSearch())
		{
			SearchCriteriaStringView stringCriteria = (SearchCriteriaStringView) sender;

			if (stringCriteria.isBarcodeSearch())
			{
				stringCriteria.setBarcodeSearch(false);
				search();
			}
		}
	}
}
