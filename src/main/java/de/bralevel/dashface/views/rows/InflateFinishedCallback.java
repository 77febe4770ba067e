/*
 * Callback with a single method signalling that an inflate step has finished.
 */
package de.bralevel.dashface.views.rows;

public interface InflateFinishedCallback {
    void onInflateFinished();
}
