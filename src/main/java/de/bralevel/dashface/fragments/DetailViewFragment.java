/*
 * Base for detail screens made of DetailSection views, each holding DetailRow views built from a
 * definition map with "sections", "rows", "class" and "attributes" keys. loadDefinitions turns
 * that map into sections and rows, and MultiColumnRow rows get the data template keyed by the meta
 * view's object id. setEditing stores the mode, then updateEditingMode walks every section to
 * decide which sections and rows are shown, keeping each section's visible-row list in step with
 * its rows' visibility. getSection finds a section by header title or sub-view name.
 */
package de.bralevel.dashface.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.views.DetailSection;
import de.bralevel.dashface.views.rows.DetailRow;
import de.bralevel.dashface.views.rows.MultiColumnRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class DetailViewFragment extends MetaViewFragment {
	
	/**
	 * Sections in the order they were added; each one keeps its full row list and a separate
	 * visible-row list that updateEditingMode maintains.
	 */
	protected List<DetailSection> mSections = new ArrayList<DetailSection>();
	protected LinearLayout mLinearLayout;
	protected boolean mEditing;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.mSections == null)
            mSections = new ArrayList<DetailSection>();
	}

	/**
	 * Returns the first section whose header title, or failing that whose sub-view name, equals
	 * the argument; both are checked on each section before moving on. Returns null when nothing
	 * matches.
	 */
	public DetailSection getSection(String headerTitle) {
        if (mSections == null)
            return null;
        for (DetailSection section : mSections)
            if (section.getHeaderTitle() != null && section.getHeaderTitle().equals(headerTitle))
                return section;
            else if(section.getSubViewName() != null && section.getSubViewName().equals(headerTitle))
            	return section;

        return null;
    }

	/**
	 * The flag is stored before the refresh because updateEditingMode reads mEditing.
	 */
	protected void setEditing(boolean editing) {
		this.mEditing = editing;
		this.updateEditingMode();
	}

	protected void updateEditingMode() {
		if (mSections == null)
            return;

        for (DetailSection section : mSections) {
            // A section takes part only if it is visible in this mode, given also whether the meta
            // object is in its first view, and scripting has not hidden it; otherwise it drops to
            // the hiding code at the end of the loop.
            if (section.IsVisibleDuringEditing(mEditing, this.mMetaObject.getIsFirstView()) & !section.IsInvisibleFromScripting())
            {
            	// First pass: collect the rows allowed in this mode, and hide and drop from the
            	// visible list the rows that are not.
            	List<DetailRow> visibleSectionRows = new ArrayList<DetailRow>();
            	
            	for (DetailRow row : section.getRows())
	    		{
	    			if (!row.isVisibleDuringEditing(mEditing) || row.IsInvisibleFromScripting())
	    			{
	    				if (section.getVisibleRows().contains(row))
	    					section.getVisibleRows().remove(row);
	    				row.setVisibility(View.GONE);
	    			}
	    			else
	    				visibleSectionRows.add(row);
	    		}
            	
            	// A section with a sub-view id is shown even when none of its rows are.
            	boolean mustShowSection = visibleSectionRows.size() > 0 || section.getSubViewId() != null;
            	
            	//Section without visible rows and without sub view is left as it is
            	if (!mustShowSection)
            		continue;

            	section.setVisibility(View.VISIBLE);
                            	
                // multi column rows are only editable in editable sections
                int position = 0;
                // Second pass: every row gets the editing flags, and each kept row is inserted
                // into the visible list at its running index among kept rows, so the visible order
                // follows the row order. Example: rows A, B, C with B hidden put A at index 0 and
                // C at index 1.
                for (DetailRow row : section.getRows()) {

                    if (row instanceof MultiColumnRow)
                    {
                    	row.setEditing(mEditing && section.isSectionEditable());
                        row.setEditingStyle(mEditing && section.isSectionEditable());
                    }
                    else
                    {
                        row.setEditing(mEditing);
                        row.setEditingStyle(mEditing);
                    }

                	if (!visibleSectionRows.contains(row))
                	{
                    	if (section.getVisibleRows().contains(row))
                                section.getVisibleRows().remove(row);
                            row.setVisibility(View.GONE);
                	}
                	else
                	{
                		// A row already in the visible list is not inserted or shown again, but it
                		// still advances the position.
                		if (!section.getVisibleRows().contains(row))
                    	{
                            // A position equal to the list size appends the row without padding.
                            if (position > section.getVisibleRows().size()) {
                                int diff = section.getVisibleRows().size() - position;
                                section.getVisibleRows().addAll(Collections.nCopies(diff + 1, (DetailRow) null));
                            }
                            section.getVisibleRows().add(position, row);

                            row.setVisibility(View.VISIBLE);
                    	}
                		position++;
                	}
                    
                    // Applies the row's stored background color again after the editing style has
                    // been set above.
                    if (row.getBackgroundColor() != null)
                        row.setBackgroundColor(row.getBackgroundColor());
                }

                continue;
            }
            // hide sections that are not visible in the current mode
            	section.setVisibility(View.GONE);
            	// A hidden section also loses its visible-row list and hides all of its rows, so
            	// the next pass that shows it rebuilds the list from the start.
            	section.getVisibleRows().clear();
                for (DetailRow row : section.getRows())
                    row.setVisibility(View.GONE);
        }
	}

	@SuppressWarnings("unchecked")
    protected void loadDefinitions(Map<String, Object> defs) {
        // A missing "sections" key adds nothing; the unchecked casts rely on the map holding lists
        // of maps.
        List<Map<String, Object>> sections = (List<Map<String, Object>>)defs.get("sections");
        if (sections != null)
        {
            for (Map<String, Object> section : sections)
                this.addSection(section);
        }
    }
    
    /**
     * SubViewId sets both the sub-view id and the section id, and a sectionId key then takes over
     * the section id. sectionIsEditable is read as a string, so only "true", in any letter case,
     * makes the section editable.
     */
    @SuppressWarnings("unchecked")
	private void addSection(Map<String, Object> sec) {
        DetailSection section = new DetailSection(getActivity());
        section.setHeaderTitle((String)sec.get("headerTitle"));
        if(sec.containsKey("SubViewId")){
        	section.setSubViewId((String)(sec.get("SubViewId")));
        	section.setSectionId((String)(sec.get("SubViewId")));
        }
        
        if(sec.containsKey("sectionId"))
        {
        	section.setSectionId((String)(sec.get("sectionId")));
        }        
       
        if(sec.containsKey("sectionIsEditable"))
        {
	        section.setSectionIsEditable(Boolean.parseBoolean((String)sec.get("sectionIsEditable")));
        }
        // The section is added before its rows, so it is kept even when it has no rows or none of
        // its row classes is known.
        mSections.add(section);

        List<Map<String, Object>> rows = (List<Map<String, Object>>)sec.get("rows");
        if(rows != null)
	        for (Map<String, Object> row : rows) {
	            DetailRow detailRow = this.getRow(row);
	            if (detailRow != null)
	                section.getRows().add(detailRow);
	        }
    }
    
    private DetailSection addSection() {
        DetailSection section = new DetailSection(getActivity());
        mSections.add(section);

        return section;
    }
    
    protected DetailSection addSection(String title) {
        DetailSection section = this.addSection();
        section.setHeaderTitle(title);

        return section;
    }
    
    @SuppressWarnings("unchecked")
	private DetailRow getRow(Map<String, Object> rowDef) {
        // Returns null when DetailRow.getInstance does not know the class name; addSection then
        // leaves that row out.
        DetailRow row = DetailRow.getInstance((String)rowDef.get("class"));

        if (row == null)
            return null;

        // The template is set before init runs with the row's attributes.
        if (row instanceof MultiColumnRow)
        	((MultiColumnRow)row).setTemplateModel(DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(this.mMetaViewModel.getMetaObjectId()));
        
        row.init((Map<String, Object>)rowDef.get("attributes"));

        return row;
    }

}
