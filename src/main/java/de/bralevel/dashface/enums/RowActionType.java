/*
 * Declares eleven row action constants as plain values without behaviour.
 */
package de.bralevel.dashface.enums;

public enum RowActionType {
	NONE,
	MAIL,
	INET,
	CALL,
	SUBVIEW,
	ADD,
	DATEPICKER,
	SELECT,
	EDIT,
	GEOLOCATION,
	SETREF
}
