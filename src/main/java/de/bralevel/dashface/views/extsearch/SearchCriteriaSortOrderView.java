package de.bralevel.dashface.views.extsearch;

import android.content.Context;

/**
 * Defines the order of listed items (Itemviews)
 */
public class SearchCriteriaSortOrderView extends SearchCriteriaDropDownView {

    /**
     * Behaves exactly like the dropdown; only the type marks sort-order criteria.
     */
    public SearchCriteriaSortOrderView(Context context, SearchCriteria searchCriteria) {
        super(context, searchCriteria);
    }
}
