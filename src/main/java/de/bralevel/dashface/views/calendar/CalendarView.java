/*
 * Compound calendar widget made of a month title, previous and next arrows, and a grid backed by
 * CalendarAdapter, sharing one Calendar object with that adapter. The arrows and a date picker
 * move that Calendar to day 1 of the target month, rebuild the grid through refreshCalendar, and
 * ask the ICalendarAction delegate which dates to present. The delegate answers through
 * loadedDataSource, which passes the day-to-count marks to the adapter. Tapping a day, or calling
 * selectDay, moves the highlighted cell and reports the full date to the delegate. The delegate
 * must be set before any of these paths run, because they call it without a null check.
 */
package de.bralevel.dashface.views.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Theme;
import de.bralevel.dashface.interfaces.ICalendarAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalendarView extends LinearLayout {
    private final CalendarAdapter adapter;
    private final ArrayList<Integer> items;

    private View currentSelectedView;

    private final Handler handler;
    private Calendar month;
    private GridView gridview;
    private ICalendarAction delegate;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(DashfaceApplication.getInstance());
        layoutInflater.inflate(R.layout.calendar, this, true);

        // Passed to the adapter without copying, so the adapter's constructor resets this same
        // object to day 1, and stepping the MONTH field from a first-of-month date never spills
        // into the following month.
        this.month = Calendar.getInstance();

        items = new ArrayList<Integer>();

        adapter = new CalendarAdapter(DashfaceApplication.getInstance(), month);

        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);

        handler = new Handler();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));

        TextView monthPicker = (TextView) findViewById(R.id.title);
        monthPicker.setOnClickListener(v -> {
            // The dialog is themed and shown on the root activity, while the layout is inflated
            // from the application instance.
            ContextThemeWrapper pickerContext = new ContextThemeWrapper(DashfaceApplication.getInstance().getRootActivity(), Theme.AlertDialogTheme());

            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // adapter.setMonth below resets the day to 1 on this same object, so the
                    // picked day survives only as dayOfMonth, which selectDay uses once the grid
                    // is rebuilt.
                    CalendarView.this.month.set(year, monthOfYear, dayOfMonth);
                    CalendarView.this.adapter.setMonth(CalendarView.this.month);
                    CalendarView.this.refreshCalendar();
                    CalendarView.this.selectDay(dayOfMonth);
                }
            };

            // The shared Calendar is kept on day 1, so the picker opens on the first of the shown
            // month.
            DatePickerDialog dp = new DatePickerDialog(pickerContext, onDateSetListener, month.get(Calendar.YEAR), month.get(Calendar.MONTH),
                            month.get(Calendar.DAY_OF_MONTH));
            dp.show();
        });

        TextView previous = (TextView) findViewById(R.id.previous);
        previous.setOnClickListener(v -> {
            // January has no earlier month in its year, so the year is decremented and the month
            // set to December (the actual maximum of MONTH) on day 1; otherwise only the month
            // field steps back.
            if (CalendarView.this.month.get(Calendar.MONTH) == CalendarView.this.month.getActualMinimum(Calendar.MONTH)) {
                CalendarView.this.month.set((CalendarView.this.month.get(Calendar.YEAR) - 1),
                        CalendarView.this.month.getActualMaximum(Calendar.MONTH), 1);
            } else {
                CalendarView.this.month.set(Calendar.MONTH, CalendarView.this.month.get(Calendar.MONTH) - 1);
            }
            CalendarView.this.adapter.setMonth(CalendarView.this.month);
            CalendarView.this.refreshCalendar();
        });

        TextView next = (TextView) findViewById(R.id.next);
        next.setOnClickListener(v -> {
            // Mirror of the previous arrow: December wraps to January of the next year.
            if (CalendarView.this.month.get(Calendar.MONTH) == CalendarView.this.month.getActualMaximum(Calendar.MONTH)) {
                CalendarView.this.month.set((CalendarView.this.month.get(Calendar.YEAR) + 1),
                        CalendarView.this.month.getActualMinimum(Calendar.MONTH), 1);
            } else {
                CalendarView.this.month.set(Calendar.MONTH, CalendarView.this.month.get(Calendar.MONTH) + 1);
            }
            CalendarView.this.adapter.setMonth(CalendarView.this.month);
            CalendarView.this.refreshCalendar();
        });

        this.gridview.setOnItemClickListener((parent, v, position, id) -> {
            // Only one cell keeps the selected state, so the last one is tracked and cleared
            // first.
            if (CalendarView.this.currentSelectedView != null) {
                CalendarView.this.currentSelectedView.setSelected(false);
            }

            TextView date = (TextView) v.findViewById(R.id.date);

            // Blank cells carry the text "00" from CalendarAdapter, so only real day cells pass
            // this test.
            if (date instanceof TextView && !date.getText().equals("") && !date.getText().toString().equals("00")) {
                v.setSelected(true);
                CalendarView.this.currentSelectedView = v;

                String day = date.getText().toString();

                // Cloned so setting the day here leaves the shared month Calendar on day 1.
                Calendar clickedDay = (Calendar) CalendarView.this.month.clone();
                clickedDay.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                // The delegate first loads the items for the chosen date and is then told the
                // selection is complete.
                CalendarView.this.delegate.loadItemsFromDate(clickedDay);

                CalendarView.this.delegate.finishedSelectDate();
            }
        });
    }

    public ICalendarAction getDelegate() {
        return delegate;
    }

    public void setDelegate(ICalendarAction delegate) {
        this.delegate = delegate;
    }

    public Calendar getMonth() {
        return this.month;
    }

    /**
     * Adopts the caller's Calendar, which the adapter also takes over and resets to day 1; unlike
     * refreshCalendar it does not ask the delegate for dates.
     */
    public void setMonth(Calendar month) {
        this.month = month;

        TextView title = (TextView) findViewById(R.id.title);
        adapter.setMonth(month);
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        title.setText(DateFormat.format("MMMM yyyy", month));
        refreshHeight();
    }

    public void setShowCalendarAppointmentCount(boolean showCount) {
        this.adapter.setShowCalendarAppointmentCount(showCount);
    }

    /**
     * Rebuilding the days also empties the adapter's appointment marks, and they reappear only
     * once the delegate answers through loadedDataSource.
     */
    public void refreshCalendar() {
        TextView title = (TextView) findViewById(R.id.title);
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        this.delegate.presentingDatesFromDateToDate(this.month);
        title.setText(DateFormat.format("MMMM yyyy", this.month));
        refreshHeight();
    }

    /**
     * Requests marks between the first and last day of the shown month and hands the resulting
     * day-to-count map to the adapter; refreshDays is not called, so the marks stay until the next
     * month change.
     */
    public void loadedDataSource(ICalendarAction theDataSource) {
        Calendar firstDayOfMonth = Calendar.getInstance();
        // Built from a fresh instance, so only year, month and day come from the shown month,
        // while the time of day is the current one.
        firstDayOfMonth.set(this.month.get(Calendar.YEAR), this.month.get(Calendar.MONTH), this.month.getActualMinimum(Calendar.DAY_OF_MONTH));

        Calendar lastDayOfMonth = Calendar.getInstance();
        lastDayOfMonth.set(this.month.get(Calendar.YEAR), this.month.get(Calendar.MONTH), this.month.getActualMaximum(Calendar.DAY_OF_MONTH));

        HashMap<Integer, Integer> selectedDates = theDataSource.markedDatesFromDateToDate(firstDayOfMonth, lastDayOfMonth);

        adapter.setItems(selectedDates);
        adapter.notifyDataSetChanged();
        refreshHeight();
    }

    private void refreshHeight() {
    }

    /**
     * Searches only the grid's current child views for a cell whose text equals the plain day
     * number, such as "7" for 7. On the first match it moves the selection and notifies the
     * delegate the same way a tap does.
     */
    public void selectDay(int selectedDay) {
        GridView gridView = (GridView) findViewById(R.id.gridview);

        if (gridView == null) {
            return;
        }

        for (int i = 0; i < gridView.getChildCount(); i++) {
            View child = gridView.getChildAt(i);

            if (child == null) { return; }

            TextView tv = (TextView) child.findViewById(R.id.date);
            if (tv != null) {
                if (tv.getText().equals(String.valueOf(selectedDay))) {
                    if (CalendarView.this.currentSelectedView != null) {
                        CalendarView.this.currentSelectedView.setSelected(false);
                    }
                    child.setSelected(true);
                    CalendarView.this.currentSelectedView = child;
                    gridView.invalidate();

                    Calendar clickedDay = (Calendar) CalendarView.this.month.clone();
                    clickedDay.set(Calendar.DAY_OF_MONTH, selectedDay);
                    CalendarView.this.delegate.loadItemsFromDate(clickedDay);

                    CalendarView.this.delegate.finishedSelectDate();
                    return;
                }
            }
        }
    }
}
