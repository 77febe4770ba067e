/*
 * Builds a row of side-by-side columns from a configuration map and lets callers read, write and
 * style those columns by placeholder name or by index. init copies the comma-separated field,
 * header and width lists from the map, then initUI inflates the layout and creates one column view
 * per width entry. A column becomes a checkbox when the template marks its field as BOOL, and a
 * text column otherwise. Each column is stored both in index order and under its raw field id, and
 * its change and key events go to the row's listener with this row attached. The template model
 * must be set before init because it is read only while the columns are built; the listener is
 * read on each event, so it can be set at any time.
 */
package de.bralevel.dashface.views.rows;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.enums.UITableViewCellEditingStyle;
import de.bralevel.dashface.features.offlineFiles.OfflineFileHelper;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.views.columns.IMultiColumnView;
import de.bralevel.dashface.views.columns.MultiColumnCheckboxView;
import de.bralevel.dashface.views.columns.MultiColumnObserver;
import de.bralevel.dashface.views.columns.MultiColumnTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assigns and uses the inherited icon, row action icon and selection checkbox fields, so
 * setAccessoryType and setIsHeaderRow depend on initUI having looked up mIcon2 first.
 */
public class MultiColumnRow extends DetailRow {


    private List<String> fieldList;
    private List<String> headerTextList;
    private List<Integer> layoutWidthList;
    private UITableViewCellAccessoryType accessoryType;
    private boolean editable;
    private String rowIcon;
    private DataTemplateModel templateModel;
    private OnFieldChangedListener onFieldChangedObserver;
    private boolean isHeaderRow;
    private boolean canDelete;
    private UITableViewCellEditingStyle editingStyle;

    /**
     * Keyed by the raw field id as configured, braces included, for example "{amount}"; the
     * name-based accessors search this map.
     */
    private final Map<String, IMultiColumnView> placeholderViewMap = new HashMap<>();
    /**
     * Columns in display order; index-based calls such as formatColumn and setIsHeaderRow walk
     * this list.
     */
    private final List<IMultiColumnView> columns = new ArrayList<>();

    /**
     * Splits on commas and trims each item but keeps empty items, so an empty config string yields
     * a list holding one empty string.
     */
    private static final Splitter split = Splitter.on(CharMatcher.is(',')).trimResults();

    //Initialization method must be run before any action is performed on the object
    //Attention! This method can only be run once!
    public void init(Map<String, ?> rowConfigDict){
        //Extract properties
        if(rowConfigDict == null) return;

        // Each key is optional; a missing key leaves the field at its default or its value from an
        // earlier setter.
        Object rowIdValue = rowConfigDict.get("rowId");
        if(rowIdValue != null)
            setRowId((String) rowIdValue);

        Object rowIconValue = rowConfigDict.get("rowIcon");
        if(rowIconValue != null)
            this.rowIcon = (String)rowIconValue;

        Object fieldListValue = rowConfigDict.get("fieldList");
        if(fieldListValue != null) {
            // For example "{name}, {amount}" becomes ["{name}", "{amount}"].
            this.fieldList = Lists.newArrayList(split.split((String)fieldListValue));
        }

        Object headerTextListValue = rowConfigDict.get("headerTextList");
        if(headerTextListValue != null) {
            this.headerTextList = Lists.newArrayList(split.split((String)headerTextListValue));
        }

        Object layoutWidthListValue = rowConfigDict.get("layoutWidthList");
        if(layoutWidthListValue != null) {
            Iterable<String> widthList = split.split((String)layoutWidthListValue);
            List<Integer> layoutWidthList = new ArrayList<>();
            for (String width : widthList) {
                // An empty width item expands to an even split over all fields: with three fields
                // it adds 33, 33, 33 (integer division), so widths can sum below 100. With no
                // fields it adds a single 0.
                if(width.equals("")){
                    if(fieldList.size() > 0) {
                        for (int i = 0; i < fieldList.size(); i++) {
                            layoutWidthList.add(100 / fieldList.size());
                        }
                    }else{
                        layoutWidthList.add(0);
                    }
                } else {
                    layoutWidthList.add(Integer.parseInt(width));
                }
            }
            this.layoutWidthList = layoutWidthList;
        }

        Object accessoryTypeValue = rowConfigDict.get("accessoryType");
        if(accessoryTypeValue != null)
            this.accessoryType = UITableViewCellAccessoryType.values()[((Number)accessoryTypeValue).intValue()];

        Object editableValue = rowConfigDict.get("editable");
        // Only the number 1 makes the row editable; any other number means not editable.
        if(editableValue != null)
            this.editable = ((Number)editableValue).intValue() == 1;

        //Init UI
        initUI();
    }

