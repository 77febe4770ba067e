/*
 * Shows a chart in a WebView by loading a bundled HTML page and then driving it with javascript:
 * URLs. When a real page load finishes, initialLoadFinished sends the view definition, the key
 * field name and the locale's number separators. It then either resends the cached results after a
 * rotation or starts a new search. searchComplete replaces select-field values with their display
 * text, caches the list and sends each item base64-encoded before calling loadChart. The page
 * calls back through the "Android" interface, and a chart click is matched against the cached
 * results to open the next activity.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.databinding.ChartViewFragmentBinding;
import de.bralevel.dashface.features.search.ISearchCompletedCallback;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.scripting.ScriptingContainer;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartViewFragment extends MetaViewFragment {

    /**
     * Copy of the last successful search result; resent to the page after an orientation change
     * without searching again.
     */
    private List<MetaObjectModel> mSearchResults;
    private boolean initialSearched;
    private String mSearchKey;
    private Map<String, String> mSearchMap;
    private int mPage;

    /**
     * Set once the init scripts have been sent; cleared in onPause and on a chart click so the
     * next page load initializes again.
     */
    private boolean initFinished = false;
    /**
     * Set by onConfigurationChanged and cleared in initialLoadFinished; makes the next page load
     * replay mSearchResults instead of searching.
     */
    private boolean rotationReload = false;

    ChartViewFragmentBinding binding;

    @Override
    protected ScriptingContainer getScriptingContainer() {
        return null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        binding = ChartViewFragmentBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();

        // Without a view model the plain layout is returned and the WebView is left unconfigured.
        if (mMetaViewModel == null) return root;

        binding.webview.setBackgroundColor(0x00000000);
        binding.webview.getSettings().setJavaScriptEnabled(true);
        binding.webview.setWebChromeClient(new WebChromeClient());

        binding.webview.setPadding(0, 0, 0, 0);
        // Exposes the @JavascriptInterface methods of this fragment to the page as the global
        // object Android.
        binding.webview.addJavascriptInterface(this, "Android");

        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("onPageFinished: " + url);
                // loadUrl with a javascript: URL can also report here, so those URLs are excluded.
                // Only a real page load runs init, and only when init hasn't run yet or a rotation
                // reload is pending.
                if (!url.contains("javascript") && (rotationReload || !initFinished)) {
                    initialLoadFinished();
                } else {
                    System.out.print(initFinished);
                }
            }
        });

        binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Locale.US keeps the digits ASCII, e.g. progress 40 gives
                // "javascript:setWidth(40)".
                String url = String.format(Locale.US, "javascript:setWidth(%d)", progress);
                binding.webview.loadUrl(url);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        try {
            // If ChartViewType is missing or the definition isn't valid JSON, the exception is
            // caught and the seek bar stays visible.
            JSONObject definition = new JSONObject(mMetaViewModel.getDefinition());
            int chartViewType = definition.getInt("ChartViewType");
            // The width slider is only used by chart types 2 and 3
            if (chartViewType != 2 && chartViewType != 3) {
                binding.seekBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the page; because onPause cleared initFinished, the resulting
        // onPageFinished runs init and a fresh search.
        binding.webview.loadUrl("file:///android_asset/charts/chartview.html");
    }

    @Override
    public void onPause() {
        initFinished = false;
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("onConfigurationChanged");

        // SPECIAL RELOAD FOR ORIENTATION CHANGE
        rotationReload = true;
        // The reload runs after 50 ms; rotationReload makes its onPageFinished replay the cached
        // results instead of searching.
        new Handler().postDelayed(() -> binding.webview.loadUrl("file:///android_asset/charts/chartview.html"), 50);
    }

    public void setSearchKey(String searchKey) {
        this.mSearchKey = searchKey;
    }

    public void setSearchMap(Map<String, String> searchMap) {
        this.mSearchMap = searchMap;
    }

    /**
     * A single search key takes precedence over the search map and is stored under the
     * empty-string key. If neither is set, an empty map is searched. Results are applied only when
     * succeeded is true, so a failed search leaves the chart unloaded.
     */
    private void search() {

        Map<String, String> searchMap;
        if (this.mSearchKey != null) {
            searchMap = new HashMap<>();
            searchMap.put("", this.mSearchKey);
        } else {
            searchMap = this.mSearchMap;
        }

        if (searchMap == null) {
            searchMap = new HashMap<String, String>();
        }

        // mPage is set to 1 by initialLoadFinished before the only call to search.
        SearchService searchService = new SearchService(getActivity(), searchMap, mMetaViewModel, mPage);
        searchService.setSearchCompletedCallback(new ISearchCompletedCallback() {
            @Override
            public void onSearchCompleted(List<MetaObjectModel> searchResult, boolean succeeded, int totalElements) {
                if (succeeded) {
                    searchComplete(searchResult, totalElements);
                }
            }
        });

        searchService.search();
    }

    private void initialLoadFinished() {

        // A page load can finish after the fragment is hidden or its view is gone, and then
        // nothing is sent.
        if (!isVisible() || getView() == null) {
            return;
        }

        initFinished = true;

        // The definition string is inserted as-is as a JavaScript argument, so it must be a valid
        // literal, e.g. a JSON object.
        String js = String.format("javascript:setDefinition(%s)", mMetaViewModel.getDefinition());
        binding.webview.loadUrl(js);

        // The key field name comes from the data template looked up by this view's meta object id.
        js = String.format("javascript:setKeyFieldName(\"%s\")", DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId()).getKeyField().getName());
        binding.webview.loadUrl(js);

        // These are the default locale's separators, e.g. ',' for decimals and '.' for grouping in
        // German, so the page formats numbers like the device does.
        js = String.format("javascript:setDecimalSymbol(\"%s\");", DecimalFormatSymbols.getInstance().getDecimalSeparator());
        binding.webview.loadUrl(js);

        js = String.format("javascript:setThousandSymbol(\"%s\");", DecimalFormatSymbols.getInstance().getGroupingSeparator());
        binding.webview.loadUrl(js);

        // The freshly loaded page has lost its data, so the results kept in memory are sent again
        // and the chart is redrawn with no new search.
        if (rotationReload) {
            rotationReload = false;
            loadSearchResultIntoWeb();
            loadChart();
            return;
        }

        // On a normal load the view model's search state is reset and results start at page 1.
        mMetaViewModel.newSearch();
        this.mPage = 1;
        search();
    }

    private void loadChart() {
        binding.webview.loadUrl("javascript:loadChart()");
    }

    private void searchComplete(List<MetaObjectModel> searchResult, int totalElements) {

        // Only a root view, one with no parent ids, stores its result in the core model.
        if (mMetaViewModel.getParentIds().size() == 0) {
            //Save search result if this is the root
            DashfaceApplication.getInstance().getCoreModel().saveSearchResult(searchResult, mMetaViewModel);
        }

        DataTemplateModel dataTemplate =  DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        DataTemplateFieldModel keyField = dataTemplate.getKeyField();

        // SELECT and METAOPTION fields, keyed by name, whose stored values are swapped for their
        // option display text below.
        Map<String, DataTemplateFieldModel> selectFieldMap = new HashMap<>();
        for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values()) {
            if (field.getFieldType() == DataTemplateFieldModel.FieldType.SELECT || field.getFieldType() == DataTemplateFieldModel.FieldType.METAOPTION) {
                selectFieldMap.put(field.getName(), field);
            }
        }

        for (int i = 0; i < searchResult.size(); ++i) {
            MetaObjectModel obj = searchResult.get(i);
            // Each object's primary key is the value of the template's key field.
            obj.setPrimaryKey(obj.getFields().get(keyField.getName()));

            for (String key : obj.getFields().keySet()) {
                if (selectFieldMap.containsKey(key)) {
                    DataTemplateFieldModel field = selectFieldMap.get(key);
                    String displayValue = field.getMetaFieldOptionDisplayText(obj.getFields().get(key));
                    obj.getFields().put(key, displayValue);
                }
            }
        }
        // Copied so that later changes to the callback's list leave the cache unchanged.
        this.mSearchResults = new ArrayList<>(searchResult);

        loadSearchResultIntoWeb();
        loadChart();
    }

    private void loadSearchResultIntoWeb() {
        if (this.mSearchResults != null) {
            DataTemplateModel dataTemplate =  DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());

            // The title fills the view name's placeholders from the first result's fields; with no
            // results the title is left unchanged.
            if (mSearchResults.size() > 0) {
                MetaObjectModel firstObject = this.mSearchResults.get(0);
                String title = mMetaViewModel.getPlaceHolderReplacedName(dataTemplate, firstObject.getFields());
                binding.title.setText(title);
            }

            // Each result is sent with its list index, and loadChart is called only after all of
            // them have been added.
            for (int i = 0; i < this.mSearchResults.size(); ++i) {
                MetaObjectModel obj = this.mSearchResults.get(i);
                String objectJs = obj.getJavaScriptObject(dataTemplate);
                addSearchResultItem(i, objectJs);
            }
        }
    }

    private void addSearchResultItem(int index, String jsObject) {

        // Base64 keeps quotes, backslashes and line breaks in the object text from breaking the
        // string literal inside the javascript: URL.
        String base64Str = Base64.encodeBytes(jsObject.getBytes());

        String js = String.format(Locale.US, "javascript:addSearchResultItem(%d,\"%s\")", index, base64Str);
        binding.webview.loadUrl(js);
    }

    /**
     * Linear search of the cached results for the object whose key field value equals key; returns
     * null with no cache, an empty key field name or no match.
     */
    private MetaObjectModel getMetaObjectByKey(String key) {

        if (this.mSearchResults == null || this.mSearchResults.size() == 0) {
            return null;
        }

        CoreModel coreModel = DashfaceApplication.getInstance().getCoreModel();
        DataTemplateModel dataTemplate =  coreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        String keyFieldName = dataTemplate.getKeyField().getName();

        if (keyFieldName.equals("")) {
            return null;
        }

        for (MetaObjectModel obj : this.mSearchResults) {

            Map<String, String> fields = obj.getFields();
            // Objects without the key field are skipped.
            if (fields == null || !fields.containsKey(keyFieldName)) {
                continue;
            }

            String fieldRef = obj.getFields().get(keyFieldName);
            if (fieldRef.equals(key)) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Called by the page when the chart has loaded; nothing is done here.
     */
    @JavascriptInterface
    public void onChartLoaded() {
    }

    @JavascriptInterface
    public void onChartObjectClicked(final String key) {
        // JavascriptInterface calls arrive on a WebView background thread, so the work is posted
        // to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initFinished = false;
                MetaObjectModel selectedMetaObject = getMetaObjectByKey(key);
                // selectedMetaObject is null when the key matched no cached object, and it is
                // passed on as is.
                DashfaceApplication.getInstance().getCoreModel().getMasterActivityManager().loadActivity(mMetaViewModel, selectedMetaObject, ChartViewFragment.this);
            }
        });
    }
}
