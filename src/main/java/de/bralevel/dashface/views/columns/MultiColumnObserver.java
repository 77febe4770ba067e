/*
 * Callbacks a cell uses to report key presses and value changes for a template field.
 */
package de.bralevel.dashface.views.columns;

import de.bralevel.dashface.models.DataTemplateFieldModel;

public interface MultiColumnObserver {
    void onKeyDown(String fullString, String key, int keyCode, String fieldName);

    void onFieldChanged(DataTemplateFieldModel field, String value);
}
