/*
 * Holds the calendar-view callbacks, such as create enabling and row selection, which
 * JSCalendarInterface calls on the UI thread.
 */
package de.bralevel.dashface.scripting;

public interface IScriptingCalendarViewCallbackListener {
	void setCanCreateObject(boolean b);

	void selectRow(String key);

	void highlightRowWithColor(String key, String color);

	void highlightCellWithColor(String key, int col, String color);
}
