/*
 * Builds one form section: a category-style title set from the section header, followed by a
 * stretched TableLayout. The table has one TableRow per grid-y line, and each row holds field
 * views chosen by field type from the model's sorted row. The created views are kept in
 * mFieldsViews in creation order, and saveChanges forwards to each of them. The one-argument
 * constructor only inflates the title; only the model constructor creates the field list and calls
 * initUI.
 */
package de.bralevel.dashface.views.document;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.bralevel.dashface.models.document.DocumentSectionModel;

import java.util.ArrayList;
import java.util.List;

public class DocumentSectionView extends LinearLayout {
    
	/**
	 * Final and assigned in the Context-only constructor, which the model constructor chains to,
	 * so it exists before initUI sets its text.
	 */
	private final TextView mTitleTextView;
    /**
     * Stays null when the view is built with only a Context.
     */
    private List<DocumentFieldBaseView> mFieldsViews;

    public List<DocumentFieldBaseView> getFieldsViews() {
        return mFieldsViews;
    }

    private DocumentSectionModel mSectionModel;
    
    public DocumentSectionView(Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attach set to true, inflate returns this view as root, so findViewById searches
        // within this section.
        View formField = inflater.inflate(android.R.layout.preference_category, this, true);
        mTitleTextView = ((TextView)formField.findViewById(android.R.id.title)); // Section title
        mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
    }
    
    public DocumentSectionView(Context context, DocumentSectionModel sectionModel) {
        this(context);
        mSectionModel = sectionModel;
        // The list must exist before initUI, which adds every created field view to it.
        mFieldsViews = new ArrayList<DocumentFieldBaseView>();
        initUI();
    }
    
    private void initUI() {
        mTitleTextView.setText(mSectionModel.getHeader());
        
        TableLayout.LayoutParams tableRowParams   = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

        // Width 0 with weight 1 splits each row's width equally among its fields; three fields in
        // one row each get a third.
        TableRow.LayoutParams    tableColumnParams = new TableRow.LayoutParams(
                0, TableRow.LayoutParams.WRAP_CONTENT, 1);

        // One table with N rows is used to layout the different fields of this section.
        TableLayout fieldsTable = new TableLayout(getContext());
        fieldsTable.setLayoutParams(tableRowParams);
        // Stretching all columns lets the rows fill the table's full width.
        fieldsTable.setStretchAllColumns(true);
        // Add the table to this section view.
        LayoutParams fieldsTableLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(fieldsTable, fieldsTableLayoutParams);

        // Rows run from 0 to getGridYCount()-1; a grid line with no fields still adds an empty
        // TableRow.
        for (int i = 0; i < mSectionModel.getGridYCount(); i++) {
            // Create a new row for each grid-y line.
            TableRow row = new TableRow(getContext());
            row.setLayoutParams(tableColumnParams);
            // Add the row to the fields table.
            fieldsTable.addView(row, tableRowParams);

            // Add each field view of the current grid-y row to the row.
            for (DocumentFieldModel field : mSectionModel.getSortedGridYRows(i)) {
                // Create a field view from the field.
                DocumentFieldBaseView fieldView = null;
                // Checkbox_Multi and Checkbox_Single share one view class, and so do Image and
                // Signature.
                switch (field.getFieldType()) {
                    case Text :
                        fieldView = new DocumentFieldTextView(getContext(), field);
                        break;
                        
                    case TextRegion :
                        fieldView = new DocumentFieldTextRegionView(getContext(), field);
                        break;
                        
                    case Date :
                        fieldView = new DocumentFieldDateView(getContext(), field);
                        break;
                        
                    case Time :
                        fieldView = new DocumentFieldTimeView(getContext(), field);
                        break;

                    case Checkbox_Multi :
                    case Checkbox_Single :
                        fieldView = new DocumentFieldCheckboxView(getContext(), field);
                        break;

                    case ComboBox :
                        fieldView = new DocumentFieldComboBoxView(getContext(), field);
                        break;

                    case Image :
                    case Signature :
                        fieldView = new DocumentFieldSignatureImageView(getContext(), field);
                        break;

                    // Any other field type gets no view, so it is neither shown nor saved.
                    default :
                        break;
                }
                
                if (fieldView != null) {
                    mFieldsViews.add(fieldView);
                    // Add the field view to the row.
                    row.addView(fieldView, tableColumnParams);
                }
            }
        }
    }

    public DocumentSectionModel getSectionModel() {
        return mSectionModel;
    }
    
    /**
     * Saves in creation order: top row first, then each row in its sorted order.
     */
    public void saveChanges() {
        for (DocumentFieldBaseView field : this.mFieldsViews) {
            field.saveChanges();
        }
    }
}
