/*
 * Requests a search for a string on behalf of a reference detail row.
 */
package de.bralevel.dashface.interfaces;

import de.bralevel.dashface.views.rows.ReferenceDetailRow;

public interface IReferenceSearchDelegate
{
    void searchRequested(String searchString, ReferenceDetailRow referenceDetailRow);
}
