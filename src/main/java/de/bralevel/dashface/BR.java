/*
 * Holds only one constant, _all, whose value is zero.
 */
package de.bralevel.dashface;

public class BR {
    public static final int _all = 0;
}
