/*
 * A search screen for one meta view, which shows the results as a paged list of rows and opens the
 * detail of a row when it is tapped. A search can start from the keyboard, the search button, a
 * barcode, an NFC tag, a script or a reload. Each one goes through search(), which builds a
 * criteria map and then either runs a SearchTask against the network or hands this fragment to the
 * core model's offline search. searchComplete() replaces mSearchResults or appends a page to it,
 * and displaySearchResult() posts one row per result plus a "next page" footer into mResultLayout.
 * Rows are tagged with their index in mSearchResults; parsed definitions (mParseCache) and script
 * colours (mScriptingColorDict) are looked up by that index or by primary key. mMetaViewModel must
 * be set before onCreate, and onCreate must run before onCreateView, because onCreateView relies
 * on mMobileSales and the scripting container.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.readystatesoftware.viewbadger.BadgeView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.DashfaceApplication.DisplayMode;
import de.bralevel.dashface.FragmentBackstackRecord;
import de.bralevel.dashface.R;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.enums.UITableViewCellStyle;
import de.bralevel.dashface.features.barcode.BarcodeScanner;
import de.bralevel.dashface.features.batchSave.BatchSaveService;
import de.bralevel.dashface.features.closeView.CloseViewAction;
import de.bralevel.dashface.features.closeView.CloseViewManager;
import de.bralevel.dashface.features.location.LocationHelper;
import de.bralevel.dashface.fragments.TableViewFragment;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.KeycodeTextWatcher;
import de.bralevel.dashface.interfaces.IConnectionChangedReceiver;
import de.bralevel.dashface.interfaces.IFragmentManager;
import de.bralevel.dashface.interfaces.IMetaObjectChangeHandler;
import de.bralevel.dashface.interfaces.IMetaObjectSearchDelegate;
import de.bralevel.dashface.interfaces.INfcResultHandler;
import de.bralevel.dashface.interfaces.IReloadRequiredHandler;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateFieldModel.FieldType;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewActionModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.models.ServiceResult;
import de.bralevel.dashface.network.SearchNetworkTask;
import de.bralevel.dashface.scripting.IScriptingSearchViewCallbackListener;
import de.bralevel.dashface.scripting.ScriptingContainer;
import de.bralevel.dashface.views.UINavigationTabView;
import de.bralevel.dashface.views.rows.DetailRow;
import de.bralevel.dashface.views.rows.MultiColumnRow;
import de.bralevel.dashface.views.rows.TextDetailRow;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the location, connectivity, scripting, object-change, search-delegate, NFC, reload
 * and popup-menu callbacks, so the core model, the scripting container, the root activity and each
 * result model can call back into this fragment directly.
 */
