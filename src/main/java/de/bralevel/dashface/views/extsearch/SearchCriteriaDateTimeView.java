/*
 * Edits a date criterion, or a date range when the search type is INTERVAL. Its text fields are
 * filled from DatePickerDialogs and emptied by clear buttons. Picked dates are kept in mDate, set
 * to start of day, and mDate2, set to end of day. getSearchValue turns them into whole seconds as
 * "t" or "t1:t2", with empty text counting as 0, and setSearchValue does the reverse from seconds.
 * Every change calls searchCriteriaChanged on the controller, which the factory sets only after
 * construction.
 */
package de.bralevel.dashface.views.extsearch;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.SearchFieldType;
import de.bralevel.dashface.enums.SearchType;
import de.bralevel.dashface.helper.Util;

import java.util.Calendar;
import java.util.List;

public class SearchCriteriaDateTimeView extends SearchCriteriaBaseView {
	
	/**
	 * Shared by both pickers; it holds the most recently opened dialog, which the matching
	 * listener dismisses.
	 */
	private Dialog mDatePickerDialog;
	/**
	 * mDay, mMonth and mYear are scratch values, rewritten each time a picker opens.
	 */
	private int mDay;
	private int mMonth;
	private String mTitle;
	private int mYear;
	
	private Calendar mDate = Calendar.getInstance();
	private Calendar mDate2 = Calendar.getInstance();
	private final Context mContext;
	/**
	 * The second-date widgets exist only in the INTERVAL layout and stay null otherwise.
	 */
	private EditText mEditText2;
	private Button mButton3;
	private ImageButton mButton4;
	
	private final TextView mTextView;
	private final EditText mEditText;
	private final Button mButton;
	private final ImageButton mButton2;
	
