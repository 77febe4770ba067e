/*
 * Receives the final outcome once a close request has been resolved.
 */
package de.bralevel.dashface.features.closeView;

public interface ICloseRequestCompletedCallback {

    void onCloseRequestCompleted(CloseViewAction closeAction);

}
