/*
 * Holds one dated value of a turnover series. newModelFromMap builds it from a service response
 * map, and compareTo orders elements by date so lists of them can be sorted chronologically.
 */
package de.bralevel.dashface.models.turnover;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * A value element.
 */

public class TurnoverElementModel implements Comparable<TurnoverElementModel> {

    private String dataSetId;
    private Calendar date;
    private double value;

    public double getValue() {
        return value;
    }

    public Calendar getDate() {
        return date;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    @Override
    public int compareTo(TurnoverElementModel compareModel) {
        // Orders by the Calendar date alone, so two elements with the same timestamp compare as 0
        // whatever their values.
        return this.date.compareTo(compareModel.getDate());
    }

    public static TurnoverElementModel newModelFromMap(Map<String, Object> data) {
        TurnoverElementModel newElement = new TurnoverElementModel();

        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        Object o = data.get("Date");
        // Starting from zero milliseconds in GMT and adding seconds turns a Date of 86400 into 2
        // January 1970 00:00 GMT. The cast requires the map to hold an Integer.
        date.setTimeInMillis(0);
        // The date is given in seconds since the epoch (GMT)
        date.add(Calendar.SECOND, (Integer) o);
        newElement.date = date;

        o = data.get("DataSetId");
        newElement.dataSetId = (String) o;

        o = data.get("DataValue");
        // The value arrives as text. If plain parsing fails, a decimal comma is swapped for a dot,
        // so "12,5" becomes 12.5. A second failure propagates to the caller.
        try {
            newElement.value = Double.parseDouble((String) o);
        } catch (Exception ex) {
            newElement.value = Double.parseDouble(((String) o).replace(',', '.'));
        }

        return newElement;
    }
}
