/*
 * Declares eight search field types as plain constants without any methods.
 */
package de.bralevel.dashface.enums;

public enum SearchFieldType {
    STRING,
    NUMERIC,
    KEY,
    DATETIME,
    BOOL,
    /** Abode-PDF-Type */
    APT,
    /** Sort-Crieteria */
    SORT,
    DATETIME_OFFSET
}
