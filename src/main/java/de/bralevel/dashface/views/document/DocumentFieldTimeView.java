/*
 * Shows a time-of-day form field. The two-argument constructor inflates a combo layout and fills
 * the text view from the model's first stored value. A tap opens a 24-hour TimePickerDialog, and a
 * long press opens a dialog that asks before clearing the field. The picker callback keeps the
 * chosen time in selectedDate and shows it as HH:mm:ss. saveChanges then appends one string to the
 * model's selected values after calling super.saveChanges(): the new time, the stored value, or an
 * empty string. isFormFieldFilled reads only the text view, so the shown text, not selectedDate,
 * decides whether the field counts as filled.
 */
package de.bralevel.dashface.views.document;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.document.DocumentFieldModel;

import java.util.Calendar;
import java.util.Locale;

public class DocumentFieldTimeView extends DocumentFieldBaseView {
    
    /**
     * Set only by the picker callback and cleared by the delete action; null means no new time was
     * picked, so saveChanges falls back to the stored value.
     */
    private Calendar selectedDate;
    private TextView selectedDateView;
    
    private TimePickerDialog mTimePickerDialog;
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Calendar.getInstance() carries the current date, so only hour, minute and second
            // matter; picking 14:05 shows "14:05:00", and the format drops milliseconds.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            selectedDate = cal;
            selectedDateView.setText(Util.stringFromDate(cal, "HH:mm:ss"));
            mTimePickerDialog.dismiss();
        }
        
    };
    
    public DocumentFieldTimeView(Context context) {
        super(context);
    }
    
    public DocumentFieldTimeView(Context context, DocumentFieldModel fieldModel) {
        super(context, fieldModel);
        initUI();
    }
    
    @Override
    protected void initUI() {
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	inflater.inflate(R.layout.document_field_date_time_combo_view, this, true);
        selectedDateView = (TextView)findViewById(R.id.textView2);
        
        // Only the first stored value is shown, as stored text; it is not parsed back into
        // selectedDate.
        if (mFieldModel.getSelectedValues().size() >= 1) {
        	String selectedValue = mFieldModel.getSelectedValues().get(0);
        	selectedDateView.setText(selectedValue);
        }
        
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current clock time, not at the shown value; the final
                // true selects 24-hour mode.
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                mTimePickerDialog = new TimePickerDialog(
                        getContext(),
                        mTimeSetListener,
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        true);
                mTimePickerDialog.show();
            }
        });
        
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder confirmDeletionDialogBuilder = new AlertDialog.Builder(getContext());
                // With setCancelable(false), the dialog closes only through one of its two
                // buttons.
                confirmDeletionDialogBuilder.setCancelable(false).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing both the Calendar and the text makes saveChanges write an empty
                        // string and isFormFieldFilled return false.
                        selectedDate = null;
                        selectedDateView.setText("");
                    }
                });
                AlertDialog confirmDeletionDialog = confirmDeletionDialogBuilder.create();
                confirmDeletionDialog.show();
                
                return true;
            }
        });
        
        // Base setup runs only after this view's layout is inflated and selectedDateView is
        // assigned.
        super.initUI();
    }
    
    @Override
    public boolean isFormFieldFilled() {
        return !selectedDateView.getText().equals("");
    }
    
    @Override
    public void saveChanges() {
    	
    	// Trace: stored "08:00:00", text still shown, no new pick gives "08:00:00"; after delete
    	// the text is empty, giving ""; after a pick, the picked time replaces either.
    	String value = "";
    	
        // Keep the db value if the selection is cancelled
    	if (mFieldModel.getSelectedValues().size() >= 1 && selectedDateView.getText().length() > 0) {
    		value = mFieldModel.getSelectedValues().get(0);
    	}
    	
        // The old value was already copied into a local string, so whatever the base does to the
        // list here cannot change it.
        super.saveChanges();
        if (selectedDate != null) {
            value = Util.stringFromDate(this.selectedDate, "HH:mm:ss");
        }
        
    	// Appends to the end of the model's list.
    	mFieldModel.getSelectedValues().add(value);
    }
}
