/*
 * Asks the implementer to run the last search again.
 */
package de.bralevel.dashface.interfaces;

public interface IReloadRequiredHandler
{
    void reloadLastSearch();
}
