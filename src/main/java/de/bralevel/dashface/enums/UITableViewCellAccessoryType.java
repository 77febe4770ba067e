/*
 * Declares sixteen cell accessory constants as plain values with no behaviour.
 */
package de.bralevel.dashface.enums;

public enum UITableViewCellAccessoryType {
	NONE,
	DISCLOSURE_INDICATOR,
	DETAIL_DISCLOSURE_BUTTON,
	CHECKMARK,
	BARCODE,
	ACCEPT,
	HELP,
	REFRESH,
	REMOVE,
	LOCATION,
	CALL,
	MAIL,
	INET,
	RS232,
	BLUETOOTH,
	CHECKBOX
}
