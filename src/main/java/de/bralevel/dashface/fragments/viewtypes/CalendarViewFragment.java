/*
 * Shows a month calendar of appointment objects and, under it, a list of the appointments on the
 * selected day, optionally mixed with events from the device calendar.
 * presentingDatesFromDateToDate builds an interval filter for the month, optionally reads device
 * events, and runs a SearchService. searchComplete stores the hits in mSearchResults and hands
 * this fragment to calendarView.loadedDataSource, and markedDatesFromDateToDate counts hits per
 * day from that list. loadItemsFromDate fills mAppointmentsAtSelectedDate sorted by start, and
 * finishedSelectDate draws it and informs scripts. Row taps, scripts and the add menu open detail
 * views through the master activity manager; change callbacks and sync broadcasts refresh the
 * calendar at once, or defer the refresh to onResume through reloadCalender.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FragmentBackstackRecord;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.RowActionType;
import de.bralevel.dashface.enums.UITableViewCellStyle;
import de.bralevel.dashface.features.AppPermissions.AppPermission;
import de.bralevel.dashface.features.closeView.CloseViewAction;
import de.bralevel.dashface.features.closeView.CloseViewManager;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.fragments.TableViewFragment;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.ICalendarAction;
import de.bralevel.dashface.interfaces.IConnectionChangedReceiver;
import de.bralevel.dashface.interfaces.IFragmentManager;
import de.bralevel.dashface.interfaces.IMetaObjectChangeHandler;
import de.bralevel.dashface.interfaces.IReloadRequiredHandler;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.scripting.IScriptingCalendarViewCallbackListener;
import de.bralevel.dashface.scripting.ScriptingContainer;
import de.bralevel.dashface.views.calendar.CalendarView;
import de.bralevel.dashface.views.rows.DetailRow;
import de.bralevel.dashface.views.rows.TextDetailRow;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the calendar view's delegate, and also receives change and reload callbacks from opened
 * objects, script calls, popup menu clicks and pull-to-refresh.
 */