    /**
     * Reads layoutWidthList, fieldList and headerTextList, so the config must contain those keys.
     * The number of columns comes from the width list, and a column with no matching field gets an
     * empty field id.
     */
    private void initUI() {
        //Create row layout and alias important controls
        LinearLayout rowLayout = (LinearLayout) LayoutInflater.from(DashfaceApplication.getInstance()).inflate(R.layout.multi_column_row, this, true);

        LinearLayout columnContainer = rowLayout.findViewById(R.id.column_container);

        for (int i = 0; i < layoutWidthList.size(); i++) {
            float width = layoutWidthList.get(i);
            String fieldId = i < fieldList.size() ? fieldList.get(i) : "";
            boolean isMixedText = false;

            IMultiColumnView columnView = null;

            //Check whether field exists in template model
            if(templateModel != null) {
                // Strips the braces so "{amount}" is looked up in the template as "amount".
                String fieldIdentifier = fieldId.replace("{", "").replace("}", "");

                // An id the template does not know is shown as plain text; without a template
                // model no column is flagged as mixed text.
                if (!templateModel.getDataTemplateFields().containsKey(fieldIdentifier)) {
                    //If this is no reference to a field of the template model, we display text only
                    isMixedText = true;
                } else if (templateModel.getDataTemplateFields().get(fieldIdentifier).getFieldType() == DataTemplateFieldModel.FieldType.BOOL) {
                    columnView = new MultiColumnCheckboxView(getContext(), width);
                }
            }

            if (columnView == null)
                columnView = new MultiColumnTextView(getContext(), width);

            columnView.setObserver(new MultiColumnObserver() {

                @Override
                public void onFieldChanged(DataTemplateFieldModel model, String fieldValue) {
                    // The listener is read when the event fires, so setting or replacing it after
                    // init still takes effect for existing columns.
                    if (onFieldChangedObserver != null)
                        onFieldChangedObserver.onFieldChanged(MultiColumnRow.this, model, fieldValue);
                }

                @Override
                public void onKeyDown(String fullString, String value, int keycode, String fieldIdentifier) {
                    if (onFieldChangedObserver != null)
                        onFieldChangedObserver.onKeyDown(fullString, value, keycode, fieldIdentifier, getRowId());
                }
            });

            // The column starts out holding its field id, which acts as the placeholder until
            // setColumnText or formatColumn replaces it.
            columnView.setValue(fieldId);
            columnView.setIsMixedText(isMixedText);

            if (headerTextList.size() > i)
                columnView.setHintText(headerTextList.get(i));

            // The key is the raw field id with its braces. A repeated id overwrites the earlier
            // map entry, so that earlier column is still in "columns" but gets no
            // setEditingStyle calls.
            placeholderViewMap.put(fieldId, columnView);
            columns.add(columnView);

            columnContainer.addView((View) columnView);
        }

		// The icon fields must be assigned before setAccessoryType below, which writes to mIcon2.
		mIcon1 = rowLayout.findViewById(android.R.id.icon1);
        mIcon2 = rowLayout.findViewById(android.R.id.icon2);

        if(rowIcon != null && ! rowIcon.equals("")){
            // Offline-file references and network URLs are loaded by reference; any other
            // non-empty string is treated as Base64-encoded image bytes.
            if(OfflineFileHelper.isOfflineFileReference(rowIcon) || URLUtil.isNetworkUrl(rowIcon)){
                loadIcon(rowIcon);
            }else{
                try {
                    loadIcon(Base64.decode(rowIcon, 0));
                } catch (IOException e) {
                    // A decode failure is only logged and the row stays without an icon.
                    e.printStackTrace();
                }
            }
        }

        setAccessoryType(accessoryType);
    }

    @Override
    public void setEditing(boolean editing) {
        // Reaches every column, including ones whose map entry was overwritten by a repeated field
        // id.
        for (IMultiColumnView multiView : columns) {
            multiView.setEditing(editing);
        }
    }

