/*
 * Exposes the implementer's integer sequence number.
 */
package de.bralevel.dashface.interfaces;

public interface RootViewInterface
{
    int getSequenceNo();
}
