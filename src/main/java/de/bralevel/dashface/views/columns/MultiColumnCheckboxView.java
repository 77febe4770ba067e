/*
 * Checkbox cell for a multi-column row that stores its value as the strings "1" and "0", and it
 * starts disabled. setValue installs the change listener that forwards toggles to the
 * MultiColumnObserver. setEditingStyle, together with the cell's and the field model's readonly
 * flags, decides whether the box can be toggled.
 */
package de.bralevel.dashface.views.columns;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.bralevel.dashface.helper.Theme;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.DataTemplateFieldModel;

public class MultiColumnCheckboxView extends CheckBox implements IMultiColumnView {

    private boolean mReadonly;
    private String currentText;
    private boolean editing;
    private DataTemplateFieldModel fieldModel;
    private MultiColumnObserver mObserver;
    private String hintText;

    @SuppressWarnings("ResourceType")
    public MultiColumnCheckboxView(Context context, float columnWidth) {
        super(context);
        setMinHeight(Util.dpToPx(30, getContext()));

        setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Inverse);
        setTextColor(Theme.textColorPrimary());

        setHintTextColor(Color.argb(255, 132, 132, 132));
        // Width 0 with columnWidth as the weight, so the cell takes its share of the row in
        // proportion to the other columns' weights.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWidth);
        param.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(param);
        setGravity(Gravity.CENTER_VERTICAL);
        setEllipsize(TextUtils.TruncateAt.END);

        Resources system = Resources.getSystem();
        // The check box drawable is looked up by name among the platform's own resources.
        int checkBoxId = system.getIdentifier("btn_check_holo_light", "drawable", "android");
        setButtonDrawable(checkBoxId);
        setEnabled(false);
    }

    @Override
    public void setEditing(boolean set) {
        editing = set;

        // The hint appears only while editing and when the checkbox has no label text.
        if (set && getText().equals("")) {
            setHint(hintText);
        } else {
            setHint(null);
        }
    }

    @Override
    public void setEditingStyle(boolean set) {
        if (set) {
            // Enabled only when the editing style is on and neither the cell nor the field model is readonly.
            if (mReadonly || (fieldModel != null && fieldModel.getIsReadonly())) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void setIsMixedText(boolean mixed) {
    }

    @Override
    public void setFieldModel(DataTemplateFieldModel fieldModel) {
        this.fieldModel = fieldModel;
    }

    @Override
    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    /**
     * setValue must run first, since currentText starts null. Unchecked returns "0" for an empty
     * stored text, else that text: after setValue("1") and unchecking the listener has stored "0",
     * but after setValue("x") an unchecked box returns "x".
     */
    @Override
    public String getValue() {
        if (isChecked()) {
            return "1";
        } else if (currentText.equals("")) {
            return "0";
        } else {
            return currentText;
        }
    }

    @Override
    public void setValue(String v) {
        // The listener is removed before setChecked so loading a value does not report a change to
        // the observer.
        setOnCheckedChangeListener(null);
        setChecked(v.equals("1"));
        currentText = v;

        // Only a loaded "1" gets a listener that also rewrites currentText; for other values
        // toggling just notifies the observer, and currentText keeps the loaded string.
        if (v.equals("1")) {
            setOnCheckedChangeListener((buttonView, isChecked) -> {
                String newValue = isChecked ? "1" : "0";
                currentText = newValue;
                if (mObserver != null) {
                    mObserver.onFieldChanged(fieldModel, newValue);
                }

            });
        } else {
            setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (mObserver != null) {
                    mObserver.onFieldChanged(fieldModel, isChecked ? "1" : "0");
                }
            });
        }
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    @Override
    public void setReadonly(boolean set) {
        mReadonly = set;

        // Switching the style off and back on recomputes the enabled state with the new readonly
        // flag; outside editing the enabled state is left unchanged.
        if (editing) {
            setEditingStyle(false);
            setEditingStyle(editing);
        }
    }

    @Override
    public void setObserver(MultiColumnObserver observer) {
        this.mObserver = observer;
    }

    @Override
    public void onFieldChanged() {
        if (mObserver != null) {
            mObserver.onFieldChanged(fieldModel, isChecked() ? "1" : "0");
        }
    }
}
