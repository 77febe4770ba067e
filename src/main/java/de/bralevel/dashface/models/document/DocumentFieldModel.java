/*
 * Describes one input field of a document form as a Simple XML Field element: its id, name, label,
 * kind, grid position, flags, an optional image string and three string lists.
 * DocumentSectionModel holds a list of these and arranges them into rows by GridY and GridX. Only
 * Type is required when reading. A missing element leaves null for strings, false for flags and 0
 * for grid positions. The @Order annotation fixes the order in which elements are written.
 */
package de.bralevel.dashface.models.document;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name="Field")
@Order(elements={"FieldId", "Name", "Label", "Type", "GridX", "GridY", "Enabled", "Visible", "Required", "Image", "Keys", "Options", "SelectedValues"})
public class DocumentFieldModel {

    // Read and written by constant name, such as Checkbox_Multi, so renaming a constant stops
    // existing XML from parsing.
    public enum FieldType {
        Text, TextRegion, ComboBox, Checkbox_Single, Checkbox_Multi, Date, Time, Signature, Image
    }

    @Element(name="FieldId", required=false)
    private String mFieldId;

    @Element(name="Name", required=false)
    private String mName;

    @Element(name="Label", required=false)
    private String mLabel;

    // The one required element: XML without Type fails to parse.
    @Element(name="Type")
    private FieldType mFieldType;

    @ElementList(name="Keys", required=false)
    private ArrayList<String> mKeys;

    @ElementList(name="Options", required=false)
    private ArrayList<String> mOptions;

    @ElementList(name="SelectedValues", required=false)
    private ArrayList<String> mSelectedValues;

    // Stored as an int but mapped through Integer, so a missing element leaves 0.
    // DocumentSectionModel treats its fields as unpositioned only when every field has 0 for both
    // GridX and GridY.
    @Element(name="GridX", type=Integer.class, required=false)
    private int mGridX;

    @Element(name="GridY", type=Integer.class, required=false)
    private int mGridY;

    @Element(name="Enabled", type=Boolean.class, required=false)
    private boolean mEnabled;

    @Element(name="Visible", type=Boolean.class, required=false)
    private boolean mVisible;

    @Element(name="Required", type=Boolean.class, required=false)
    private boolean mRequired;

    @Element(name="Image", type=String.class, required=false)
    private String mImage;

    public String getFieldId() {
        return mFieldId;
    }

    public void setFieldId(String fieldId) {
        this.mFieldId = fieldId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public FieldType getFieldType() {
        return mFieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.mFieldType = fieldType;
    }

    // Creates an empty list on first access when the XML had no Keys element or a setter passed
    // null, so callers never get null. The returned list is the stored one, so changes to it reach
    // the model and any XML later written from it.
    public ArrayList<String> getKeys() {
        if(mKeys==null){
            mKeys = new ArrayList<String>();
        }

        return mKeys;
    }

    public void setKeys(ArrayList<String> keys) {
        this.mKeys = keys;
    }

    // Like getKeys, never returns null and hands out the stored list.
    public ArrayList<String> getOptions() {
        if(mOptions==null){
            mOptions = new ArrayList<String>();
        }
        return mOptions;
    }

    public void setOptions(ArrayList<String> options) {
        this.mOptions = options;
    }

    public ArrayList<String> getSelectedValues() {
        if(mSelectedValues==null) {
            mSelectedValues = new ArrayList<>();
        }
        return mSelectedValues;
    }

    public void setSelectedValues(ArrayList<String> selectedValues) {
        this.mSelectedValues = selectedValues;
    }

    public int getGridX() {
        return mGridX;
    }

    public void setGridX(int gridX) {
        this.mGridX = gridX;
    }

    public int getGridY() {
        return mGridY;
    }

    public void setGridY(int gridY) {
        this.mGridY = gridY;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        this.mRequired = required;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }
}
