/*
 * Receives detail-view requests that come from scripts. JSDetailInterface posts its calls onto the
 * root activity's UI thread before invoking these methods, so those invocations run there. Some
 * calls are wrapped in a try/catch that only prints exceptions.
 */
package de.bralevel.dashface.scripting;

import de.bralevel.dashface.models.MetaFieldOption;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Interface for callback methods called from javascript via the
 * JavaScriptInterface object.
 */
public interface IScriptingCallbackListener {
	void setFieldValue(String field, String value, boolean isDate);

	void setCanEdit(Boolean canEdit);

	void setCanSave(Boolean canSave);

	void setCanDelete(Boolean canDelete);

	void triggerEdit();

	void triggerSave();

	void triggerDelete();

	void startBlinkAnimation(String field);

	void changeSectionVisibility(String sectionId, boolean visible,
			boolean animated);

	void changeRowVisibility(String field, boolean visible, boolean animated);

	/**
	 * metaViewId names the sublist that the call affects. The other parameters apply to that
	 * sublist rather than to the main detail row.
	 */
	void setCanDeleteObject(String metaViewId, String key, boolean canDelete);

	void setCanCreateObject(String metaViewId, boolean canCreate);

	/**
	 * JSDetailInterface documents key as the secondary key of the row.
	 */
	void selectRow(String key);

	void highlightRowWithColor(String key, String color);

	void highlightCellWithColor(String key, int col, String color);

	void selectSublistRow(String metaViewId, String key);

	void highlightSublistRowWithColor(String metaViewId, String key,
			String color);

	void highlightSublistCellWithColor(String metaViewId, String key, int col,
			String color);

	void popCurrentView();

	void animateView();

	void setMetaFieldOptions(String field, List<MetaFieldOption> options);

	void onSaveScriptCompleted(boolean cancel);

	/**
	 * JSDetailInterface invokes this once scripting after a save has finished. It passes through
	 * whether the view needs reloading.
	 */
	void onSaveFinishedScriptingCompleted(boolean needsReload);

	void onDeleteScriptCompleted(boolean cancel);

	void setRowDefaultColor(String color);

	void onViewLoadFinished();

	void setCanPrint(boolean b);

	/**
	 * JSDetailInterface builds the list by parsing a JSON array string with Jackson, e.g.
	 * '["a","b"]' becomes [a, b]. A parse error means this method is never called.
	 */
	void setDependingFields(String rowId, List<String> dependingFields);

	void setColumnHeader(String colId, String headerText);

	/**
	 * Declaring JSONException lets implementations read the JSONArray without catching its checked
	 * errors themselves.
	 */
	void setRowColumns(String gridId, String cell, JSONArray arr)
			throws JSONException;

	void setRowValue(String key, String value, Map<String, Object> options,
			boolean isDate);

	void setRowEditable(String gridId, boolean editable);

	void setSectionText(String sectionId, String html,
			Map<String, Object> extraData);

	void scrollToRow(String gridId);
}
