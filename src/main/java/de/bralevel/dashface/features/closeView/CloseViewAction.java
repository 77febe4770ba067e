/*
 * Outcome of a close request: close, cancel, or ask the user.
 */
package de.bralevel.dashface.features.closeView;

public enum CloseViewAction {

    CLOSE,
    CANCEL,
    ASKUSER,

}
