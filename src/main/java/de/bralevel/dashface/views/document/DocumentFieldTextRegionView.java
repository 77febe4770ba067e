/*
 * Free-text field backed by an EditText from the text region layout. The first stored value fills
 * it, and saving replaces the model's values with the current text.
 */
package de.bralevel.dashface.views.document;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.document.DocumentFieldModel;

public class DocumentFieldTextRegionView extends DocumentFieldBaseView {

    private EditText editText;

    public DocumentFieldTextRegionView(Context context) {
        super(context);
    }

    public DocumentFieldTextRegionView(Context context, DocumentFieldModel formFieldViewModel) {
        super(context, formFieldViewModel);

        initUI();
    }

    protected void initUI() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.document_field_text_region_view, this, true);

        editText = (EditText) findViewById(R.id.editText1);

        if (mFieldModel.getSelectedValues().size() >= 1) {
            editText.setText(mFieldModel.getSelectedValues().get(0));
        }

        // Only the EditText follows the model's enabled flag.
        editText.setEnabled(mFieldModel.isEnabled());
        super.initUI();
    }

    public boolean isFormFieldFilled() {
        // Filled only when the text is non-empty.
        return !editText.getText().toString().equals("");
    }

    public void saveChanges() {
        super.saveChanges();
        // Always appends exactly one value, "" when the box is empty.
        mFieldModel.getSelectedValues().add(editText.getText().toString());
    }
}
