/*
 * Single-choice field shown as a text row; a tap opens an AlertDialog listing the options.
 * checkedItem holds the chosen index and drives the dialog's preselection, the filled check and
 * the key that is saved.
 */
package de.bralevel.dashface.views.document;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.document.DocumentFieldModel;

public class DocumentFieldComboBoxView extends DocumentFieldBaseView {

    private TextView selectedValueView;
    /**
     * -1 means no option is chosen.
     */
    private int checkedItem = -1;
    /**
     * Option labels in the same order as getOptions() and getKeys(), so an index maps to both.
     */
    private CharSequence[] _options;

    public DocumentFieldComboBoxView(Context context) {
        super(context);
    }

    public DocumentFieldComboBoxView(Context context, DocumentFieldModel formFieldViewModel) {
        super(context, formFieldViewModel);

        initUI();
    }

    protected void initUI() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.document_field_date_time_combo_view, this, true);

        selectedValueView = (TextView) findViewById(R.id.textView2);

        // The first stored value is compared with each key; since the loop does not break, the
        // last matching key wins if keys repeat.
        if (mFieldModel.getSelectedValues().size() >= 1) {
            for (int i = 0; i < mFieldModel.getKeys().size(); i++) {
                if (mFieldModel.getKeys().get(i).equals(mFieldModel.getSelectedValues().get(0))) {
                    selectedValueView.setText(mFieldModel.getOptions().get(i));
                    checkedItem = i;
                }
            }
        }

        _options = new CharSequence[mFieldModel.getOptions().size()];
        final boolean[] checkedColors = new boolean[mFieldModel.getOptions().size()];
        for (int i = 0; i < mFieldModel.getOptions().size(); i++) {
            _options[i] = mFieldModel.getOptions().get(i);
            checkedColors[i] = false;
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
                mBuilder.setTitle(mFieldModel.getLabel());

                // checkedItem preselects the current choice; -1 shows nothing checked.
                mBuilder.setSingleChoiceItems(_options, checkedItem,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing the selected item again clears the selection
                                if (checkedItem == which) {
                                    checkedItem = -1;
                                    selectedValueView.setText("");
                                } else {
                                    checkedItem = which;
                                    selectedValueView.setText(_options[which]);
                                }
                                dialog.dismiss();

                            }

                        });

                mBuilder.show();
            }
        });

        super.initUI();
    }

    public boolean isFormFieldFilled() {
        return checkedItem > -1;
    }

    public void saveChanges() {
        super.saveChanges();
        String key = null;
        // Finds the key by matching the chosen label against the options, so with duplicate labels
        // the last match is used: options [Red, Blue, Red] with index 0 chosen saves the key at
        // index 2.
        for (int i = 0; i < mFieldModel.getOptions().size(); i++) {
            if (checkedItem > -1) {
                if (_options[checkedItem].equals(mFieldModel.getOptions().get(i))) {
                    key = mFieldModel.getKeys().get(i);
                }
            }
        }
        // With no choice the list stays empty after super.saveChanges().
        if (key != null) {
            mFieldModel.getSelectedValues().add(key);
        }
    }
}