    //Editing style determines e.g. whether row contains a delete button
    @Override
    public void setEditingStyle(boolean isEditing) {

        // Looks the view up lazily because setCanDelete or this method may be the first to need
        // it.
        if(mRowActionIcon == null)
            mRowActionIcon = findViewById(R.id.rowActionIcon);

        if(isEditing){
            // When editing starts on a row that cannot be deleted, neither editingStyle nor the
            // icon changes.
            if(canDelete) {
                editingStyle = UITableViewCellEditingStyle.DELETE;
                if(mRowActionIcon != null) {
                    mRowActionIcon.setImageResource(android.R.drawable.ic_delete);
                    mRowActionIcon.setMinimumWidth(0);
                    mRowActionIcon.setVisibility(VISIBLE);
                }
            }
        } else {
            editingStyle = UITableViewCellEditingStyle.NONE;
            // Make row action icon invisible if there's not any regular row icon
            if (mRowActionIcon != null && (rowIcon == null || rowIcon.equals("")))
                mRowActionIcon.setVisibility(GONE);

        }

        for (IMultiColumnView multiView : placeholderViewMap.values()) {
            multiView.setEditingStyle(isEditing);
        }
    }

    public boolean hasHeader(){
        // A missing header config and the single empty item from splitting "" both mean the row
        // has no header.
        return headerTextList != null && !(headerTextList.size() == 1 && headerTextList.get(0).equals(""));
    }

    //Shows the header texts in bold in the columns and hides the accessory icon
    public void setIsHeaderRow() {
        int i = 0;

        // Every column must be a TextView. A column without an entry in headerTextList keeps its
        // text, as initUI leaves it without a hint.
        for (IMultiColumnView column : columns) {
            if (headerTextList.size() > i)
                ((TextView)column).setText(headerTextList.get(i));
            ((TextView)column).setTypeface(Typeface.DEFAULT_BOLD);
            i++;
        }
        // INVISIBLE rather than GONE keeps the accessory's space, so header columns stay aligned
        // with the data rows below.
        mIcon2.setVisibility(INVISIBLE);
        isHeaderRow = true;
    }

    public void setHeaderText(String headerText) {
        // Replaces the parsed list, then reapplies bold header text to the columns already built.
        headerTextList = Lists.newArrayList(split.split(headerText));
        this.setIsHeaderRow();
    }

    public boolean isHeaderRow(){
        return isHeaderRow;
    }

    public boolean getHasFieldColumn(String placeholderName)
    {
        // Matching is by substring, so "name" finds "{name}". If several keys contain it and none
        // equals the name or the name in braces, the one picked depends on HashMap order.
        for (String field : placeholderViewMap.keySet()) {
            if (field.contains(placeholderName)){
                return true;
            }
        }
        // Reached only when no key contains the name, so this lookup cannot find a match the loop
        // missed.
        return placeholderViewMap.containsKey(placeholderName);
    }

    /**
     * Tries the name as given, then wrapped in braces: "amount" matches either an "amount" key or
     * an "{amount}" key. It returns null when neither exists.
     */
    private String exactFieldKey(String placeholderName) {
        if (placeholderViewMap.containsKey(placeholderName))
            return placeholderName;
        String braced = "{" + placeholderName + "}";
        return placeholderViewMap.containsKey(braced) ? braced : null;
    }

    public String getColumnValue(String placeholderName)
    {
        // An exact or braced key wins over the substring search, so "am" would not shadow an
        // existing "am" key with "{amount}".
        String key = exactFieldKey(placeholderName);
        if (key != null)
            return placeholderViewMap.get(key).getValue();
        // Falls back to the first key in map order that contains the name.
        for (String field : placeholderViewMap.keySet()) {
            if (field.contains(placeholderName)){
                return placeholderViewMap.get(field).getValue();
            }
        }
        return placeholderViewMap.get(placeholderName).getValue();
    }

    public void setColumnText(String placeholderName, String text)
    {
        // Uses the same exact, braced, then substring lookup order as getColumnValue.
        String key = exactFieldKey(placeholderName);
        if (key != null) {
            placeholderViewMap.get(key).setValue(text);
            return;
        }
        for (String field : placeholderViewMap.keySet()) {
            if (field.contains(placeholderName)){
                placeholderViewMap.get(field).setValue(text);
                return;
            }
        }
        placeholderViewMap.get(placeholderName).setValue(text);
    }

    public void setFieldModel(String placeholderName, DataTemplateFieldModel model){
        // Uses the same lookup order as getColumnValue and hands the field model to the matched
        // column only.
        String key = exactFieldKey(placeholderName);
        if (key != null) {
            placeholderViewMap.get(key).setFieldModel(model);
            return;
        }
        for (String field : placeholderViewMap.keySet()) {
            if (field.contains(placeholderName)){
                placeholderViewMap.get(field).setFieldModel(model);
                return;
            }
        }
        placeholderViewMap.get(placeholderName).setFieldModel(model);
    }