public class CalendarViewFragment extends TableViewFragment implements
    ICalendarAction, IConnectionChangedReceiver, IMetaObjectChangeHandler,
    IReloadRequiredHandler, IScriptingCalendarViewCallbackListener, PopupMenu.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener {
  /**
   * finishedSelectDate runs its tablet auto-selection only while this is true; searchComplete
   * clears it after handing results to the calendar view.
   */
  private boolean m_isFirstSearch = true;
  /**
   * Parsed dates keyed by the raw field text, so counting hits for every day of a month parses
   * each value once; the key carries no field, so the same text maps to its first parse.
   */
  private final Map<String, Calendar> m_dateCache = new HashMap<String, Calendar>();

  /**
   * Appointments on selectedDate in ascending start order; row tags, script indices and child
   * positions in mResultLayout are all positions in this list.
   */
  final List<MetaObjectModel> mAppointmentsAtSelectedDate = new ArrayList<MetaObjectModel>();
  DashfaceApplication mApplication;
  CoreModel mMobileSales;

  /**
   * The day whose appointments are listed; addItem writes it into the start and end fields of new
   * objects.
   */
  Calendar selectedDate = Calendar.getInstance();
  /**
   * The month last searched; onCreateView reapplies it to a newly inflated CalendarView.
   */
  private Calendar currentMonth = Calendar.getInstance();
  /**
   * Every object found for the current month, plus any appended by addItem; replaced by each
   * successful search.
   */
  List<MetaObjectModel> mSearchResults;
  private LinearLayout mResultLayout;
  /**
   * The highlighted row; its Integer tag is the index that selectElement steps from.
   */
  private View mSelectedView;
  private CalendarView calendarView;
  private ScriptingContainer mScriptingContainer;

  /**
   * Tap debounce: selectRow clears it and a handler sets it again 300 ms later, so taps in between
   * are dropped.
   */
  private boolean allowClick = true;
  /**
   * Set by hardStop() and cleared in onResume; while set, a tapped appointment row is selected but
   * no detail view opens.
   */
  private boolean hardStop = false;
  /**
   * Marks a refresh that was due while the fragment was hidden; onResume consumes it, and its
   * initial true makes the first resume refresh.
   */
  private boolean reloadCalender = true;
  /**
   * True when the view's template allows creating objects; gates the add menu item and the
   * overflow popup.
   */
  private boolean mInsertRow;
  /**
   * Changed through setCanCreateObject; false hides the add item from the options menu.
   */
  private boolean localCanCreateObject = true;
  private SwipeRefreshLayout swipeLayout;
  /**
   * Device calendar instances for the searched month, read only when the setting is on and
   * READ_CALENDAR is granted.
   */
  private List<MetaObjectModel> systemEvents;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mApplication = DashfaceApplication.getInstance();
    mMobileSales = mApplication.getCoreModel();
    // Stays registered until onDestroy, so a sync that finishes while the fragment is hidden still
    // sets reloadCalender.
    getActivity().registerReceiver(syncFinishedReceiver, new IntentFilter("SYNC_FINISHED"));

    // Scripts are loaded only when the meta view has one; otherwise mScriptingContainer stays
    // null, and uses in this class first check a script key or null.
    if(mMetaViewModel!=null && mMetaViewModel.hasAtLeastOneScript() ) {
      // Create ScriptingContainer and load Scripts
      mScriptingContainer = new ScriptingContainer(this);

      // Load Search Scripts
      try {
        mScriptingContainer.loadSearchScripting(mMobileSales, mMetaViewModel.getMetaObjectId(), mMetaViewModel);

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if(mMetaViewModel != null) {
      DataTemplateModel templateModel = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
      if(templateModel != null && templateModel.getCanCreate()) {
        mInsertRow = true;
        setHasOptionsMenu(true);
        // invalidateOptionsMenu makes onCreateOptionsMenu run again now that mInsertRow is true.
        getActivity().invalidateOptionsMenu();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.calendar_view, container, false);

    swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    swipeLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);

    swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
        android.R.color.holo_green_light,
        android.R.color.holo_orange_light,
        android.R.color.holo_red_light);

    mResultLayout = (LinearLayout)view.findViewById(android.R.id.list);

    calendarView = (CalendarView) view.findViewById(R.id.calendarView);
    // Restores the last searched month on the new calendar view instead of the current month.
    if (currentMonth != null)
      calendarView.setMonth(currentMonth);
    // Registers this fragment as the calendar's delegate; the overridden calendar callbacks below
    // run through it.
    calendarView.setDelegate(this);
    calendarView.setShowCalendarAppointmentCount(mMetaViewModel.getShowCalendarAppointmentCount());

    initViewHeader(view);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Resuming clears any hard stop, so taps open detail views again.
    hardStop = false;

    // Only reload if something changed
    if (reloadCalender || mMetaViewModel.getAlwaysUpdateCalendar()) {
      reloadCalender = false;
      // do reloadData to mark dates with dots
      calendarView.refreshCalendar();
    } else {
      // rebuild View
      if(mAppointmentsAtSelectedDate.size() > 0 ) {
        // Without a refresh, the cached day list is drawn into the current result layout.
        _displaySearchResult(mAppointmentsAtSelectedDate);
      }
      // This will trigger marking days with appointments
      calendarView.loadedDataSource(this);
    }

    // highlight the selected day after a short delay
    if (selectedDate != null) {
      // selectDay receives only the day of month, so it applies to whichever month the calendar
      // shows after the 300 ms delay.
      new Handler().postDelayed(
          () -> calendarView.selectDay(
              selectedDate.get(Calendar.DAY_OF_MONTH)
          ), 300);

    }

    // A script key implies the meta view has a script, so the container was created in onCreate.
    if (mMetaViewModel.hasScriptForKey("onViewIsShown"))
      mScriptingContainer.onViewIsShown();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Refreshes at once when visible; otherwise defers the refresh to the next onResume through
   * reloadCalender.
   */
  private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (isVisible()) {
        calendarView.refreshCalendar();
      } else {
        reloadCalender = true;
      }
    }
  };

  @Override
  public void onDestroy() {
    try {
      // Failures to unregister, such as a null activity, are ignored.
      getActivity().unregisterReceiver(syncFinishedReceiver);
    } catch(Exception e) {

    }
    if(mScriptingContainer != null) mScriptingContainer.Dispose();
    // Passes the last results, including objects appended by addItem, to MetaObjectModel.Destroy.
    MetaObjectModel.Destroy(mSearchResults);
    super.onDestroy();
  }

  //
  // Scripting
  //

  @Override
  protected ScriptingContainer getScriptingContainer() {
    return mScriptingContainer;
  }

  /**
   *  Searches all appointments of the given month
   */

  @Override
  public void presentingDatesFromDateToDate(Calendar month) {
    // Empties the day list at once; it is drawn again only after a completed search and a day
    // selection.
    mResultLayout.removeAllViews();
    currentMonth = month;

    Calendar mCalendarFrom = Calendar.getInstance();
    // From is day 1 at 00:00:00 and to is the last day at 23:59:59; a 30-day month spans day 1
    // 00:00:00 to day 30 23:59:59.
    mCalendarFrom.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
    Calendar mCalendarTo = Calendar.getInstance();
    mCalendarTo.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);

    String metaObjectId;
    if(isMetaSearch()) {
      // Single Meta Search
      metaObjectId = null;
    } else {
      metaObjectId = mMetaViewModel.getMetaObjectId();
    }

    // start offset fields are searched without the local time zone offset
    boolean isStartOffsetField = false;
    // A meta search has no single template, so it always uses the offset interval below.
    if (!StringUtils.isEmpty(metaObjectId)) {
      DataTemplateFieldModel startField = mMobileSales.getDataTemplatesByKey().get(metaObjectId).getAppointmentStartField();
      isStartOffsetField = startField != null && startField.getFieldType() == DataTemplateFieldModel.FieldType.APPOINTMENTSTARTOFFSET;
    }
    // For ordinary fields the zone offset is added, so the bounds are local wall-clock times read
    // as UTC: at UTC+2, local midnight is 22:00 UTC, and adding 7,200,000 ms moves the bound to
    // 00:00 UTC. Start offset fields get 0.
    int fromOffset = isStartOffsetField ? 0 : mCalendarFrom.getTimeZone().getOffset(mCalendarFrom.getTimeInMillis());
    int toOffset = isStartOffsetField ? 0 : mCalendarTo.getTimeZone().getOffset(mCalendarTo.getTimeInMillis());

    final Map<String, String> mFilterCriteria = new HashMap<String, String>();
    // Sent as fromSeconds:toSeconds under the key interval, with the offsets already added.
    String intervalCriteria = (mCalendarFrom.getTimeInMillis() + fromOffset) / 1000L + ":" + (mCalendarTo.getTimeInMillis() + toOffset) / 1000L;
    if(intervalCriteria != null)
      mFilterCriteria.put("interval", intervalCriteria);

    if (mApplication.getSettings().getShowSystemEvents()) {
      // With system events on, the search waits for the permission answer and runs either way;
      // device events are read, with the local bounds and no offset, only when permission is
      // granted.
      AppPermission.requestPermission(DashfaceApplication.getInstance().getRootActivity(), android.Manifest.permission.READ_CALENDAR, (granted) -> {
        if (granted) {
          systemEvents = SystemCalendarReceiver.readEvents(mCalendarFrom, mCalendarTo);
        }
        search(metaObjectId, mFilterCriteria);
      });
    } else {
      search(metaObjectId, mFilterCriteria);
    }
  }

  private void search(final String metaObjectId, final Map<String, String> filterCriteria)
  {
    // Resets the meta view's search before its last search id is passed to SearchService.
    mMetaViewModel.newSearch();

    final SearchService service = new SearchService(getActivity(), filterCriteria, metaObjectId, mMetaViewModel.getMetaViewId(), mMetaViewModel.getLastSearchId(),1, false, true);
    service.setShowWaitDialog(true);
    // On success searchComplete takes over and also stops the spinner; on failure only the spinner
    // stops, and mSearchResults keeps the previous results.
    service.setSearchCompletedCallback((list, succeeded, totalResults) -> {
      if(succeeded) {
        searchComplete(list);
      } else {
        // hide swipeLayout
        swipeLayout.setRefreshing(false);
      }
    });


    service.search();
  }

  /**
   * Loads all appointments matching the given date
   */

  @Override
  public void loadItemsFromDate(Calendar date)   {

        // selectedDate changes even when there are no results, so addItem and the delayed
        // selectDay calls use the chosen day.
        selectedDate = date;
      if(mSearchResults != null && mSearchResults.size() != 0) {
        mAppointmentsAtSelectedDate.clear();
        // fromDate is the day's midnight and toDate its last millisecond, 23:59:59.999, so the
        // window covers the whole day.
        Calendar fromDate = Util.getTimeInvariantDateFromDate(date);
        Calendar toDate = Util.getTimeInvariantDateFromDate(date);
        toDate.set(Calendar.HOUR_OF_DAY, 23);
        toDate.set(Calendar.MINUTE, 59);
        toDate.set(Calendar.SECOND, 59);
        toDate.set(Calendar.MILLISECOND, 999);


        theFors:
        for(MetaObjectModel obj : mSearchResults) {
          DataTemplateModel templateModel = mMobileSales.getDataTemplatesByKey().get(obj.getMetaObjectId());

          if (templateModel != null && templateModel.isAppointment()) {
            DataTemplateFieldModel startField = getStartFieldNameFromModel(obj);
            DataTemplateFieldModel endField = getEndFieldNameFromModel(obj);

            // Leaves the whole loop, so results after this one are not examined for the day.
            if (startField == null) { break theFors; }  // stop when the template has no start field
            if (endField == null) { endField = startField; }  //if no end field present assume duration same as start

            String startKey = startField.getName();

            Calendar startDate = getDateForString(obj.getFields().get(startKey), startField);
            if(startDate == null) continue;

            String endKey = endField.getName();

            Calendar endDate = getDateForString(obj.getFields().get(endKey), endField);
            if(endDate == null) continue;

            // Calendar.compareTo returns -1, 0 or 1, so this test means start <= day end and end
            // >= day start. A 09:00–10:00 appointment on that day gives compareFrom 1 and
            // compareTo -1 and matches; one ending the day before gives compareTo 1 and does not.
            int compareFrom = toDate.compareTo(startDate);
            int compareTo = fromDate.compareTo(endDate);

            if ((compareFrom == 0 || compareFrom == 1) && (compareTo == 0 || compareTo == -1)) {

              // An object already in the day list is not added a second time.
              if (mAppointmentsAtSelectedDate.contains(obj)) {
                continue;
              }

              // first appointment of the day
              if (mAppointmentsAtSelectedDate.size() == 0) {
                mAppointmentsAtSelectedDate.add(obj);
                continue;
              }

              boolean added = false;

              // insert sorted by start date
              for(int i = 0; i < mAppointmentsAtSelectedDate.size(); i++) {
                MetaObjectModel matchObj = mAppointmentsAtSelectedDate.get(i);
                Calendar matchStartDate = getDateForString(matchObj.getFields().get(startKey), startField);

                if(matchStartDate == null) continue;

                if(startDate.compareTo(matchStartDate) == -1) {
                  mAppointmentsAtSelectedDate.add(i, obj);
                  added = true;
                  break;
                }
              }

              // No entry starts later, so obj goes at the end.
              if(!added) mAppointmentsAtSelectedDate.add(obj);
            }
          }
        }
      } else {
        // With no results the day list is emptied, so finishedSelectDate draws no appointment
        // rows.
        mAppointmentsAtSelectedDate.clear();
      }
  }

  @Override
  protected void showOverflowPopupMenu(View anchor)
  {
    // The popup holds only the add entry, so it is not shown unless creation is allowed.
    if (!mInsertRow) return;

    PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
    popupMenu.setOnMenuItemClickListener(this);
    popupMenu.getMenuInflater().inflate(R.menu.add_menu, popupMenu.getMenu());
    popupMenu.show();
  }

  @Override
  protected boolean getHasOptions() {
    return mInsertRow;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    if (!mInsertRow) return;

    // Each guard below returns before the add item is inflated: a missing or flexible-scope root
    // activity, a left split pane, a hidden fragment, or creation switched off through
    // setCanCreateObject.
    DashfaceApplication.clearMenuIfNeeded(menu);

    if (mApplication == null || mApplication.getRootActivity() == null || mApplication.getRootActivity().isInFlexibleScope()) return;

    if(isLeftSplitPaneView()) return;

    if(this.isVisible() == false) return;

    if (!localCanCreateObject) return;

    // Inflate the menu items for use in the action bar
    inflater.inflate(R.menu.add_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
      case R.id.add:
        // Disables the menu item before addItem, so this item takes no further taps.
        item.setEnabled(false);
        addItem();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
      case R.id.add:
        item.setEnabled(false);
        addItem();
        return true;
      default:
        // Returning false leaves other popup items unhandled here.
        return false;
    }
  }

  private void searchComplete(List<MetaObjectModel> searchResult)
  {
    // hide swipeLayout
    swipeLayout.setRefreshing(false);

    // The previous result objects are passed to MetaObjectModel.Destroy before the list is
    // replaced.
    MetaObjectModel.Destroy(mSearchResults);

    // Copies into a new list, so later appends by addItem change only this fragment's list.
    mSearchResults = new ArrayList<MetaObjectModel>();

    if(searchResult != null) mSearchResults.addAll(searchResult);

    // An empty month still reselects the day and still calls loadedDataSource, so the calendar
    // updates for an empty result too.
    if(mSearchResults.size() == 0) {
      // select the day after a short delay
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() { calendarView.selectDay(selectedDate.get(Calendar.DAY_OF_MONTH)); }
      }, 300);

      m_isFirstSearch = false;

      calendarView.loadedDataSource(this);

      return;
    }


    // rebuild View
    calendarView.loadedDataSource(this);

    // highlight the selected day after a short delay
    if (selectedDate != null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() { calendarView.selectDay(selectedDate.get(Calendar.DAY_OF_MONTH)); }
      }, 300);
    }

    m_isFirstSearch = false;
  }

  /**
   * Iterates through all search results and marks dates with at least one appointment
   */

  @Override
  public HashMap<Integer, Integer> markedDatesFromDateToDate(Calendar fromDate, Calendar toDate)
  {
    // Steps from fromDate's midnight one day at a time through toDate and maps day of month to hit
    // count, keeping only days with at least one hit: 2 hits on day 3 and 1 on day 17 give {3=2,
    // 17=1}. Keys are day numbers only, so the same day number in two months of one range maps to
    // one key.
    HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();
    Calendar current = Util.getTimeInvariantDateFromDate(fromDate);

    while(current.compareTo(toDate) <= 0) {

      int total = objectsHaveAppointmentsAtDay(current);
      if (total > 0) {
        results.put(current.get(Calendar.DAY_OF_MONTH), total);
      }

      current.add(Calendar.DAY_OF_MONTH, 1);
    }

    return results;
  }

  // Counts the appointments and system events on the given day

  private int objectsHaveAppointmentsAtDay(Calendar day)
  {
    // Each call scans every result, so marking a month costs days times results; m_dateCache keeps
    // the parsing from repeating.
    if(mSearchResults == null) return 0;

    int count = 0;

    for(MetaObjectModel obj : mSearchResults) {

      DataTemplateModel aTemplateModel = mMobileSales.getDataTemplatesByKey().get(obj.getMetaObjectId());

      if (aTemplateModel != null && aTemplateModel.isAppointment()) {

        DataTemplateFieldModel startField = getStartFieldNameFromModel(obj);
        DataTemplateFieldModel endField = getEndFieldNameFromModel(obj);

        // Returns 0 at once, without examining the remaining results or the system events.
        if (startField == null) { return 0; }
        if (endField == null) { endField = startField; }

        String startKey = startField.getName();

        Calendar fromDate = getDateForString(obj.getFields().get(startKey), startField);
        if(fromDate == null) continue;
        // Only the start is cut to midnight; the end keeps its time of day.
        fromDate = Util.getTimeInvariantDateFromDate(fromDate);

        String endKey = endField.getName();

        Calendar endDate = getDateForString(obj.getFields().get(endKey), endField);
        if(endDate == null) continue;

        // Check if item start and end is same day
        if(fromDate.compareTo(endDate) == 0) {
          if(fromDate.compareTo(day) != 0) {
            continue;
          }

        } else {

          Calendar toDate = (Calendar)fromDate.clone();

          int compareEnd = 0;

          iterateDays:
          while(compareEnd <= 0) {
            compareEnd = toDate.compareTo(endDate);
            if (compareEnd > 0) break iterateDays;

            if(toDate.compareTo(day) == 0) break iterateDays;

            toDate.add(Calendar.DAY_OF_MONTH, 1);
          }

          // compareEnd > 0 means the walk passed the end without reaching the day.
          if(compareEnd > 0) continue;
        }


        count++;
      }
    }

    // Device events count on the day whose day of year matches their begin; only begin is used, so
    // a multi-day event counts on its first day.
    if (mApplication.getSettings().getShowSystemEvents() && systemEvents != null) {
      for (MetaObjectModel event : systemEvents) {
        if (!event.getFields().containsKey("begin")) continue;

        // begin holds epoch milliseconds as stored by SystemCalendarReceiver.readEvents.
        long startDateMillis = Long.parseLong(event.getFields().get("begin"));

        Calendar eventDate = Calendar.getInstance();
        eventDate.setTimeInMillis(startDateMillis);

        if (day.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) {
          count++;
        }
      }

    }
    return count;
  }


  /**
   * A cached value is returned before field is looked at. ISO fields parse as an offset date-time
   * and move into the device zone, and a malformed value throws DateTimeParseException. Other
   * values of exactly 19 characters, like the MM/dd/yyyy HH:mm:ss text addItem writes, use that
   * pattern; every other length uses the pattern from the dd_MM_yyyy string resource. Whatever
   * Util.dateFromString returns is cached as is.
   */
  private Calendar getDateForString(final String raw, final DataTemplateFieldModel field) {
    if (raw == null) return null;
    if (m_dateCache.containsKey(raw)) return m_dateCache.get(raw);
    Calendar result;
    if (field.isUsingIsoDateStringFormat()) {
      result = GregorianCalendar.from(OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()));
    } else {
      if (raw.length() == 19) {
        result = Util.dateFromString(raw, "MM/dd/yyyy HH:mm:ss");
      } else {
        result = Util.dateFromString(raw, getString(R.string.dd_MM_yyyy));
      }
    }
    m_dateCache.put(raw, result);
    return result;
  }

  /**
   * Adds a row view for each appointment and system event of the selected date
   */

  private void _displaySearchResult(List<MetaObjectModel> searchResult) {

    // Returns when the view has not been created yet.
    if(mResultLayout == null) return;

    mResultLayout.removeAllViews();

    // add each row to TableView
    for (int i = 0; i < searchResult.size(); i++) {

      // Rows are tagged with their index, which selectRow, selectElement and the tablet
      // auto-selection use to look up mAppointmentsAtSelectedDate.
      DetailRow row = getRow(i);
      if (row != null) {

        // set tag and event handler
        row.setTag(i);
        row.setOnClickListener(mItemClickHandler);

        if (mResultLayout == null) return;
        mResultLayout.addView(row, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT ));
      }
    }


    // Device event rows follow the appointment rows and are tagged with the event object itself,
    // which makes selectRow open the device calendar entry.
    if (mApplication.getSettings().getShowSystemEvents() && systemEvents != null) {
      for (MetaObjectModel event : systemEvents) {

        long startDateMillis = Long.parseLong(event.getFields().get("begin"));

        Calendar eventDate = Calendar.getInstance();
        eventDate.setTimeInMillis(startDateMillis);

        if (selectedDate.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) {
          TextDetailRow row = new TextDetailRow();
          row.setStyle(UITableViewCellStyle.SUBTITLE);
          row.setRowAction(RowActionType.NONE);
          row.setText(event.getFields().get("title"));
          // Shows begin and end formatted in the event's own time zone.
          row.setDetailText(String.format("%s - %s", Util.dateStringFromEpoch(Long.parseLong(event.getFields().get("begin")), getString(R.string.last_update_date_format), TimeZone.getTimeZone(event.getFields().get("eventTimezone"))), Util.dateStringFromEpoch(Long.parseLong(event.getFields().get("end")), getString(R.string.last_update_date_format), TimeZone.getTimeZone(event.getFields().get("eventTimezone")))));
          row.getIcon1().setVisibility(View.VISIBLE);

          row.getIcon1().setImageResource(R.drawable.content_event);
          row.setOnClickListener(mItemClickHandler);
          row.setBackgroundResource(R.color.list_bg);
          row.setTag(event);
          mResultLayout.addView(row, new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT ));
        }
      }

    }

  }

  /**
   *  Creates a new appointment at the selected date and opens it
   */
  void addItem() {
    // Creation waits for CloseViewManager; any answer other than CLOSE leaves the current detail
    // open and creates nothing.
    CloseViewManager.instance().requestViewClose(closeAction -> {
      if (closeAction != CloseViewAction.CLOSE) {
        return;
      }

      MetaObjectModel newObject = new MetaObjectModel();
      newObject.setIsFirstView(true);

      DataTemplateModel templateModel = mMobileSales.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());

      // Every template field gets an entry, left empty unless it is a start or end field.
      Map<String, String> fieldsForNewItem = new HashMap<String, String>(templateModel.getDataTemplateFields().size());

      for (DataTemplateFieldModel field : templateModel.getDataTemplateFields().values()) {
        if (field.getIsAppointmentStartField() || field.getIsAppointmentEndField()) {
          // Start and end both get the selected date, as an ISO string for ISO fields, otherwise in
          // the 19-character format that getDateForString recognizes by length.
          String fromDateString = field.isUsingIsoDateStringFormat()
              ? selectedDate.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
              : Util.stringFromDate(selectedDate, "MM/dd/yyyy HH:mm:ss");
          fieldsForNewItem.put(field.getName(), fromDateString);
        } else {
          fieldsForNewItem.put(field.getName(), "");
        }
      }

      newObject.setFields(fieldsForNewItem);
      // Marked new and client-created, with this fragment receiving its change and reload
      // callbacks, so its later changes reach objectHasChanged and reloadLastSearch here.
      newObject.setIsNew(true);
      newObject.setIsClientCreated(true);
      newObject.setCanModify(true);
      newObject.setCanDelete(templateModel.getCanDelete());
      newObject.setChangeDelegate(this);
      newObject.setReloadRequiredHandler(this);
      newObject.setMetaObjectId(mMetaViewModel.getMetaObjectId());

      // Append the new object to mSearchResults
      if (this.mSearchResults == null) {
        this.mSearchResults = new ArrayList<MetaObjectModel>();
      }
      // reloadLastSearch rebuilds the markers and the day list from mSearchResults, so the new
      // object can appear there without a new search.
      this.mSearchResults.add(this.mSearchResults.size(), newObject);

      mApplication.getCoreModel().getMasterActivityManager().loadActivity(mMetaViewModel, newObject, this);
    });
  }

  /**
   * A single listener serves all rows; the row's tag decides what selectRow does.
   */
  private final View.OnClickListener mItemClickHandler = v -> selectRow(v);

  private void selectRow(final View v) {
    if (!allowClick) {
      return;
    }
    allowClick = false;
    // An object tag marks a device event row, which opens the event by id in the system calendar
    // through an ACTION_VIEW intent.
    if (v.getTag() instanceof MetaObjectModel) {
      MetaObjectModel obj = (MetaObjectModel) v.getTag();
      if (obj.getFields().containsKey("event_id")) {
        long eventId = Long.parseLong(obj.getFields().get("event_id"));
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setData(uri)
            .putExtra(CalendarContract.Events.TITLE, obj.getFields().get("title"));
        startActivity(intent);
      }
    } else {
      // An appointment row carries an Integer index; on CLOSE the row is highlighted and its
      // object opened.
      CloseViewManager.instance().requestViewClose(closeAction -> {
        if (closeAction != CloseViewAction.CLOSE) {
          return;
        }
        int index = (Integer) v.getTag();

        if (mAppointmentsAtSelectedDate == null || mAppointmentsAtSelectedDate.size() == 0) {
          return;
        }

        MetaObjectModel obj = this.mAppointmentsAtSelectedDate.get(index);
        if (obj == null) {
          return;
        }

        // Deselect last selected row
        if (mSelectedView != null) {
          mSelectedView.setSelected(false);
        }

        // select current row
        v.setSelected(true);

        mSelectedView = v;

        mApplication.setDelegate(this);
        obj.setChangeDelegate(this);
        obj.setReloadRequiredHandler(this);
        // After hardStop the row stays selected and the callbacks are set, but no detail view is
        // loaded.
        if (hardStop) {
          return;
        }

        // Cuts the selected tab's fragment stack down to its first record before the new detail
        // loads.
        ActionBar.Tab tabForActivity = DashfaceApplication.getInstance().getRootActivity().getSelectedTab();
        if (tabForActivity != null) {
          List<FragmentBackstackRecord> allEntries = mApplication.fragmentStackMap.get(tabForActivity);

          if (allEntries.size() > 0) {
            FragmentBackstackRecord recycledFragmentRecord = allEntries.get(0);
            mApplication.fragmentStackMap.get(tabForActivity).clear();
            mApplication.fragmentStackMap.get(tabForActivity).add(recycledFragmentRecord);
          }
        }

        IFragmentManager masterManager = mApplication.getCoreModel().getMasterActivityManager();
        // The extra true argument goes to loadActivity only for MetaSearchCalendarFragment
        // instances.
        if (this instanceof MetaSearchCalendarFragment) {
          masterManager.loadActivity(mMetaViewModel, obj, this, true);
        } else {
          masterManager.loadActivity(mMetaViewModel, obj, this);
        }
      });
    }
    // Scheduled after every tap, whatever the close request answers, so taps are accepted again
    // after 300 ms.
    new Handler().postDelayed(() -> allowClick = true, 300);
  }

  @Override
  public void finishedSelectDate() {
    // Draws the list that loadItemsFromDate built for selectedDate.
    _displaySearchResult(mAppointmentsAtSelectedDate);

    boolean hasScriptOnSelectDay = mMetaViewModel.hasScriptForKey("onDateChanged");

    // tell the script that the day changed
    // and pass all appointments of the selected date
    if(hasScriptOnSelectDay) {

      // tell the script that there are no appointments
      if (mAppointmentsAtSelectedDate.size() == 0 ) {
        // Index -1 with an empty string tells the script the day is empty; otherwise each
        // appointment is passed at its list index before onDateChanged.
        mScriptingContainer.addSearchResultItem(-1, "");
      }

      for (int i = 0; i < mAppointmentsAtSelectedDate.size(); i++) {
        String javaScriptObject = this.mAppointmentsAtSelectedDate.get(i).getJavaScriptObject();
        mScriptingContainer.addSearchResultItem(i, javaScriptObject);
      }

      // Calendar.MONTH counts from zero, so 1 is added: March is 2, which becomes 3.
      mScriptingContainer.onDateChanged(selectedDate.get(Calendar.DAY_OF_MONTH), selectedDate.get(Calendar.MONTH) + 1, selectedDate.get(Calendar.YEAR));
    }

    // Only on tablets, while the fragment is visible, for the first search and outside a change
    // callback: open the first appointment, or clear the detail pane and show the default view.
    if (mApplication.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET && !isMetaObjectCallback && isVisible() && m_isFirstSearch) {

     // if this meta view has no child view list
      // select first row or show default view

      List<MetaViewModel> viewLists = mMobileSales.getMetaViewChildren(mMetaViewModel.getMetaViewId(), MetaViewModel.ViewType.VIEWLIST);
      boolean hasViewList = viewLists != null && viewLists.size() > 0;

      if (mAppointmentsAtSelectedDate.size() > 0 && !hasViewList) {
        // Tag 0 is the first appointment row.
        selectRow( (DetailRow) mResultLayout.findViewWithTag(0) );
      } else {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        try {
          // remove the current detail fragment
          Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_detail_content);
          if (fragment != null && fragment.isAdded()) {
            fragmentTransaction.remove(fragment);
          }
          fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e){
        }
        getFragmentManager().beginTransaction();
        mApplication.getRootActivity().showDefaultViewFragment(getFragmentManager().beginTransaction());
      }
    }

    // The change-callback flag lasts for one day selection.
    if(isMetaObjectCallback) isMetaObjectCallback = false;

  }

  /**
   * Stops the view to travel to the next detail view
   */

  public void hardStop() {
    hardStop = true;
  }


  @Override
  protected Map<String, Object> getDefinition(final int index) {

    // Returns null for any index outside the day list; a meta search uses each object's own
    // template, other views use the view's template.
    if(mAppointmentsAtSelectedDate == null || mAppointmentsAtSelectedDate.size() == 0){
      return null;
    }
    if(mAppointmentsAtSelectedDate.size() <= index){
      return null;
    }
    MetaObjectModel obj = mAppointmentsAtSelectedDate.get(index);

    String metaObjectId;

    if(isMetaSearch()) {
      // Single Meta Search
      metaObjectId = obj.getMetaObjectId();
    } else {
      metaObjectId = mMetaViewModel.getMetaObjectId();
    }

    DataTemplateModel templateModel = mMobileSales.getDataTemplatesByKey().get(metaObjectId);

    Map<String, Object> rowDefinition = this.mMetaViewModel.getParsedPlist(obj.getFields(), templateModel);

    // Building the row definition resets the object's changed flag.
    obj.setHasChanged(false);
    return rowDefinition;
  }

  @Override
  public void reachabilityChanged(boolean isConnected) {
    // The script gets the core model's current network state, not the isConnected argument.
    if (mScriptingContainer !=null )
      mScriptingContainer.onNetworkStateChanged(mMobileSales.isNetworkConnected());
  }

  //
  // IMetaObjectChangeHandler
  //

  private boolean isMetaObjectCallback;

  /**
   * Called when an object has changed.
   * Reloads the calendar, or marks it for reload if the view is not visible
   */

  @Override
  public void objectHasChanged(MetaObjectModel oChangedMetaObjectModel) {
    // Marks the next finishedSelectDate as caused by a change, which skips tablet auto-selection.
    isMetaObjectCallback = true;


    if(!this.isVisible()) {
     reloadCalender = true;
     return;
    }

    // reload search results
    calendarView.refreshCalendar();
  }

  @Override
  public void reloadLastSearch() {
    // Rebuilds the markers and the day list from mSearchResults without a new search, then
    // reselects the day.
    isMetaObjectCallback = true;
    calendarView.loadedDataSource(this);
    loadItemsFromDate(selectedDate);
    calendarView.selectDay(selectedDate.get(Calendar.DAY_OF_MONTH));
  }

  boolean isMetaSearch() {
    return false;
  }

  /**
   * Moves the highlight one row down or up from mSelectedView's index and opens that object. With
   * no selection the start index is -1, so next opens row 0 and previous gives -2 and returns.
   */
  public void selectElement(boolean nextElement) {
    if (mAppointmentsAtSelectedDate == null || mAppointmentsAtSelectedDate.size() == 0) {
      return;
    }

    int oldIndex = -1;
    if (mSelectedView != null && mSelectedView.getTag() instanceof Integer) {
      oldIndex = (Integer) mSelectedView.getTag();

    }

    int index = -1;
    if (nextElement) {
      index = oldIndex + 1;
    } else {
      index = oldIndex - 1;
    }

    if (index < 0 || mAppointmentsAtSelectedDate.size() < index - 1) {
      return;
    }

    if (mAppointmentsAtSelectedDate.size() <= index) {
      return;
    }

    MetaObjectModel obj = mAppointmentsAtSelectedDate.get(index);
    if (obj == null) {
      return;
    }

    if (isVisible() && index > -1) {
      if (mSelectedView != null) {
        mSelectedView.setSelected(false);
      }
      // Only a visible fragment moves the highlight; otherwise the old view's tag takes the new
      // index, so the next call steps on from it.
      mSelectedView = mResultLayout.getChildAt(index);
      mSelectedView.setSelected(true);

    } else if (mSelectedView != null) {
      mSelectedView.setTag(index);
    }

    mApplication.setDelegate(this);
    mApplication.getCoreModel().getMasterActivityManager().loadActivity(mMetaViewModel, obj, this);
  }

  private DataTemplateFieldModel getStartFieldNameFromModel(MetaObjectModel object) {
    DataTemplateModel metaObjectModel = mMobileSales.getDataTemplatesByKey().get(object.getMetaObjectId());
    return metaObjectModel.getAppointmentStartField();
  }

  private DataTemplateFieldModel getEndFieldNameFromModel(MetaObjectModel object) {
    DataTemplateModel metaObjectModel = mMobileSales.getDataTemplatesByKey().get(object.getMetaObjectId());
    return metaObjectModel.getAppointmentEndField();
  }

  /**
   * Linear search of the day list using each object's template key field; templates with an empty
   * key name and objects without fields are skipped, and null means no match.
   */
  private MetaObjectModel getMetaObjectByKey(String key) {
    // Returned object to be returned
    MetaObjectModel metaObject = null;

    if (mAppointmentsAtSelectedDate == null || mAppointmentsAtSelectedDate.size() == 0) {
      return metaObject;
    }

    for (MetaObjectModel data : mAppointmentsAtSelectedDate) {
      DataTemplateModel metaObjectModel = mMobileSales.getDataTemplatesByKey().get(data.getMetaObjectId());

      // Get primary key name
      String primaryKeyFieldName = metaObjectModel.getKeyField().getName();
      if (primaryKeyFieldName.equals("")) {
        continue;
      }

      if (data.getFields() == null) {
        continue;
      }

      // if object has the matching key, check if it has the value we are looking for
      if (data.getFields().containsKey(primaryKeyFieldName)) {
        String objectKeyValue = data.getFields().get(primaryKeyFieldName);
        if (objectKeyValue.equals(key)) {
          return data;
        }
      }
    }
    return metaObject;
  }

  @Override
  public void highlightRowWithColor(String key, String color) {
    if (mAppointmentsAtSelectedDate == null || mAppointmentsAtSelectedDate.size() == 0) {
      return;
    }

    MetaObjectModel data = getMetaObjectByKey(key);
    if (data == null) {
      return;
    }

    // Find View with the matching tag
    int position = mAppointmentsAtSelectedDate.indexOf(data);
    // Appointment rows are added first and in list order, so the list index is used as the child
    // position.
    View rowView = mResultLayout.getChildAt(position);

    if (rowView == null) {
      return;
    }

    // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
    rowView.setBackgroundColor(Color.parseColor(color));
  }

  @Override
  public void highlightCellWithColor(String key, int columnIndex, String color) {
  }

  @Override
  public void removeAllItems() {

  }

  @Override
  protected void CustomizeRow(int i, DetailRow cell) {
    // Outside a meta search every row is cast to TextDetailRow and shows the app icon; every row
    // gets the list background.
    if (!isMetaSearch()) {
      TextDetailRow tableRow = (TextDetailRow) cell;
      tableRow.getIcon1().setVisibility(View.VISIBLE);
      tableRow.getIcon1().setImageResource(R.drawable.ic_dashface);
    }
    cell.setBackgroundResource(R.color.list_bg);
  }

  @Override
  public void onRefresh() {
    // Pull-to-refresh reloads the calendar; the spinner is stopped in the search callbacks.
    calendarView.refreshCalendar();
  }

  @Override
  protected DataTemplateModel getTemplateModel(int index) {
    // Same bounds and template choice as getDefinition.
    if (mAppointmentsAtSelectedDate == null || mAppointmentsAtSelectedDate.size() == 0) return null;
    if(mAppointmentsAtSelectedDate.size() <= index) return null;

    MetaObjectModel obj = mAppointmentsAtSelectedDate.get(index);

    String metaObjectId;
    if(isMetaSearch())
      metaObjectId = obj.getMetaObjectId();
    else
      metaObjectId = mMetaViewModel.getMetaObjectId();

    return mMobileSales.getDataTemplatesByKey().get(metaObjectId);
  }

  @Override
  public void selectRow(String key) {
    if (mAppointmentsAtSelectedDate == null || mAppointmentsAtSelectedDate.size() == 0) {
      return;
    }

    MetaObjectModel data = getMetaObjectByKey(key);
    if (data == null) {
      return;
    }

    // Find View with the matching tag
    int position = mAppointmentsAtSelectedDate.indexOf(data);
    View rowView = mResultLayout.getChildAt(position);

    if (rowView == null) {
      return;
    }
    // performClick runs mItemClickHandler, so the debounce and the close request apply here too.
    rowView.performClick();
  }

  @Override
  public void setCanCreateObject(boolean canCreateObject) {
    // This is used to control whether the option to create a new item will show or not
    localCanCreateObject = canCreateObject;
    // Rebuilds the menu so onCreateOptionsMenu applies the new flag.
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Reads device calendar instances for a time range and wraps each one in a MetaObjectModel whose
   * field keys are the CalendarContract.Instances column names.
   */
  private static class SystemCalendarReceiver {

    private static final String DEBUG_TAG = "MyActivity";

    /**
     * The column order here must match the PROJECTION_*_INDEX constants below.
     */
    public static final String[] INSTANCE_PROJECTION = new String[] {
        CalendarContract.Instances.EVENT_ID,      // 0
        CalendarContract.Instances.BEGIN,         // 1
        CalendarContract.Instances.END,         // 2
        CalendarContract.Instances.TITLE,          // 3
        CalendarContract.Instances.ALL_DAY,         // 4
        CalendarContract.Instances.DESCRIPTION,         // 5
        CalendarContract.Instances.EVENT_LOCATION,         // 6
        CalendarContract.Instances.ORGANIZER,         // 7
        CalendarContract.Instances.EVENT_TIMEZONE,         // 8
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_BEGIN_INDEX = 1;
    private static final int PROJECTION_END_INDEX = 2;
    private static final int PROJECTION_TITLE_INDEX = 3;
    private static final int PROJECTION_ALL_DAY_INDEX = 4;
    private static final int PROJECTION_DESCRIPTION_INDEX = 5;
    private static final int PROJECTION_EVENT_LOCATION_INDEX = 6;
    private static final int PROJECTION_ORGANIZER_INDEX = 7;
    private static final int PROJECTION_EVENT_TIMEZONE_INDEX = 8;

    public static List<MetaObjectModel> readEvents(Calendar rangeStart, Calendar rangeEnd) {

      long startMillis = rangeStart.getTimeInMillis();
      long endMillis = rangeEnd.getTimeInMillis();

      ContentResolver cr = DashfaceApplication.getInstance().getContentResolver();

      Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
      // The Instances URI takes the range as two appended millisecond ids and returns each
      // occurrence, recurring ones included, that overlaps the range.
      ContentUris.appendId(builder, startMillis);
      ContentUris.appendId(builder, endMillis);

      List<MetaObjectModel> results = new LinkedList<>();
      // Needs READ_CALENDAR; presentingDatesFromDateToDate calls this only after the permission is
      // granted.
      Cursor cur = cr.query(builder.build(), INSTANCE_PROJECTION, null, null, null);

      while (cur.moveToNext()) {
        long eventID = cur.getLong(PROJECTION_ID_INDEX);
        long beginVal = cur.getLong(PROJECTION_BEGIN_INDEX);
        long endVal = cur.getLong(PROJECTION_END_INDEX);
        String title = cur.getString(PROJECTION_TITLE_INDEX);
        int allDay = cur.getInt(PROJECTION_ALL_DAY_INDEX);
        String description = cur.getString(PROJECTION_DESCRIPTION_INDEX);
        String eventLocation = cur.getString(PROJECTION_EVENT_LOCATION_INDEX);
        String organizer = cur.getString(PROJECTION_ORGANIZER_INDEX);
        String eventTimezone = cur.getString(PROJECTION_EVENT_TIMEZONE_INDEX);

        MetaObjectModel dataModel = new MetaObjectModel();
        Map<String, String> basicData = new HashMap<>();
        // The fragment reads back event_id, begin, end, title and eventTimezone, the values of
        // these column constants.
        basicData.put(CalendarContract.Instances.EVENT_ID, String.valueOf(eventID));
        basicData.put(CalendarContract.Instances.BEGIN, String.valueOf(beginVal));
        basicData.put(CalendarContract.Instances.END, String.valueOf(endVal));
        basicData.put(CalendarContract.Instances.TITLE, title);
        basicData.put(CalendarContract.Instances.ALL_DAY, String.valueOf(allDay));
        basicData.put(CalendarContract.Instances.DESCRIPTION, description);
        basicData.put(CalendarContract.Instances.EVENT_LOCATION, eventLocation);
        basicData.put(CalendarContract.Instances.ORGANIZER, organizer);
        basicData.put(CalendarContract.Instances.EVENT_TIMEZONE, eventTimezone);
        dataModel.setFields(basicData);

        results.add(dataModel);

        // Logs each event's title and begin day.
        Log.i(DEBUG_TAG, "Event:  " + title);
        Calendar beginTime = Calendar.getInstance();
        beginTime.setTimeInMillis(beginVal);
        Log.i(DEBUG_TAG, "Date: " + new SimpleDateFormat("MM/dd/yyyy").format(beginTime.getTime()));
      }
      // Closes the cursor once every row has been read.
      cur.close();
      return results;
    }
  }

}
