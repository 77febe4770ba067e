/*
 * Receives whether a requested permission ended up granted.
 */
package de.bralevel.dashface.features.AppPermissions;

public interface IAppPermissionCallback {
    void result(boolean allow);
}