	private final OnClickListener mDatetimeHandler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The picker opens at the date parsed from the text, using the same format used to
			// write it; empty or unparsable text falls back to today.
			Calendar date = Util.dateFromString(mEditText.getText().toString(), 
					(String)mContext.getText(R.string.last_update_date_format));
			if(date == null) {
				date = Calendar.getInstance();
			}
			mDay = date.get(Calendar.DAY_OF_MONTH);
			mMonth = date.get(Calendar.MONTH);
			mYear = date.get(Calendar.YEAR);
			mDatePickerDialog = new DatePickerDialog(SearchCriteriaDateTimeView.this.mContext, mDateSetListener, mYear, mMonth, mDay);
			mDatePickerDialog.show();
		}
	};
	
	private final OnClickListener mDatetime2Handler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mEditText.setText("");
			// Only the text is cleared; mDate keeps its value, but getSearchValue checks the text
			// first and yields 0.
			mSearchController.searchCriteriaChanged(SearchCriteriaDateTimeView.this);
		}
	};
	
	private final OnClickListener mDatetime3Handler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Calendar date = Util.dateFromString(mEditText2.getText().toString(), 
					(String)mContext.getText(R.string.last_update_date_format));
			if(date == null) {
				date = Calendar.getInstance();
			}		
			
			mDay = date.get(Calendar.DAY_OF_MONTH);
			mMonth = date.get(Calendar.MONTH);
			mYear = date.get(Calendar.YEAR);
			mDatePickerDialog = new DatePickerDialog(SearchCriteriaDateTimeView.this.mContext, mDate2SetListener, mYear, mMonth, mDay);
					mDatePickerDialog.show();
		}
	};
	
	private final OnClickListener mDatetime4Handler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mEditText2.setText("");
			mSearchController.searchCriteriaChanged(SearchCriteriaDateTimeView.this);
		}
	};
	
	private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Lower bound is the start of the picked day, 00:00:00.000.
			mDate.set(year, monthOfYear, dayOfMonth, 0, 0 ,0);
			mDate.set(Calendar.MILLISECOND, 0);
			mEditText.setText(Util.stringFromDate(mDate, (String)mContext.getText(R.string.last_update_date_format)));
			mDatePickerDialog.dismiss();
			mSearchController.searchCriteriaChanged(SearchCriteriaDateTimeView.this);
		}
	};
	
	private final DatePickerDialog.OnDateSetListener mDate2SetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Upper bound is the end of the picked day, 23:59:59.000.
			mDate2.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
			mDate2.set(Calendar.MILLISECOND, 0);
			mEditText2.setText(Util.stringFromDate(mDate2, (String)mContext.getText(R.string.last_update_date_format)));
			mDatePickerDialog.dismiss();
			mSearchController.searchCriteriaChanged(SearchCriteriaDateTimeView.this);
		}
	};
	
	public SearchCriteriaDateTimeView(Context context, SearchCriteria searchCriteria) {
		// The implicit super() builds the layout on the application instance; inflation and
		// dialogs use the passed context.
		mContext = context;	
		mSearchCriteria = searchCriteria;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view;
		
		// The INTERVAL layout adds a second text field, a pick button and a clear button.
		if(mSearchCriteria.getSearchType() == SearchType.INTERVAL) {
			view = inflater.inflate(R.layout.search_criteria_datetime_interval_view, this, true);
			mEditText2 = (EditText)view.findViewById(R.id.edit2);
			mButton3 = (Button)view.findViewById(android.R.id.button3);
			mButton3.setOnClickListener(mDatetime3Handler);

			mButton4 = (ImageButton)view.findViewById(R.id.button4);
			mButton4.setOnClickListener(mDatetime4Handler);
		}
		else {
			view = inflater.inflate(R.layout.search_criteria_datetime_view, this, true);
		}

		mTextView = (TextView)view.findViewById(android.R.id.text1);
		mEditText = (EditText)view.findViewById(android.R.id.edit);
		mButton = (Button)view.findViewById(android.R.id.button1);
		mButton.setOnClickListener(mDatetimeHandler);
		mButton2 = (ImageButton)view.findViewById(android.R.id.button2);
		mButton2.setOnClickListener(mDatetime2Handler);
		
		mTextView.setText(mSearchCriteria.getLabelTitle());
	}
	
	@Override
	public String getSearchValue() {
		long time1;
		long time2;
		
		// Only the text's emptiness is checked; the Calendar's value is then used as it is.
		if(mEditText.getText().toString().length() != 0) {		
			// DATETIME_OFFSET is already UTC. DATETIME is local time so adjust to UTC.
			if(mSearchCriteria.getFieldType() == SearchFieldType.DATETIME_OFFSET) {
				time1 = Math.round(mDate.getTimeInMillis()/1000.0);
			}
			else {
				// Adds the zone offset at that instant; at UTC+2 that adds 7,200,000 ms, that is
				// 7200 s, so reading the result as UTC gives the local wall time. Dividing by
				// 1000.0 and rounding gives whole seconds.
				time1 = Math.round((mDate.getTimeInMillis() + (double)mDate.getTimeZone().getOffset(mDate.getTimeInMillis()))/1000.0);
			}
		}
		else {
			time1 = 0;
		}
		
		if(mSearchCriteria.getSearchType() == SearchType.INTERVAL) {
			if(mEditText2.getText().toString().length() != 0) {
				// DATETIME_OFFSET is already UTC. DATETIME is local time so adjust to UTC.		
				if(mSearchCriteria.getFieldType() == SearchFieldType.DATETIME_OFFSET) {
					time2 = Math.round(mDate2.getTimeInMillis()/1000.0);			
				}
				else {
					// In this DATETIME branch, one second is subtracted after the offset shift, so
					// 23:59:59 becomes 23:59:58 wall time.
					time2 = Math.round((mDate2.getTimeInMillis() + (double)mDate2.getTimeZone().getOffset(mDate2.getTimeInMillis()))/1000.0) - 1;			
				}
			}
			else {
				time2 = 0;
			}
			
			// An empty bound counts as 0; both empty give "", while one empty gives, for example,
			// "t1:0".
			if((time1==0) && (time2==0)){
				return "";
			}
			else {
				return (String.format("%d:%d", time1, time2));
			}
		}
		else {
			// Single value
			if(time1 == 0) {
				return "";
			}
			else {
				return (String.format("%d", time1));
			}
		}
	}
	
	@Override
	public void setSearchValue(Object object) {
		// List form: index 0 is the lower bound and index 1 the upper bound, and null or a String
		// means empty. It needs two elements and the INTERVAL layout, since it writes mEditText2.
		if(object instanceof List<?>){
			List<Object> list = (List<Object>)object;
			
			// Lower bound
			if((list.get(0)==null) || (list.get(0) instanceof String)) {
				mEditText.setText("");
			}
			else {
				mDate = Calendar.getInstance();
				int temp;
				Long time;
				// A Double is truncated to whole seconds by intValue; anything else is cast to
				// Integer.
				if(list.get(0) instanceof Double) {
					temp = ((Double)list.get(0)).intValue();
				}
				else {
					temp = (Integer)list.get(0);
				}
				// Multiplying by 1000L keeps the arithmetic in long; 2,000,000,000 s times 1000
				// would overflow int.
				time = temp * 1000L;
				mDate.setTimeInMillis(time);
				mEditText.setText(Util.stringFromDate(mDate, (String)mContext.getText(R.string.last_update_date_format)));
			}
			
			// Upper bound
			if((list.get(1)==null) || (list.get(1) instanceof String)) {
				mEditText2.setText("");
			}
			else {
				mDate2 = Calendar.getInstance();
				int temp;
				Long time;
				if(list.get(1) instanceof Double) {
					temp = ((Double)list.get(1)).intValue();
				}
				else {
					temp = (Integer)list.get(1);
				}
				time = temp * 1000L;
				mDate2.setTimeInMillis(time);
				mEditText2.setText(Util.stringFromDate(mDate2, (String)mContext.getText(R.string.last_update_date_format)));
			}
		}
		else if(object instanceof Integer) {
				// A lone Integer sets only the lower bound.
				mDate = Calendar.getInstance();
				Long time;
				time = ((Integer)object) * 1000L;
				mDate.setTimeInMillis(time);
				mEditText.setText(Util.stringFromDate(mDate, (String)mContext.getText(R.string.last_update_date_format)));
		}
		else if(object instanceof String) {
			// A String clears both fields; mEditText2 is checked because only the INTERVAL layout
			// has it.
			mEditText.setText("");
			if(mEditText2 != null) {
				mEditText2.setText("");
			}
		}
		
		// The controller is notified for every input, including types that match no branch.
		mSearchController.searchCriteriaChanged(this);
	}
	
	public Button getButton() {
		return mButton;
	}
	
	public ImageButton getButton2() {
		return mButton2;
	}
	
	public String getTitle() {
		return mTitle;
	}
}
