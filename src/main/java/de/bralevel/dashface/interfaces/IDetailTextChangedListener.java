package de.bralevel.dashface.interfaces;

import de.bralevel.dashface.views.rows.TextDetailRow;

/**
 * Interface um ein onChange bei internen Änderungen bei Detailrow's
 * Geschrieben für Textdetail- und Countrydetailrows
 */
public interface IDetailTextChangedListener
{
    /**
     * Receives the changed row together with its new value.
     */
    void onDetailTextValueChanged(TextDetailRow textDetailRow, String value);
}
