package de.bralevel.dashface.features.search;

import de.bralevel.dashface.models.MetaObjectModel;

import java.util.List;

/**
 * In SaveService only the first entry is read, and only when searchSucceed is true.
 */
public interface ISearchCompletedCallback {

    /**
     * Method to be called when search is completed
     *
     * @param results        The meta object models retrieved from the search
     * @param searchSucceed  Whether or not the search was successful
     * @param searchResultSize The size of the search results.
     */
    void onSearchCompleted(List<MetaObjectModel> results, boolean searchSucceed, int searchResultSize);
}
