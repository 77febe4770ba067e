/*
 * Feeds a month grid of day cells to a GridView: refreshDays lays out the current month as an
 * Integer array with 0 for each blank cell before the first, and getView turns each entry into a
 * cell. Each cell shows the day number, a today or selected highlight, and an appointment marker
 * taken from a day-to-count map. The month Calendar is held by reference and forced to day 1 by
 * the constructor and by setMonth, so any caller sharing that object sees the change. After
 * setMonth, refreshDays and notifyDataSetChanged must follow before the grid shows the new month.
 */
package de.bralevel.dashface.views.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

import java.util.Calendar;
import java.util.HashMap;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Equal to Calendar.SUNDAY; refreshDays subtracts it from the weekday of the first, so a month
     * starting on Monday gets no blank cells and weeks run Monday to Sunday.
     */
    private final static int FIRST_DAY_OF_WEEK = 1;
    /**
     * Cloned before the day is reset to 1 and never reassigned, so the cell highlighted as
     * selected is always the construction-time day, and only while its month and year are shown.
     */
    private final Calendar selectedDate;
    private Calendar month;
    /**
     * One entry per grid cell: 0 for a blank cell before the first, otherwise the day number.
     */
    private Integer[] days;

    private final Context mContext;
    private HashMap<Integer, Integer> items; // container to store calendar items which needs to be shown <Day, Item Count>

    private boolean mShowCalendarAppointmentCount;

    public CalendarAdapter(Context c, Calendar monthCalendar) {
        month = monthCalendar;
        selectedDate = (Calendar) monthCalendar.clone();
        mContext = c;
        // Done after the clone so selectedDate keeps the original day while the shared month
        // Calendar moves to the first.
        month.set(Calendar.DAY_OF_MONTH, 1);

        this.items = new HashMap<Integer, Integer>();

        refreshDays();
    }

    public void setItems(HashMap<Integer, Integer> items) {
        this.items = items;
    }

    public void setMonth(Calendar month) {
        this.month = month;
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Blank leading cells are counted too, so the grid places day 1 under the right weekday.
     */
    public int getCount() {
        return days.length;
    }

    /**
     * Cells carry no item objects; CalendarView reads the day back from the cell's text instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(DashfaceApplication.getInstance());
            v = layoutInflater.inflate(R.layout.calendar_item, parent, false);
        }

        TextView dayTextView = (TextView) v.findViewById(R.id.date);
        // Blank cells cannot be clicked or focused, and below they get the hidden text "00", the
        // marker CalendarView's click handler skips.
        if (days[position].equals(0)) {
            dayTextView.setClickable(false);
            dayTextView.setFocusable(false);

        } else {
            // Despite its name this is the current moment; a cell counts as today when the shown
            // month and year and its day number all match it.
            Calendar rowDate = Calendar.getInstance();
            if (days[position].intValue() != 0 && month.get(Calendar.MONTH) == rowDate.get(Calendar.MONTH) &&
                    days[position].intValue() == rowDate.get(Calendar.DAY_OF_MONTH) &&
                    month.get(Calendar.YEAR) == rowDate.get(Calendar.YEAR)) {

                v.setBackgroundResource(R.drawable.calendar_selector_current_day);

            } else {
                v.setBackgroundResource(R.drawable.calendar_selector);

            }

            // selected
            if (month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) &&
                    month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
                    days[position].equals(selectedDate.get(Calendar.DAY_OF_MONTH))) {
                v.setSelected(true);
            } else
                v.setSelected(false); // reset
        }

        if (days[position].intValue() != 0) {
            dayTextView.setText(days[position].toString());
            dayTextView.setVisibility(View.VISIBLE);
        } else {
            // The hidden "00" lets other code recognise blank cells by text; selectDay compares
            // against plain day numbers, so it never matches.
            dayTextView.setText("00");
            dayTextView.setVisibility(View.INVISIBLE);
        }


        Integer day = days[position];
        TextView dateIconTextView = (TextView) v.findViewById(R.id.date_icon);
        TextView appointmentCountTextView = (TextView) v.findViewById(R.id.appointmentCount);

        // Keyed by day number, so a map like {5=2} marks the cell showing 5: with counting on it
        // prints "2", otherwise it shows the date icon.
        if (items != null && items.containsKey(day)) {
            if (mShowCalendarAppointmentCount) {
                appointmentCountTextView.setVisibility(View.VISIBLE);
                appointmentCountTextView.setText(items.get(day).toString());
            } else {
                dateIconTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mShowCalendarAppointmentCount) {
                appointmentCountTextView.setText("");
                appointmentCountTextView.setVisibility(View.INVISIBLE);
                dateIconTextView.setVisibility(View.GONE);
            } else {
                dateIconTextView.setVisibility(View.INVISIBLE);
                appointmentCountTextView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Also empties the current appointment map in place, so marks from the previous month
     * disappear until setItems supplies new ones.
     */
    public void refreshDays() {
        // clear items
        items.clear();

        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        // Example: a 31-day month whose first is a Wednesday (DAY_OF_WEEK 4) gets 31 + 4 - 2 = 33
        // cells; the loop below writes three zeros, steps back one, and day 1 lands at index 2
        // after two blanks. A month starting on Sunday gets six blanks.
        if (firstDay == Calendar.SUNDAY) {
            days = new Integer[lastDay + 6];
        } else {
            days = new Integer[lastDay + (firstDay - FIRST_DAY_OF_WEEK) - 1];
        }

        // placeholders for the days before the first of the month
        int dayCounter = 0;
        if (firstDay > FIRST_DAY_OF_WEEK) {
            for (int i = 0; i < (firstDay - FIRST_DAY_OF_WEEK); i++) {
                days[dayCounter] = 0;
                dayCounter++;
            }
            // the first day replaces the last placeholder
            dayCounter--;
        } else {
            for (int i = 0; i < 6; i++) {
                days[dayCounter] = 0;
                dayCounter++;
            }

        }

        // show day values
        for (int i = 1; i <= lastDay; i++) {
            days[dayCounter] = i;
            dayCounter++;
        }

    }

    public void setShowCalendarAppointmentCount(boolean showCount) {
        mShowCalendarAppointmentCount = showCount;
    }
}