public class SearchMetaViewFragment extends TableViewFragment implements LocationListener,
        IConnectionChangedReceiver, IScriptingSearchViewCallbackListener, IMetaObjectChangeHandler,
        IMetaObjectSearchDelegate, INfcResultHandler, IReloadRequiredHandler,
        PopupMenu.OnMenuItemClickListener {

    /**
     * First child view of this meta view whose type is not one of the six select variants, chosen
     * by findChildView; it is the view opened for new objects, and a null value removes every
     * create option.
     */
    private MetaViewModel mChildView;
    DashfaceApplication mApplication;
    /**
     * Page size taken from the data template; 0 or a missing template falls back to 25. It is used
     * for the footer's "show next" count.
     */
    int mNumResults;
    private MetaObjectModel mParentModel;
    private String mParentMetaObjectId;
    /**
     * One-based page number sent with the next request; it is reset to 1 for a new search and
     * incremented by the footer row.
     */
    int mPage;
    /**
     * Sent as the "filter" criterion, appended to the meta view id when restoring a cached result,
     * and written into foreign-key fields of newly created objects.
     */
    String mFilterKey;
    /**
     * Extra criteria merged into each request after the free text and filter, without overriding
     * those two keys.
     */
    Map<String, String> mSearchMap;
    /**
     * Text of the last search; search() compares it with the edit field to decide whether the
     * cache and the meta view's search state must be reset.
     */
    private String mSearch;
    /**
     * All loaded results across pages, in row order; a row's tag is its index into this list.
     */
    List<MetaObjectModel> mSearchResults;
    /**
     * Parsed row definitions keyed by result model; cleared when the search text changes or on
     * reload.
     */
    Map<MetaObjectModel, Map<String, Object>> mParseCache;
    /**
     * Created in onCreate only when the view has a script or a debugger is attached, so every
     * scripting call elsewhere checks it for null.
     */
    ScriptingContainer mScriptingContainer;
    /**
     * Row colours set by scripts, keyed by primary key; CustomizeRow reapplies them whenever rows
     * are rebuilt, and a completed search with scripts replaces the map.
     */
    private Map<String, Integer> mScriptingColorDict;
    private EditText mSearchEditText;
    private LinearLayout mSearchBar;
    /**
     * Total number of hits reported by the last search, used for the badge and for the footer's
     * remaining count.
     */
    private int mTotalElements;
    /**
     * Currently highlighted row; its Integer tag is the row's index in mSearchResults and is used
     * to restore the selection on resume.
     */
    View mSelectedView;
    /**
     * Set in onCreate and initParams when this view's or the child view's template allows creating
     * objects.
     */
    private boolean mInsertRow;
    View fragmentView;
    /**
     * "Show next" footer row, kept so reachabilityChanged can remove it when offline pages run
     * out.
     */
    View mFooterListItem;
    private SearchTask mSearchTask;
    /**
     * Scroll offset saved before a row is opened or the next page is requested, and restored after
     * the list is redrawn; an empty search result resets it to 0.
     */
    private int mCurrentScrollY;
    CoreModel mMobileSales;
    ImageButton mSearchButton;

    /**
     * Guard against double taps on rows: selectRow clears it and restores it on every early exit,
     * and 300 ms after a load or a declined close.
     */
    protected boolean allowClick = true;

    /**
     * Set by scripts through setCanCreateObject; false hides the create action whatever the
     * template allows.
     */
    boolean localCanCreateObject = true;

    /**
     * Cancels Tasks and requests on onBackPressed
     */
    public void onBackPressed() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and onCancelled
        // stops the network request and closes the progress dialog.
        if (mSearchTask != null
                && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchTask.cancel(true);
        }
    }

    public void setFilterKey(String key) {
        mFilterKey = key;
    }

    public void setSearchMap(Map<String, String> searchMap) {
        this.mSearchMap = searchMap;
    }

    private MetaObjectModel getParentModel() {
        return mParentModel;
    }

    public void setParentModel(MetaObjectModel mParentModel) {
        this.mParentModel = mParentModel;
    }

    private String getParentMetaObjectId() {
        return mParentMetaObjectId;
    }

    public void setParentMetaObjectId(String parentMetaObjectId) {
        mParentMetaObjectId = parentMetaObjectId;
    }

    /**
     * Selects the next / previous element in the result list and loads it
     * @param next whether the next or previous entry should be selected
     */
    public void selectElement(boolean next) {
        // Nothing to step through without results.
        if (mSearchResults == null || mSearchResults.size() == 0) {
            return;
        }
        // With no tagged selection the start is -1, so "next" picks index 0. For example, tag 3
        // gives 4 for next and 2 for previous; from index 0, previous gives -1 and is rejected
        // below.
        int currentPosition = -1;
        if (mSelectedView != null && mSelectedView.getTag() instanceof Integer) {
            currentPosition = (Integer) mSelectedView.getTag();
        }
        int position = next ? currentPosition + 1 : currentPosition - 1;
        if (position >= mSearchResults.size() || position < 0) {
            return;
        }
        MetaObjectModel model = mSearchResults.get(position);
        if (model == null) {
            return;
        }
        // While hidden, only the stored index moves, so onResume can highlight the right row
        // later; when visible, the highlight moves to the new row.
        if (!this.isVisible() || position <= -1) {
            if (mSelectedView != null) {
                mSelectedView.setTag(position);
            }
        } else {
            if (mSelectedView != null) {
                mSelectedView.setSelected(false);
            }
            // Child index is shifted by one when a header row occupies child 0; for example,
            // result 2 is child 3 with a header.
            mSelectedView = mResultLayout.getChildAt(mHasHeaderRow ? position + 1 : position);
            mSelectedView.setSelected(true);
        }
        // Registers this fragment as the application's delegate before opening the detail for the
        // chosen model.
        mApplication.setDelegate(this);
        CoreModel salesModel = mApplication.getCoreModel();
        IFragmentManager activityManager = salesModel.getMasterActivityManager();
        activityManager.loadActivity(mMetaViewModel, model, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a running online search when the fragment pauses, so no progress dialog or result
        // arrives for a screen that is no longer in front.
        if (mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a meta view model nothing can be shown, so the app's launch intent is started
        // with CLEAR_TOP and this activity is finished.
        if (mMetaViewModel == null) {
            Intent i = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().finish();
            return;
        }
        // mMobileSales must be set before findChildView, which returns early while it is null.
        DashfaceApplication application = DashfaceApplication.getInstance();
        mApplication = application;
        mMobileSales = application.getCoreModel();
        findChildView();
        getActivity().invalidateOptionsMenu();
        // Precedence groups this as (model present and has a script) or debugger connected, so a
        // debugger alone also creates the container.
        if (mMetaViewModel != null && mMetaViewModel.hasAtLeastOneScript() || android.os.Debug.isDebuggerConnected()) {
            mScriptingContainer = new ScriptingContainer(this);
            mScriptingColorDict = new HashMap<String, Integer>();
            try {
                // A script that fails to load is only printed; the container stays in place and
                // later hooks are still called on it.
                mScriptingContainer.loadSearchScripting(mMobileSales, mMetaViewModel.getMetaObjectId(), mMetaViewModel);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        DataTemplateModel template = mMobileSales.getDataTemplatesByKey().get(
                mMetaViewModel.getMetaObjectId());
        // A creatable template turns on the options menu for this fragment.
        if (template != null && template.getCanCreate()) {
            mInsertRow = true;
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onDestroy() {
        // While the root activity reports a tab switch, the scripting container and result models
        // are kept; otherwise the container is disposed and the models released before the
        // fragment is destroyed.
        if (!(DashfaceApplication.getInstance().getRootActivity() != null
                && DashfaceApplication.getInstance().getRootActivity().isTabSwitching())) {
            if (mScriptingContainer != null) {
                mScriptingContainer.Dispose();
            }
            MetaObjectModel.Destroy(mSearchResults);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view from an earlier call means the wiring below was already done for it, so
        // only the fragmentView field is refreshed.
        boolean isContentChange = mCachedView != null;
        View fragmentView = getFragmentView(inflater, R.layout.search_meta_view, container);
        if (mMetaViewModel == null) {
                return fragmentView;
        }
        // One-time setup: finds the widgets, attaches the handlers, sets the IME options, resets
        // the search state and reads the page size.
        if (!isContentChange) {
            setDefaultCellStyle(UITableViewCellStyle.SUBTITLE);
            mSearchBar = (LinearLayout) fragmentView
                    .findViewById(R.id.search_bar);
            // The search field uses android.R.id.edit; showAutoComplete later casts the same view
            // to AutoCompleteTextView.
            mSearchEditText = (EditText) mSearchBar.findViewById(android.R.id.edit);
            mResultLayout = (LinearLayout) fragmentView.findViewById(android.R.id.list);
            ImageButton searchButton = (ImageButton) mSearchBar
                    .findViewById(android.R.id.button1);
            searchButton.setOnClickListener(mSearchHandler);
            mSearchButton = searchButton;
            ImageButton barcodeButton = (ImageButton) mSearchBar
                    .findViewById(R.id.buttonBarcode);
            // The barcode button is removed from the layout when barcode search is off for this
            // view.
            if (mMetaViewModel.isEnableBarcodeSearch()) {
                barcodeButton.setOnClickListener(mBarcodeButtonHandler);
            } else {
                barcodeButton.setVisibility(View.GONE);
            }
            mSearchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Reacts to the IME search action or a hardware Enter or Search key. It hides
                    // the keyboard and starts at page 1, and returning true consumes the event so
                    // no newline is inserted.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                        mPage = 1;
                        search();
                        return true;
                    }
                    return false;
                }
            });
            // KeycodeTextWatcher supplies the keycode and isBackSpace fields read below.
            mSearchEditText.addTextChangedListener(new KeycodeTextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Only typing in a focused field counts; the handlers clear focus before
                    // setting text in code, so those changes do not reach the scripts.
                    if (mSearchEditText.hasFocus() == false) {
                        return;
                    }
                    // Scripts receive the full text, the typed character and the keycode. A
                    // backspace sends an empty character, and an unknown key sends an empty
                    // character with keycode -1.
                    if (mScriptingContainer != null && mMetaViewModel.hasScriptForKey("onKeyDown")) {
                        if (keycode != null) {
                            mScriptingContainer.onKeyDown(mSearchEditText.getText().toString(),
                                    isBackSpace ? "" : keycode.toString(), keycode);
                        } else {
                            mScriptingContainer.onKeyDown(mSearchEditText.getText().toString(),
                                    "", -1);
                        }
                    }
                    // With empty searches denied, the search button is enabled only while the
                    // field holds text.
                    if (mMetaViewModel.isDenyEmptySearch()) {
                        mSearchButton.setEnabled(!mSearchEditText.getText().toString().equals(""));
                    }
                }

            });
            // Shows a Search action key on the keyboard and keeps the IME from switching to its
            // fullscreen extract editor in landscape.
            int imeOptions = EditorInfo.IME_ACTION_SEARCH;
            imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            mSearchEditText.setImeOptions(imeOptions);
            mSearchEditText.setImeActionLabel(getText(R.string.search),
                    EditorInfo.IME_ACTION_SEARCH);
            if (mMetaViewModel.isDenyEmptySearch()) {
                mSearchButton.setEnabled(!mSearchEditText.getText().toString().equals(""));
            }
            // Resets the text to empty and the page to 1, and may enable inserting based on the
            // child view's template.
            initParams();
            DataTemplateModel template = mMobileSales.getDataTemplatesByKey().get(
                    mMetaViewModel.getMetaObjectId());
            // A template with 0 results per page, or no template, leads to the default below.
            if (template != null) {
                mNumResults = template.getNumResults();
            }
            if (mNumResults == 0) {
                mNumResults = 25;
            }
            // Kept for displaySearchResult, which looks up the scroll view in it to restore the
            // scroll offset.
            this.fragmentView = fragmentView;
            initViewHeader(fragmentView);
        } else {
            this.fragmentView = fragmentView;
        }
        return fragmentView;
    }

    /**
     * Resets the text to empty and the page to 1; also sets mInsertRow when the child view's
     * template can create objects.
     */
    void initParams() {
        mSearch = "";
        mPage = 1;
        if (mChildView != null) {
            DataTemplateModel childTemplate = mMobileSales.getDataTemplatesByKey().get(
                    mChildView.getMetaObjectId());
            if (childTemplate != null) {
                if (childTemplate.getCanCreate()) {
                    mInsertRow = true;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests one location when geolocation is enabled; a successful fix goes to
        // onLocationChanged, which stores it for SearchTask to send as coordinates.
        if (mMetaViewModel != null && mMetaViewModel.isUseGeoLocation()) {
            LocationHelper locationHelper = new LocationHelper();
            locationHelper.requestLocation((success, location) -> {
                if (success) {
                    onLocationChanged(location);
                }
            });

        }
        // Routes NFC results to this fragment; handleNfcResult ignores them while it is hidden.
        DashfaceApplication.getInstance()
                .getRootActivity()
                .setNfcResultHandler(this);
        getActivity().invalidateOptionsMenu();
        // A pending reload flag is consumed here, and the last search runs again from page 1
        // instead of showing the old list.
        if (mApplication.getReloadRequired()) {
            mApplication.setReloadRequired(false);
            reloadLastSearch();
        } else {
            // With no results in memory: demo mode with a network connection runs a fresh search
            // (except in ListMetaViewFragment). Otherwise the last cached result is restored; its
            // key is the meta view id, with the filter key appended when one is set, e.g. view
            // "V1" with filter "F" gives "V1F".
            if (mSearchResults == null || mSearchResults.size() == 0) {
                if (DashfaceApplication.getInstance().getIsDemoMode()
                        && !(this instanceof ListMetaViewFragment)
                        && mMobileSales.isNetworkConnected()) {
                    search();
                } else {
                    List<MetaObjectModel> searchResult = null;
                    if (mFilterKey != null && !mFilterKey.equals("")) {
                        searchResult = mMobileSales.getLastSearchResult(mMetaViewModel.getMetaViewId() + mFilterKey);
                    } else {
                        searchResult = mMobileSales.getLastSearchResult(mMetaViewModel.getMetaViewId());
                    }
                    if (searchResult != null) {
                        mSearchResults = searchResult;
                        mTotalElements = mMetaViewModel.getTotalSearchResults();
                    }
                }
            }
            // Refreshes the script's global property on each resume.
            if (mScriptingContainer != null) {
                mScriptingContainer.refreshGlobalProperty();
            }
            if (mMetaViewModel.hasScriptForKey("onViewIsShown")) {
                mScriptingContainer.onViewIsShown();
            }

            if (mSearchResults == null) {
                return;
            }

            // Passes the results through removeNotSavedObjects before they are rendered.
            removeNotSavedObjects(mSearchResults);

            // The saved index is converted to a child index here (plus one with a header) because
            // the highlight is applied to a layout child.
            int currentPosition = -1;
            if (mSelectedView != null && mSelectedView.getTag() instanceof Integer) {
                currentPosition = (Integer) mSelectedView.getTag();
                if (mHasHeaderRow) {
                    currentPosition++;
                }
            }
            // Redraws from mSearchResults; the rows themselves are added later through posted
            // runnables.
            displaySearchResult(null, null);
            if (currentPosition > -1) {
                int finalCurrentPosition = currentPosition;
                // Posted after displaySearchResult's own posts to the same view, so it runs once
                // the rows have been added and getChildAt can find the row.
                mResultLayout.post(() -> {
                    mSelectedView = mResultLayout.getChildAt(finalCurrentPosition);
                    if(mSelectedView != null) {
                        mSelectedView.setSelected(true);
                    }
                });
            }
        }
    }

    @Override
    protected ScriptingContainer getScriptingContainer() {
        return mScriptingContainer;
    }

    //region overflow menu
    @Override
    protected void showOverflowPopupMenu(View overflowButton) {
        // Same add_menu as the action bar; passing false lets prepareOptionsMenu show the add item
        // whenever creating is allowed.
        PopupMenu popupMenu = new PopupMenu(getActivity(), overflowButton);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.add_menu);

        prepareOptionsMenu(popupMenu.getMenu(), false);
        popupMenu.show();
    }

    /**
     * Everything starts hidden and is switched on case by case; searchAgain is set twice, and the
     * later call decides.
     */
    void prepareOptionsMenu(Menu menu, boolean addVisibleInOverflow) {
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.add);
        menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.searchAgain);
        if (this instanceof ListMetaViewFragment) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        // Add is shown only when creating is allowed and no other fragment's add item is already
        // visible in this menu.
        if (getShowCreateButton() && !addVisibleInOverflow) {
            menu.findItem(R.id.add).setVisible(true);
        }
        // searchAgain is shown only for a ListMetaViewFragment that uses geolocation.
        boolean visible = (this instanceof ListMetaViewFragment && mMetaViewModel.isUseGeoLocation());
        menu.findItem(R.id.searchAgain).setVisible(visible);
        // Any list action shows both the mark-all and execute-action items.
        if (!mMetaViewModel.getActions().isEmpty()) {
            menu.findItem(R.id.mark_all).setVisible(true);
            menu.findItem(R.id.execute_action).setVisible(true);
        }
    }

    /**
     * Only DetailRow children carry checkboxes; header and footer views are skipped.
     * onOptionsItemSelected calls this only with true.
     */
    void markAllRowsChecked(boolean selected) {
        for (int i = 0; i < mResultLayout.getChildCount(); i++) {
            View child = mResultLayout.getChildAt(i);
            if (child instanceof DetailRow) {
                ((DetailRow) child).setSelectionCheckboxChecked(selected);
            }
        }
    }

    /**
     * The choice index maps straight back into getActions, since names are listed in the same
     * order. Scripting actions run at once; other actions first ask for confirmation with their
     * help text.
     */
    void showMetaViewActionSelectionDialog() {
        final List<String> actionNames = new ArrayList<>();
        for (MetaViewActionModel action : mMetaViewModel.getActions()) {
            actionNames.add(action.getText());
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());
        builder.setTitle(R.string.execute_action);
        // -1 means no item is preselected; choosing one acts at once, and the dialog closes.
        builder.setSingleChoiceItems(actionNames.toArray(new String[actionNames.size()]), -1, (di, i) -> {
            final MetaViewActionModel action = mMetaViewModel.getActions().get(i);
            if (action.isActionTypeScripting()) {
                executeMetaViewAction(action);
            } else {
                reaskMetaViewSelectionDialog(action);
            }
            di.dismiss();
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    void reaskMetaViewSelectionDialog(MetaViewActionModel action) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());
        builder.setTitle(R.string.execute_action);
        builder.setMessage(String.format("%s:\n%s", action.getText(), action.getHelpText()));
        builder.setPositiveButton(android.R.string.ok, (di, i) -> {
                executeMetaViewAction(action);
                di.dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, (di, i) -> di.dismiss());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    void executeMetaViewAction(MetaViewActionModel action) {
        // Collects primary keys of checked rows in list order.
        final List<String> selectedModels = new ArrayList<>();
        int index = 0;
        // index counts only DetailRow children, so a header or footer does not shift the mapping.
        // With a header at child 0 and rows at children 1 to 3, the rows map to results 0 to 2.
        for (int i = 0; i < mResultLayout.getChildCount(); i++) {
            View child = mResultLayout.getChildAt(i);
            if (child instanceof DetailRow) {
                if (((DetailRow) child).isSelectionCheckboxChecked()) {
                    selectedModels.add(mSearchResults.get(index).getPrimaryKey());
                }
                index++;
            }
        }
        // Scripting actions go to the script with the action id and selected keys; other actions
        // are sent to BatchSaveService for this meta object and meta view.
        if (action.isActionTypeScripting()) {
            mScriptingContainer.onListActionRequested(action.getAktionId(), selectedModels);
        } else {
            BatchSaveService batchSaveService = new BatchSaveService();
            batchSaveService.batchSave(
                    mMetaViewModel.getMetaObjectId(),
                    mMetaViewModel.getMetaViewId(),
                    action.getAktionId(),
                    selectedModels,
                    result -> {
                        // A null batch result is reported as a network disconnect; otherwise the
                        // dialog shows OK on success or the service's message on failure.
                        String message = getString(R.string.network_disconnected);
                        if (result != null) {
                            ServiceResult serviceResult = new ServiceResult(result.getBatchSaveResult());
                            message = serviceResult.getSucceed()
                                    ? getString(android.R.string.ok)
                                    : serviceResult.getMessage();
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());
                        builder.setTitle(action.getText());
                        builder.setMessage(message);
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setPositiveButton(android.R.string.ok, null);
                        final AlertDialog alert = builder.create();
                        alert.show();
                    });
        }
    }
    //endregion

    @Override
    protected boolean getHasOptions(){
        // Options exist when the view has list actions, can create through a child view, or is a
        // geolocation list.
        DataTemplateModel template = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        boolean hasAdd = template != null && template.getCanCreate() && mChildView != null;
        boolean hasActions = !mMetaViewModel.getActions().isEmpty();
        boolean hasGeolocation = this instanceof ListMetaViewFragment && mMetaViewModel.isUseGeoLocation();
        return hasActions || hasAdd || hasGeolocation;
    }

    public boolean getShowCreateButton() {
        DataTemplateModel template;
        // A script's veto wins before the template is consulted.
        if (!localCanCreateObject) {
            return false;
        }
        template = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        return template != null && template.getCanCreate() && mChildView != null;
    }

    public MetaViewModel getChildView() {
        return mChildView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        DashfaceApplication application = DashfaceApplication.getInstance();
        mApplication = application;
        mMobileSales = application.getCoreModel();
        // The menu is left unchanged while no root activity exists.
        if (mApplication.getRootActivity() == null) {
            return;
        }
        DashfaceApplication.clearMenuIfNeeded(menu);
        // No items are added in flexible scope, in the left split pane, or while the fragment is
        // hidden.
        if (mApplication == null
                || mApplication.getRootActivity() == null
                || mApplication.getRootActivity().isInFlexibleScope()
                || isLeftSplitPaneView()
                || !isVisible())
            return;
        // Detects an add item already made visible by another fragment's menu, so
        // prepareOptionsMenu does not show a second one.
        boolean addVisibleInOverflow = false;
        MenuItem menuItem = menu.findItem(R.id.add);
        if (menuItem != null && menuItem.isVisible()) {
            addVisibleInOverflow = true;
        }
        // add_menu is inflated only when there is something to offer: a create action or at least
        // one list action.
        if (getShowCreateButton() || !mMetaViewModel.getActions().isEmpty()) {
            inflater.inflate(R.menu.add_menu, menu);
            prepareOptionsMenu(menu, addVisibleInOverflow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item is acted on only when creating is still allowed and this is not the left
        // split pane; other ids go to the superclass.
        if (item.getItemId() == R.id.add && getShowCreateButton() && !isLeftSplitPaneView()) {
            addItem(mChildView);
        } else if (item.getItemId() == R.id.mark_all) {
            markAllRowsChecked(true);
        } else if (item.getItemId() == R.id.execute_action) {
            showMetaViewActionSelectionDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The popup only handles add; returning false leaves other items unhandled.
        if (menuItem.getItemId() == R.id.add) {
            addItem(mChildView);
            return true;
        }
        return false;
    }

    protected Map<String, Object> getDefinition(int position) {
        if (mSearchResults == null || mSearchResults.size() == 0) {
            return null;
        }
        Map<String, Object> result = null;
        // The cache is consulted only when it holds more entries than the index; after a clear,
        // the size is 0, so position 0 is parsed again. A changed model also bypasses the cache.
        if (mSearchResults != null && mSearchResults.size() > position) {
            if (mParseCache == null) {
                mParseCache = new HashMap<MetaObjectModel, Map<String, Object>>();
            }
            MetaObjectModel model = mSearchResults.get(position);
            if (mParseCache.size() > position) {
                Map<String, Object> cachedResult = mParseCache.get(model);
                if (cachedResult != null && !model.getHasChanged()) {
                    return cachedResult;
                }
            }
            // The view's own meta object id wins; the model's id is used only when the view's is
            // null or empty.
            String keyMetaObjectId = (mMetaViewModel.getMetaObjectId() != null && !mMetaViewModel.getMetaObjectId().equals("")) ? mMetaViewModel.getMetaObjectId() : model.getMetaObjectId();
            DataTemplateModel template = mMobileSales.getDataTemplatesByKey().get(keyMetaObjectId);
            // Multi-column lists share the view's single plist for every row; other lists parse
            // the plist against each model's fields and template.
            if (mMetaViewModel.getIsMultiColumnList()) {
                try {
                    result = mMetaViewModel.getPlist();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                result = mMetaViewModel.getParsedPlist(model.getFields(), template);
            }
            // Marking the model unchanged after caching makes the next call for it return the
            // cached definition.
            mParseCache.put(model, result);
            model.setHasChanged(false);
        }
        return result;
    }

    @Override
    public DataTemplateModel getTemplateModel(int position) {
        if (mSearchResults == null || mSearchResults.size() == 0) {
            return null;
        }
        DataTemplateModel result = null;
        if (mSearchResults != null && mSearchResults.size() > position) {
            MetaObjectModel model = mSearchResults.get(position);
            // Same template choice as getDefinition: the view's meta object id, else the model's.
            String keyMetaObjectId = (mMetaViewModel.getMetaObjectId() != null && !mMetaViewModel.getMetaObjectId().equals("")) ? mMetaViewModel.getMetaObjectId() : model.getMetaObjectId();
            result = mMobileSales.getDataTemplatesByKey().get(keyMetaObjectId);
        }
        return result;
    }

    public void addItem() {
        addItem(mChildView);
    }

    void addItem(MetaViewModel currentView) {
        // Nothing is created unless the currently open view agrees to close.
        CloseViewManager.instance().requestViewClose(action -> {
            if(action != CloseViewAction.CLOSE) {
                return;
            }
            // The child view's template supplies every field name. Foreign keys get the list's
            // search key or the matching search-map entry, or the filter key in other fragments;
            // all other fields start empty.
            if (currentView != null) {
                MetaObjectModel model = new MetaObjectModel();
                model.setIsFirstView(true);
                DataTemplateModel template = mMobileSales.getDataTemplatesByKey().get(currentView.getMetaObjectId());
                Map<String, String> fields = new HashMap<String, String>(template.getDataTemplateFields().size());
                for (DataTemplateFieldModel field : template.getDataTemplateFields().values()) {
                    if (field.getIsForeignKey()) {
                        if (this instanceof ListMetaViewFragment) {
                            ListMetaViewFragment view = (ListMetaViewFragment) this;
                            if (view.getSearchKey() != null) {
                                fields.put(field.getName(), view.getSearchKey());
                            } else if (view.getSearchMap() != null) {
                                fields.put(field.getName(), view.getSearchMap().get(field.getName()));
                            }
                        } else {
                            if (mFilterKey != null) {
                                fields.put(field.getName(), mFilterKey);
                            }
                        }
                    } else {
                        // Non-key fields start as empty strings, so every template field is
                        // present in the new object.
                        fields.put(field.getName(), "");
                    }
                }
                // Fields flagged as copy fields in the parent's template take the parent's values,
                // overwriting the defaults set above.
                if (getParentModel() != null) {
                    DataTemplateModel parentModel = mMobileSales.getDataTemplatesByKey().get(getParentMetaObjectId());
                    for (String key : parentModel.getDataTemplateFields().keySet()) {
                        if (parentModel.getDataTemplateFields().get(key).getIsCopyField()) {
                            fields.put(key, getParentModel().getFields().get(key));
                        }
                    }
                }
                model.setFields(fields);
                model.setIsNew(true);
                model.setIsClientCreated(true);
                model.setCanModify(true);
                model.setCanDelete(template.getCanDelete());
                model.setChangeDelegate(this);
                model.setReloadRequiredHandler(this);
                model.setMetaObjectId(currentView.getMetaObjectId());
                // Objects created from the select-type fragments are marked to pop when editing
                // finishes.
                if (this instanceof ExtSearchSelectMetaViewFragment
                        || this instanceof SearchSelectViewFragment
                        || this instanceof SelectListViewFragment) {
                    model.setPopOnFinishEditing(true);
                }
                // When the new object belongs to this list's meta object, it is appended and
                // counted, so it shows up as a row; in every case its detail is then opened.
                if (currentView.getMetaObjectId().equals(mMetaViewModel.getMetaObjectId())) {
                    if (mSearchResults == null) {
                        mSearchResults = new ArrayList<MetaObjectModel>();
                    }
                    mSearchResults.add(mSearchResults.size(), model);
                    mTotalElements++;
                }
                mApplication.getCoreModel().getMasterActivityManager().loadActivity(mMetaViewModel, model, this);
            }
        });

    }

    private void refreshBadge(final int count) {
        // Finds the tab whose fragment stack starts with this fragment and updates that tab's
        // badge on its UI thread: a count above 0 shows the number, and 0 hides the badge.
        for (ActionBar.Tab tab : DashfaceApplication.getInstance().getRootActivity().getAllNavigationTabs()) {
            List<FragmentBackstackRecord> tabFragmentStack = this.mApplication.fragmentStackMap.get(tab);
            if (tabFragmentStack != null && tabFragmentStack.size() != 0
                    && tabFragmentStack.get(0).getFragment() == this) {
                View view = tab.getCustomView();
                if (view instanceof UINavigationTabView) {
                    final BadgeView badge = ((UINavigationTabView) tab
                            .getCustomView()).getBadge();
                    // The badge update is posted to the badge view, so the change is made on the
                    // UI thread.
                    badge.post(() -> {
                        if (count > 0) {
                            badge.setText(String.valueOf(count));
                            badge.show();
                        } else {
                            badge.hide();
                        }
                    });
                }
                break;
            }
        }
        // A CommandMetaViewFragment in the content container also receives the count as text for
        // this view.
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_content);
            if (fragment != null && fragment instanceof CommandMetaViewFragment) {
                ((CommandMetaViewFragment) fragment).setBadgeForView(mMetaViewModel, String.valueOf(count));
            }
        }
    }

    public void displaySearchResult(List<MetaObjectModel> searchResult, String namespace) {
        // null keeps the current results; nothing is drawn without results or while hidden.
        if (searchResult != null) {
            mSearchResults = searchResult;
        }
        if (mSearchResults == null) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        // Every change to the layout is posted to mResultLayout, and the queue runs them in order:
        // clear, rows, then the footer.
        mResultLayout.post(() -> mResultLayout.removeAllViews());
        if (mMetaViewModel.getIsMultiColumnList()) {
            TryAddMultiColumnHeaders();
        }
        final List<DetailRow> rows = new ArrayList<>();
        // Rows are built now, so their tags and click listeners can be set before the posted adds
        // run; each posted add is skipped once the fragment has no context.
        for (int position = 0; position < mSearchResults.size(); position++) {
            final DetailRow row = getRow(position);
            row.setTag(position);
            rows.add(row);
            mResultLayout.post(() -> {
                if (getContext() == null) {
                    return;
                }
                mResultLayout.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            });
        }
        // A footer appears while pages remain. With one page left, it offers the remaining count,
        // e.g. 60 total and 50 loaded gives 10; otherwise it offers a full page of mNumResults.
        if (mMetaViewModel.getCurrentSearchPage() < mMetaViewModel.getTotalSearchPages()) {
            mResultLayout.post(() -> {
                if (getContext() == null) {
                    return;
                }
                mFooterListItem = LayoutInflater.from(DashfaceApplication.getInstance())
                        .inflate(R.layout.text_detail_row_subtitle, null);
                mFooterListItem.setPadding(0, 15, 0, 15);
                mFooterListItem.setBackgroundResource(R.color.list_bg);
                mFooterListItem.setOnClickListener(mNextSearchHandler);
                TextView textView = (TextView) mFooterListItem
                        .findViewById(android.R.id.title);
                if (mMetaViewModel.getTotalSearchPages()
                        - mMetaViewModel.getCurrentSearchPage() == 1) {
                    int remainingElements = mTotalElements - mSearchResults.size();
                    textView.setText(String.format((String) getText(R.string.show_next),
                            remainingElements));
                } else {
                    textView.setText(String.format((String) getText(R.string.show_next),
                            mNumResults));
                }
                mResultLayout.addView(mFooterListItem, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            });
        }
        // The saved scroll offset is restored 150 ms later, after the posted rows are queued ahead
        // of it, and only while the fragment still has a context.
        if (fragmentView != null && mCurrentScrollY != 0) {
            final View view = fragmentView
                    .findViewById(R.id.search_meta_scrollview);
            if (view != null) {
                view.postDelayed(() -> {
                    if (getContext() == null) {
                        return;
                    }
                    view.scrollTo(0, mCurrentScrollY);
                }, 150);
            }
        }
        // Clicks reach selectRow through mItemClickHandler, which reads the position from the row
        // tag.
        for (DetailRow row : rows) {
            row.setOnClickListener(mItemClickHandler);
        }
    }

    @Override
    public void reachabilityChanged(boolean reachable) {
        // For offline searches, the footer is dropped once the current page reaches the number of
        // offline pages for the current text.
        if (isVisible()) {
            if (!mMobileSales.searchOnline(mMetaViewModel.getMetaObjectId())) {
                if (mFooterListItem != null
                        && mFooterListItem.getParent() == mResultLayout) {
                    int pages = mMobileSales.getOfflineSearchPages(mSearch,
                            mMetaViewModel.getMetaObjectId(),
                            mMetaViewModel.getMetaViewId());
                    if (mMetaViewModel.getCurrentSearchPage() >= pages) {
                        mResultLayout.removeView(mFooterListItem);
                    }
                }
            }
        }
        // Scripts are told about every connectivity change, whether or not the fragment is
        // visible.
        if (mScriptingContainer != null) {
            mScriptingContainer.onNetworkStateChanged(mMobileSales
                    .isNetworkConnected());
        }
    }

    @Override
    public void selectRow(String metaObjectPrimaryKey) {
        if (mSearchResults == null || mSearchResults.size() == 0) {
            return;
        }
        MetaObjectModel model = getMetaObjectByKey(metaObjectPrimaryKey);
        if (model == null) {
            return;
        }
        // The list index is shifted by one with a header; performClick then runs the normal row
        // selection.
        int position = mSearchResults.indexOf(model);
        if (mHasHeaderRow) {
            position++;
        }
        View v = mResultLayout.getChildAt(position);
        if (v == null) {
            return;
        }
        v.performClick();
    }

    @Override
    public void objectHasChanged(MetaObjectModel model) {
        // Refreshes the badge, re-registers every result with the scripts, fires onSearchCompleted
        // when defined, and redraws the list if visible.
        refreshBadge(mTotalElements);

        // Each result's JavaScript object is registered again under its list index.
        if (mSearchResults != null && mMetaViewModel.hasAtLeastOneScript() && mScriptingContainer != null) {
            for (int i = 0; i < mSearchResults.size(); i++) {
                mScriptingContainer.addSearchResultItem(i, mSearchResults.get(i).getJavaScriptObject());
            }
            if (mMetaViewModel.hasScriptForKey("onSearchCompleted")) {
                mScriptingContainer.onSearchCompleted(mSearchResults.size(), mTotalElements, true);
            }
        }
        if (isVisible()) {
            displaySearchResult(null, null);
        }
    }

    @Override
    public void handleNfcResult(String result) {
        if (this.isVisible()) {
            invokeSearch(result);
        }
    }

    @Override
    public void reloadLastSearch() {
        // Reload starts from page 1 with an empty cache and list, resets the meta view's search
        // state, and repeats the current text.
        mPage = 1;
        if (mParseCache != null) {
            mParseCache.clear();
        }
        if (mSearchResults != null) {
            mSearchResults.clear();
        }
        if (mMetaViewModel != null) {
            mMetaViewModel.newSearch();
        }
        search();
    }

    void search() {
        search(false);
    }

    void search(boolean refocusInputfield) {
        // The onSearch script sees the field's text before any state changes.
        if (mScriptingContainer != null && mMetaViewModel.hasScriptForKey("onSearch")) {
            mScriptingContainer.onSearch(mSearchEditText.getText().toString());
        }
        // Normal searches clear focus so later programmatic text is ignored by the watcher;
        // invokeSearch passes true to keep focus and put the cursor at the end.
        if (!refocusInputfield) {
            mSearchEditText.clearFocus();
        } else {
            mSearchEditText.setSelection(mSearchEditText.getText().length());
        }

        mSelectedView = null;
        // A different text resets the parse cache and the meta view's search state; the same text
        // keeps them, so paging continues.
        if (!mSearch.equals(mSearchEditText.getText().toString())) {
            mSearch = mSearchEditText.getText().toString();
            if (mParseCache != null) {
                mParseCache.clear();
            }
            mMetaViewModel.newSearch();
        }
        // An empty text with empty searches denied stops here without any request.
        if (mMetaViewModel.isDenyEmptySearch() && mSearch.equals("")) {
            return;
        }
        // Insertion order puts the free text first under the empty key, then "filter", then extra
        // entries that do not clash. For example, text "abc", filter "7" and extras {filter=9,
        // city=x} give {""=abc, filter=7, city=x}.
        Map<String, String> searchMap = new LinkedHashMap<String, String>();
        searchMap.put("", mSearch);
        if (mFilterKey != null) {
            searchMap.put("filter", mFilterKey);
        }
        if (mSearchMap != null) {
            for (String key : mSearchMap.keySet()) {
                if (!searchMap.containsKey(key)) {
                    searchMap.put(key, mSearchMap.get(key));
                }
            }
        }
        // The choice between online and offline is made per meta object by the core model.
        if (getSearchOnline()) {
            mSearchTask = new SearchTask(mMobileSales, getActivity(),
                    searchMap, mMetaViewModel.getMetaObjectId(),
                    mMetaViewModel.getMetaViewId(),
                    mMetaViewModel.getLastSearchId(), mPage);
            mSearchTask.execute();
        } else {
            // The offline path passes this fragment as the delegate for the result.
            mMobileSales.performSearchWithDict(searchMap,
                    mMetaViewModel.getMetaObjectId(),
                    mMetaViewModel.getMetaViewId(),
                    mMetaViewModel.getLastSearchId(), mPage, this);
        }
    }

    private final OnClickListener mSearchHandler = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The button always resets to page 1 and resets the meta view's search state, even
            // when the text is unchanged.
            mApplication.hideSoftInput(mSearchBar);
            mPage = 1;
            mMetaViewModel.newSearch();
            search();
        }
    };

    private final OnClickListener mBarcodeButtonHandler = new OnClickListener() {

        @Override
        public void onClick(View v) {
            BarcodeScanner scanner = new BarcodeScanner();
            // With auto search, a scanned code becomes a new search at once. Otherwise it is only
            // written into the field, with focus cleared first so the text watcher does not pass
            // it to the scripts.
            scanner.requestBarcode((RootViewActivity) getActivity(), result -> {
                if (mMetaViewModel.isEnableBarcodeAutoSearch()) {
                    invokeSearch(result);
                } else {
                    if (mSearchEditText.hasFocus()) {
                        mSearchEditText.clearFocus();
                    }
                    mSearchEditText.setText(result);
                }
            });
        }
    };

    @Override
    public void searchComplete(List<MetaObjectModel> results, int totalElements) {
        // An empty result resets the scroll offset. On a tablet where this fragment fills the
        // content area, the default view is shown instead, posted to the main thread.
        if (results == null || results.size() == 0) {
            mCurrentScrollY = 0;
            if (mApplication
                    .getDisplayMode() == DisplayMode.TABLET
                    && getFragmentManager().findFragmentById(
                    R.id.fragment_content) == this) {
                // Skips that switch when the only result is an object flagged as first view, as
                // addItem creates.
                if (mSearchResults != null && mSearchResults.size() == 1 && mSearchResults.get(0).getIsFirstView()) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    mApplication.getRootActivity()
                            .showDefaultViewFragment(
                                    getFragmentManager()
                                            .beginTransaction());
                    getActivity().invalidateOptionsMenu();
                });
            }
        }
        // The reported total replaces the old one even for later pages.
        mTotalElements = totalElements;
        int offset = 0;
        // Page 1 or less replaces the list with a copy of the results; later pages append, and
        // offset marks where the new items start.
        if (mMetaViewModel.getCurrentSearchPage() <= 1) {
            //Destroy previous search results
            MetaObjectModel.Destroy(mSearchResults);
            mSearchResults = new ArrayList<MetaObjectModel>(results);
        } else {
            // For example, with 25 results loaded and page 2 bringing 25 more, offset is 25 and
            // items 25 to 49 are registered with the scripts below.
            offset = mSearchResults.size();
            mSearchResults.addAll(results);
        }

        // Only the newly added items are registered with the scripts, under their list indices.
        if (mMetaViewModel.hasAtLeastOneScript() && mScriptingContainer != null) {
            for (int i = offset; i < mSearchResults.size(); i++) {
                mScriptingContainer.addSearchResultItem(i, mSearchResults.get(i).getJavaScriptObject());
            }
        }
        refreshBadge(totalElements);
        if (mScriptingContainer != null && mMetaViewModel.hasAtLeastOneScript()) {
            // Script colours are reset with each completed search, so old highlights do not carry
            // over to new rows.
            mScriptingColorDict = new HashMap<String, Integer>();
            if (results != null) {
                if (mMetaViewModel.hasScriptForKey("onSearchCompleted")) {
                    // onSearchCompleted is posted 50 ms later on the main thread, with the page's
                    // result count and the total.
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> mScriptingContainer.onSearchCompleted(results.size(), totalElements, true)
                            , 50);
                }
            } else if (mMetaViewModel.hasScriptForKey("onSearchCompleted")) {
                // A null result list is reported to the scripts as zero results and failure.
                mScriptingContainer.onSearchCompleted(0, 0, false);
            }
        }
    }

    @Override
    public void highlightRowWithColor(String metaObjectPrimaryKey, String color) {
        if (mSearchResults == null || mSearchResults.size() == 0) {
            return;
        }
        int rgbColor;
        // An unparsable colour string is ignored silently.
        try {
            rgbColor = Color.parseColor(color);
        } catch (Exception ex) {
            return;
        }
        // The colour is stored before the row is looked up, so CustomizeRow applies it when rows
        // are rebuilt even if the row is not found now.
        if (mScriptingColorDict != null) {
            mScriptingColorDict.put(metaObjectPrimaryKey, rgbColor);
        }
        MetaObjectModel model = getMetaObjectByKey(metaObjectPrimaryKey);
        if (model == null) {
            return;
        }
        // The list index is shifted by one with a header to get the child row.
        int position = mSearchResults.indexOf(model);
        if (mHasHeaderRow) {
            position++;
        }
        View v = mResultLayout.getChildAt(position);
        if (v == null) {
            return;
        }
        v.setBackgroundColor(rgbColor);
    }

    @Override
    public void highlightCellWithColor(String metaObjectPrimaryKey, int columnIndex, String color) {
        if (mSearchResults == null || mSearchResults.size() == 0) {
            return;
        }
        MetaObjectModel model = getMetaObjectByKey(metaObjectPrimaryKey);
        if (model == null) {
            return;
        }
        int position = mSearchResults.indexOf(model);
        if (mHasHeaderRow) {
            position++;
        }
        View v = mResultLayout.getChildAt(position);
        // Only multi-column rows support per-column colours; other row types are left unchanged.
        if (v instanceof MultiColumnRow) {
            ((MultiColumnRow) v).setColumnColor(columnIndex, color);
        }
    }

    private MetaObjectModel getMetaObjectByKey(String metaObjectPrimaryKey) {
        if (mSearchResults == null || mSearchResults.size() == 0) {
            return null;
        }
        Map<String, DataTemplateModel> dataTemplates = mMobileSales
                .getDataTemplatesByKey();
        // The key field comes from the template of this view's meta object; a missing template or
        // an empty key-field name yields null.
        if (!dataTemplates.containsKey(mMetaViewModel.getMetaObjectId())) {
            return null;
        }
        String keyField = dataTemplates.get(mMetaViewModel.getMetaObjectId())
                .getKeyField().getName();
        // An empty key-field name yields null.
        if (keyField.equals("")) {
            return null;
        }
        // Linear scan comparing each model's key-field value with the given key; the first match
        // wins.
        for (MetaObjectModel model : mSearchResults) {
            Map<String, String> fields = model.getFields();
            if (fields != null && fields.containsKey(keyField)) {
                if (model.getFields().get(keyField).equals(metaObjectPrimaryKey)) {
                    return model;
                }
            }
        }
        return null;
    }

    @Override
    public void showAutoComplete(List<String> autocompleteList) {
        // Each call replaces the adapter with one built from the new list; a null list leaves the
        // current suggestions unchanged.
        if (autocompleteList == null) {
            return;
        }
        AutoCompleteTextView autoCompelete = (AutoCompleteTextView) mSearchBar
                .findViewById(android.R.id.edit);
        // toArray fills a new array of the list's size.
        String[] array = new String[autocompleteList.size()];
        autoCompelete.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, autocompleteList
                .toArray(array)));
    }

    @Override
    public void setCanCreateObject(boolean canCreate) {
        localCanCreateObject = canCreate;
        // Forces the menu to be rebuilt, so the add item reflects the script's decision.
        getActivity().invalidateOptionsMenu();
    }

    void selectRow(final DetailRow row, int position) {
        // While a selection is in progress, further taps are dropped.
        if (!allowClick) {
            return;
        }
        allowClick = false;

        // -1 means "use the row's tag", which holds its index in mSearchResults.
        if (position <= -1) {
            position = (int) row.getTag();
        }

        if (mSearchResults == null || mSearchResults.size() == 0) {
            allowClick = true;
            return;
        }
        MetaObjectModel model = mSearchResults.get(position);
        if (model == null) {
            allowClick = true;
            return;
        }
        model.setChangeDelegate(this);
        if (!isVisible()) {
            allowClick = true;
            return;
        }
        // Saves the scroll offset so the list returns to the same place when redrawn.
        mCurrentScrollY = getView().findViewById(
                R.id.search_meta_scrollview).getScrollY();
        mApplication.setDelegate(this);
        CoreModel salesModel = mApplication.getCoreModel();
        IFragmentManager activityManager = salesModel.getMasterActivityManager();
        // When opening this row replaces an open detail, the current view must first agree to
        // close.
        boolean requestedClose = activityManager.loadReplacesDetail(this);
        if (!requestedClose) {
            loadSelectedModel(activityManager, model);
        } else {
            // On CLOSE, the highlight moves to the tapped row and the model loads; otherwise
            // clicks are re-enabled after 300 ms and nothing changes.
            CloseViewManager.instance().requestViewClose(action -> {
                if (action == CloseViewAction.CLOSE) {
                    if (mSelectedView != null) {
                        mSelectedView.setSelected(false);
                    }
                    row.setSelected(true);
                    mSelectedView = row;

                    loadSelectedModel(activityManager, model);
                } else {
                    // Declining keeps the old selection and re-enables taps after 300 ms.
                    new Handler().postDelayed(() -> {
                        allowClick = true;
                    }, 300);
                }
            });
        }
    }

    private void loadSelectedModel(IFragmentManager activityManager, MetaObjectModel model) {
        // MetaSearchFragment instances pass an extra true flag to loadActivity; all others use the
        // three-argument form.
        if (this instanceof MetaSearchFragment) {
            activityManager.loadActivity(mMetaViewModel, model, this, true);
        } else {
            activityManager.loadActivity(mMetaViewModel, model, this);
        }
        // Taps are re-enabled 300 ms after the load request.
        new Handler().postDelayed(() -> {
            allowClick = true;
        }, 300);
    }

    /**
     * Extended search parameters are ignored in this class.
     */
    @Override
    public void invokeExtSearch(Map<String, Object> params) {
    }

    @Override
    public void invokeSearch(String term) {
        // Nothing happens before the view exists or without a term.
        if (mSearchEditText == null || term == null) {
            return;
        }
        mPage = 1;
        mMetaViewModel.newSearch();
        // Setting the text before search(true) makes search() see a changed text; the field keeps
        // focus, with the cursor at the end.
        mSearchEditText.setText(term);
        search(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        Geocoder gcd = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
        List<Address> addresses;

        try {
            // Reverse-geocodes at most one address and toasts its lines; any failure is swallowed.
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses.size() > 0)  {
                Address a = addresses.get(0);

                String formattedAddress = "Position:\n";
                // getMaxAddressLineIndex is an index, so the loop is inclusive.
                for(int i=0; i<=a.getMaxAddressLineIndex(); i++) {
                    formattedAddress += "\n" + a.getAddressLine(i);
                }
                Toast.makeText(getActivity(), formattedAddress, Toast.LENGTH_LONG).show();

            }
            } catch (Exception e) {}
        // The location is stored even when geocoding fails; SearchTask reads it for the Longitude
        // and Latitude criteria.
        mCurrentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Last known location, null until the first fix.
     */
    private Location mCurrentLocation;

    private final OnClickListener mItemClickHandler = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hides the keyboard, then selects the tapped row using the index in its tag.
            mApplication.hideSoftInput(mSearchBar);
            if (v instanceof DetailRow) {
                selectRow((DetailRow) v, -1);
            }
        }
    };

    private final OnClickListener mNextSearchHandler = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mApplication.hideSoftInput(mSearchBar);
            // search() keeps mPage when the text is unchanged, so the next page is requested;
            // searchComplete appends it when the meta view reports a page past the first.
            mPage++;
            mCurrentScrollY = getView().findViewById(
                    R.id.search_meta_scrollview).getScrollY();
            search();
        }

    };

    /**
     * Delegates the online/offline decision to the core model for this view's meta object.
     */
    boolean getSearchOnline() {
        return mMobileSales.searchOnline(mMetaViewModel.getMetaObjectId());
    }

    protected void CustomizeRow(final int position, DetailRow row) {
        // Every row gets the list background, and a script colour for its primary key overrides
        // it.
        row.setBackgroundResource(R.color.list_bg);
        if (row instanceof MultiColumnRow) {
            MultiColumnRow multiColumnRow = (MultiColumnRow) row;
            if (mSearchResults == null || mSearchResults.size() == 0 || mSearchResults.size() <= position) {
                return;
            }
            if (mSearchResults != null && mSearchResults.size() > position) {
                MetaObjectModel mObj = mSearchResults.get(position);
                String keyMetaObjectId = (mMetaViewModel.getMetaObjectId() != null && !mMetaViewModel.getMetaObjectId().equals("")) ? mMetaViewModel.getMetaObjectId() : mObj.getMetaObjectId();
                // A script colour for this object's primary key overrides the default background.
                if (mScriptingColorDict != null && mScriptingColorDict.containsKey(mObj.getPrimaryKey())) {
                    row.setBackgroundColor(mScriptingColorDict.get(mObj.getPrimaryKey()));
                }
                DataTemplateModel template = mMobileSales.getDataTemplatesByKey().get(keyMetaObjectId);
                // For each template field, its search string is replaced with the object's value
                // in the row id, the icon source and any column showing that field.
                for (DataTemplateFieldModel model : template
                        .getDataTemplateFields().values()) {
                    String fieldName = model.getName();
                    String searchString = model.getSearchString();
                    // The row id is rewritten only when it contains this field's search string.
                    if (multiColumnRow.getRowId() != null && multiColumnRow.getRowId().contains(searchString)) {
                        StringBuilder rowId = new StringBuilder(
                                multiColumnRow.getRowId());
                        mMetaViewModel.replaceString(rowId, fieldName, mObj.getFields(), model,
                                false);
                        multiColumnRow.setRowId(rowId.toString());
                    }
                    // IMAGE fields hold Base64 data, which is decoded to bytes; other icon values
                    // are loaded only when they form a valid URL.
                    if (multiColumnRow.getRowIcon() != null && multiColumnRow.getRowIcon().contains(searchString)) {
                        StringBuilder rowId = new StringBuilder(
                                multiColumnRow.getRowIcon());
                        mMetaViewModel.replaceString(rowId, fieldName, mObj.getFields(), model,
                                false);
                        // IMAGE fields are decoded from Base64 into bytes; a decoding error is
                        // printed and the icon left unchanged.
                        if (model.getFieldType() == FieldType.IMAGE) {
                            try {
                                multiColumnRow.loadIcon(Base64.decode(rowId.toString(),
                                        0));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Constructing the URL validates it; a malformed value throws before
                            // loadIcon and leaves the icon unchanged.
                            try {
                                URL url = new URL(rowId.toString());
                                multiColumnRow.loadIcon(rowId.toString());
                            } catch (MalformedURLException e) {
                            }
                        }
                    }
                    // Columns bound to this field get the substituted text and the field model.
                    if (multiColumnRow.getHasFieldColumn(searchString)) {
                        StringBuilder rowValue = new StringBuilder(multiColumnRow.getColumnValue(searchString));
                        mMetaViewModel.replaceString(rowValue, fieldName, mObj.getFields(), model,
                                false);
                        multiColumnRow.setColumnText(searchString, rowValue.toString());
                        multiColumnRow.setFieldModel(searchString, model);
                    }
                }
            }
        } else if (row instanceof TextDetailRow && mScriptingColorDict != null) {
            if (mSearchResults == null || mSearchResults.size() == 0 || mSearchResults.size() <= position) {
                return;
            }
            if (mSearchResults != null && mSearchResults.size() > position) {
                MetaObjectModel mObj = mSearchResults.get(position);
                if (mScriptingColorDict != null && mScriptingColorDict.containsKey(mObj.getPrimaryKey())) {
                    row.setBackgroundColor(mScriptingColorDict.get(mObj.getPrimaryKey()));
                }
            }
        }
        // Views with list actions give each row a checkbox, which markAllRowsChecked and
        // executeMetaViewAction read.
        if (!mMetaViewModel.getActions().isEmpty()) {
            row.setAccessoryType(UITableViewCellAccessoryType.CHECKBOX);
        }
    }

    /**
     * Runs one online search page on a background thread and shows a cancellable progress dialog
     * meanwhile; on success it feeds the fragment's searchComplete and displaySearchResult.
     */
    class SearchTask extends AsyncTask<Void, Integer, List<MetaObjectModel>> {
        private final Map<String, String> mSearchCriteria;
        private ProgressDialog mDialog;
        private Handler dialogHandler;
        private Runnable dialogRunner;
        private Context mContext;
        private final SearchNetworkTask mSearchNetworkTask;
        private int mResultTotal;

        /**
         * Builds the network request up front from the criteria, ids and page.
         */
        public SearchTask(CoreModel salesModel, Context context,
                          Map<String, String> searchCriteria, String metaObjectId,
                          String metaViewId, String lastSearchId, int page) {
            this.mContext = context;
            //Without a context, the root activity is used instead
            if (context == null) {
                this.mContext = DashfaceApplication.getInstance().getRootActivity();
            }
            this.mSearchCriteria = searchCriteria;
            mSearchNetworkTask = new SearchNetworkTask(salesModel,
                    searchCriteria, metaObjectId, metaViewId, lastSearchId,
                    page);
        }

        @Override
        protected void onPreExecute() {

            // The dialog only appears if the search is still running after 100 ms. A cancelled
            // task never shows it, and dismissing or pressing cancel stops both the request and
            // the task.
            dialogRunner = () -> {
                if (isCancelled()) {
                    return;
                }
                mDialog = new ProgressDialog(mContext);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(true);
                // Back or outside cancel, and the negative button, both stop the network task and
                // cancel this AsyncTask.
                mDialog.setOnCancelListener(di -> {
                    cancelNetworkTask();
                    cancel(true);
                });
                mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        (dialog, which) -> {
                    cancelNetworkTask();
                    cancel(true);
                });
                mDialog.setMessage(mDialog.getContext().getText(R.string.searching));
                mDialog.setIndeterminate(true);
                mDialog.show();
            };
            // Created in onPreExecute, which runs on the main thread, so the delayed dialog is
            // shown there.
            dialogHandler = new Handler();
            dialogHandler.postDelayed(dialogRunner, 100);
        }

        @Override
        protected List<MetaObjectModel> doInBackground(Void... params) {
            // Geolocation views send the stored coordinates, or "0" when no fix exists. The
            // network task's search id is cleared, and it receives the updated criteria.
            if (mMetaViewModel != null
                    && mMetaViewModel.isUseGeoLocation()) {
                String longitude = mCurrentLocation != null ? String.valueOf(mCurrentLocation.getLongitude()) : "0" ;
                String latitude = mCurrentLocation != null ? String.valueOf(mCurrentLocation.getLatitude()) : "0";
                mSearchCriteria.put("Longitude", longitude);
                mSearchCriteria.put("Latitude", latitude);
                // The network task gets the changed criteria map, since the coordinates were added
                // to it after construction.
                mSearchNetworkTask.setSearchId(null);
                mSearchNetworkTask.setSearchCriteria(mSearchCriteria);
            }
            // start() must run before getResponse(), which returns the parsed response or a
            // non-Map value on failure.
            mSearchNetworkTask.start();
            Object data = mSearchNetworkTask.getResponse();
            List<MetaObjectModel> result = null;
            if (data instanceof Map && data != null) {
                // Cache key for the loaded results; extended searches use the JSON text of the
                // criteria instead.
                String key = SearchResult.searchKeyFromMap(mSearchCriteria);
                // For ExtSearchMetaViewFragment, the JSON form of the criteria replaces the
                // default key.
                if (SearchMetaViewFragment.this instanceof ExtSearchMetaViewFragment) {
                    JSONObject jsonData = new JSONObject(mSearchCriteria);
                    key = jsonData.toString();
                }
                Map<String, Object> response = (Map<String, Object>) data;
                @SuppressWarnings("unchecked")
                Map<String, Object> searchResultDict = (Map<String, Object>) response
                        .get("SearchResult");
                if (searchResultDict == null) {
                    return result;
                }
                // A missing TotalElems counts as 0; a casting an Object to int unboxes it, so the
                // value must be an Integer.
                int totalElements = 0;
                Object totalElemsObject = searchResultDict.get("TotalElems");
                if (totalElemsObject != null) {
                    // Unboxes the server's total-element count.
                    totalElements = (int) totalElemsObject;
                }
                mResultTotal = totalElements;
                result = mMetaViewModel.loadSearchResult(response, key);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MetaObjectModel> result) {
            // A result runs searchComplete first, so mSearchResults holds the merged list before
            // the definitions are parsed and drawn.
            super.onPostExecute(result);
            if (result != null) {
                searchComplete(result, mResultTotal);
                // Parses every row definition so displaySearchResult finds them cached.
                for (int i = 0; i < mSearchResults.size(); i++) {
                    getDefinition(i);
                }
                displaySearchResult(null, null);
            } else {
                // A null result is reported to the onSearchCompleted script as zero results and
                // failure, on the UI thread.
                DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                    if (mMetaViewModel.hasScriptForKey("onSearchCompleted")) {
                        mScriptingContainer.onSearchCompleted(0, 0, false);
                    }
                });
            }
            // A dialog that is still pending is dropped, and a shown one is dismissed, in both
            // branches.
            dialogHandler.removeCallbacks(dialogRunner);
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task stops its request and removes any pending or visible dialog.
            if (mSearchNetworkTask != null) {
                mSearchNetworkTask.cancelNetworkTask();
            }
            dialogHandler.removeCallbacks(dialogRunner);
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        void cancelNetworkTask() {
            // The network cancel is run on a new thread, off the UI thread that calls it.
            new Thread(() -> {
                if (mSearchNetworkTask != null) {
                    mSearchNetworkTask.cancelNetworkTask();
                }
            }).start();
        }
    }

    /**
     * Adapter whose items come from getRow and whose count comes from mSearchResults, with 0 when
     * there are no results, rather than from its own backing array.
     */
    private class MetaObjectAdapter extends
            ArrayAdapter<MetaObjectModel> {

        public MetaObjectAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Ignores convertView and builds a new row for the position each time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRow(position);
        }

        /**
         * The count follows mSearchResults, not the adapter's own items.
         */
        @Override
        public int getCount() {
            if (mSearchResults == null) {
                return 0;
            }
            return mSearchResults.size();
        }
    }

    /**
     * Resets the child view, then picks the first child of this meta view that is not a select
     * type; it stays null when the model, core model or children are missing.
     */
    private void findChildView() {
        mChildView = null;
        if (mMobileSales == null || mMetaViewModel == null) {
            return;
        }
        List<MetaViewModel> childViews = mMobileSales
                .getMetaViewChildren(mMetaViewModel.getMetaViewId());
        if (childViews == null || childViews.size() == 0) {
            return;
        }
        // The first child that is not one of the six select-type views wins.
        for (MetaViewModel model : childViews) {
            if (model.getViewType() != MetaViewModel.ViewType.SELECTLIST
                    && model.getViewType() != MetaViewModel.ViewType.SELECTLISTMULTI
                    && model.getViewType() != MetaViewModel.ViewType.SEARCHSELECT
                    && model.getViewType() != MetaViewModel.ViewType.SEARCHSELECTMULTI
                    && model.getViewType() != MetaViewModel.ViewType.EXTSEARCHSELECT
                    && model.getViewType() != MetaViewModel.ViewType.EXTSEARCHSELECTMULTI) {
                mChildView = model;
                break;
            }
        }
    }

    protected boolean shouldDisplaySubMenu() {
        DataTemplateModel template = mMobileSales.getDataTemplatesByKey().get(
                mMetaViewModel.getMetaObjectId());
        // Grouped as (creatable template with a child view) or (geolocation list).
        return template != null && template.getCanCreate() && mChildView != null || this instanceof ListMetaViewFragment
                && mMetaViewModel.isUseGeoLocation();
    }

}
