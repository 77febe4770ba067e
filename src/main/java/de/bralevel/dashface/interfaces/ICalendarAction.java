package de.bralevel.dashface.interfaces;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Listener für die Actions, wenn im Kalender ein Datum ausgewählt wird
 */
public interface ICalendarAction
{
    // Rowliste mit aktueller Date reloaden
    void loadItemsFromDate(Calendar selectedDate);

    // Liste im Fragmentcontainer leeren
    void removeAllItems();

    // anzeigen es wird vom Kalendar "bis" gescroller, es wird ein "placeholder" eingefügt
    void presentingDatesFromDateToDate(Calendar selectedDate);

    // Aktionen wenn das(e) Datum/Daten gewählt, bzw. zur Liste gesrollt wurde
    void finishedSelectDate();

    // Calendarkennzeichnungen
    HashMap<Integer,Integer> markedDatesFromDateToDate(Calendar fromDate, Calendar toDate);
}
