/*
 * Base for list screens that turn one definition map per position into a DetailRow, falling back
 * to a plain TextDetailRow in the default cell style when there is no definition or no usable row
 * class. getRow reads only the first row of the first section, gives MultiColumnRow rows the
 * template for that position, and marks rows for async inflation before init. Subclasses supply
 * CustomizeRow, which runs at once for most rows and, for a TextDetailRow, only when its inflation
 * finishes. The class can also add a multi-column header row to mResultLayout and drop unsaved
 * objects from a data list.
 */
package de.bralevel.dashface.fragments;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.bralevel.dashface.enums.UITableViewCellStyle;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.views.rows.DetailRow;
import de.bralevel.dashface.views.rows.MultiColumnRow;
import de.bralevel.dashface.views.rows.TextDetailRow;

import java.util.List;
import java.util.Map;

public abstract class TableViewFragment extends MetaViewFragment {
	
	protected LinearLayout mResultLayout;
	private UITableViewCellStyle mDefaultCellStyle;
	protected boolean mHasHeaderRow;
	
	protected void setDefaultCellStyle(UITableViewCellStyle value) {
		this.mDefaultCellStyle = value;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A value passed to setDefaultCellStyle before onCreate is overwritten with DEFAULT here.
		mDefaultCellStyle = UITableViewCellStyle.DEFAULT;		
		setHasOptionsMenu(true); 
			}

	@SuppressWarnings("unchecked")
	protected DetailRow getRow(final int position) {
        Map<String, Object> defs = this.getDefinition(position);
        if (defs == null) {
            // With no definition, the style is applied against mResultLayout when one is set.
            DetailRow row = new TextDetailRow();
            if (mResultLayout != null)
                ((TextDetailRow)row).setStyle(mDefaultCellStyle, mResultLayout);
            else
                ((TextDetailRow)row).setStyle(mDefaultCellStyle);

            return row;
        }

        DetailRow row = this.loadDefinitions(defs, position);
        if (row == null) {
            // This fallback is styled without the result layout, unlike the case with no
            // definition above.
            TextDetailRow defaultRow = new TextDetailRow();
            defaultRow.setStyle(mDefaultCellStyle);
            return defaultRow;
        }

        // Text rows inflate asynchronously, so customization waits for the inflate callback; the
        // lambda captures position and row.
        if (row instanceof TextDetailRow)
        {
        	((TextDetailRow)row).setInflateFinishedCallback(() -> CustomizeRow(position, row));
        }
        else
        {
        	this.CustomizeRow(position, row);
        }

        return row;
    }
	
	protected abstract void CustomizeRow(int position, DetailRow row);
    protected abstract DataTemplateModel getTemplateModel(int position);

    protected void removeNotSavedObjects(List<MetaObjectModel> mDataList)
	{
		//remove objects that are still in their first view, i.e. not saved yet
		if (mDataList == null || mDataList.size() == 0)
			return;

		// Iterates backwards so removals do not shift the indexes still to visit. Example: in
		// [saved, unsaved, unsaved], indexes 2 and then 1 are removed and index 0 stays.
		for (int i = mDataList.size() - 1; i >= 0; i--)
		{
			MetaObjectModel current = mDataList.get(i);
			
			if (current.getIsFirstView())
				mDataList.remove(current);
		}
	}
	
	protected void TryAddMultiColumnHeaders()
	{
		try
		{
			Map<String, Object> plistDefs = mMetaViewModel.getPlist();
			// The header row is built from the meta view's own plist attributes, not from the
			// per-position definitions.
			MultiColumnRow headerRow = new MultiColumnRow();				
			headerRow.init(mMetaViewModel.getAttributes(plistDefs));
			
			if (headerRow.hasHeader())
			{
				headerRow.setIsHeaderRow();
				
				// Posted to the layout's message queue so the view is added later on the UI
				// thread, and skipped if the fragment has lost its context by then; mHasHeaderRow
				// is set at once, before the post runs.
				mResultLayout.post(new Runnable() {
				     public void run() {
				    	 if(getContext() == null)
				    		 return;
						 mResultLayout.addView(headerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				     }
				});
				
				mHasHeaderRow = true;
			}
			
		}
		catch (Exception e)
		{
			// Any exception, including one from a null mResultLayout, is printed and leaves
			// mHasHeaderRow unchanged.
			e.printStackTrace();
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private DetailRow loadDefinitions(Map<String, Object> defs, int position) {
        List<Map<String, Object>> sections =  (List<Map<String, Object>>)defs.get("sections");
        // Each check below returns null for a missing or empty level, which makes getRow use its
        // TextDetailRow fallback.
        if (sections == null || sections.size() == 0)
            return null;

        Map<String, Object> section = sections.get(0);
        if(section == null)
        	return null;
        
        List<Map<String, Object>> rows = (List<Map<String, Object>>)section.get("rows");
        if (rows == null || rows.size() <= 0)
            return null;

        Map<String, Object> rowDef = rows.get(0);
        if (rowDef == null)
            return null;

        DetailRow row = DetailRow.getInstance((String)rowDef.get("class"));

        if (row == null)
            return null;

        if (row instanceof MultiColumnRow)
        {
        	((MultiColumnRow)row).setTemplateModel(this.getTemplateModel(position));
        }

        Map<String, Object> attributes = (Map<String, Object>)rowDef.get("attributes");
        // Async inflation is switched on before init runs with the attributes.
        row.setInflateAsync(true);
        row.init(attributes);

        return row;
    }
	
	/**
	 * By default there are no definitions, so every row is a TextDetailRow unless a subclass
	 * overrides this.
	 */
	protected Map<String, Object> getDefinition(int index) {
        return null;
    }

}
