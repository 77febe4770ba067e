/*
 * Renders a meta view whose definition is HTML inside a WebView, and connects that page to the
 * app's data model in both directions. initView expands offline-file placeholders and hands the
 * markup to parseHtml, which injects scripts with Jsoup, fills detail-view fields from the current
 * meta object, and starts searches for list-view, search-view and reference-view tags. Search
 * results come back through searchComplete and are pushed into the page as JavaScript calls built
 * by callFunction. Those calls wait in mCallStack until onPageFinished sets webviewLoaded. The
 * page calls back through the "Web" interface methods (selectRow, search, showNext, saveValues,
 * editButton and others), and those drive navigation, paging, editing and saving.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.barcode.BarcodeScanner;
import de.bralevel.dashface.features.delete.DeleteService;
import de.bralevel.dashface.features.offlineFiles.OfflineFileHelper;
import de.bralevel.dashface.features.offlineSync.SyncJobUtil;
import de.bralevel.dashface.features.save.SaveService;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.features.theming.ThemeHelper;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Holder;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaFieldOption;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.scripting.ICallbackBridge;
import de.bralevel.dashface.scripting.JSBaseInterface;
import de.bralevel.dashface.scripting.ScriptingContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements ICallbackBridge through callFunction, so collaborators such as JSBaseInterface can
 * run JavaScript in this fragment's page through the same load-aware queue.
 */
public class WebViewFragment extends MetaViewFragment implements ICallbackBridge
{

    private static Bundle webViewBundle;

    private DashfaceApplication mApplication;

    private CoreModel mCoreModel;
    /**
     * Holds the data-field names gathered from the most recently processed container; each call to
     * searchFieldName replaces the list rather than extending it.
     */
    private ArrayList <String> datafields;
    /**
     * Set through setPerformRootSearch. When true, onStart's first load also starts a search of
     * its own if no results are cached yet.
     */
    private boolean performRootSearch;
    /**
     * The WebView instance outlives view destruction. onCreateView hands back this same object, so
     * the loaded page and its script state survive fragment view recreation.
     */
    private WebView view;
    /**
     * Filled by the no-argument findChildView and read by the add menu action; it stays null when
     * no suitable child view exists.
     */
    private MetaViewModel mChildView;
    /**
     * Read through getParentModel by addItem to copy fields from a parent object into a newly
     * created child.
     */
    private MetaObjectModel mParentModel;
    private MetaObjectModel mParentMetaObjectId;
    /**
     * Stays true until the first searchComplete, or until onPause runs in detail mode. onStart
     * only calls initView while it is true.
     */
    private boolean isFirstLoad=true;
    /**
     * These four tag collections are assigned by parseHtml and stay null until it has run. Menu
     * handling and searchComplete use their sizes to decide which kind of page is shown.
     */
    private Elements listView;
    private Elements detailView;
    private Elements searchView;
    private Elements referenceView;
    /**
     * Mode flags that choose which branch of searchComplete renders incoming results. A page can
     * have several set at once, for example a detail view that embeds a list.
     */
    private boolean isList=false;
    private boolean isSearch=false;

    private boolean isDetail=false;
    /**
     * Search results keyed by meta view id. A new search replaces a key's list, and showNext
     * appends the next page to the existing list.
     */
    private Map<String, List<MetaObjectModel>> mSearchResults = new HashMap<>();
    /**
     * One-based page number passed to SearchService; search resets it to 1 and showNext increments
     * it.
     */
    private int page = 1;
    /**
     * True for the first page of a new search. It reaches the page as isFirstPageLoaded and
     * addList clears it after each delivery.
     */
    private Boolean isNew = false;
    /**
     * Total hit count reported by the last search; searchComplete uses it to work out how many
     * rows the final page adds.
     */
    private int mTotalElements;
    /**
     * Page size taken from the template; a template value of 0 falls back to 25 in onCreateView.
     */
    private int mNumResults;
    /**
     * Either free text or a JSON object mapping field names to values. search and showNext first
     * try to parse it as JSON and otherwise treat it as free text.
     */
    private String mSearchKey = "";
    /**
     * Queue of JavaScript snippets issued before the page finished loading. The list also serves
     * as the lock that guards webviewLoaded, so a snippet is either queued before the flush or
     * posted after it, never lost.
     */
    private final List<String> mCallStack = new ArrayList<>();
    private boolean webviewLoaded = false;
    private boolean mCanCreate = false;
    private boolean mShowEditButton = false;
    /**
     * Combines three checks: the template has at least one non-readonly field, the template allows
     * modification, and the current meta object (when present) allows modification.
     */
    private boolean mEditable;
    private boolean mScriptAllowsEdit = true;
    private boolean mEditing;
    private boolean scannedBarcode = false;
    /**
     * Field values written by detailView, with SELECT values stored as display text. setEditing
     * sends this object to the page's save function when edit mode ends.
     */
    private final JSONObject jsonEdit = new JSONObject();
    /**
     * Snapshot of the page HTML posted by the page through addHtml; cancelButton reloads it to
     * discard edits.
     */
    private String html;
    /**
     * Tells searchComplete to append the incoming page to the cached list instead of replacing it;
     * searchComplete resets it after appending.
     */
    private Boolean showNextRows = false;
    /**
     * Target ids for list searches. They come from the list-view tag's attributes in parseHtml or
     * fall back to this fragment's meta view model; null means not yet resolved.
     */
    private String metaViewId = null;
    private String metaObjectId = null;

