/*
 * Declares three cell editing styles as plain constants without behaviour.
 */
package de.bralevel.dashface.enums;

public enum UITableViewCellEditingStyle {
    NONE,
    DELETE,
    INSERT
}
