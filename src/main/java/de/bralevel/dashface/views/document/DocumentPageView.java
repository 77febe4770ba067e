package de.bralevel.dashface.views.document;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.bralevel.dashface.models.document.DocumentPageModel;
import de.bralevel.dashface.models.document.DocumentSectionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrollable page laid out as a table with one row per grid-y line. Each row holds that line's
 * sections in the order given by getSortedGridYRows.
 */
public class DocumentPageView extends ScrollView {
    
	private DocumentPageModel mPageModel;
	/**
	 * Filled in row order by initUI and saved in that order. Only the model constructor creates
	 * this list; the other constructors leave it null.
	 */
	private List<DocumentSectionView> mSectionViews;

    public List<DocumentSectionView> getSectionView() {
        return mSectionViews;
    }
    
    public DocumentPageView(Context context) {
        super(context);
    }
    
    public DocumentPageView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }    
    
	public DocumentPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    public DocumentPageView(Context context, DocumentPageModel documentPage) {
        this(context);
        mPageModel = documentPage;
        mSectionViews = new ArrayList<DocumentSectionView>();
        initUI();
    }
    
    private void initUI() {
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        
        // A width of 0 with weight 1 gives every cell in a row an equal share of the row width.
        TableRow.LayoutParams tableColumnParams = new TableRow.LayoutParams(
                0, TableRow.LayoutParams.WRAP_CONTENT, 1);

        // One table with N rows is used to layout the different sections.
        TableLayout sectionsTable = new TableLayout(getContext());
        sectionsTable.setLayoutParams(tableRowParams);
        sectionsTable.setStretchAllColumns(true);
        // Add the table to this page view.
        FrameLayout.LayoutParams sectionsLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // A ScrollView accepts only one direct child, so every section goes into this single
        // table.
        this.addView(sectionsTable, sectionsLayoutParams);
        
        // A grid-y count of 0 leaves the table empty.
        for (int i = 0; i < mPageModel.getGridYCount(); i++) {
            // Create a new row for each grid-y line.
            TableRow row = new TableRow(getContext());
            row.setLayoutParams(tableColumnParams);
            // Add the row to the section table.
            sectionsTable.addView(row, tableRowParams);

            // Add each section view of the current grid-y row to the row.
            for (DocumentSectionModel section : mPageModel.getSortedGridYRows(i)) {
                // Create a section view from the section.
                DocumentSectionView sectionView = new DocumentSectionView(getContext(), section);
                mSectionViews.add(sectionView);
                // Add the section to the row.
                row.addView(sectionView, tableColumnParams);
            }
        }
    }
    
    public DocumentPageModel getPageModel() {
        return this.mPageModel;
    }
    
    public void saveChanges() {
        // Each section saves its own fields, in layout order.
        for (DocumentSectionView documentSection : mSectionViews) {
            documentSection.saveChanges();
        }
    }
}