    public WebViewFragment()
    {
        super();
    }
    /**
     * Must be called before the page is built to take effect. parseHtml overwrites the key when a
     * detail view embeds a list.
     */
    public void setSearchKey(String query) {
        mSearchKey = query;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caches the application singleton and its core model. Later methods dereference
        // mCoreModel, and only some of them check it for null.
        super.onCreate(savedInstanceState);
        mApplication = DashfaceApplication.getInstance();
        mCoreModel = mApplication.getCoreModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("dashface","Creating WebViewFragment");
        // When the fragment view is recreated, the existing WebView is detached from its old
        // parent and resumed, then returned as is. This path skips client setup and the
        // editability calculation because both already ran for this instance.
        if (view!= null){
            Log.d("dashface","view is not null");
        }
        if (view!=null){
            if (view.getParent()!=null){
                ((FrameLayout)view.getParent()).removeAllViews();
            }
            view.onResume();
            return view;
        }
        // Builds the WebView once. "Web" exposes this fragment's @JavascriptInterface methods to
        // the page, and "Android" exposes a JSBaseInterface that is also bound to this fragment.
        view = new WebView(getActivity());
        view.setWebChromeClient(new WebChromeClient());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.addJavascriptInterface(this,"Web");
        JSBaseInterface jsbi = new JSBaseInterface(this.getActivity(), this);
        jsbi.setFragment(this);
        view.addJavascriptInterface(jsbi, "Android");

        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Every navigation the page attempts opens in an external app through a chooser; returning
        // true keeps the WebView on the current document.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Context context = DashfaceApplication.getInstance().getRootActivity();
                context.startActivity(Intent.createChooser(browserIntent, ""));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("dashface", "Page finished: "+url);
                // Only a finished load whose URL doesn't contain "javascript" counts as the page
                // being ready. The queue is flushed under the same lock that callFunction uses;
                // because webviewLoaded is already true, each replayed snippet is posted to the UI
                // thread instead of being queued again, and the list can be cleared safely
                // afterwards.
                if (!url.contains("javascript")){
                    synchronized (mCallStack) {
                        webviewLoaded = true;
                        for (String s : mCallStack)
                            callFunction(s);
                        mCallStack.clear();
                    }
                }
            }


        });

        // Editability is worked out once per WebView. If every template field is readonly,
        // mEditable stays false whatever getCanModify returns; if mMetaObject forbids
        // modification, the &= turns it off too.
        DataTemplateModel template = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        boolean hasEditableFields = false;
        for (DataTemplateFieldModel df : template.getDataTemplateFields().values())
        {
            if (! df.getIsReadonly())
            {
                hasEditableFields = true;
                break;
            }
        }

        mNumResults = template.getNumResults();
        if (mNumResults == 0)
            mNumResults = 25;
        mEditable = hasEditableFields && template.getCanModify();
        if (mMetaObject != null)
            mEditable &= mMetaObject.getCanModify();

        // Makes the host call onCreateOptionsMenu and onPrepareOptionsMenu so that edit, save, add
        // and delete can follow the page mode.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching the retained WebView here lets the next onCreateView attach the same instance
        // to a new container, which would fail while it still has a parent.
        super.onDestroyView();
        if (view!=null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent!=null){
                parent.removeView(view);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // initView runs first so that parseHtml can resolve metaViewId and metaObjectId before the
        // root search uses them. With performRootSearch set and no cached results, the search goes
        // to SearchService with the current key as free text when the object searches online, and
        // otherwise to the core model's offline search with this fragment as the callback.
        if (performRootSearch && isFirstLoad)
        {
            initView();
            if (mSearchResults.size() == 0)
            {
                if (mCoreModel.searchOnline(mMetaViewModel.getMetaObjectId()))
                {
                    HashMap<String, String> search = new HashMap<>();
                    search.put("", mSearchKey);
                    SearchService(search, metaViewId, metaObjectId,false);
                }
                else
                {
                    mCoreModel.performSearchWithDict(new HashMap<String, String>(), mMetaViewModel.getMetaObjectId(),
                            mMetaViewModel.getMetaViewId(),
                            mMetaViewModel.getLastSearchId(), 1, this);
                }
            }
        }
        else if (isFirstLoad) {
            initView();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs the search again with the current key when returning to a loaded list page after
        // its first load, so rows edited or added elsewhere are refreshed.
        if (isList&&!isFirstLoad&&webviewLoaded){

            search(mSearchKey);

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // A detail page marks its first load as done so that onStart doesn't rebuild it on return.
        // Editing is always dropped when the fragment pauses.
        if (isDetail){
            isFirstLoad = false;
        }
        mEditing = false;
    }

    @Override
    protected ScriptingContainer getScriptingContainer()
    {
        return null;
    }

    private void prepareOptionsMenu(Menu menu)
    {
        if (menu.findItem(android.R.id.edit)==null){
            return;
        }

        try
        {
            DataTemplateModel template = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
            boolean hasEditableFields = false;
            for (DataTemplateFieldModel df : template.getDataTemplateFields().values())
            {
                if (!df.getIsReadonly())
                {
                    hasEditableFields = true;
                    break;
                }
            }
            // All four actions are hidden first and then selectively re-shown. Any exception, such
            // as the tag collections still being null before parseHtml, is caught and printed, and
            // the visibility set so far stays in place.
            menu.findItem(android.R.id.edit).setVisible(false);
            menu.findItem(R.id.add).setVisible(false);
            menu.findItem(R.id.save).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
            // The condition is true exactly when the page has no detail-view. A pure list may then
            // offer add, depending on mCanCreate, while a page with neither tag shows nothing.
            if (detailView.size() == 0&&(listView.size()==0 ||detailView.size() == 0)) {
                if (listView.size()!=0 &&detailView.size()==0){
                    menu.findItem(R.id.add).setVisible(mCanCreate);
                    menu.findItem(R.id.delete).setVisible(false);
                    menu.findItem(android.R.id.edit).setVisible(false);
                    menu.findItem(R.id.save).setVisible(false);
                }
                return;
            }
            else
            {
                menu.findItem(R.id.add).setVisible(false);
                // On a detail page, edit shows while not editing and save shows while editing;
                // both require mEditable, and delete follows the meta object's own permission.
                menu.findItem(android.R.id.edit).setVisible(!mEditing && mEditable && hasEditableFields);
                menu.findItem(R.id.save).setVisible(mEditing && mEditable);
                if (mMetaObject != null)
                {
                    menu.findItem(R.id.delete).setVisible(mMetaObject.getCanDelete());
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {


        // Clearing first drops items left by other fragments, so the webview menu resource is the
        // only set inflated.
        menu.clear();
        menu.removeItem(R.menu.edit_delete_menu_webview);
        menu.removeGroup(R.menu.edit_delete_menu_webview);
        inflater.inflate(R.menu.edit_delete_menu_webview, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        prepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // On a pure list page, edit and save return false and are not consumed here. Save doesn't
        // save directly: it asks the page to check required fields first.
        if (item.getItemId() == android.R.id.edit)
        {
            if (listView.size()!=0&&detailView.size()==0){
                return false;
            }
            openEditMode();
            return true;
        }
        else if (item.getItemId() == R.id.save)
        {
            if (listView.size()!=0&&detailView.size()==0){
                return false;
            }
            checkAllRequiredRowsSet();
            return true;
        }

        else if (item.getItemId() == R.id.delete)
        {
            delete();
            return true;
        }
        else if (item.getItemId()==R.id.add)
        {
            // Add resolves the first non-select child view and opens a new object for it; when no
            // such child exists, addItem does nothing.
            findChildView();
            addItem(mChildView);
        }
        return true;
    }


    private void openEditMode()
    {
        // Ignored while the fragment isn't visible, which avoids changing the page or menu from
        // the background.
        if (! isVisible())
            return;

        setEditing(true);
        getActivity().invalidateOptionsMenu();
    }
    private void setEditing(boolean edit)
    {
        mEditing = edit;
        callFunction(String.format("saveHtml()"));
        JSONObject Select= new JSONObject();
        if (mEditing)
        {

            DataTemplateModel template = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());


            for (DataTemplateFieldModel df : template.getDataTemplateFields().values())
            {
                if (! df.getIsReadonly())
                {
                    String fieldType = String.valueOf(df.getFieldType());
                    String metaField= df.getName();
                    // Select is reset for each field so options don't carry over. A SELECT field
                    // named status with one option a→Open produces
                    // editMode('status','SELECT','{"a":"Open"}'), while other field types get an
                    // empty object.
                    Select = new JSONObject();

                    if (Objects.equals(fieldType, "SELECT"))
                    {
                        List<MetaFieldOption> Options = df.getSortedAndSelectableOptions();
                        for (MetaFieldOption metaval: Options)
                        {
                            try {
                                Select.put(metaval.getKey(), metaval.getValue());
                            }
                            catch (Exception e)

                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    callFunction(String.format("editMode('%s','%s', '%s')",escapeJs(metaField),escapeJs(fieldType),escapeJs(Select)));
                }
            }
        }
        else {
            callFunction(String.format("save('%s')", escapeJs(jsonEdit)));
            if (getActivity()!= null)
            {
                getActivity().invalidateOptionsMenu();
            }
        }

    }
    private void checkAllRequiredRowsSet()
    {
        List<String> required = new ArrayList<>();
        DataTemplateModel template = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        for (DataTemplateFieldModel df : template.getDataTemplateFields().values())
        {
            if (df.getIsRequired())
            {
                required.add("\""+df.getName()+"\"");
            }
        }
        callFunction(String.format("checkRequired('%s')", required));
    }

    private void delete()
    {
        deleteItem();
    }
    private void deleteItem()
    {
        // In demo mode nothing is deleted. The list is only flagged for reload and the back stack
        // popped, mirroring what happens after a real delete.
        if (!mApplication.getIsDemoMode())
        {
            try
            {
                // DeleteService is created and started on the UI thread, and it shows a wait
                // dialog. Only its completion callback flags a reload and leaves this screen.
                DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                    DataTemplateModel dtm = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());

                    DeleteService service = new DeleteService(getActivity(), dtm, mMetaObject, mMetaViewModel.getMetaViewId());
                    service.setShowWaitDialog(true);
                    service.setDeleteCompletedCallback(data -> {
                        Log.d("dashface", "Delete Completed");

                        mApplication.setReloadRequired(true);
                        getFragmentManager().popBackStack();
                    });
                    service.delete();
                });

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            mApplication.setReloadRequired(true);
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Must be set before onStart's first load to change what that load does.
     */
    public void setPerformRootSearch(boolean value)
    {
        performRootSearch = value;
    }



    private void initView(){

            String metaViewDefinition;
            try {
                // An empty definition is loaded unchanged, without injected scripts or data
                // binding. Otherwise offline-file placeholders are replaced repeatedly until the
                // helper reports no more, so content that pulls in further references is expanded
                // as well.
                metaViewDefinition= mMetaViewModel.getDefinition();
                if (!Objects.equals(metaViewDefinition, ""))
                {
                    //  Check if an offline file is referenced in the webview content
                    while(OfflineFileHelper.isOfflineFileReference(metaViewDefinition))
                        metaViewDefinition = OfflineFileHelper.replaceFilePlaceholderWithContent(metaViewDefinition);
                    if (OfflineFileHelper.isOfflineFilelinkReference(metaViewDefinition))
                        metaViewDefinition = OfflineFileHelper.replaceFilelinkPlaceholderWithLocalLink(metaViewDefinition);
                    metaViewDefinition=parseHtml(metaViewDefinition);
                }
                view.loadDataWithBaseURL("file:///", metaViewDefinition, "text/html", "UTF-8","about:blank");
            }

                catch(Exception e)
                {
                    e.printStackTrace();
                }

    }
    private String detailView(Element detailViewElement) {


        DataTemplateModel template = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        for (DataTemplateFieldModel df : template.getDataTemplateFields().values()) {
                    Elements inputElements = detailViewElement.select("field-name");
                    for (Element inputElement : inputElements) {
                        String key = inputElement.attr("data-field");
                        if (inputElement.attr("data-field").equals(df.getName())) {
                            String fieldType = String.valueOf(df.getFieldType());
                            try {
                                for (String metaKey : mMetaObject.getFields().keySet()) {
                                    if (inputElement.attr("data-field").equals(metaKey)) {
                                        String value = mMetaObject.getFields().get(metaKey);
                                        if (Objects.equals(fieldType, "SELECT")) {
                                            value = df.getMetaFieldOptionDisplayText(value);
                                        }
                                        inputElement.text(value);
                                        jsonEdit.put(metaKey, value);
                                    }
                                }
                                String value = mMetaObject.getFields().get(key);
                                // Then replaces the text for two types: BOOL becomes a disabled
                                // checkbox that is checked unless the value is "0", and IMAGE
                                // becomes an img whose source is a base64 PNG data URL, or a bare
                                // img when the value is empty. Errors, for example from a missing
                                // value, are printed and only affect that element.
                                switch (fieldType) {
                                    case "BOOL":
                                        if (value.equals("0")) {
                                            inputElement.html("<input type='checkbox' disabled>");
                                        }
                                        else {
                                            inputElement.html("<input type='checkbox' checked disabled>");
                                        }
                                        break;
                                    case "IMAGE":
                                        if (!Objects.equals(value, "")) {
                                            inputElement.empty().appendElement("img").attr("src", "data:image/png;base64," + value);
                                        }
                                        else {
                                            inputElement.html("<img>");

                                        }
                                        break;
                                }
                            }

                            catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }


        }


        return detailViewElement.toString();
    }

    private void referenceView(Element referenceViewElement){
        // The tag names a target meta object and a reference field. The current object's value for
        // that field is only taken when the current template defines the field; otherwise it stays
        // empty.
        String metaObjectID;
        String fieldname;

        metaObjectID = referenceViewElement.attr("meta-object-id");
        fieldname = referenceViewElement.attr("reference-field");
        String Value = "";


        DataTemplateModel template = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());

                    for (DataTemplateFieldModel df : template.getDataTemplateFields().values()) {

                        if (df.getName().equals(fieldname))
                        {
                            Value=mMetaObject.getFields().get(fieldname);
                        }
                    }


        // Looks up the target template's key field and searches for that value. With
        // reference-field="customerId" holding "C7" and a target key field "id", the search is
        // {id: C7}. The result is drawn by the reference branch of searchComplete.
        DataTemplateModel template2 = mCoreModel.getDataTemplatesByKey().get(metaObjectID);
        String metaObjectKey = template2.getKeyField().getName();


        HashMap<String, String> search = new HashMap<>();
        search.put(metaObjectKey, Value);

        SearchService(search,"",metaObjectID, true);


    }

    private String parseHtml(String metaviewDefinition){

        // Each prepend puts its script first, so the head ends up ordered jQuery, signature_pad,
        // moment, and the body starts with dashfaceScripting.js followed by the inline
        // webView.html script. jQuery is therefore loaded before the inline script assigns
        // $.global.
        Document doc = Jsoup.parse(metaviewDefinition);
        Elements Head =doc.getElementsByTag("head");
        Elements Body =doc.getElementsByTag("body");

        Body.prepend("<script>"+ addScript().toString()+"</script>");
        Body.prepend("<script src=\"android_asset/ScriptingEngine/dashfaceScripting.js\"></script>");

        Head.prepend("<script src=\"android_asset/ScriptingEngine/2.10.6.moment.min.js\"></script>");
        Head.prepend("<script src=\"android_asset/ScriptingEngine/signature_pad.min.js\"></script>");
        Head.prepend("<script src=\"android_asset/ScriptingEngine/jquery-3.6.0.min.js\"></script>");

        detailView = doc.getElementsByTag("detail-view");
        listView = doc.getElementsByTag("list-view");
        searchView = doc.getElementsByTag("search-view");
        referenceView = doc.getElementsByTag("reference-view");

        // A detail page that also embeds a list-view (and no reference-view) starts a list search
        // for each list-view's ids. The key comes from the current object through
        // getMetaObjectSearchKey, which ties the sub-list to that object.
        if (detailView.size()!=0&&listView.size()!=0&&referenceView.size()==0){
            Elements inputElements2 = listView;
            for (Element inputElement : inputElements2) {
                metaObjectId = inputElement.attr("meta-object-id");
                metaViewId = inputElement.attr("meta-view-id");
                mSearchKey = mCoreModel.getMetaObjectSearchKey(mMetaObject, mMetaViewModel.getMetaObjectId());
                list(metaObjectId,metaViewId);
            }


            isDetail=true;
            isList=true;
        }
        if (detailView.size() != 0) {
            Elements inputElements1 = detailView;
            for (Element inputElement : inputElements1) {
                detailView(inputElement);
                datafields = searchFieldName(inputElement);

            }
            // Java precedence makes this a || (b && c) || d: edit mode opens for a newly created
            // object, or for a view opened in edit mode that is editable, or when editing was
            // already on.
            if (mMetaObject.getIsFirstView()||mMetaViewModel.isOpenInEditMode() && mEditable||mEditing)
            {
                setEditing(true);
            }
            isDetail = true;
            getActivity().invalidateOptionsMenu();
        }
        // A pure list falls back to this fragment's own view ids when the tag didn't provide them.
        // Each list-view starts a search, and the menu is refreshed so add can appear.
        if (listView.size()!=0&&detailView.size()==0){
            Elements showNext = doc.select("span#showNextNumber");
            isList=true;
            if (metaObjectId==null){
                metaObjectId = mMetaViewModel.getMetaObjectId();
            }
            if (metaViewId==null){
                metaViewId = mMetaViewModel.getMetaViewId();
            }
            Elements inputElements2 = listView;
            for (Element inputElement : inputElements2) {
                list(metaObjectId,metaViewId);
                datafields = searchFieldName(inputElement);
            }

            getActivity().invalidateOptionsMenu();
        }
        // Pre-fills the #search input with the current key. Cached results for the view are
        // replayed through searchComplete, whose JavaScript calls wait in the queue until the page
        // has loaded.
        if (searchView.size()!=0){

            Elements showNext = doc.select("span#showNextNumber");
            if (mSearchKey!=null){
                searchView.select("#search").attr("value",mSearchKey);
            }
            if (mSearchResults!=null){
                if (metaViewId==null){
                    metaViewId = getMetaViewModel().getMetaViewId();
                }
                if (metaObjectId==null){
                    metaObjectId=getMetaViewModel().getMetaObjectId();
                }
                searchComplete(mSearchResults.get(metaViewId), metaViewId, metaObjectId,mTotalElements);

            }
            getActivity().invalidateOptionsMenu();
        }
        if (referenceView.size() != 0) {
            Elements inputElements = referenceView;
            for (Element inputElement : inputElements) {

              referenceView(inputElement);
            }


        }


        // Searches started above finish asynchronously. Their results reach the page later through
        // callFunction, not through this returned markup.
        return String.valueOf(doc);
    }

    private StringBuilder addScript(){
        // Reads the whole webView.html asset, fills [[userPlaceholder]] with the credentials'
        // JavaScript form, and then fills the remaining placeholders through loadGlobalPart. If
        // the asset can't be read, the builder stays empty and an empty inline script is injected.
        StringBuilder builder = new StringBuilder();
        try {
            InputStream input;
                input = DashfaceApplication.getInstance().getAssets().open("ScriptingEngine/webView.html");

            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            builder.append(new String(buffer));
            Util.replaceAll(builder, "[[userPlaceholder]]", mCoreModel == null ? "" : mCoreModel.getCredentials().getJavaScriptRepresentation());
            loadGlobalPart(builder);
        }
            catch (IOException e) {
            e.printStackTrace();
        }

        return builder;
    }

    private void list(final String metaobjectId, String metaviewid){
        // Starts a fresh search state. The view model begins a new search, isNew marks the coming
        // page as the first, and the add action depends on the list template's getCanCreate, which
        // stays false when the object id is null or unknown.
        isList = true;
        mMetaViewModel.newSearch();
        isNew=true;

        if (mSearchKey == null)
        {
            mSearchKey = "";
        }

        DataTemplateModel listTemplate = metaobjectId == null ? null : mCoreModel.getDataTemplatesByKey().get(metaobjectId);
        mCanCreate = listTemplate != null && listTemplate.getCanCreate();

        // Without an object id, cached results are replayed when any exist. Otherwise an online or
        // offline search runs the same way as in onStart. This local metaViewId shadows the field
        // and is used only for the cache lookup.
        if (metaobjectId == null) {
            String metaViewId = metaviewid;
            if (metaViewId == null) {
                metaViewId = getMetaViewModel().getMetaViewId();

            }
            if (mSearchResults.size() != 0) {
                List<MetaObjectModel> results = mSearchResults.get(metaViewId);
                searchComplete(results, metaviewid, null, mTotalElements);
            }
            else {
                if (mCoreModel.searchOnline(mMetaViewModel.getMetaObjectId())) {
                    mMetaViewModel.newSearch();
                    HashMap<String, String> search = new HashMap<>();
                    search.put("", mSearchKey);
                    SearchService(search, metaviewid, null, false);
                }

                else {
                    mCoreModel.performSearchWithDict(new HashMap<String, String>(), mMetaViewModel.getMetaObjectId(),
                            mMetaViewModel.getMetaViewId(),
                            mMetaViewModel.getLastSearchId(), 1, this);
                }
            }
        }
        else {

            // With an object id, the search always goes online, with the current key as free text
            // under the empty-string criterion.
            HashMap<String, String> search = new HashMap<>();
            search.put("", mSearchKey);
            SearchService(search, metaviewid, metaobjectId, false);
        }
    }
    public void searchComplete(List<MetaObjectModel> results, String metaViewIdRealList,String metaViewIdReferenceView,  int totalElements)
    {
        if (results == null)
            return;

        if (showNextRows)
        {
            mSearchResults.get(metaViewIdRealList).addAll(results);
            showNextRows = false;
        }
        else
        {
            MetaObjectModel.Destroy(mSearchResults);

            if (mSearchResults != null )
            {
                List<MetaObjectModel> list = mSearchResults.get(metaViewIdRealList);

                list = new ArrayList<>(results);
                mSearchResults.put(metaViewIdRealList, list);
            }
        }
        boolean wasFirstLoad = isFirstLoad;
        isFirstLoad = false;
        mTotalElements = totalElements;
        // Works out how many rows the next page will add. With 60 total hits, a page size of 25
        // and page 2 of 3, exactly one page remains, so 60 − 2×25 = 10 is shown; when more pages
        // remain the full page size is shown.
        Boolean hasNext = mMetaViewModel.getCurrentSearchPage() < mMetaViewModel.getTotalSearchPages();



        if (hasNext) {
            if (mMetaViewModel.getTotalSearchPages() - mMetaViewModel.getCurrentSearchPage() == 1) {

                int showNumber = mTotalElements - (mMetaViewModel.getCurrentSearchPage()*mNumResults);
                Log.d("dashface","NUM"+String.valueOf(showNumber));
               showNextNumber(showNumber);
            }
            else{
            showNextNumber(mNumResults);
            }
        }

        // A page that has a search-view is always treated as a search, so the list branch is
        // skipped even when a list-view also exists.
        if (searchView.size()!=0){
            isList = false;
        }

        if (isList) {



            if (results.size() == 0)
                return;

            // A list-view receives the rows when its meta-view-id matches the result's view id, or
            // when it is the only list-view on the page. An empty page of results sends nothing.
            for (Element listViewElement : listView) {
                if (listViewElement.attr("meta-view-id").equals(metaViewIdRealList)||listView.size()==1){
                    datafields=searchFieldName(listViewElement);
                    addList(results, metaViewIdReferenceView,metaViewIdRealList,datafields,hasNext);

                }
            }

        }
        else if (isSearch) {
            Elements inputElements2 = searchView;
            for (Element inputElement : inputElements2)
            {
                datafields = searchFieldName(inputElement);
                addList(results, metaViewIdReferenceView,metaViewIdRealList,datafields,hasNext);

            }
        }
        else if (referenceView.size() != 0&&!mEditing) {
            // Reference results are only drawn outside edit mode. For each field-name inside the
            // matching reference-view and each result row, referenceField receives the field, its
            // value ("null" when missing), both ids and the current object's reference value.
            for (Element referenceViewElement : referenceView) {

                if (referenceViewElement.attr("meta-object-id").equals(metaViewIdReferenceView)) {
                    Elements inputElements = referenceViewElement.select("field-name");
                    for (Element fieldnameElement : inputElements) {
                        String key = fieldnameElement.attr("data-field");
                        for (int i = 0; i < results.size(); i++) {
                            String value = String.valueOf(results.get(i).getFields().get(key));
                            callFunction(String.format("referenceField('%s','%s','%s','%s','%s')", escapeJs(key),escapeJs(value),escapeJs(metaViewIdReferenceView),escapeJs(metaViewIdRealList),escapeJs(mMetaObject.getFields().get(referenceViewElement.attr("reference-field")))));

                        }
                    }
                }
            }
        }

        else if (results.size() > 0)
        {
            // When no list, search or reference mode applies, the first hit becomes the detail
            // object. The page is rebuilt 100 ms later, and only when this result ended the first
            // load.
            mMetaObject = results.get(0);
            new Handler().postDelayed(() -> {
                if (wasFirstLoad) {
                    initView();
                }
            }, 100);

        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(Object value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. For example, it's becomes it\'s.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * The count is formatted as a decimal inside quotes, so the page receives it as a string.
     */
    private void showNextNumber(Integer number) {
        callFunction(String.format("showNextNumber('%d')", number));
    }

    private ArrayList<String> searchFieldName(Element inputElement){
        // Collects the data-field attribute of every field-name descendant, in document order and
        // keeping duplicates; an element without the attribute contributes an empty string.
        ArrayList<String> datafield= new ArrayList <String>();
        String key;
        try {
            Elements inputElements = inputElement.select("field-name");
            for (Element inputElement1 : inputElements) {
                key = inputElement1.attr("data-field");
                datafield.add(key);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return datafield;

    }
    private void addList(List<MetaObjectModel> results, String ViewmetaObjectId, String ViewmetaViewID,ArrayList <String> datafield, Boolean loadmore){

        // Builds {primaryKey: [ {field: value, ...} ]}, with one single-element array per row,
        // holding only the fields the container asks for. A missing field becomes the text "null",
        // and rows that share a primary key overwrite each other.
        JSONObject dataSet = new JSONObject();
        JSONArray dateSetarray = new JSONArray();

        for (int i = 0; i<results.size(); i++){

            String primaryKey = results.get(i).getPrimaryKey();
            JSONObject fields = new JSONObject();



            for (String key: datafield){
                Log.d("dashface","WERT: "+ results.get(i).getFields().get(key));
                String value = String.valueOf(results.get(i).getFields().get(key));
                value.trim();
                try {
                    fields.put(key, value);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }




            JSONArray fieldsarray = new JSONArray();
            fieldsarray.put(fields);

            try {
                dataSet.put(primaryKey,fieldsarray);
                dateSetarray.put(primaryKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        // loadmore is passed on as hasNext. isNew is cleared afterwards, so only the first
        // delivery after a new search is flagged as the first page.
        onSearchCompleted(dataSet, loadmore, isNew, ViewmetaObjectId, ViewmetaViewID);
        isNew = false;


    }


    private void findChildView()
    {
        mChildView = null;


        if (mCoreModel == null || mMetaViewModel == null)
            return;

        List<MetaViewModel> children = mCoreModel.getMetaViewChildren(mMetaViewModel.getMetaViewId());
        if (children == null || children.size() == 0)
            return;

        for (MetaViewModel mvm : children) {
            if (mvm.getViewType() == MetaViewModel.ViewType.SELECTLIST ||
                    mvm.getViewType() == MetaViewModel.ViewType.SELECTLISTMULTI ||
                    mvm.getViewType() == MetaViewModel.ViewType.SEARCHSELECT ||
                    mvm.getViewType() == MetaViewModel.ViewType.SEARCHSELECTMULTI ||
                    mvm.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECT ||
                    mvm.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECTMULTI)
                continue;

            mChildView = mvm;
            return;
        }
    }

    /**
     * Applies the same filter as the no-argument version but also requires the child's meta object
     * id to equal key; it returns null when nothing matches or the models are absent.
     */
    private MetaViewModel findChildView(String key) {

        if (mCoreModel == null || mMetaViewModel == null)
            return null;

        List<MetaViewModel> children = mCoreModel.getMetaViewChildren(mMetaViewModel.getMetaViewId());
        if (children == null || children.size() == 0)
            return null;

        for (MetaViewModel mvm : children) {
            if (mvm.getViewType() == MetaViewModel.ViewType.SELECTLIST ||
                    mvm.getViewType() == MetaViewModel.ViewType.SELECTLISTMULTI ||
                    mvm.getViewType() == MetaViewModel.ViewType.SEARCHSELECT ||
                    mvm.getViewType() == MetaViewModel.ViewType.SEARCHSELECTMULTI ||
                    mvm.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECT ||
                    mvm.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECTMULTI)
                continue;

            if (mvm.getMetaObjectId().equals(key)) {
                return mvm;
            }
        }
        return null;
    }

private void addItem(MetaViewModel child)
{
    if (child != null)
    {
        MetaObjectModel mo = new MetaObjectModel();
        mo.setIsFirstView(true);
        mo.setMetaObjectId(child.getMetaObjectId());
        DataTemplateModel dtm = mCoreModel.getDataTemplatesByKey().get(child.getMetaObjectId());
        Map<String, String> dict = new HashMap<>(dtm.getDataTemplateFields().size());
        for (DataTemplateFieldModel dfm : dtm.getDataTemplateFields().values())
        {
            if (!dfm.getIsForeignKey())
            {
                dict.put(dfm.getName(), "");
            }
            else
                dict.put(dfm.getName(), mSearchKey);
        }

       // When a parent model is present, fields marked as copy fields in the parent template take
       // the parent's values.
       if (getParentModel() != null)
        {

            DataTemplateModel dtmp = mCoreModel.getDataTemplatesByKey().get(getParentMetaObjectId());
            for (String key : dtmp.getDataTemplateFields().keySet())
            {
                if (dtmp.getDataTemplateFields().get(key).getIsCopyField())
                {
                    dict.put(key, getParentModel().getFields().get(key));
                }
            }
        }
        mo.setFields(dict);
        mo.setIsNew(true);
        mo.setIsClientCreated(true);
        mo.setCanModify(true);
        mo.setCanDelete(dtm.getCanDelete());
        // When the new object belongs to this view's own meta object, the total is raised by one
        // so the remaining-rows count stays in step. The object then opens through the master
        // activity manager.
        if (child.getMetaObjectId().equals(mMetaViewModel.getMetaObjectId()))
        {
            if (mSearchResults == null) {
                mSearchResults = new HashMap<>();
            }
            mTotalElements++;
        }
        mApplication.getCoreModel().getMasterActivityManager().loadActivity(mMetaViewModel, mo, this);
    }
}

    @Override
    public void callFunction(final String javascript)
    {

        synchronized (mCallStack)
        {
            if (!webviewLoaded)
            {
                mCallStack.add(javascript);
            }
            else
            {
                DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> loadJavascript(javascript));
            }
        }
    }

    private void loadGlobalPart(StringBuilder webElement)
    {
        String builder = webElement.toString();
        if (!builder.equals(""))
        {
            Util.replaceAll(webElement, "[[languageKey]]", Locale.getDefault().getLanguage());
            Util.replaceAll(webElement, "[[countryKey]]", Util.getLanguageCountryKey());
            Util.replaceAll(webElement, "[[isOnline]]", String.valueOf(mCoreModel == null ? false : mCoreModel.isNetworkConnected()));
            Util.replaceAll(webElement, "[[globalValueArray]]", "$.global = "+ new JSONObject(mCoreModel.getScriptingGlobalValues()).toString() + ";");

            //Add the meta object if necessary
            if (mMetaObject != null)
                Util.replaceAll(webElement, "[[metaObject]]", mMetaObject.getJavaScriptRepresentation());
            else
                Util.replaceAll(webElement, "[[metaObject]]", "");
            //Replace the isLogging
            Util.replaceAll(webElement, "[[isLogging]]", String.valueOf(mCoreModel.getUseLogging()));
            //App Version
            try {
                // Failures to read the package version are printed and leave that placeholder
                // unreplaced.
                Util.replaceAll(webElement, "[[AppVersion]]", mCoreModel == null ? "" :  mCoreModel.getCurrentContext().getPackageManager()
                        .getPackageInfo(mCoreModel.getCurrentContext().getPackageName(), 0).versionName);
            } catch (Exception e) { e.printStackTrace(); }

            //Config Version
            Util.replaceAll(webElement, "[[ConfigVersion]]", mCoreModel == null ? "" : mCoreModel.getCredentials().getConfigVersion());
            Util.replaceAll(webElement, "[[ServiceVersion]]", mCoreModel == null ? "" : mCoreModel.getCredentials().getServiceVersion());
            Util.replaceAll(webElement, "[[SystemVersion]]", android.os.Build.VERSION.RELEASE);
            Util.replaceAll(webElement, "[[Theme]]", ThemeHelper.isDark() ? "1" : "0");
        }
    }
    private void loadJavascript(String jsFunction)
    {
        if (view == null)
        {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            view.evaluateJavascript(jsFunction, null);
        }
        else
        {
            view.loadUrl("javascript:" + jsFunction);
        }
    }
    private void onSearchCompleted(JSONObject results, boolean hasNext, boolean isFirstPageLoaded, String metaViewIdRealList, String metaViewIdRefrenceF)
    {
        // The JSON is Base64-encoded so quotes inside the data can't end the single-quoted
        // argument. The page receives the object id third and the view id fourth, as addList
        // passes them.
        String base64Result = Base64.encodeBytes(results.toString().getBytes());
        callFunction(String.format("setSearchResults('%s','%b','%b','%s','%s')", base64Result, hasNext, isFirstPageLoaded, metaViewIdRealList, metaViewIdRefrenceF));
    }

    private void SearchService(HashMap<String, String> search, String metaViewIdRealList, String objectID, Boolean loadmore){
        // Each call creates a new service with the current page number. Only successful searches
        // reach searchComplete with the same ids; failed ones produce no callback effect here.
        SearchService service = new SearchService(getActivity(), search, objectID, metaViewIdRealList, "", page, loadmore);
        service.setSearchCompletedCallback((results, succeeded, totalElements) -> {
            if (succeeded){
                searchComplete(results, metaViewIdRealList, objectID,totalElements);
            }
        });
        service.search();
    }

    private MetaObjectModel getParentModel()
    {
        return mParentModel;
    }
    private MetaObjectModel getParentMetaObjectId()
    {
        return mParentMetaObjectId;
    }


    private MetaObjectModel getMetaObjectByKey(String key, String metaViewId, List<MetaObjectModel> results)
    {
        Map<String, DataTemplateModel> dict = mCoreModel.getDataTemplatesByKey();
        String searchkey;
        if (results == null || results.size() == 0 || Objects.equals(metaViewId, "null"))
        {
            if (!dict.containsKey(mMetaViewModel.getMetaObjectId()))
                return null;
            searchkey =dict.get(mMetaViewModel.getMetaObjectId()).getKeyField().getName();
            for (List<MetaObjectModel> mosList : mSearchResults.values()) {
                for (int i = 0; i < mosList.size(); i++) {
                    if (mosList.get(i).getFields() == null)
                        continue;
                    if (mosList.get(i).getFields().containsKey(searchkey)) {
                        if (mosList.get(i).getFields().get(searchkey).equals(key))
                            return mosList.get(i);
                    }
                }
            }
        }
        else
        {
            if (!dict.containsKey(metaViewId))
                return null;

            searchkey =dict.get(metaViewId).getKeyField().getName();


            for (MetaObjectModel mos : results) {
                if (mos.getFields() == null)
                    continue;
                if (mos.getFields().containsKey(searchkey)) {
                    if (mos.getFields().get(searchkey).equals(key))
                        return mos;
                }
            }
        }

        return null;

    }
    public boolean getViewType(){
        // Returns true when the page is in list or search mode, so callers can tell list-like
        // pages from detail pages.
        if (isList||isSearch){
            return true;
        }
        else {
            return false;
        }

    }

    @JavascriptInterface
    public void selectRow(final String key, final String metaViewIdRealList, final String metaObjectId2){
        DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
        Log.d("dashface", "SELECT ROW " + key +" "+ metaViewIdRealList + metaObjectId2);

        if (mSearchResults == null || mSearchResults.size() == 0)
            return;
        List<MetaObjectModel> mosList = null;
        if (!Objects.equals(metaViewIdRealList, "null"))
        {
            mosList = mSearchResults.get(metaViewIdRealList);
        }
        MetaObjectModel object = getMetaObjectByKey(key, metaObjectId2, mosList);

        if (object == null)
            return;

        mApplication.getCoreModel().getMasterActivityManager().loadActivity(mMetaViewModel, object, this);

        });

    }
    @JavascriptInterface
    public void search(final String query) {
        isSearch = true;

        mSearchKey = query;
        Map<String, String> searchCriteria = null;
        ObjectMapper mapper = new ObjectMapper();

        try {
            searchCriteria = mapper.readValue(mSearchKey, new TypeReference<HashMap<String, String>>(){});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mSearchKey != null && searchCriteria == null) {
            searchCriteria = new HashMap<>();
            searchCriteria.put("", mSearchKey);
        }

        mMetaViewModel.newSearch();
        page=1;
        isNew=true;
        SearchService((HashMap<String, String>) searchCriteria, metaViewId, metaObjectId, false);
    }

    @JavascriptInterface
    public void showNext(){
        showNextRows = true;
        Map<String, String> searchCriteria = null;
        ObjectMapper mapper = new ObjectMapper();
        if(searchView != null){
            isSearch=true;
            isNew=false;
        }
        if (listView != null) {
            isList = true;
        }
        page=page+1;

        if (mCoreModel.searchOnline(mMetaViewModel.getMetaObjectId()))
        {

            try {
                searchCriteria = mapper.readValue(mSearchKey, new TypeReference<HashMap<String, String>>(){});
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (mSearchKey != null && searchCriteria == null) {
                searchCriteria = new HashMap<>();
                searchCriteria.put("", mSearchKey);

            }
        }



        SearchService((HashMap<String, String>) searchCriteria, metaViewId, metaObjectId, false);

    }
    @JavascriptInterface
    public void addHtml(final String html){
        this.html = html;
    }

    @JavascriptInterface
    public void save(){
            if (mEditing){
            setEditing(false);
            }

    }
    @JavascriptInterface
    public void saveButton(){
        checkAllRequiredRowsSet();
    }
    @JavascriptInterface
    public void editButton(){
        if (!mEditing){
            mEditing = true;
            getActivity().invalidateOptionsMenu();
            setEditing(mEditing);
        }


    }
    @JavascriptInterface
    public void cancelButton(){
        if (mEditing){
            mEditing = false;
            DashfaceApplication.getInstance().getRootActivity().runOnUiThread(()->
                view.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", "about:blank"));
            getActivity().invalidateOptionsMenu();
            Log.d("dashface","Cancel Button");

        }




    }
    @JavascriptInterface
    public String scanBarcode()
    {
        CountDownLatch requestResult = new CountDownLatch(1);
        Holder <String> holder= new Holder <>("");
        new BarcodeScanner().requestBarcode(DashfaceApplication.getInstance().getRootActivity(), result -> {
            holder.value = result;
            requestResult.countDown();
        });

        try {
            requestResult.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scannedBarcode=true;
        return holder.value;

    }
    @JavascriptInterface
    public void addSublistElement(String metaObject){

        MetaViewModel child = findChildView(metaObject);
        DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> addItem(child));
    }
    @JavascriptInterface
    public void saveValues(String message) {

        try {

            Map<String, String> map = new ObjectMapper().readValue(message, new TypeReference<Map<String, String>>() {});
            Log.d("dashface",String.valueOf(map));

            if (!map.isEmpty())
            {
                this.mMetaObject.setHasChanged(true);
            }

            DataTemplateModel template = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
            if (mMetaObject.getMetaObjectId() == null)
            {
                mMetaObject.setMetaObjectId(template.getMetaObjectId());
            }
            String metaValue;
            for (String field : mMetaObject.getFields().keySet())
            {
                DataTemplateFieldModel df = template.getDataTemplateFields().get(field);
                if (df == null) continue;
                if (df.getIsKeyField())
                {
                    metaValue = mMetaObject.getFields().get(field);
                    if (!map.containsKey(field)) {
                        map.put(field, metaValue);
                    }
                    if (mMetaObject.getPrimaryKey() == null)
                    {
                        mMetaObject.setPrimaryKey(metaValue);
                    }
                }
                metaValue = mMetaObject.getFields().get(field);
                if (df.getIsForeignKey() || (df.getIsCopyField() && !map.containsKey(field)))
                {
                    map.put(field, metaValue);
                }
                if (mMetaObject.getIsNew() && !map.containsKey(field) && !metaValue.isEmpty())
                {
                    map.put(field, metaValue);
                }

            }
            // A first view takes its primary key from the map when the key field is non-empty;
            // otherwise it generates a random UUID and writes it into both the object and the map.
            // For a new object with fields {id:"", name:"", parentId:"P1"}, where parentId is a
            // foreign key, the page sending {name:"X"} ends with name X, parentId P1 and id set to
            // the UUID.
            if (mMetaObject.getIsFirstView()){
                if (template.getKeyField() != null)
                {
                    if (map.containsKey(template.getKeyField().getName()) && map.get(template.getKeyField().getName()).length() > 0)
                    {
                        this.mMetaObject.setPrimaryKey(map.get(template.getKeyField().getName()));
                    }
                    else
                    {
                        this.mMetaObject.setPrimaryKey(UUID.randomUUID().toString());
                        this.mMetaObject.getFields().put(template.getKeyField().getName(), this.mMetaObject.getPrimaryKey());
                        map.put(template.getKeyField().getName(), this.mMetaObject.getPrimaryKey());
                    }
                }
            }
            else {
                if (template.getKeyField()!=null)
                {
                    this.mMetaObject.setPrimaryKey(this.mMetaObject.getFields().get(template.getKeyField().getName()));
                }
            }

            // Saving runs on the UI thread behind a wait dialog that can't be cancelled. A
            // completed save triggers an upload when SyncJobUtil decides it is needed. Parse or
            // model errors anywhere above are printed, and nothing is saved.
            DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
                DataTemplateModel dtm = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
                SaveService service = new SaveService(getActivity(), dtm, mMetaObject, mMetaViewModel.getMetaViewId(), map);
                service.setShowWaitDialog(true);
                service.setCanCancelWaitDialog(false);

                service.setSaveCompletedCallback(data -> {
                    SyncJobUtil.triggerInstantUploadIfRequired(getContext(), mCoreModel);
                });
                service.save();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @JavascriptInterface
    public void global(){
        String value = new JSONObject(mCoreModel.getScriptingGlobalValues()).toString();
        callFunction(String.format("getGlobalValue('%s')",escapeJs(value)));
    }
}
