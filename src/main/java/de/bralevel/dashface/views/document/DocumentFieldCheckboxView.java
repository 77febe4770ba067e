/*
 * Shows a field's options as a list of checkbox rows, matched to the model's keys by position. A
 * box starts checked when the key at its index is among the selected values. Saving walks the rows
 * in the same order and appends the keys of the checked boxes. For the Checkbox_Single type,
 * checking one box unchecks all the others.
 */
package de.bralevel.dashface.views.document;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.document.DocumentFieldModel;

public class DocumentFieldCheckboxView extends DocumentFieldBaseView {

    /**
     * Holds one row per option in option order; every loop below casts each child to LinearLayout.
     */
    private LinearLayout mOptionsLayout;

    public DocumentFieldCheckboxView(Context context) {
        super(context);
    }

    public DocumentFieldCheckboxView(Context context, DocumentFieldModel formFieldViewModel) {
        super(context, formFieldViewModel);

        // Runs after the super constructor has set mFieldModel.
        initUI();
    }

    protected void initUI() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.document_field_checkbox_view, this, true);

        mOptionsLayout = (LinearLayout) findViewById(R.id.checkboxOptionsViewLayout);

        if (mFieldModel.getOptions().size() > 0) {
            for (int i = 0; i < mFieldModel.getOptions().size(); i++) {
                // Inflated without a parent and added to mOptionsLayout at the end of each pass.
                View v = inflater.inflate(R.layout.search_criteria_option_view, null);
                final CheckBox cb = (CheckBox) v.findViewById(android.R.id.checkbox);
                ((TextView) v.findViewById(android.R.id.text1)).setText(mFieldModel.getOptions().get(i));

                if (mFieldModel.isEnabled()) {
                    // When enabled, tapping anywhere on the row toggles its box; disabled rows get
                    // no listener and a disabled box.
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cb.setChecked(!cb.isChecked());
                        }
                    });
                }

                // Guards against a keys list shorter than the options; options past the last key
                // are never pre-checked.
                if (mFieldModel.getKeys().size() - 1 >= i
                        && mFieldModel.getSelectedValues().contains(mFieldModel.getKeys().get(i))) {
                    cb.setChecked(true);
                }

                cb.setEnabled(mFieldModel.isEnabled());
                mOptionsLayout.addView(v);
            }

        }

        // Listeners are attached only after the pre-checks above, so initial setChecked(true)
        // calls never trigger deselection; a Checkbox_Single field with two stored keys shows both
        // checked.
        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout ll = ((LinearLayout) mOptionsLayout.getChildAt(i));
            for (int ii = 0; ii < ll.getChildCount(); ii++) {
                if (ll.getChildAt(ii) instanceof CheckBox) {
                    final CheckBox cb = (CheckBox) ll.getChildAt(ii);
                    if (cb != null) {

                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                // Only a box becoming checked triggers deselection; unchecking
                                // does nothing.
                                if (b
                                        && mFieldModel.getFieldType() == DocumentFieldModel.FieldType.Checkbox_Single) {
                                    deselectCheckboxes(cb);
                                }
                            }
                        });
                    }
                }
            }
        }
        super.initUI();
    }

    /**
     * Unchecks every box except newSelected; those calls reach the listener with b false, so they
     * do not recurse.
     */
    private void deselectCheckboxes(CheckBox newSelected) {
        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout ll = ((LinearLayout) mOptionsLayout.getChildAt(i));
            for (int ii = 0; ii < ll.getChildCount(); ii++) {
                if (ll.getChildAt(ii) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) ll.getChildAt(ii);
                    if (cb != null && cb != newSelected)
                        cb.setChecked(false);
                }
            }
        }
    }

    /**
     * Live check: true as soon as any box is checked, replacing the base class's constructor
     * snapshot.
     */
    public boolean isFormFieldFilled() {
        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout ll = ((LinearLayout) mOptionsLayout.getChildAt(i));
            for (int ii = 0; ii < ll.getChildCount(); ii++) {
                if (ll.getChildAt(ii) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) ll.getChildAt(ii);
                    if (cb != null && cb.isChecked()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void saveChanges() {
        super.saveChanges();

        // The position of the checkbox among all rows, used as the index into the keys.
        int count = 0;

        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout ll = ((LinearLayout) mOptionsLayout.getChildAt(i));
            for (int ii = 0; ii < ll.getChildCount(); ii++) {
                if (ll.getChildAt(ii) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) ll.getChildAt(ii);
                    if (cb != null) {
                        // Checked boxes beyond the keys list are skipped; with keys [a, b] and the
                        // third box checked, nothing is added.
                        if (cb.isChecked() && mFieldModel.getKeys().size() > count) {
                            mFieldModel.getSelectedValues().add(mFieldModel.getKeys().get(count));
                        }
                        count++;
                    }
                }
            }
        }
    }
}
