/*
 * Lets the user pick a date and a time in one alert dialog and hands the result to a listener as a
 * Calendar. A single Calendar, seeded with the current moment, is kept in step by the date and
 * time change callbacks. Each callback rewrites its own fields and carries over the others. OK
 * passes that same Calendar instance to the listener.
 */
package de.bralevel.dashface.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.bralevel.dashface.R;

import java.util.Calendar;

public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	public interface OnDateTimeSetListener {
		public void onDateTimeSet(Calendar newDate);
	}

	private final TimePicker timePicker;
	private final DatePicker datePicker;
	private final Calendar mCalendar;
	private final OnDateTimeSetListener mOnDateTimeSetListener;

	public DateTimePickerDialog(Context context, OnDateTimeSetListener onDateTimeSetListener) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.datetimepicker, null);
		setView(view);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

		mOnDateTimeSetListener = onDateTimeSetListener;
		mCalendar = Calendar.getInstance();

		datePicker = view.findViewById(R.id.datePicker1);
		// Seeding the date picker from the Calendar and registering this as its listener aligns
		// the two from the start. The time picker only gets a listener, so the Calendar's hour and
		// minute change only when that picker moves.
		datePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker = view.findViewById(R.id.timePicker1);
		timePicker.setOnTimeChangedListener(this);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Hour and minute are read back from the Calendar so that changing the date keeps the
		// chosen time. Seconds and milliseconds from creation are left untouched by this set call.
		mCalendar.set(year, monthOfYear, dayOfMonth, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE), hourOfDay, minute);
	}

	public void reset() {
		// Goes through the pickers rather than setting mCalendar directly, so the calendar is
		// updated only through the pickers' change callbacks.
		Calendar c = Calendar.getInstance(); // initalize to current date
		updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	public long getDateTimeMillis() {
		return mCalendar.getTimeInMillis();
	}

	public void setIs24HourView() {
		timePicker.setIs24HourView(true);
	}

	public boolean is24HourView() {
		return timePicker.is24HourView();
	}

	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	public void updateTime(int currentHour, int currentMinute) {
		timePicker.setCurrentHour(currentHour);
		timePicker.setCurrentMinute(currentMinute);
	}

	/**
	 * Applies the given Calendar field by field through the pickers; the passed Calendar itself is
	 * not stored.
	 */
	public void updateDateTime(Calendar date) {
		int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
		int monthOfYear = date.get(Calendar.MONTH);
		int year = date.get(Calendar.YEAR);
		int currentHour = date.get(Calendar.HOUR_OF_DAY);
		int currentMinute = date.get(Calendar.MINUTE);
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
		timePicker.setCurrentHour(currentHour);
		timePicker.setCurrentMinute(currentMinute);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (mOnDateTimeSetListener != null) {
				mOnDateTimeSetListener.onDateTimeSet(mCalendar);
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			cancel();
			break;
		}
	}
}
