/*
 * Holds the search-list callbacks. JSListInterface forwards create enabling and row selection to
 * them on the UI thread.
 */
package de.bralevel.dashface.scripting;

import java.util.List;
import java.util.Map;

public interface IScriptingSearchViewCallbackListener {
	void setCanCreateObject(boolean b);

	void selectRow(String key);

	void highlightRowWithColor(String key, String color);

	void highlightCellWithColor(String key, int col, String color);

	void invokeExtSearch(Map<String, Object> values);

	void invokeSearch(String searchText);

	void showAutoComplete(List<String> options);
}
