/*
 * Declares four cell style constants with no fields or methods.
 */
package de.bralevel.dashface.enums;

public enum UITableViewCellStyle {
    DEFAULT,
    VALUE1,
    VALUE2,
    SUBTITLE
}
