/*
 * Holds one server-defined view, built from one entry of a views response map, together with its
 * XML plist definition, display templates, script hooks and feature flags. The constructor reads
 * every optional key, parses the definition once into mPlist and starts a background icon load.
 * Rendering goes through parseString and replaceString: display values from a data template are
 * formatted by field type and substituted into the definition, name or subname, and the definition
 * can then be parsed again as a plist. Row helpers build DetailRow objects from the sections of
 * that plist. loadSearchResult keeps paging and search-id state on the instance and may save
 * results on a background thread.
 */
package de.bralevel.dashface.models;

import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.offlineFiles.OfflineFileHelper;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.RootViewInterface;
import de.bralevel.dashface.views.rows.BinaryDetailRow;
import de.bralevel.dashface.views.rows.DetailRow;
import de.bralevel.dashface.views.rows.TextDetailRow;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class MetaViewModel implements RootViewInterface {
    /**
     * The constructor turns the server's numeric ViewType into values()[n], and
     * getJavascriptRepresentation writes ordinal(), so declaration order is the wire numbering:
     * inserting or reordering a constant shifts every later number.
     */
    public enum ViewType {
        DETAIL,
        LISTSEARCH,
        LIST,
        VIEWLIST,
        DETAIL_WITH_LIST,
        SELECTLIST,
        LISTSEARCHEXT,
        AGGREGATION,
        CALENDAR,
        SEARCHSELECT,
        SELECTLISTMULTI,
        SEARCHSELECTMULTI,
        EXTSEARCHSELECT,
        EXTSEARCHSELECTMULTI,
        DOCUMENT,
        METASEARCH,
        METASEARCHCALENDAR,
        FLEXIBLE_VIEW,
        CHART,
        TILE_COMMAND,
        WEB_VIEW,
        XXX,
        XXXX,
        XXXXX,
        XXXXXX,
        XXXXXXX
    }

    /**
     * Plist parsed from the raw definition with its placeholders still in place. It stays null
     * when the definition is missing or empty, starts with "{", or fails to parse.
     */
    private Map<String, Object> mPlist;

    private String mDescription;
    private String mIconURL;

    private int mCompareSequence;

    private ViewType mViewType;
    /**
     * Set from the SequenceNo key.
     */
    private int mSequenceNo;
    /**
     * Set from SearchId by loadSearchResult and emptied by newSearch.
     */
    private String mLastSearchId;
    private String mMetaViewId;
    private String mMetaObjectId;
    private String mDefinition;
    private List<String> mParentIds;
    private List<Integer> mParentSequenceNos;
    private List<Integer> mParentPlaceholderIds;
    private String mName;
    private String mSubname;
    private String mTextTemplate;
    private String mTextTemplateHeader;
    private String mTextTemplateTo;
    private String mTextTemplateCC;
    private String mTextTemplateBCC;
    private boolean mOpenInEditMode;
    /**
     * Maps event hook names to script text. The constructor always assigns a map when its input
     * map is non-null, so hasScriptForKey only sees null on an instance built from null.
     */
    private Map<String, String> mScriptDict;

    /**
     * Calendar event templates read from the EventTemplate* keys. canCreateCalendarEvent looks at
     * six of them, not at the all-day one.
     */
    private String mEventTemplateTitle;
    private String mEventTemplateDescription;
    private String mEventTemplateOrganizer;
    private String mEventTemplateStart;
    private String mEventTemplateEnd;
    private String mEventTemplateLocation;
    private String mEventTemplateAllDay;

    private String mBackgroundImageUrl;

    private boolean mUseGeoLocation;

    private StringBuilder scriptingTemplate;
    /**
     * These three paging values are overwritten by each loadSearchResult call from TotalElems,
     * Page and Total.
     */
    private int totalSearchResults;
    private int mCurrentSearchPage;
    private int mTotalSearchPages;

    /**
     * Computed once in the constructor by loadIsMultiColumnList and false when no plist was
     * parsed.
     */
    private boolean mIsMultiColumnList;
    /**
     * Taken before the null-input check, so replaceString can read string resources even on an
     * instance built from null.
     */
    private DashfaceApplication mApplication;

    /**
     * Feature flags are set only when the response carries a key of the same name, and are false
     * otherwise.
     */
    private boolean mEnableBarcodeSearch;
    private boolean mEnableBarcodeAutoSearch;
    private boolean mEnableGPSSave;
    private boolean mDenyEmptySearch;
    private boolean mCreateFollowsCreate;

    private boolean selectAutoSave;
    private String mPrintTemplate;
    private boolean mAlwaysUpdateCalendar;
    private boolean mShowCalendarAppointmentCount;
    private boolean mCloseDocumentOnSave;
    private List<MetaViewActionModel> mActions;
    public int getCurrentSearchPage() {
        return mCurrentSearchPage;
    }
    public void setCurrentSearchPage(int currentSearchPage) {
        this.mCurrentSearchPage = currentSearchPage;
    }

    public String getDefinition() {
        return mDefinition;
    }
    public Map<String, Object> getPlist() { return mPlist; }

    public String getDescription() {
        return mDescription;
    }

    public String getLastSearchId() {
        return mLastSearchId;
    }

    /**
     * Returns "" in place of null. getJavascriptRepresentation reads the field directly instead.
     */
    public String getMetaObjectId() {
        return (mMetaObjectId == null) ? "" : mMetaObjectId;
    }

    public String getMetaViewId() {
        return mMetaViewId;
    }
    public String getTextTemplate() {
        return mTextTemplate;
    }
    public void setTextTemplate(String textTemplate) {
        this.mTextTemplate = textTemplate;
    }

    public String getTextTemplateHeader() {
        return mTextTemplateHeader;
    }
    public void setTextTemplateHeader(String textTemplateHeader) {
        this.mTextTemplateHeader = textTemplateHeader;
    }

    public String getTextTemplateTo() {
        return mTextTemplateTo;
    }
    public void setTextTemplateTo(String textTemplateTo) {
        this.mTextTemplateTo = textTemplateTo;
    }

    public String getTextTemplateCC() {
        return mTextTemplateCC;
    }
    public void setTextTemplateCC(String textTemplateCC) {
        this.mTextTemplateCC = textTemplateCC;
    }

    public String getTextTemplateBCC() {
        return mTextTemplateBCC;
    }
    public void setTextTemplateBCC(String textTemplateBCC) {
        this.mTextTemplateBCC = textTemplateBCC;
    }

    public String getName() {
        return mName;
    }

    /**
     * Each field's placeholder is tested against the unchanged name, then replaced in the builder
     * without XML encoding. A field whose value is missing from metaFields has its placeholder
     * replaced by an empty string.
     */
    public String getPlaceHolderReplacedName(DataTemplateModel dataTemplate, Map<String, String> metaFields) {
        StringBuilder parsePageName = new StringBuilder(getName());

        Collection<DataTemplateFieldModel> allDataTemplateFields = dataTemplate.getDataTemplateFields().values();
        for (DataTemplateFieldModel fieldModel : allDataTemplateFields) {
            String key = fieldModel.getName();
            if (getName().contains(fieldModel.getSearchString())) {
                replaceString(parsePageName, key, metaFields, fieldModel, false);
            }
        }

        return parsePageName.toString();
    }

    public List<String> getParentIds() {
        return mParentIds;
    }

    public List<Integer> getParentSequenceNos() {
        return mParentSequenceNos;
    }

    public int getSequenceNo() {
        return mSequenceNo;
    }

    public int getCompareSequence() {
        return mCompareSequence;
    }

    public void setCompareSequence(int mCompareSequence) {
        this.mCompareSequence = mCompareSequence;
    }

    public String getSubname() {
        return mSubname;
    }

    /**
     * Same substitution as for the name, applied to the subname with the same empty-value
     * behaviour.
     */
    public String getPlaceHolderReplacedSubName(DataTemplateModel dataTemplate, Map<String, String> metaFields) {
        StringBuilder parsePageSubName = new StringBuilder(getSubname());

        Collection<DataTemplateFieldModel> allDataTemplateFields = dataTemplate.getDataTemplateFields().values();
        for (DataTemplateFieldModel fieldModel : allDataTemplateFields) {
            String key = fieldModel.getName();
            if (getSubname().contains(fieldModel.getSearchString())) {
                replaceString(parsePageSubName, key, metaFields, fieldModel, false);
            }
        }

        return parsePageSubName.toString();
    }

    public int getTotalSearchPages() {
        return mTotalSearchPages;
    }
    public void setTotalSearchPages(int totalSearchPages) {
        this.mTotalSearchPages = totalSearchPages;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    public boolean isOpenInEditMode() { return mOpenInEditMode; }
    public void setOpenInEditMode(boolean openInEditMode) {
        this.mOpenInEditMode = openInEditMode;
    }

    public boolean isUseGeoLocation() {
        return mUseGeoLocation;
    }

    private void setUseGeoLocation(boolean useGeoLocation) {
        this.mUseGeoLocation = useGeoLocation;
    }

    // Sucht in der ersten Zeile der Definition das METAOPTION-Feld, dessen Platzhalter im Text vorkommt

    public DataTemplateFieldModel findDataTemplateFieldInSubview(DataTemplateModel dataTemplate) {
        if (mPlist == null) return null;
        // Uses row 0 of the unsubstituted mPlist, so the placeholders are still present in the
        // row's text and detail text and can be matched.
        DetailRow row = loadDefinitions(mPlist, 0);
        if (row == null || !(row instanceof TextDetailRow)) return null;
        TextDetailRow textRow = (TextDetailRow) row;

        Collection<DataTemplateFieldModel> allDataTemplateFields = dataTemplate.getDataTemplateFields().values();
        for (DataTemplateFieldModel fieldModel : allDataTemplateFields) {
            // Only METAOPTION fields are candidates. The first match in the template map's
            // iteration order wins, and the text is checked before the detail text.
            if (! (fieldModel.getFieldType()==DataTemplateFieldModel.FieldType.METAOPTION)) continue;
            String searchString = fieldModel.getSearchString();
            if (textRow.getText() != null && textRow.getText().contains(searchString)) {
                return fieldModel;
            }
            if (textRow.getDetailText() != null && textRow.getDetailText().contains(searchString)) {
                return fieldModel;
            }
        }

        return null;
    }


    /**
     * The definition is substituted with XML-encoded values and then parsed. A parse error is
     * printed and null is returned, so callers must handle null.
     */
    public Map<String, Object> getParsedPlist(Map<String, String> metaFields, DataTemplateModel dataTemplate) {
        Map<String, Object> plist = null;
        String definition = parseDefinition(metaFields, dataTemplate);
        try {
            plist = Plist.fromXml(definition);
        } catch (XmlParseException e) {
            e.printStackTrace();
        }
        return plist;
    }

    /**
     * Expects a list of maps under LoadViewsResult and builds one model per element, in list
     * order. A null input or a missing key gives null, not an empty list.
     */
    public static List<MetaViewModel> initMetaViews(Map<String, Object> loadViewsResult) {
        if (loadViewsResult ==  null) return null;
        List<Object> metaViewsDict = (List<Object>) loadViewsResult.get("LoadViewsResult");
        if (metaViewsDict == null) return null;
        List<MetaViewModel> metaViewArr = new ArrayList<MetaViewModel>();
        for (int i=0; i < metaViewsDict.size(); i++) {
            MetaViewModel metaView = new MetaViewModel((Map<String, Object>) metaViewsDict.get(i));
            metaViewArr.add(metaView);
        }
        return metaViewArr;
    }

    /**
     * Every key is optional, and an absent key leaves its field at the default. A present value
     * must already have the cast type (String, Number, Boolean or List), otherwise a
     * ClassCastException leaves the constructor. The Script cast is the exception, because it sits
     * inside a catch.
     */
    public MetaViewModel(Map<String, Object> loadViewsResult) {
        mApplication = DashfaceApplication.getInstance();
        if (loadViewsResult == null) return;
        Object value = loadViewsResult.get("Definition");
        if (value != null) {
            mDefinition = (String) value;
            if (mDefinition != null && !mDefinition.equals("")) {
                // A definition starting with "{" is not read as a plist. mPlist stays null and the
                // multi-column flag stays false.
                if (!mDefinition.startsWith("{")) {
                    mPlist = null;
                    try {
                        mPlist = Plist.fromXml(mDefinition);
                    } catch (XmlParseException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadIsMultiColumnList(mPlist);
                }
            }
        }

        value = loadViewsResult.get("Description");
        if (value != null) {
            mDescription = (String) value;
        }

        value = loadViewsResult.get("IconURL");
        if (value != null) {
            mIconURL = (String) value;
        }

        value = loadViewsResult.get("ViewType");
        if (value != null) {
            // The number indexes ViewType.values(): for example 3 yields VIEWLIST. A number at or
            // beyond the constant count throws ArrayIndexOutOfBoundsException.
            mViewType = ViewType.values()[((Number)value).intValue()];
        }

        value = loadViewsResult.get("SequenceNo");
        if (value != null) {
            mSequenceNo = ((Number)value).intValue();
        }

        value = loadViewsResult.get("Id");
        if (value != null) {
            mMetaViewId = (String) value;
        }

        value = loadViewsResult.get("MetaObjectId");
        if (value != null) {
            mMetaObjectId = (String) value;
        }

        // The three parent lists are new lists filled with addAll, so they are non-null after a
        // non-null input and are not the response's own list objects.
        mParentIds = new ArrayList<String>();
        List<String> parentIds = (List<String>) loadViewsResult.get("ParentIds");
        if (parentIds != null ) {
            if (parentIds.size() > 0) {
                mParentIds.addAll(parentIds);
            }
        }

        mParentSequenceNos = new ArrayList<Integer>();
        List<Integer> parentSequenceNos = (List<Integer>) loadViewsResult.get("ParentSequenceNos");
        if (parentSequenceNos != null ) {
            if (parentSequenceNos.size() > 0) {
                mParentSequenceNos.addAll(parentSequenceNos);
            }
        }

        mParentPlaceholderIds = new ArrayList<Integer>();
        List<Integer> parentPlaceholderIds = (List<Integer>) loadViewsResult.get("ParentPlaceholderIds");
        if (parentPlaceholderIds != null ) {
            if (parentPlaceholderIds.size() > 0) {
                mParentPlaceholderIds.addAll(parentPlaceholderIds);
            }
        }


        value = loadViewsResult.get("Name");
        if (value != null) {
            mName = (String) value;
        }

        value = loadViewsResult.get("Subname");
        if (value != null) {
            mSubname = (String) value;
        }

        value = loadViewsResult.get("TextTemplate");
        if (value != null) {
            mTextTemplate = (String) value;
        }

        value = loadViewsResult.get("TextTemplateHeader");
        if (value != null) {
            mTextTemplateHeader = (String) value;
        }

        value = loadViewsResult.get("TextTemplateTo");
        if (value != null) {
            mTextTemplateTo = (String) value;
        }

        value = loadViewsResult.get("TextTemplateCC");
        if (value != null) {
            mTextTemplateCC = (String) value;
        }

        value = loadViewsResult.get("TextTemplateBCC");
        if (value != null) {
            mTextTemplateBCC = (String) value;
        }

        value = loadViewsResult.get("UseGeoLocation");
        if (value != null) {
            boolean useGeoLocation = (boolean) value;
            setUseGeoLocation(useGeoLocation);
        }

        value = loadViewsResult.get("OpenInEditMode");
        if (value != null) {
            mOpenInEditMode = (boolean) value;
        }

        String jsonString;
        // Parsed with Jackson as a flat JSON object of string keys to string values. Empty text,
        // malformed JSON, non-string values and a non-String Script object all end in an empty
        // map.
        value = loadViewsResult.get("Script");
        if (value != null) {
            jsonString = value.toString();
            if (! jsonString.equals("") ) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    mScriptDict = mapper.readValue((String) value, new TypeReference<HashMap<String, String>>(){});
                } catch (Exception e) {
                    mScriptDict = new HashMap<String, String>();
                }
            } else {
                mScriptDict = new HashMap<String, String>();
            }
        } else {
            mScriptDict = new HashMap<String, String>();
        }

        value = loadViewsResult.get("EventTemplateTitle");
        if (value != null) {
            mEventTemplateTitle = (String) value;
        }

        value = loadViewsResult.get("EventTemplateDescription");
        if (value != null) {
            mEventTemplateDescription = (String) value;
        }

        value = loadViewsResult.get("EventTemplateOrganizer");
        if (value != null) {
            mEventTemplateOrganizer = (String) value;
        }

        value = loadViewsResult.get("EventTemplateStart");
        if (value != null) {
            mEventTemplateStart = (String) value;
        }

        value = loadViewsResult.get("EventTemplateEnd");
        if (value != null) {
            mEventTemplateEnd = (String) value;
        }

        value = loadViewsResult.get("EventTemplateLocation");
        if (value != null) {
            mEventTemplateLocation = (String) value;
        }

        value = loadViewsResult.get("EventTemplateAllDay");
        if (value != null) {
            mEventTemplateAllDay = (String) value;
        }

        value = loadViewsResult.get("EnableBarcodeSearch");
        if (value != null) {
            setEnableBarcodeSearch((boolean) value);
        }
        value = loadViewsResult.get("EnableBarcodeAutoSearch");
        if (value != null) {
            setEnableBarcodeAutoSearch((boolean) value);
        }
        value = loadViewsResult.get("EnableGPSSave");
        if (value != null) {
            setEnableGPSSave((boolean) value);
        }
        value = loadViewsResult.get("DenyEmptySearch");
        if (value != null) {
            setDenyEmptySearch((boolean) value);
        }
        value = loadViewsResult.get("CreateFollowsCreate");
        if (value != null) {
            setCreateFollowsCreate((boolean) value);
        }
        value = loadViewsResult.get("SelectAutoSave");
        if (value != null) {
            setSelectAutoSave((boolean) value);
        }

        value = loadViewsResult.get("PrintTemplate");
        if (value != null) {
            setPrintTemplate((String) value);
        }
        value = loadViewsResult.get ( "BackgroundImageUrl" );
        if( value != null ) {
            mBackgroundImageUrl = (String)value;
        }
        // Uses containsKey, so an Actions key whose value is null is still passed to
        // createActionsFromMap.
        if(loadViewsResult.containsKey( "Actions" )) {
            mActions = MetaViewActionModel.createActionsFromMap((List) loadViewsResult.get("Actions"));
        } else {
            mActions = new ArrayList<>();
        }

        value = loadViewsResult.get("AlwaysUpdateCalendar");
        if (value != null) {
            mAlwaysUpdateCalendar = (boolean) value;
        }
        value = loadViewsResult.get ( "ShowCalendarAppointmentCount" );
        if( value != null ) {
            mShowCalendarAppointmentCount = (boolean)value;
        }
        value = loadViewsResult.get ( "CloseDocumentOnSave" );
        if( value != null ) {
            mCloseDocumentOnSave = (boolean)value;
        }

        // Calls tabBarItemImage off the constructing thread and discards the returned Drawable.
        // Its only effect is whatever Util.getImage does for this URL and id, and the constructor
        // does not wait for it.
        new Thread ( new Runnable () {
            @Override
            public void run () {
                tabBarItemImage ();
            }
        } ).start ();
    }

    /**
     * Despite its name, sectionPosition indexes rows within the first section only. With three
     * rows, position 2 returns the third row, while position 3 fails the size-1 < position test
     * and returns null. Null also results when there are no sections, the section list is empty,
     * the row map is null, or DetailRow.getInstance does not know the class name.
     */
    public DetailRow loadDefinitions(Map<String, Object> plist, int sectionPosition) {
        List<Object> plistSectionList = (List<Object>) plist.get("sections");
        if (plistSectionList == null) {
            return null;
        }

        Map<String, Object> plistSection = null;
        if (plistSectionList.size()>0) {
            plistSection = (Map<String, Object>) plistSectionList.get(0);
        }
        if (plistSection !=  null) {
            List<Object> plistSectionRows = (List<Object>) plistSection.get("rows");
            if (plistSectionRows !=  null) {
                if (plistSectionRows.size()-1<sectionPosition) return null;

                Map<String, Object> plistRow = (Map<String, Object>) plistSectionRows.get(sectionPosition);
                if (plistRow == null) {
                    return null;
                }
                String className = (String) plistRow.get("class");
                DetailRow row = DetailRow.getInstance(className);
                if (row != null) {
                    Map<String, Object> plistRowAttributes = (Map<String, Object>) plistRow.get("attributes");
                    row.init(plistRowAttributes);
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * The paging fields and the search id are updated before results are built, so they change
     * even when Result is missing. Missing input gives an empty list, never null.
     */
    public List<MetaObjectModel> loadSearchResult(Map<String, Object> loadViewsResult, String searchString) {
        List<MetaObjectModel>   searchResultArr = new ArrayList<MetaObjectModel>();
        if (loadViewsResult == null) return searchResultArr;
        Map<String, Object> resultsDict = ( Map<String, Object> )loadViewsResult.get("SearchResult");
        if ( resultsDict==null ) return searchResultArr;

        Object value = resultsDict.get("Page");
        if (value != null) {
            mCurrentSearchPage = ((Number)value).intValue();
        }

        value = resultsDict.get("Total");
        if (value != null) {
            mTotalSearchPages = ((Number)value).intValue();
        }

        value = resultsDict.get("SearchId");
        if (value != null) {
            mLastSearchId = value.toString();
        }

        value = resultsDict.get("TotalElems");
        if (value != null) {
            // TotalElems is cast with (int), so it must arrive as an Integer. Another Number
            // subtype throws ClassCastException.
            totalSearchResults = (int) value;
        }

        List<Object> results = (List<Object>) resultsDict.get("Result");
        boolean storedInDB = false;
        if (results != null) {
            for (int i=0; i < results.size(); i++) {
                Map<String, Object> result = (Map<String, Object>) results.get(i);
                List<Map<String, String>> fields = (List<Map<String, String>>) result.get("DataFields");
                // Entries without DataFields are skipped, so the returned list can be shorter than
                // Result.
                if (fields == null || fields.size()==0) continue;
                MetaObjectModel searchResult = new MetaObjectModel(fields);

                value = result.get("CanDelete");
                if (value != null) {
                    searchResult.setCanDelete((boolean) value);
                }
                value = result.get("CanModify");
                if (value != null) {
                    searchResult.setCanModify((boolean) value);
                }

                // An entry's own MetaObjectId takes precedence. Without one, the result inherits
                // this view's id, and no template lookup, METAOBJECT_NAME field or primary key is
                // set.
                value = result.get("MetaObjectId");
                if (value != null) {
                    searchResult.setMetaObjectId((String) value);
                    DataTemplateModel templateModel = CoreModel.getInstance().getDataTemplatesByKey().get(searchResult.getMetaObjectId());
                    if (templateModel != null) {
                        // A single result whose template uses an offline table is enough to skip
                        // the background save for the whole page.
                        if (templateModel.getUseOfflineTable()) {
                            storedInDB = true;
                        }
                        // METAOBJECT_NAME is added to the field map so that parseString can later
                        // fill a {METAOBJECT_NAME} placeholder.
                        searchResult.getFields().put("METAOBJECT_NAME", templateModel.getName());

                        if (templateModel.getKeyField() !=null) {
                            // The primary key is the field value stored under the template's
                            // key-field name, or null when the result lacks that field.
                            searchResult.setPrimaryKey(searchResult.getFields().get(templateModel.getKeyField().getName()));
                        }
                    }
                } else {
                    searchResult.setMetaObjectId(mMetaObjectId);
                }
                searchResultArr.add(searchResult);

            }
        }

        // The scalars are copied into finals for the lambdas, but the list is shared, so the save
        // thread works on the same list the caller receives. Exceptions thrown while starting the
        // threads are swallowed.
        if (!storedInDB) {
            final String metaViewId = mMetaViewId;
            final int currentSearchPage = mCurrentSearchPage;
            final String searchText = searchString;
            try {
                Thread thread = new Thread(() -> {
                    Thread searchResultThread = new Thread(() -> SearchResult.saveResult(metaViewId, searchText, currentSearchPage, searchResultArr));
                    searchResultThread.setPriority(Thread.NORM_PRIORITY);
                    searchResultThread.start();
                });
                thread.start();
            } catch (Exception e) { }
        }
        return searchResultArr;
    }

    /**
     * Empties the search id that loadSearchResult otherwise sets from SearchId.
     */
    public void newSearch() {
        mLastSearchId = "";
    }

    /**
     * Looks up the display value for key, formats it by field type, then replaces every occurrence
     * of searchString in the builder. A null map, a missing value or an empty value replaces the
     * placeholder with an empty string, so the placeholder disappears.
     */
    public void replaceString(StringBuilder parsedString, String key, String searchString, Map<String, String> displayValues, DataTemplateFieldModel fieldModel, boolean xmlEncodeString) {
        String replaceText = "";
        String value = "";

        if (displayValues != null) {
            value = displayValues.get(key);
        }
        if (value != null && value.length() > 0) {
            if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATE ||
                    fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.APPOINTMENT_START ||
                    fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.APPOINTMENT_END ||
                    fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.TIME ||
                    fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATETIME) {
                Calendar dateOfValue;
                // Any date-like type whose value is 19 characters long is read in the MM/dd/yyyy
                // HH:mm:ss form. Shorter values fall through to the per-type parsing below.
                if (value.length() == 19) {
                    dateOfValue = Util.dateFromString(value, "MM/dd/yyyy HH:mm:ss");
                } else {
                    if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATE) {
                        // A slash marks the month/day/year form. Anything else is read with the
                        // localized date_format resource.
                        if (value.contains("/")) {
                            dateOfValue = Util.dateFromString(value, "MM/dd/yyyy");
                        } else {
                            dateOfValue = Util.dateFromString(value, (String)
                                    mApplication.getText(R.string.date_format));
                        }
                    } else if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.TIME) {
                        // A five-character value such as 14:30 is read as HH:mm and any other
                        // length as HH:mm:ss. The output is HH:mm in both cases, so seconds are
                        // dropped.
                        if (value.length() == 5) {
                            dateOfValue = Util.dateFromString(value, "HH:mm");
                        } else {
                            dateOfValue = Util.dateFromString(value, "HH:mm:ss");
                        }
                    } else {
                        // Short DATETIME and appointment values are read with
                        // last_update_date_format, the same pattern used to write them back out.
                        dateOfValue = Util.dateFromString(value, (String)
                                mApplication.getText(R.string.last_update_date_format));
                    }
                }
                if (dateOfValue != null) {
                    if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATE) {
                        replaceText = Util.stringFromDate(dateOfValue, (String)
                                mApplication.getText(R.string.date_format));
                    } else if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.TIME) {
                        replaceText = Util.stringFromDate(dateOfValue, "HH:mm");
                    } else {
                        replaceText = Util.stringFromDate(dateOfValue, (String)
                                mApplication.getText(R.string.last_update_date_format));
                    }
                } else {
                    // When parsing gives null, the raw value is inserted unchanged instead of
                    // being dropped.
                    replaceText = value;
                }
            } else if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATEOFFSET ||
                    fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATETIMEOFFSET ||
                    fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.APPOINTMENTSTARTOFFSET ||
                    fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.APPOINTMENTENDOFFSET) {
                // OffsetDateTime.parse needs ISO-8601 text with an offset, and other text throws
                // DateTimeParseException, which is not caught here. The instant is moved to the
                // device's default zone before formatting, so the displayed clock time follows the
                // device rather than the sent offset.
                OffsetDateTime dateOfValue = OffsetDateTime.parse(value);
                DateTimeFormatter dateTimeFormatter;
                if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATEOFFSET) {
                    dateTimeFormatter = DateTimeFormatter.ofPattern(mApplication.getString(R.string.date_format));
                } else {
                    dateTimeFormatter = DateTimeFormatter.ofPattern(mApplication.getString(R.string.last_update_date_format));
                }
                replaceText = dateOfValue.atZoneSameInstant(ZoneId.systemDefault()).format(dateTimeFormatter);
            } else {
                replaceText = value;
            }
            // Option mapping works on the already formatted text. XML encoding comes last, so
            // parseString can put the value into plist XML without breaking its markup.
            replaceText = fieldModel.getMetaFieldOptionDisplayText(replaceText);
            if (xmlEncodeString) {
                replaceText = Util.encodeXMLEntities(replaceText);
            }
        }
        Util.replaceAll(parsedString, searchString, replaceText);
        // These replacements run over the whole builder on every call, turning each backslash-n
        // and backslash-t pair into a real newline or tab, including in text outside the replaced
        // placeholder.
        Util.replaceAll(parsedString, "\\n", "\n");
        Util.replaceAll(parsedString, "\\t", "\t");
    }

    /**
     * Uses the field's own placeholder as the search string.
     */
    public void replaceString(StringBuilder parsedString, String key, Map<String,String> displayValues, DataTemplateFieldModel fieldModel, boolean xmlEncodeString) {
        replaceString(parsedString, key, fieldModel.getSearchString(), displayValues, fieldModel, xmlEncodeString);
    }

    /**
     * Returns null when the definition or the template is null. The builder is searched again for
     * each key, so text inserted for one field can itself be matched by a later field's
     * placeholder.
     */
    public String parseString(String definition, Map<String, String> displayValues, DataTemplateModel dataTemplate) {
        if( definition==null || dataTemplate==null ) return null;
        StringBuilder parsedString = new StringBuilder(definition);


        Set<String> allDataTemplateFieldKeys = dataTemplate.getDataTemplateFields().keySet();
        for (String key : allDataTemplateFieldKeys) {
            // Text Block durchiterieren
            DataTemplateFieldModel dataTemplateFieldModel = dataTemplate.getDataTemplateFields().get(key);
            int matchStartPos = parsedString.indexOf(dataTemplateFieldModel.getSearchString());
            if (parsedString.length() > 0 && matchStartPos != -1) {
                // XML escaping is on because the result is fed to Plist.fromXml by getParsedPlist.
                replaceString(parsedString, key, dataTemplateFieldModel.getSearchString(), displayValues, dataTemplateFieldModel, true /*xml escaping*/);
            }
        }
        // {METAOBJECT_NAME} is replaced without XML encoding, and only when displayValues has that
        // key; otherwise the placeholder stays. Once that placeholder is present, displayValues
        // must not be null here.
        int matchStartPos = parsedString.indexOf("{METAOBJECT_NAME}");
        if (parsedString.length() > 0 && matchStartPos != -1 && displayValues.containsKey("METAOBJECT_NAME")) {
            Util.replaceAll(parsedString, "{METAOBJECT_NAME}", displayValues.get("METAOBJECT_NAME"));
        }
        return parsedString.toString();
    }

    /**
     * Calls Util.getImage with the icon URL and view id on every call. The constructor makes one
     * such call in the background.
     */
    public Drawable tabBarItemImage() {
        return Util.getImage(mIconURL, mMetaViewId);
    }

    public String tabBarImageUrl() {
        return mIconURL;
    }

    /**
     * Applies parseString to the raw mDefinition, so it returns null when the definition was never
     * set.
     */
    private String parseDefinition(Map<String, String> displayValues, DataTemplateModel dataTemplate) {
        return parseString(mDefinition, displayValues, dataTemplate);
    }

    /**
     * Repeats the constructor's empty and "{" checks, so it can be called on its own. Every row of
     * every section overwrites the flag, so the result reflects the last non-null row: rows A,
     * MultiColumnRow, B end in false. Every occurrence of Usis is removed first, so
     * UsisMultiColumnRow also matches. Each row must carry a class string.
     */
    private void loadIsMultiColumnList(Map<String, Object> plist) {
        if ( mDefinition==null || mDefinition.equals("") ) return;
        if (mDefinition.startsWith("{")) {
            return;
        }
        if (plist == null) {
            return;
        }
        List<Object> plistSectionList = (List<Object>) plist.get("sections");
        if (plistSectionList == null) {
            return;
        }

        Map<String, Object> plistSection;
        for (Object section: plistSectionList) {
            plistSection = (Map<String, Object>) section;
            if (plistSection == null) continue;
            List<Object> plistSectionRows = (List<Object>) plistSection.get("rows");
            if (plistSectionRows==null) continue;
            for (Object row: plistSectionRows) {
                Map<String, Object> plistRow = (Map<String, Object>) row;
                if (plistRow==null) continue;
                String className = ((String)plistRow.get("class")).replace("Usis","");
                mIsMultiColumnList = className.equals("MultiColumnRow");
            }
        }
    }

    public boolean getIsMultiColumnList() {
        return mIsMultiColumnList;
    }
    /**
     * Parses mDefinition again instead of using mPlist. Empty definitions, DOCUMENT views and XML
     * parse failures give an empty list.
     */
    public List<BinaryDetailRow> getBinaryRowsFromDefinition() {

        List<BinaryDetailRow> results = new ArrayList<>();
        if (mDefinition==null || mDefinition.equals("") || mViewType == ViewType.DOCUMENT) return results;

        Map<String, Object> plist = null;
        try {
            plist = Plist.fromXml(mDefinition);
        } catch (XmlParseException e) {
            System.out.println("Hier gabs Probleme:" + mDefinition);
            e.printStackTrace();
        }
        if (plist == null) {
            return results;
        }
        List<Object> plistSectionList = (List<Object>) plist.get("sections");
        if (plistSectionList == null) {
            return results;
        }

        Map<String, Object> plistSection;
        for (Object section: plistSectionList) {
            plistSection = (Map<String, Object>) section;
            if (plistSection == null) continue;
            List<Object> plistSectionRows = (List<Object>) plistSection.get("rows");
            if (plistSectionRows==null) continue;
            BinaryDetailRow binaryRow = null;
            for (Object row: plistSectionRows) {
                Map<String, Object> plistRow = (Map<String, Object>) row;
                if (plistRow==null) continue;
                String className = (String)plistRow.get("class");

                try {
                    // Only rows whose registered class is exactly BinaryDetailRow are created, by
                    // reflection. Subclasses, other row classes and unregistered names are
                    // skipped.
                    Class thisClass = DetailRow.getRowClassMap().get(className);
                    if (thisClass!=null) {
                        if (thisClass == BinaryDetailRow.class) {
                            binaryRow = (BinaryDetailRow) thisClass.newInstance();
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    binaryRow = null;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    binaryRow = null;
                }
                // A failed instantiation stops the walk and returns the rows collected so far,
                // including those from earlier sections.
                if (binaryRow == null) return results;

                Map<String, Object> plistRowAttributes = (Map<String, Object>)plistRow.get("attributes");
                binaryRow.init(plistRowAttributes);
                results.add(binaryRow);
            }
        }
        return results;
    }

    /**
     * Returns the attributes of the first row of the first section. Unlike loadDefinitions there
     * is no size check, so an empty section or row list throws IndexOutOfBoundsException, while a
     * missing sections or rows list returns null.
     */
    public Map<String, Object> getAttributes(Map<String, Object> plist) {
        List<Object> plistSectionList = (List<Object>) plist.get("sections");
        if (plistSectionList == null) {
            return null;
        }

        Map<String, Object> plistSection = null;
        plistSection = (Map<String, Object>) plistSectionList.get(0);

        if (plistSection !=  null) {
            List<Object> plistSectionRows = (List<Object>) plistSection.get("rows");
            if (plistSectionRows !=  null) {
                Map<String, Object> plistRow = (Map<String, Object>) plistSectionRows.get(0);
                if (plistRow == null) {
                    return null;
                }
                Map<String, Object> plistRowAttributes = (Map<String, Object>) plistRow.get("attributes");
                return plistRowAttributes;
            }
        }
        return null;
    }

    /**
     * Picks the hook names valid for the view type and asks hasScriptForKey about each one. View
     * types outside the three groups keep the empty array and yield false. The detail group
     * includes onSaveFinished, which hasScriptForKey always accepts, so DETAIL and
     * DETAIL_WITH_LIST views return true whenever the script map is non-empty.
     */
    public boolean hasAtLeastOneScript(){
        if (mScriptDict==null || mScriptDict.size()==0) return false;
        String[] possibleScripts = new String[0];
        if (mViewType == ViewType.DETAIL || mViewType == ViewType.DETAIL_WITH_LIST) {
             possibleScripts = new String[]{
                    "onCreateView",
                    "onViewIsShown",
                    "onFieldChanged",
                    "onLoadedDataFromUri",
                    "onNetworkStateChanged",
                    "onStartEditing",
                    "onSave",
                    "onSaveFinished",
                    "onDelete",
                    "onMessageAnswered",
                    "onKeyDown",
                    "onSublistKeyDown",
                    "onLocationRequestFinished",
                    "onScriptSearchCompleted",
                    "onSublistLoadCompleted",
                    "onScriptSaveCompleted",
                    "onActionIconClicked",
                    "onSerialInterfaceInitialized",
                    "onSerialInterfaceAnswerReceived",
                    "onSerialInterfaceCancelled",
                    "onRFIDChipScanned",
                    "onSynchronisationCompleted",
                    "onSublistFieldChanged",
                    "onPrintRequested",
                    "onSublistItemCreated",
                    "onSublistItemDeleted",
                    "onCloseRequested",
            };
        }
        if (mViewType == ViewType.LIST ||
            mViewType == ViewType.LISTSEARCH ||
            mViewType == ViewType.LISTSEARCHEXT ||
            mViewType == ViewType.METASEARCH ||
            mViewType == ViewType.EXTSEARCHSELECT ||
            mViewType == ViewType.EXTSEARCHSELECTMULTI ||
            mViewType == ViewType.SEARCHSELECT ||
            mViewType == ViewType.SEARCHSELECTMULTI ||
            mViewType == ViewType.SELECTLIST ||
            mViewType == ViewType.SELECTLISTMULTI) {
            possibleScripts = new String[]{
                    "onViewIsShown",
                    "onMessageAnswered",
                    "onSearch",
                    "onSearchCompleted",
                    "onKeyDown",
                    "onLoadedDataFromUri",
                    "onLocationRequestFinished",
                    "onScriptSearchCompleted",
                    "onScriptSaveCompleted",
                    "onSynchronisationCompleted",
                    "onCloseRequested",
                    "onListActionRequested"
            };
        }
        if (mViewType == ViewType.CALENDAR || mViewType == ViewType.METASEARCHCALENDAR) {
            possibleScripts = new String[]{
                    "onViewIsShown",
                    "onMessageAnswered",
                    "onLoadedDataFromUri",
                    "onLocationRequestFinished",
                    "onScriptSearchCompleted",
                    "onScriptSaveCompleted",
                    "onDateChanged",
                    "onNetworkStateChanged",
                    "onSynchronisationCompleted",
                    "onCloseRequested"
            };
        }

        for (String s: possibleScripts) {
            if (hasScriptForKey(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any one of title, description, organizer, location, start or end is
     * non-empty. The all-day template is not checked, and a template holding only spaces counts as
     * set.
     */
    public boolean canCreateCalendarEvent() {
        boolean hasTitle = getEventTemplateTitle() != null && getEventTemplateTitle() != "" && !getEventTemplateTitle().equals("");
        boolean hasDescription = getEventTemplateDescription() != null && getEventTemplateDescription() != "" && !getEventTemplateDescription().equals("");
        boolean hasOrganizer = getEventTemplateOrganizer() != null && getEventTemplateOrganizer() != "" && !getEventTemplateOrganizer().equals("");
        boolean hasLocation = getEventTemplateLocation() != null && getEventTemplateLocation() != "" && !getEventTemplateLocation().equals("");
        boolean hasStart = getEventTemplateStart() != null && getEventTemplateStart() != "" && !getEventTemplateStart().equals("");
        boolean hasEnd = getEventTemplateEnd() != null && getEventTemplateEnd() != "" && !getEventTemplateEnd().equals("");

        if (hasTitle || hasDescription || hasOrganizer || hasLocation || hasStart || hasEnd) {
            return true;
        }
        return false;
    }

    /**
     * Values are inserted between double quotes; description, name and subname are escaped for a
     * JavaScript string. A null field prints as null. mViewType must be set. Offline icon
     * references are replaced by their base64 content.
     */
    public String getJavascriptRepresentation() {
        // Works on a local copy, so mIconURL keeps the offline reference while only the emitted
        // string carries the inlined content.
        String iconUrl = mIconURL;
        if (OfflineFileHelper.isOfflineFileReference(mIconURL)) {
            iconUrl = OfflineFileHelper.replaceFilePlaceholderWithBase64Content(mIconURL);
        }
        return String.format("$.metaView ={" +
                "   metaViewId : \"%s\"," +
                "   metaObjectId : \"%s\"," +
                "   iconURL : \"%s\"," +
                "   viewType : %d," +
                "   description : \"%s\"," +
                "   name : \"%s\"," +
                "   subname : \"%s\"};",
                mMetaViewId,
                mMetaObjectId,
                iconUrl,
                mViewType.ordinal(),
                UserCredential.escapeJs(mDescription),
                UserCredential.escapeJs(mName),
                UserCredential.escapeJs(mSubname));
    }

    /**
     * onSaveFinished counts as present for every view, whether or not a script exists for it. Any
     * other key needs a non-null, non-empty entry in the script map.
     */
    public boolean hasScriptForKey(String key) {
        if(key.equals("onSaveFinished")){
            return true;
        }
        else {
            if (mScriptDict == null || !mScriptDict.containsKey(key) || mScriptDict.get(key) == null || mScriptDict.get(key).length() == 0) {
                return false;
            }
            return true;
        }
    }

    public String getEventTemplateTitle() {
        return mEventTemplateTitle;
    }
    public void setEventTemplateTitle(String mEventTemplateTitle) {
        this.mEventTemplateTitle = mEventTemplateTitle;
    }
    public String getEventTemplateDescription() {
        return mEventTemplateDescription;
    }
    public void setEventTemplateDescription(String mEventTemplateDescription) {
        this.mEventTemplateDescription = mEventTemplateDescription;
    }
    public String getEventTemplateOrganizer() {
        return mEventTemplateOrganizer;
    }
    public void setEventTemplateOrganizer(String mEventTemplateOrganizer) {
        this.mEventTemplateOrganizer = mEventTemplateOrganizer;
    }
    public String getEventTemplateStart() {
        return mEventTemplateStart;
    }
    public void setEventTemplateStart(String mEventTemplateStart) {
        this.mEventTemplateStart = mEventTemplateStart;
    }
    public String getEventTemplateEnd() {
        return mEventTemplateEnd;
    }
    public void setEventTemplateEnd(String mEventTemplateEnd) {
        this.mEventTemplateEnd = mEventTemplateEnd;
    }
    public String getEventTemplateLocation() {
        return mEventTemplateLocation;
    }
    public void setEventTemplateLocation(String mEventTemplateLocation) {
        this.mEventTemplateLocation = mEventTemplateLocation;
    }
    public String getEventTemplateAllDay() {
        return mEventTemplateAllDay;
    }
    public void setEventTemplateAllDay(String mEventTemplateAllDay) {
        this.mEventTemplateAllDay = mEventTemplateAllDay;
    }

    /**
     * Returns the live map, so changes a caller makes affect hasScriptForKey and
     * hasAtLeastOneScript.
     */
    public Map<String, String> getScriptDict() {
        return mScriptDict;
    }

    public StringBuilder getScriptingTemplate() {
        return scriptingTemplate;
    }

    public void setScriptingTemplate(StringBuilder scriptingTemplate) {
        this.scriptingTemplate = scriptingTemplate;
    }

    public int getTotalSearchResults() {
        return totalSearchResults;
    }
    public void setTotalSearchResults(int totalSearchResults) {
        this.totalSearchResults = totalSearchResults;
    }

    public boolean isEnableBarcodeSearch() {
        return mEnableBarcodeSearch;
    }

    private void setEnableBarcodeSearch(boolean enableBarcodeSearch) {
        this.mEnableBarcodeSearch = enableBarcodeSearch;
    }

    public boolean isEnableBarcodeAutoSearch() {
        return mEnableBarcodeAutoSearch;
    }

    private void setEnableBarcodeAutoSearch(boolean enableBarcodeAutoSearch) {
        this.mEnableBarcodeAutoSearch = enableBarcodeAutoSearch;
    }

    public boolean isEnableGPSSave() {
        return mEnableGPSSave;
    }

    private void setEnableGPSSave(boolean enableGPSSave) {
        this.mEnableGPSSave = enableGPSSave;
    }

    public boolean isDenyEmptySearch() {
        return mDenyEmptySearch;
    }

    private void setDenyEmptySearch(boolean denyEmptySearch) {
        this.mDenyEmptySearch = denyEmptySearch;
    }

    public List<Integer> getParentPlaceholderIds() {
        return mParentPlaceholderIds;
    }

    /**
     * Replaces the list reference itself. Unlike the constructor, no copy is made.
     */
    public void setParentPlaceholderIds(List<Integer> mParentPlaceholderIds) {
        this.mParentPlaceholderIds = mParentPlaceholderIds;
    }

    public boolean isCreateFollowsCreate() {
        return mCreateFollowsCreate;
    }

    private void setCreateFollowsCreate(boolean createFollowsCreate) {
        this.mCreateFollowsCreate = createFollowsCreate;
    }

    public String getBackgroundImageUrl() {
        return mBackgroundImageUrl;
    }

    public void setBackgroundImageUrl(String mBackgroundImageUrl) {
        this.mBackgroundImageUrl = mBackgroundImageUrl;
    }

    public boolean isSelectAutoSave() {
        return selectAutoSave;
    }

    private void setSelectAutoSave(boolean selectAutoSave) {
        this.selectAutoSave = selectAutoSave;
    }

    public String getPrintTemplate() {
        return mPrintTemplate;
    }

    private void setPrintTemplate(String mPrintTemplate) {
        this.mPrintTemplate = mPrintTemplate;
    }

    public boolean getAlwaysUpdateCalendar() { return mAlwaysUpdateCalendar; }

    public boolean getShowCalendarAppointmentCount() { return mShowCalendarAppointmentCount; }

    public boolean getCloseDocumentOnSave() { return mCloseDocumentOnSave; }
    /**
     * Never null after construction from a non-null map that has no Actions key; otherwise the
     * list is whatever createActionsFromMap returned.
     */
    public List<MetaViewActionModel> getActions() {
        return mActions;
    }
}
