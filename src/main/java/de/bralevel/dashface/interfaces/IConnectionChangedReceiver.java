/*
 * Notified with a flag whenever reachability changes.
 */
package de.bralevel.dashface.interfaces;

public interface IConnectionChangedReceiver
{
    void reachabilityChanged(boolean reachable);
}
