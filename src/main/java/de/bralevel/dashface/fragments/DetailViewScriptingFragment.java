/*
 * Gives DetailViewFragment screens an empty implementation of every IScriptingCallbackListener
 * callback, so a subclass overrides only the script hooks it supports. The callbacks cover row,
 * field and section values, permissions to edit, save, delete, print and create, triggered save,
 * edit and delete, highlighting, visibility, scrolling and selection of rows and sublist rows, and
 * completion notices from save and delete scripts. Each override here ignores its arguments and
 * does nothing; setRowColumns declares JSONException but never throws it.
 */
package de.bralevel.dashface.fragments;

import de.bralevel.dashface.scripting.IScriptingCallbackListener;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stays abstract because getScriptingContainer from MetaViewFragment is not implemented here, so
 * each concrete subclass must supply it.
 */
public abstract class DetailViewScriptingFragment extends DetailViewFragment implements IScriptingCallbackListener{
	
	/**
	 * Ignores the value, its options and the date flag; a subclass that shows values set by
	 * scripts overrides this.
	 */
	@Override
	public void setRowValue(String rowId, String value, Map<String, Object> options, boolean isDate) {
		
	}

	@Override
	public void setCanEdit(Boolean val) {
		
	}

	@Override
	public void setCanSave(Boolean val) {
		
	}

	@Override
	public void setCanDelete(Boolean val) {
	
	}

	@Override
	public void setCanPrint(boolean v) {
		
	}

	@Override
	public void triggerSave() {
		
	}

	@Override
	public void triggerEdit() {
		
	}

	@Override
	public void triggerDelete() {
	
	}

	@Override
	public void highlightRowWithColor(String rowId, String colorOrIndex) {
		
	}

	@Override
	public void animateView() {
		
	}

	@Override
	public void setDependingFields(String rowId, List<String> dependingFields) {
		
	}

	@Override
	public void setRowEditable(String rowId, boolean editable) {
		
	}

	@Override
	public void setCanDeleteObject(String metaViewId,String metaObjectId, boolean val) {
		
	}

	@Override
	public void setCanCreateObject(String metaViewId, boolean val) {
		
	}

	@Override
	public void setRowDefaultColor(String rowId) {
		
	}

	@Override
	public void setFieldValue(String fieldName, String value, boolean isDate) {
		
	}

	@Override
	public void setSectionText(String fieldName, String value,Map<String, Object> options) {
		
	}

	@Override
	public void changeSectionVisibility(String sectionId, boolean show,boolean animated) {
		
	}

	@Override
	public void changeRowVisibility(String rowId, boolean show, boolean animated) {
		
	}

	@Override
	public void scrollToRow(String rowId) {
		
	}

	@Override
	public void selectRow(String rowId) {
		
	}

	@Override
	public void startBlinkAnimation(String rowId) {
		
	}

	@Override
	public void setColumnHeader(String rowId, String value) {
		
	}

	@Override
	public void popCurrentView() {
		
	}

	@Override
	public void highlightCellWithColor(String rowId, int column,String colorOrIndex) {
		
	}

	@Override
	public void onViewLoadFinished() {
		
	}

	/**
	 * Receives both the raw JSON text and an already parsed array; this empty body uses neither.
	 */
	@Override
	public void setRowColumns(String rowId, String arrayJSON,JSONArray elementsArray) throws JSONException {
		
	}

	@Override
	public void highlightSublistRowWithColor(String sectionId, String metaObjectId,String colorOrIndex) {
		
	}

	@Override
	public void highlightSublistCellWithColor(String sectionId, String metaObjectId, int column,String colorOrIndex) {
		
	}

	@Override
	public void selectSublistRow(String sectionId, String metaObjectId) {
		
		
	}

	@Override
	public void onSaveFinishedScriptingCompleted(boolean needsUpdate) {
		
	}

	@Override
	public void onDeleteScriptCompleted(boolean cancel) {
		
	}

	@Override
	public void onSaveScriptCompleted(boolean cancel) {
		
	}

}