    public boolean getCanDelete(){
        return canDelete;
    }

    /**
     * Only records the flag and, in edit mode, sets the delete image; setEditingStyle is what
     * makes the icon visible.
     */
    public void setCanDelete(boolean canDelete, boolean isEditMode){
        if(mRowActionIcon == null)
            mRowActionIcon = findViewById(R.id.rowActionIcon);

        this.canDelete = canDelete;
        if(mRowActionIcon != null && isEditMode) {
            mRowActionIcon.setImageResource(android.R.drawable.ic_delete);
            mRowActionIcon.setMinimumWidth(0);
        }
    }

    public String getRowIcon() {
        return rowIcon;
    }

    public List<String> getFieldList(){
        return fieldList;
    }

    public List<String> getHeaderTextList(){
        return headerTextList;
    }

    public List<Integer> getLayoutWidthList(){
        return layoutWidthList;
    }
    
    @Override
    public UITableViewCellAccessoryType getAccessoryType() {
        return accessoryType;
    }

    //Here we can decide if an arrow to open detail view or a checkmark should appear on the right side of the row
    @Override
    public void setAccessoryType(UITableViewCellAccessoryType accessoryType) {
        this.accessoryType = accessoryType;
        // Each case replaces whatever image was set before, and NONE also removes the icon from
        // the layout.
        switch (this.accessoryType){
            case NONE:
                mIcon2.setImageResource(0);
                mIcon2.setVisibility(GONE);
                break;
            case DISCLOSURE_INDICATOR:
            case DETAIL_DISCLOSURE_BUTTON:
                mIcon2.setImageResource(R.drawable.navigation_next_item);
                mIcon2.setVisibility(VISIBLE);
                break;
            case CHECKMARK:
                mIcon2.setImageResource(R.drawable.ic_checkmark);
                mIcon2.setVisibility(VISIBLE);
                break;
            case CHECKBOX:
                // Swaps mIcon2 for a new CheckBox at the same child index so it takes the icon's
                // place in the layout; mIcon2 then has no parent.
                ViewGroup parent = (ViewGroup) mIcon2.getParent();
                int viewIndex = parent.indexOfChild(mIcon2);
                parent.removeView(mIcon2);
                mSelectionCheckBox = new CheckBox(getContext());
                parent.addView(mSelectionCheckBox, viewIndex);

                // Posted so it runs after layout, when the hit rect has real bounds. Growing it by
                // 100 px per side turns a checkbox at (10,10)-(60,60) into (-90,-90)-(160,160) in
                // parent coordinates.
                parent.post(() -> {
                    Rect r = new Rect();
                    mSelectionCheckBox.getHitRect(r);
                    r.top -= 100;
                    r.left -= 100;
                    r.bottom += 100;
                    r.right += 100;
                    parent.setTouchDelegate( new TouchDelegate( r , mSelectionCheckBox));
                });

                break;
        }
    }

    public void setColumnColor(int columnIndex, String colorString) {
        // An index past the last column is ignored.
        if(columnIndex < columns.size()) {
            columns.get(columnIndex).setTextColor(Util.colorFromHexColor(colorString));
        }
    }

    public void formatColumn(int columnIndex, String text, String colorString, boolean isReadonly) {
        if(columnIndex < columns.size()) {
            if(text != null) {
                columns.get(columnIndex).setValue(text);
                // Fires the column's change handling so the new text reaches the listener as
                // though it had been edited.
                columns.get(columnIndex).onFieldChanged();
            }
            if(colorString != null)
                columns.get(columnIndex).setTextColor(Util.colorFromHexColor(colorString));
            // Applied on every call, so passing false also clears an earlier read-only state even
            // when text and color are null.
            columns.get(columnIndex).setReadonly(isReadonly);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable){
        this.editable = editable;
    }

    public UITableViewCellEditingStyle getEditingStyle() {
        return editingStyle;
    }

    public DataTemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(DataTemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public void setOnFieldChangedListener(OnFieldChangedListener onFieldChangedObserver) {
        this.onFieldChangedObserver = onFieldChangedObserver;
    }

    /**
     * onFieldChanged receives the row itself, while onKeyDown receives only its id together with
     * the text and key code.
     */
    public interface OnFieldChangedListener{
        void onFieldChanged(MultiColumnRow multiColumnRow, DataTemplateFieldModel model, String value);
        void onKeyDown(String fullString, String value, int keyCode, String fieldIdentifier, String rowId);
    }
}
