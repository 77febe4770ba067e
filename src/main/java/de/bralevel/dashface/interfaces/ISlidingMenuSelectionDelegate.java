/*
 * Notified with the sliding menu item that was selected.
 */
package de.bralevel.dashface.interfaces;

import de.bralevel.dashface.enums.SlidingMenuItem;

public interface ISlidingMenuSelectionDelegate
{
    void onSlidingMenuItemSelected(SlidingMenuItem slidingMenuItem);
}
