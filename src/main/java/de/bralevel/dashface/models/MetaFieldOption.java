/*
 * Models a selectable option and its nested children, built recursively from server maps holding a
 * key, a display value, a read-only flag and a "Children" list. Each level is stored as a map
 * keyed by option key, and every child keeps a link to its parent. Lookups search these maps
 * depth-first, and the JSON export mirrors the same nesting.
 */
package de.bralevel.dashface.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaFieldOption {

    private String mKey;
    private String mValue;
    private boolean mIsReadonly;
    private Map<String,MetaFieldOption> mChildOptions;

    private MetaFieldOption parentOption;
    /**
     * Depth stored at build time; getHierarchyIndex reads it only for options without a parent.
     */
    private int hierarchyIndex;

    private MetaFieldOption()
    {

    }

    private MetaFieldOption(Map<String,Object> aDic)
    {
        if(aDic == null)
            return;

        Object object = aDic.get("OptionKey");
        if(object != null)
            this.mKey = (String) object;

        object = aDic.get("OptionValue");
        if(object != null)
            this.mValue = (String)object;

        object = aDic.get("IsReadonly");
        if(object != null)
            this.mIsReadonly = (Boolean)object;

        object = aDic.get("Children");
        // A "Children" value that is not a List is ignored and leaves the children null.
        if(object != null && object instanceof List)
        {
            List<Map<String,Object>> childOptions= (List<Map<String,Object>>)object;
            // Passing this makes each child point back to the option being built.
            this.mChildOptions = MetaFieldOption.allocMetaFieldOptionsFromList(childOptions, this);
        }
    }

    public Map<String, MetaFieldOption> getChildOptions() {
        return mChildOptions;
    }

    public boolean getIsReadonly() {
        return mIsReadonly;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        // Never null: a missing value reads as an empty string.
        return mValue != null ? mValue : "";
    }

    /**
     * Builds the top level: a null list gives null, each option gets no parent and depth 0, and a
     * later option with the same key replaces an earlier one.
     */
    public static Map<String,MetaFieldOption> initMetaFieldOptions(List<Map<String,Object>> aArray)
    {
        if(aArray == null)
            return null;

        Map<String,MetaFieldOption> mResult = new HashMap<String, MetaFieldOption>();
        for(int n =0;n < aArray.size() ;n++)
        {
            Map<String,Object> aItem = aArray.get(n);
            MetaFieldOption aOption = new MetaFieldOption(aItem);
            aOption.setParentOption(null);
            aOption.setHierarchyIndex(0);
            mResult.put(aOption.mKey,aOption);
        }

        return mResult;
    }

    /**
     * Creates a leaf option with no children and no parent; a null aIsReadonly throws
     * NullPointerException when unboxed.
     */
    public static MetaFieldOption createOption(String aKey, String aValue, Boolean aIsReadonly)
    {
        MetaFieldOption aOption = new MetaFieldOption();

        aOption.mKey = aKey;
        aOption.mValue = aValue;
        aOption.mIsReadonly = aIsReadonly;

        return  aOption;
    }

    private static Map<String, MetaFieldOption> allocMetaFieldOptionsFromList(List<Map<String, Object>> aList, MetaFieldOption parentOption) {
        Map<String, MetaFieldOption> metaOptionsMap = new HashMap<String, MetaFieldOption>();
        if(aList != null)
        {
            for(int n =0;n < aList.size() ;n++)
            {
                MetaFieldOption aOption = new MetaFieldOption(aList.get(n));

                if(parentOption != null)
                {
                    aOption.parentOption = parentOption;
                    aOption.hierarchyIndex = parentOption.hierarchyIndex + 1;
                }

                metaOptionsMap.put(aOption.getKey(), aOption);
            }
        }

        return metaOptionsMap;
    }

    /**
     * Checks this level's keys first, then recurses into each option's children in map iteration
     * order, returning the first match or null. Example: key "B2" missing at the top but present
     * under option "B" returns B2's value, or "" if it has none.
     */
    public static String findValueForKeyInMap(String aKey, Map<String, MetaFieldOption> allMetaOptions) {
        if(allMetaOptions.containsKey(aKey))
        {
            return allMetaOptions.get(aKey).getValue();
        }

        for(String mapKey : allMetaOptions.keySet()){
            if(allMetaOptions.get(mapKey).getChildOptions() != null)
            {
                String value = findValueForKeyInMap(aKey,allMetaOptions.get(mapKey).getChildOptions());
                if(value != null)
                    return value;
            }
        }
        return null;
    }

    public JSONObject getJavaScriptRepresentation()
    {
        JSONObject res = new JSONObject();

        try {
            res.put("key",this.mKey);
            // Uses the raw value rather than getValue, so an option without a value gets no
            // "value" key instead of an empty string.
            res.put("value",this.mValue);
            res.put("isReadonly",this.mIsReadonly);
            res.put("childOptions",getMetaFieldOptionsAsJavascript());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    private JSONObject getMetaFieldOptionsAsJavascript() {
        JSONObject res = new JSONObject();
        if(mChildOptions == null || mChildOptions.size() < 1)
        {
            return res;
        }
        for(MetaFieldOption opt : mChildOptions.values())
        {
            try {
                res.put(opt.getKey(),opt.getJavaScriptRepresentation());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public MetaFieldOption getParentOption() {
        return parentOption;
    }

    private void setParentOption(MetaFieldOption parentOption) {
        this.parentOption = parentOption;
    }

    /**
     * Computed from the parent chain, so a top-level option is 0, its child 1 and a grandchild 2,
     * whatever value was stored for the child options.
     */
    public int getHierarchyIndex() {
        return parentOption != null ? parentOption.getHierarchyIndex() + 1 : hierarchyIndex;
    }

    private void setHierarchyIndex(int hierarchyIndex) {
        this.hierarchyIndex = hierarchyIndex;
    }
}
