package de.bralevel.dashface.features.location;

import android.location.Location;

/**
 * Interface for location callback.
 */
public interface ILocationCallback
{
    /**
     * Called when location task is completed.
     *
     * @param hasLocation {@code true} if location task was successful.
     * @param location    {@link Location} with actual location or {@code null}.
     */
    void onLocationResult(boolean hasLocation, Location location);
}
