/*
 * Declares six file states as plain constants without any behaviour.
 */
package de.bralevel.dashface.enums;

public enum FileState {
    NONE,
    MISSING,
    REQUESTING,
    REQUESTED,
    DOWNLOADING,
    CACHED
}
