/*
 * Shows an aggregation as a list of rows, with a three-page pager below it for the selected row: a
 * chart, a line chart and a turnover table. When the fragment is first shown, update() asks the
 * aggregation to reload with this fragment as its delegate. The delegate callbacks append or
 * replace rows, and once the update completes the first row is selected. Selecting a row fills the
 * turnover list and hands the row's item to both web views, while tapping an ImageView pushes a
 * new fragment for the aggregation in its tag. If a search key is set, onStart first fetches the
 * root aggregation in the background, then clears the key and loads it.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.Aggregation;
import de.bralevel.dashface.interfaces.IAggregationDelegate;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.turnover.AggregationBase;
import de.bralevel.dashface.models.turnover.AggregationRoot;
import de.bralevel.dashface.models.turnover.TurnoverModel;
import de.bralevel.dashface.network.SyncAccountNetworkTask;
import de.bralevel.dashface.views.AggregationBaseWebView;
import de.bralevel.dashface.views.AggregationChartWebView;
import de.bralevel.dashface.views.AggregationLineWebView;
import de.bralevel.dashface.views.AggregationSectionHeaderView;
import de.bralevel.dashface.views.AggregationTableView;
import de.bralevel.dashface.views.rows.AggregationRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AggregationViewFragment extends Fragment implements IAggregationDelegate {

    /**
     * Set as soon as a reload starts, not when it finishes. While true, onResume rebuilds rows
     * from the items already held instead of reloading.
     */
    private boolean aggregationsLoaded = false;
    private CoreModel mSalesModel;
    private String mSearchKey;
    /**
     * Snapshot of the year settings taken in onCreate and compared again in onResume, so a change
     * made elsewhere triggers a reload.
     */
    private String mSettingsIdentifier;
    private Aggregation aggregation;
    private boolean isOfflineEnabled;

    private LinearLayout mResultLayout;
    private AggregationTableView turnoverTable;
    private AggregationChartWebView aggregationChartWebView;
    private AggregationBaseWebView aggregationLineWebView;

    private ViewPager viewPager;

    /**
     * List inside the pager's turnover table page, filled with one row per turnover index of the
     * selected item.
     */
    private LinearLayout turnoverListView;
    /**
     * Row currently highlighted. After the rows are rebuilt, onResume finds its replacement by the
     * same tag.
     */
    private View selectedRow;

    public void setAggregation(Aggregation aggregation) {
        this.aggregation = aggregation;
    }

    /**
     * Replaces this fragment in its own container (getId()) and adds the step to the back stack,
     * so Back returns here. The offline flag is copied because only a root aggregation sets it in
     * onCreateView.
     */
    private void pushViewFragmentForAggregation(Aggregation aggregation) {
        AggregationViewFragment fragment = new AggregationViewFragment();
        fragment.setAggregation(aggregation);
        fragment.setOfflineEnabled(isOfflineEnabled);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(getId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Looks the label up through getView(), so it only works once the view exists. onCreateView
     * uses the two-argument form instead.
     */
    private void setBannerText(String text) {
        TextView textView = (TextView) getView().findViewById(R.id.aggregationLabelUpdate);
        setBannerText(text, textView);
    }

    private void setBannerText(String text, TextView textView) {
        textView.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes. Fields such as aggregation and
        // aggregationsLoaded survive, while views are rebuilt in onCreateView and cleared in
        // onDestroyView.
        setRetainInstance(true);
        mSalesModel = DashfaceApplication.getInstance().getCoreModel();
        mSettingsIdentifier = generateSettingsIdentifier();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) DashfaceApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        View view = inflater.inflate(R.layout.aggregation_view, container, false);
        AggregationTableView tableView = (AggregationTableView) view.findViewById(R.id.aggregationTableView);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Table height is screen height minus status bar, graph height and a 62 dp offset. For
            // example, 1920 - 72 - (316 + 186) = 1346 px when 62 dp comes to 186 px.
            tableView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels
                    - getStatusBarHeight() - (getGraphHeight() + (int) Util.convertDpToPixel(62, getActivity()))));
        } else {
            tableView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels
                    - getStatusBarHeight() - (getGraphHeight() + (int) Util.convertDpToPixel(62, getActivity()))));
        }

        if (aggregation instanceof AggregationRoot) {
            AggregationRoot root = (AggregationRoot) aggregation;
            // Only a root aggregation decides offline mode; pushed child fragments keep the flag
            // copied from their parent.
            isOfflineEnabled = root.isOfflineAggregate();
            // getView() is still null inside onCreateView, so the label is passed from the freshly
            // inflated view.
            setBannerText(root.getLastUpdate(), (TextView) view.findViewById(R.id.aggregationLabelUpdate));
        }
        mResultLayout = (LinearLayout) view.findViewById(android.R.id.list);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Building the adapter also creates the chart, line and table views and assigns them to
        // the fragment's fields. Those fields are therefore non-null only after this line.
        MyPagerAdapter viewPagerAdapter = new MyPagerAdapter(getActivity());
        viewPager.setAdapter(viewPagerAdapter);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        titleIndicator.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        DashfaceApplication.DisplayMode mode;
        // Portrait maps to PHONE layout and any other orientation to TABLET; rows and headers
        // re-lay out their subviews for that mode.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mode = DashfaceApplication.DisplayMode.PHONE;
        } else {
            mode = DashfaceApplication.DisplayMode.TABLET;
        }
        // The main row list and the turnover list are re-laid out separately, each with its own
        // header if present.
        rePositionViews(getView(), mResultLayout, mode);
        rePositionViews(turnoverTable, turnoverListView, mode);

        configTableHeights();
    }

    private void configTableHeights() {
        // Skipped when the fragment is hidden or has no view, which can happen when the delayed
        // call from onResume fires late.
        if (isVisible() && getView() != null) {
            Configuration configuration = getResources().getConfiguration();
            AggregationTableView tableView = (AggregationTableView) getView().findViewById(R.id.aggregationTableView);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) DashfaceApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait takes a further 150 px off the same formula used in onCreateView;
                // landscape uses that formula unchanged.
                tableView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        displayMetrics.heightPixels - 150 - getStatusBarHeight() - (getGraphHeight() + (int) Util.convertDpToPixel(62, getActivity()))));
            } else {
                tableView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        displayMetrics.heightPixels - getStatusBarHeight() - (getGraphHeight() + (int) Util.convertDpToPixel(62, getActivity()))));
            }
        }
    }

    private String generateSettingsIdentifier() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance());
        // Joins three preference strings with underscores; missing keys default to "0", giving
        // "0_0_0" when none are set.
        return String.format("%s_%s_%s", prefs.getString("leftYear", "0"), prefs.getString("rightYear", "0"), prefs.getString("beginFiscalYear", "0"));
    }

    private int getGraphHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) DashfaceApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // One third of the screen width, slightly less: a 1080 px wide screen gives (int)(1080 /
        // 3.41) = 316 px.
        return (int) (displayMetrics.widthPixels / 3.41);
    }

    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        // The top of the window's visible display frame is the space taken above it, used here as
        // the status bar height.
        return rectangle.top;
    }

    private void rePositionViews(View rootView, View listViewLayout, DashfaceApplication.DisplayMode displayMode) {
        // rootView may be the whole fragment view or the turnover table; either may or may not
        // contain the header.
        View headerView = rootView.findViewById(R.id.aggregationTurnoverHeader);
        if (headerView != null) {
            AggregationSectionHeaderView headerSectionView = (AggregationSectionHeaderView) headerView;
            headerSectionView.layoutSubviews(displayMode);
        }

        ViewGroup listView = (ViewGroup) listViewLayout;
        // Only AggregationRow children are re-laid out; other child types are left as they are.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof AggregationRow) {
                AggregationRow row = (AggregationRow) child;
                row.layoutSubviews(displayMode);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeats on every start while the key is still set; the task clears the key once it has
        // loaded a root.
        if (mSearchKey != null) {
            new SyncAccountTask(mSalesModel, mSearchKey).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a pending search key, nothing loads here; the sync task started in onStart calls
        // update() itself.
        if (mSearchKey == null) {
            if (!aggregationsLoaded) {
                update();
            } else {
                // Rows are rebuilt in every branch, because onDestroyView emptied the list or the
                // settings have changed.
                mResultLayout.removeAllViews();
                String updatedIdentifier = generateSettingsIdentifier();
                if (!mSettingsIdentifier.equals(updatedIdentifier)) {
                    mSettingsIdentifier = updatedIdentifier;
                    View headerSectionView = getView().findViewById(R.id.aggregationTurnoverHeader);
                    if (headerSectionView != null) {
                        AggregationSectionHeaderView headerSectionTable = (AggregationSectionHeaderView) headerSectionView;
                        headerSectionTable.updateHeaderTexts();
                    }
                    // The turnover table in the pager carries its own header, which also shows the
                    // year texts.
                    headerSectionView = turnoverTable.findViewById(R.id.aggregationTurnoverHeader);
                    if (headerSectionView != null) {
                        AggregationSectionHeaderView headerSectionTable = (AggregationSectionHeaderView) headerSectionView;
                        headerSectionTable.updateHeaderTexts();
                    }
                    update();
                } else {
                    // Replays the already loaded items through the insert callback, so rows are
                    // built exactly as during a reload.
                    for (int i = 0; i < aggregation.items().size(); i ++) {
                        aggregationDidInsertItemAtIndex(aggregation,
                                aggregation.items().get(i), i);
                    }
                    if (selectedRow != null) {
                        // selectedRow points at a row from before the rebuild, so its tag is used
                        // to find the matching new row.
                        selectRow(mResultLayout.findViewWithTag(selectedRow.getTag()));
                    }
                }
            }
        }
        // Runs 250 ms later so the status bar height and visibility checked in configTableHeights
        // reflect the resumed window.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configTableHeights();
            }
        }, 250);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Rows are dropped with the view; because the instance is retained, onResume rebuilds them
        // from the aggregation.
        mResultLayout.removeAllViews();
        aggregationChartWebView = null;
        aggregationLineWebView = null;
        turnoverTable = null;
        viewPager = null;
        mResultLayout = null;
        turnoverListView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSalesModel = null;
        aggregation = null;
        aggregationChartWebView = null;
        aggregationLineWebView = null;
        turnoverTable = null;
        viewPager = null;
        mResultLayout = null;
        turnoverListView = null;
        selectedRow = null;
        System.gc();
    }

    private void update() {
        if (mSalesModel != null && aggregation != null && getActivity() != null) {
            // Without a network connection a reload is only attempted for offline aggregates.
            // Otherwise aggregationsLoaded stays false, so the next onResume tries again.
            if (mSalesModel.isNetworkConnected() || isOfflineEnabled) {
                aggregation.reloadWithDelegate(getActivity(), mSalesModel, this);
                aggregationsLoaded = true;
            }
        }
    }

    private Aggregation aggregationForRow() {
        // The first item stands for the first row; an empty or null item list yields null, and
        // then no row matches.
        List<Aggregation> items = aggregation.items();
        if (items != null && items.size() > 0) {
            return items.get(0);
        }
        return null;
    }

    private void selectFirstRow() {
        if (mResultLayout == null)
            return;

        // findViewWithTag matches by equals on the tag, so this finds a row only if its tag is
        // that item.
        View viewItem = mResultLayout.findViewWithTag(aggregationForRow());
        if (viewItem != null) {
            selectRow(viewItem);
        }
    }

    private void selectRow(View v) {
        // An ImageView click opens the aggregation in its tag in a new fragment, instead of
        // selecting a row here.
        if (v instanceof ImageView) {
            pushViewFragmentForAggregation((Aggregation) v.getTag());
        } else {
            // Cleared before the null check, so selecting null empties the turnover list but keeps
            // the previous highlight reference.
            turnoverListView.removeAllViews();

            if (selectedRow != null && v != selectedRow) {
                // Resource 0 removes the background, taking the highlight off the previously
                // selected row.
                selectedRow.setBackgroundResource(0);
                selectedRow.setSelected(false);
            }

            if (v == null) {
                return;
            }

            v.setBackgroundResource(R.drawable.aggregation_selected_background);

            AggregationSectionHeaderView titleTable = (AggregationSectionHeaderView) turnoverTable.findViewById(R.id.aggregationTurnoverHeader);

            titleTable.setTitleText(getString(R.string.aggregationTurnoverHeaderText));
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) DashfaceApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // The title size scales with density: 15 at density 1, 30 at density 2.
            titleTable.setTitleFontSize((int) (displayMetrics.density * 15));

            AggregationBase item = (AggregationBase) v.getTag();
            TurnoverModel turnoverModel = item.getTurnoverModel();
            // One row per index up to the longer of the two years, e.g. 12 current and 8 previous
            // values give 12 rows.
            int maxTurnovers = Math.max(turnoverModel.getValuesFromYear(turnoverModel.getCurrentYear()).size(),
                    turnoverModel.getValuesFromYear(turnoverModel.getPreviousYear()).size());
            for (int i = 0; i < maxTurnovers; i++) {
                AggregationRow turnoverRow = new AggregationRow();
                turnoverRow.customizeForTurnover(turnoverModel, i);
                turnoverListView.addView(turnoverRow);
            }

            // Recorded only after the turnover rows are built, so onResume can restore this
            // selection by tag.
            selectedRow = v;

            // Both charts show the newly selected item; these fields are set by the pager adapter
            // in onCreateView.
            aggregationChartWebView.setAggregation(item);
            aggregationLineWebView.setAggregation(item);
        }
    }

    private final View.OnClickListener mItemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectRow(v);
        }
    };

    private final View.OnClickListener mAccessoryItemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectRow(v);
        }
    };

    @Override
    public void didCompleteUpdateOfAggregation(Aggregation aggregation) {
        // Fired when a reload finishes and the rows exist, so the first item's row can be
        // highlighted.
        selectFirstRow();
    }

    @Override
    public void didRootUpdateOfAggregation(Aggregation aggregation) {
        if (aggregation instanceof AggregationRoot) {
            AggregationRoot root = (AggregationRoot) aggregation;
            // Refreshes the "last update" banner through getView() each time the root reports an
            // update.
            setBannerText(root.getLastUpdate());
        }
    }

    @Override
    public void aggregationDidInsertItemAtIndex(Aggregation aggregation, Aggregation item, int index) {
        // Items that arrive while the fragment has no view are dropped. The index is not used:
        // rows are always appended.
        if (mResultLayout == null) return;

        AggregationRow row = new AggregationRow();
        row.setOnClickListener(mItemClickHandler);
        row.getAccessoryView().setOnClickListener(mAccessoryItemClickHandler);
        row.customizeForAggregation((AggregationBase) item);

        mResultLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void aggregationDidUpdateItemAtIndex(Aggregation aggregation, Aggregation item, int index) {
        // Replaces the row at the index, or appends it when there is no row there yet.
        if (mResultLayout == null) return;

        AggregationRow row = new AggregationRow();
        row.setOnClickListener(mItemClickHandler);
        row.getAccessoryView().setOnClickListener(mAccessoryItemClickHandler);
        row.customizeForAggregation((AggregationBase) item);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Any index outside the current child range, including negative ones, falls through to an
        // append.
        if (index >= 0 && index < mResultLayout.getChildCount()) {
            mResultLayout.removeViewAt(index);
            mResultLayout.addView(row, index, params);
        } else {
            mResultLayout.addView(row, params);
        }
    }

    @Override
    public void aggregationDidRemoveItemAtIndex(Aggregation aggregation, Aggregation item, int index) {

    }

    /**
     * Set before the fragment starts to make onStart fetch the root aggregation by this reference.
     */
    public void setSearchKey(String searchKey) {
        mSearchKey = searchKey;
    }

    public boolean isOfflineEnabled() {
        return isOfflineEnabled;
    }

    private void setOfflineEnabled(boolean offlineEnabled) {
        isOfflineEnabled = offlineEnabled;
    }

    private class SyncAccountTask extends AsyncTask<Void, Integer, Object> {

        /**
         * Built once per task, loading by REFERENCE with the search key as its id.
         */
        private final SyncAccountNetworkTask mSyncAccountNetworkTask;

        public SyncAccountTask(CoreModel salesModel, String referenceId) {
            mSyncAccountNetworkTask = new SyncAccountNetworkTask(salesModel, SyncAccountNetworkTask.LoadType.REFERENCE, referenceId);
        }

        @Override
        protected Object doInBackground(Void... params) {
            mSyncAccountNetworkTask.start();
            return mSyncAccountNetworkTask.getResponse();
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            // A failed sync returns an Exception as its response and is dropped without changing
            // any state.
            if (response instanceof Exception) {
                return;
            }
            // Only the first root in the response is shown; an empty list leaves the search key
            // set, so the next onStart tries again.
            List<AggregationRoot> list = AggregationRoot.aggregationsFromObject((Map) response);
            if (list.size() > 0) {
                AggregationRoot aggregationRoot = list.get(0);
                setAggregation(aggregationRoot);
                // Clearing the key before update() lets onResume load normally from now on and
                // stops onStart from fetching again.
                mSearchKey = null;
                update();
            }
        }
    }

    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Pages are created once and kept here for the adapter's lifetime; the pager only attaches
         * and detaches them.
         */
        private final ArrayList<View> views = new ArrayList<>();

        public MyPagerAdapter(Context context) {
            super();

            // Page order is fixed: chart first, line chart second, turnover table third.
            aggregationChartWebView = new AggregationChartWebView(getActivity(), null);
            aggregationChartWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            views.add(aggregationChartWebView);

            aggregationLineWebView = new AggregationLineWebView(getActivity(), null);
            aggregationLineWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            views.add(aggregationLineWebView);

            turnoverTable = new AggregationTableView(getActivity());
            turnoverTable.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // turnoverListView is the table's inner list, so turnover rows land inside the third
            // page.
            turnoverListView = (LinearLayout) turnoverTable.findViewById(android.R.id.list);
            views.add(turnoverTable);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ViewPager viewPager = ((ViewPager) container);
            // Only detaches the view; it stays in the list so instantiateItem can attach the same
            // instance again.
            viewPager.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Returns the page view itself as the key, which is what isViewFromObject compares by
            // identity.
            View view = views.get(position);
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
            /*
             * This method is called when the pages in the pager is restored. If you're persisting
             * data in the pager, restore it here.
             */
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved for the pages; their content is rebuilt from the selected row
            // instead.
            return null; // Do nothing. Return null
            /*
             * This method is called when the pages in the pager are saved. If you're persisting
             * data in the pager, save it here.
             */

        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
