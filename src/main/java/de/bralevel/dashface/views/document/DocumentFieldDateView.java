/*
 * Date field that shows its date formatted with R.string.date_format; a tap opens a
 * DatePickerDialog and a long press offers to clear it. The stored value is seconds with the local
 * zone offset folded in: loading subtracts the offset and saving adds it back, so the local
 * calendar date round-trips. A value that is not numeric is parsed as a formatted date, or failing
 * that shown as raw text.
 */
package de.bralevel.dashface.views.document;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.document.DocumentFieldModel;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DocumentFieldDateView extends DocumentFieldBaseView {

    /**
     * Kept in a field so the date-set listener can dismiss it.
     */
    private DatePickerDialog mDatePickerDialog;
    private TextView selectedDateView;
    /**
     * Null means no date is chosen, including when the stored value could not be parsed.
     */
    private Calendar selectedDate;
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Calendar c = Calendar.getInstance();
            // monthOfYear is zero-based, as Calendar expects; the time is set to 00:00:00 local.
            c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

            selectedDate = c;
            selectedDateView.setText(Util.stringFromDate(c, (String) getContext().getText(R.string.date_format)));

            mDatePickerDialog.dismiss();
        }
    };

    public DocumentFieldDateView(Context context) {
        super(context);
    }

    public DocumentFieldDateView(Context context, DocumentFieldModel formFieldViewModel) {
        super(context, formFieldViewModel);

        initUI();
    }

    protected void initUI() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.document_field_date_time_combo_view, this, true);

        selectedDateView = (TextView) findViewById(R.id.textView2);

        if (mFieldModel.getSelectedValues().size() >= 1) {
            // Stored value is a Unix timestamp in seconds; otherwise try parsing it as a formatted date
            try {
                // Seconds to milliseconds, e.g. "86400" gives 86,400,000.
                Long seconds = Long.valueOf(mFieldModel.getSelectedValues().get(0)) * 1000;
                Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                // In UTC+1 the offset is 3,600,000 ms, so 86,400,000 becomes 23:00 UTC on Jan 1
                // 1970, which reads as local midnight on Jan 2.
                cal.setTimeInMillis(seconds - cal.getTimeZone().getOffset(seconds));
                selectedDate = cal;
                selectedDateView.setText(Util.stringFromDate(cal, (String) getContext().getText(R.string.date_format)));
            } catch (Exception e) {
                // Reached when the value is not a number, for example when it is already a
                // formatted date.
                Calendar cal = Util.dateFromString(mFieldModel.getSelectedValues().get(0),
                        (String) getContext().getText(R.string.date_format));
                if (cal != null) {
                    selectedDate = cal;
                    selectedDateView.setText(Util.stringFromDate(cal,
                            (String) getContext().getText(R.string.date_format)));
                } else {
                    // Unparseable text is shown as-is and selectedDate stays null.
                    selectedDateView.setText(mFieldModel.getSelectedValues().get(0));
                }
            }
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens on today unless a date has been chosen.
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                if (selectedDate != null) {
                    calendar = selectedDate;
                }
                mDatePickerDialog = new DatePickerDialog(
                        getContext(), mDateSetListener, calendar.get(
                        Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                mDatePickerDialog.show();
            }
        });

        // A long press asks for confirmation; Delete clears both the date and the shown text, so a
        // later save writes "".
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext());
                // Not cancelable, so the user must pick one of the two buttons.
                builder.setCancelable(false)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(R.string.delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        selectedDate = null;
                                        selectedDateView.setText("");
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });
        super.initUI();
    }

    public boolean isFormFieldFilled() {
        // Based on the shown text, so an unparsed raw value also counts as filled.
        return !selectedDateView.getText().equals("");
    }

    public void saveChanges() {
        // The old value is read before super.saveChanges() clears the list. Without a chosen date
        // it is written back while the field still shows text, or "" otherwise.
        String oldVal = "";
        if (mFieldModel.getSelectedValues().size() >= 1 && isFormFieldFilled()) {
            oldVal = mFieldModel.getSelectedValues().get(0);
        }
        super.saveChanges();
        String val = oldVal;
        if (selectedDate != null) {
            // The reverse of loading: local midnight on Jan 2 1970 in UTC+1 is 82,800,000 ms plus
            // 3,600,000 ms, which rounds to "86400".
            val = String.valueOf(Math.round(((double) selectedDate.getTimeInMillis() + selectedDate.getTimeZone().getOffset(selectedDate.getTimeInMillis())) / 1000));
        }
        // Exactly one value is always appended, even when it is "".
        mFieldModel.getSelectedValues().add(val);

    }
}
