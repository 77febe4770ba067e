/*
 * Reports a switch detail row together with its new boolean value.
 */
package de.bralevel.dashface.interfaces;

import de.bralevel.dashface.views.rows.SwitchDetailRow;

public interface ISwitchChangedListener
{
    void onSwitchValueChanged(SwitchDetailRow switchDetailRow, boolean value);
}
