/*
 * Receives meta object search results, either as completion with an error code or for display
 * together with the search string.
 */
package de.bralevel.dashface.interfaces;

import de.bralevel.dashface.models.MetaObjectModel;

import java.util.List;

public interface IMetaObjectSearchDelegate
{
    void searchComplete(List<MetaObjectModel> searchResults, int errorCode);
    void displaySearchResult(List<MetaObjectModel> searchResults, String searchString);
}
