/*
 * Describes one field of a data template, parsed from a server map: flags, a numeric field type, a
 * maximum length and a tree of selectable meta options. initDataTemplatesFields builds the fields
 * and keys them by name. The private constructor reads each key and then derives the appointment
 * and ISO-date flags from the type. The model also lists the options a user may pick, turns stored
 * option ids into display text, and exports the field as a JSONObject with its options nested by
 * key.
 */
package de.bralevel.dashface.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataTemplateFieldModel
{

    public enum Order {
        ASC, DESC,
    }

    /**
     * The declaration order is the wire format: the server's numeric FieldType is used as an index
     * into values(), and the JSON export writes ordinal(), so reordering or inserting constants
     * changes what every number means.
     */
    public enum FieldType {
        STRING, DATE, BOOL, SELECT, TELEPHONE, MAIL, GUID, NUMBER, URL, METAOPTION, APPOINTMENT_START, APPOINTMENT_END, IMAGE, TIME, BINARY, DOCUMENT, DATETIME, UNKNOWN, DATEOFFSET, DATETIMEOFFSET, APPOINTMENTSTARTOFFSET, APPOINTMENTENDOFFSET,
    }

    private String mName;
    private boolean mIsReadonly;
    private boolean mIsRequired;
    private boolean mIsKeyField;
    private boolean mIsForeignKey;
    private FieldType mFieldType;
    private boolean mIsCopyField;
    private boolean mIsSearchField;
    private boolean mIsDisplayField;
    private boolean mloadOfflineBinaryData;
    /**
     * Stays -1 when the map has no "MaxLen" key.
     */
    private int mMaxLength = -1;
    private boolean mUseOfflineIndex;
    private boolean mIsAppointmentStartField;
    private boolean mIsAppointmentEndField;
    private boolean mIsUsingIsoDateStringFormat;

    /**
     * The field name wrapped in braces, e.g. Name "City" gives "{City}"; null when the map has no
     * name.
     */
    private String mSearchString;
    private boolean mMetaFieldOptionOrder;

    /**
     * Top-level options keyed by option key; null when the map has no option list.
     */
    private Map<String, MetaFieldOption> mMetaFieldOptions;

    private DataTemplateFieldModel(Map<String, Object> aDic) {

        if (aDic == null)
            return;

        Object object = aDic.get("Name");
        if (object != null) {
            this.mName = (String) object;
            this.mSearchString = String.format("{%s}", this.mName);
        }

        object = aDic.get("IsReadonly");
        if (object != null)
            this.mIsReadonly = (Boolean) object;

        object = aDic.get("IsRequired");
        if (object != null)
            this.mIsRequired = (Boolean) object;

        object = aDic.get("IsKeyField");
        if (object != null)
            this.mIsKeyField = (Boolean) object;

        object = aDic.get("IsForeignKey");
        if (object != null)
            this.mIsForeignKey = (Boolean) object;

        object = aDic.get("FieldType");
        if (object != null) {
            // Any Number is accepted and truncated to int. An index past the last constant falls
            // back to STRING, e.g. 5 gives MAIL and 40 gives STRING; without the key the type
            // stays null.
            int aFieldType = ((Number) object).intValue();
            if(aFieldType < FieldType.values().length)
                this.mFieldType =  FieldType.values()[aFieldType];
            else
            {
                this.mFieldType = FieldType.STRING;
            }
        }

        object = aDic.get("IsCopyField");
        if (object != null)
            this.mIsCopyField = (Boolean) object;

        object = aDic.get("IsSearchField");
        if (object != null)
            this.mIsSearchField = (Boolean)object;

        object = aDic.get("IsDisplayField");
        if (object != null)
            this.mIsDisplayField = (Boolean)object;

        object = aDic.get("LoadOfflineBinaryData");
        if (object != null)
            this.mloadOfflineBinaryData = (Boolean)object;

        object = aDic.get("MaxLen");
        if (object != null)
            this.mMaxLength = ((Number)object).intValue();

        object = aDic.get("UseOfflineIndex");
        if (object != null)
            this.mUseOfflineIndex = (Boolean)object;

        // These flags depend on mFieldType, so they must be computed after it is read; with a null
        // type all three are false.
        mIsAppointmentStartField = (mFieldType == FieldType.APPOINTMENT_START || mFieldType == FieldType.APPOINTMENTSTARTOFFSET);
        mIsAppointmentEndField   = (mFieldType == FieldType.APPOINTMENT_END   || mFieldType == FieldType.APPOINTMENTENDOFFSET);
        mIsUsingIsoDateStringFormat = ((mFieldType == FieldType.DATEOFFSET) || (mFieldType == FieldType.DATETIMEOFFSET) || (mFieldType == FieldType.APPOINTMENTSTARTOFFSET) || (mFieldType == FieldType.APPOINTMENTENDOFFSET));

        // Meta field options
        List<Map<String, Object>> aOptions = (List<Map<String, Object>>) aDic.get("MetaFieldOptions");
        // The unchecked cast accepts whatever list the map holds; a missing key passes null and
        // leaves the options null.
        this.mMetaFieldOptions = MetaFieldOption.initMetaFieldOptions(aOptions);
    }

    public FieldType getFieldType() {
        return mFieldType;
    }

    public boolean getIsAppointmentEndField() {
        return mIsAppointmentEndField;
    }

    public boolean getIsAppointmentStartField() {
        return mIsAppointmentStartField;
    }

    public boolean isUsingIsoDateStringFormat() {
        return mIsUsingIsoDateStringFormat;
    }

    public boolean getIsForeignKey() {
        return mIsForeignKey;
    }

    public boolean getIsKeyField() {
        return mIsKeyField;
    }

    public boolean getIsReadonly() {
        return mIsReadonly;
    }

    public boolean getIsRequired() {
        return mIsRequired;
    }

    public boolean getIsCopyField() {
        return mIsCopyField;
    }

    public boolean isIsDisplayField() {
        return mIsDisplayField;
    }

    public Map<String, MetaFieldOption> getMetaFieldOptions() {
        return mMetaFieldOptions;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns null, not an empty map, for a null list. Fields are keyed by name, so a later entry
     * with the same name replaces an earlier one.
     */
    public static Map<String, DataTemplateFieldModel> initDataTemplatesFields(List<Map<String, Object>> aArray) {

        if (aArray == null)
            return null;

        Map<String, DataTemplateFieldModel> aDic = new HashMap<String, DataTemplateFieldModel>();

        for (int n = 0; n < aArray.size(); n++) {
            Map<String, Object> aDicItem = aArray.get(n);
            DataTemplateFieldModel aField = new DataTemplateFieldModel(aDicItem);
            aDic.put(aField.mName, aField);
        }

        return aDic;
    }

    /**
     * fieldType is written as the enum ordinal, the same numbering the server sends. A field
     * without a type has no fieldType, since JSONObject.put with null removes the key.
     */
    public JSONObject getJavaScriptRepresentation() {
        JSONObject res = new JSONObject();

        try {
            res.put("name", this.mName);
            res.put("isReadonly", this.mIsReadonly);
            res.put("isRequired", this.mIsRequired);
            res.put("isKeyField", this.mIsKeyField);
            res.put("isForeignKey", this.mIsForeignKey);
            res.put("fieldType", this.mFieldType == null ? null : this.mFieldType.ordinal());
            res.put("isCopyField", this.mIsCopyField);
            res.put("isDisplayField", this.mIsDisplayField);
            res.put("isAppointmentStartField", this.mIsAppointmentStartField);
            res.put("isAppointmentEndField", this.mIsAppointmentEndField);
            // Options are nested as an object keyed by option key, each value holding its own
            // child options recursively.
            res.put("metaFieldOptions", getMetaFieldOptionsAsJavascript());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns an empty list when the field is read-only or has no options. Otherwise the top-level
     * options are sorted by value ignoring case, read-only ones are dropped, and options with an
     * empty key come before the rest, each group keeping the sorted order. Example: keys "", "b",
     * "a" with values "None", "Apple", "Cherry" give None, Apple, Cherry. Child options are not
     * included.
     */
    public List<MetaFieldOption> getSortedAndSelectableOptions()
    {
        if(getMetaFieldOptions() != null && getMetaFieldOptions().size() > 0 && !this.getIsReadonly())
        {
            List<MetaFieldOption> mListMetaOptions = new ArrayList<MetaFieldOption>(getMetaFieldOptions().values());

            Collections.sort(mListMetaOptions, new Comparator<MetaFieldOption>() {
                @Override
                public int compare(MetaFieldOption t0, MetaFieldOption t1) {
                    if(t0 == null || t1 ==null)
                        return 0;
                    // Comparison uses getValue, so an option without a value sorts as an empty
                    // string, ahead of any non-empty value.
                    return t0.getValue().compareToIgnoreCase(t1.getValue());
                }
            });

            List<MetaFieldOption> mListSortedMetaOptions = new ArrayList<MetaFieldOption>();

            for(MetaFieldOption opt : mListMetaOptions)
            {
                if(!opt.getIsReadonly())
                {
                    String tmpKey = opt.getKey();
                    if(tmpKey.length() == 0)
                    {
                        mListSortedMetaOptions.add(opt);
                    }
                }
            }

            for(MetaFieldOption opt : mListMetaOptions)
            {
                if(!opt.getIsReadonly())
                {
                    String tmpKey = opt.getKey();
                    if(tmpKey.length() > 0)
                    {
                        mListSortedMetaOptions.add(opt);
                    }
                }
            }

            return mListSortedMetaOptions;
        }
        else
        {
            return new ArrayList<MetaFieldOption>();
        }

    }

    /**
     * Only SELECT and METAOPTION fields with options are translated; other fields return aValue
     * unchanged. The value is split on ';' and each id is looked up exactly, then upper-cased with
     * the default locale, then by exact key anywhere in the child option tree, and finally kept as
     * is; the results are joined with ", ". Example: "a;x9" with a top-level key "A" valued "Red"
     * and no "x9" anywhere gives "Red, x9".
     */
    public String getMetaFieldOptionDisplayText(String aValue)
    {
        // Just use the value if not a meta option
        if((getFieldType() == FieldType.SELECT || getFieldType() == FieldType.METAOPTION) && getMetaFieldOptions() != null && getMetaFieldOptions().size() > 0)
        {
            String displayValue = "";
            String[] idValues = aValue.split(";");
            boolean isFirstValue = true;
            for (String s : idValues)
            {
                MetaFieldOption opt = getMetaFieldOptions().get(s);
                if(opt == null)
                {
                    opt = getMetaFieldOptions().get(s.toUpperCase(Locale.getDefault()));
                }

                String value = null;
                if(opt != null)
                    value = opt.getValue();

                // value is null only when no option was found, since getValue never returns null;
                // the tree search uses the original id, not the upper-cased one.
                if(value == null)
                {
                    // search in childOption tree
                    value = MetaFieldOption.findValueForKeyInMap(s,getMetaFieldOptions());
                }

               if (value == null)
                {
                    value = s;
                }

                if(isFirstValue)
                {
                    displayValue += value;
                    isFirstValue = false;
                }
                else
                {
                    displayValue += ", ";
                    displayValue += value;
                }
            }

            return displayValue;
        }
        else {
            return aValue;
        }
    }

    /**
     * Returns an empty object, never null, when there are no options.
     */
    private JSONObject getMetaFieldOptionsAsJavascript() {
        JSONObject res = new JSONObject();
        if(mMetaFieldOptions == null || mMetaFieldOptions.size() < 1)
        {
            return res;
        }
        for(MetaFieldOption opt : mMetaFieldOptions.values())
        {
            try {
                res.put(opt.getKey(),opt.getJavaScriptRepresentation());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public boolean getIsSearchField() {
        return mIsSearchField;
    }

    public void setIsSearchField(boolean isSearchField) {
        this.mIsSearchField = isSearchField;
    }

    public boolean isLoadOfflineBinaryData() {
        return mloadOfflineBinaryData;
    }

    public void setloadOfflineBinaryData(boolean loadOfflineBinaryData) {
        this.mloadOfflineBinaryData = loadOfflineBinaryData;
    }

    /**
     * Reports the "UseOfflineIndex" flag read from the server map.
     */
    public boolean isIndexColumn()
    {
        return mUseOfflineIndex;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public String getSearchString() {
        return mSearchString;
    }
}
