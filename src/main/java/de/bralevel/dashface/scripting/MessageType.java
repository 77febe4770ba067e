/*
 * Constant set of message kinds; the enum carries no fields or behaviour.
 */
package de.bralevel.dashface.scripting;

public enum MessageType {
	YESNO, OKCANCEL, TEXT, OPTIONS, OK, DATE, DATETIME, TIME
}
