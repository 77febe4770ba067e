/*
 * A single-method contract for objects that can be disposed.
 */
package de.bralevel.dashface.interfaces;

public interface IDisposable
{
    void Dispose();
}
