/*
 * Contract for a single editable cell in a multi-column row: values travel as strings, the editing
 * and readonly flags set its state, and changes go to a MultiColumnObserver.
 */
package de.bralevel.dashface.views.columns;

import de.bralevel.dashface.models.DataTemplateFieldModel;

public interface IMultiColumnView {
    void setTextColor(int color);

    void setEditing(boolean set);

    void setEditingStyle(boolean set);

    void setFieldModel(DataTemplateFieldModel fieldModel);

    void setHintText(String hintText);

    void setIsMixedText(boolean mixed);

    String getValue();

    void setValue(String value);

    void setReadonly(boolean set);

    void setObserver(MultiColumnObserver observer);

    void onFieldChanged();
}
