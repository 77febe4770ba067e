/*
 * Notification kinds; ordinals are stored in the database, so order matters.
 */
package de.bralevel.dashface.features.push;

public enum NotificationType {
    MESSAGE, OBJECT, APPLINK
}
