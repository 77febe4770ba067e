/*
 * Parses saved-search definitions from server maps into models keyed by meta view id. Each
 * definition carries an id search query and one map of filters merged from its
 * "MetaObjectSearchFilters" list, keyed by search key.
 */
package de.bralevel.dashface.models;

import de.bralevel.dashface.enums.SearchFieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTemplateSearchModel
{
    private String metaViewId;
    private String searchQuery;
    private Map<String,Object> searchFilters;

    /**
     * Private because it is only used here, to key the result of allocSearchesFromMap.
     */
    private String getMetaViewId() {
        return metaViewId;
    }

    private void setMetaViewId(String metaViewId) {
        this.metaViewId = metaViewId;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    private void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public Map<String, Object> getSearchFilters() {
        return searchFilters;
    }

    private void setSearchFilters(Map<String, Object> resultFilters) {
        this.searchFilters = resultFilters;
    }

    private static DataTemplateSearchModel initWithMap(Map<String,Object> aDic)
    {
        if(aDic == null)
            return  null;
        DataTemplateSearchModel data = new DataTemplateSearchModel();
        data.setMetaViewId((String)aDic.get("MetaViewId"));
        data.setSearchQuery((String)aDic.get("IdSearchQuery"));

        Map<String,Object> resultFilters = new HashMap<String, Object>();

        // Entries without a "Value" key, or with a null value, are skipped; a later filter with
        // the same search key replaces an earlier one, so the list collapses to one filter per
        // key.
        if(aDic.containsKey("MetaObjectSearchFilters"))
        {
            //Aggregate filters to one
            List<Map<String,Object>> mObj_Filters = (List<Map<String,Object>>)aDic.get("MetaObjectSearchFilters");

            for(Map<String,Object> item : mObj_Filters)
            {
                if(item.containsKey("Value"))
                {
                    Map<String,Object> item_value = (Map<String,Object>)item.get("Value");
                    if(item_value != null)
                    {
                        DataTemplateSearchFilterModel filter = new DataTemplateSearchFilterModel();

                        // The numeric FieldType is an index into SearchFieldType.values() and must
                        // arrive as an Integer; other number types fail the cast.
                        filter.setFieldType(SearchFieldType.values()[(Integer)item_value.get("FieldType")]);
                        filter.setOptionKey((String) item_value.get("SearchKey"));
                        filter.setOptionValue((String) item_value.get("FilterQuery"));
                        
                        resultFilters.put((String) item_value.get("SearchKey"),filter);
                    }
                }
            }
        }

        // Set even when there are no filters, so getSearchFilters returns an empty map rather than
        // null.
        data.setSearchFilters(resultFilters);

        return  data;
    }

    /**
     * Returns an empty map, never null, for a null list; searches with the same meta view id
     * replace earlier ones.
     */
    public static  Map<String,DataTemplateSearchModel> allocSearchesFromMap(List<Map<String,Object>> aDic)
    {
        Map<String,DataTemplateSearchModel> searches = new HashMap<String, DataTemplateSearchModel>();
        if(aDic == null)
            return searches;

        for(Map<String,Object> item : aDic)
        {
            DataTemplateSearchModel search = DataTemplateSearchModel.initWithMap(item);
            searches.put(search.getMetaViewId(),search);
        }

        return searches;
    }
}
