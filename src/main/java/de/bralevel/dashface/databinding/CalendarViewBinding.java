/*
 * Binds the calendar_view layout, whose root is a SwipeRefreshLayout around a CalendarView, a
 * MetaViewHeader header bar and two LinearLayouts. bind finds the four children by id and fails on
 * the first absent one. It takes the root as swipeContainer, so rootView and swipeContainer hold
 * the same object.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;
import de.bralevel.dashface.views.MetaViewHeader;
import de.bralevel.dashface.views.calendar.CalendarView;

public final class CalendarViewBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final CalendarView calendarView;

  @NonNull
  public final MetaViewHeader headerBar;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final LinearLayout searchBar;

  /**
   * Same object as rootView and the value getRoot returns.
   */
  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  private CalendarViewBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull CalendarView calendarView, @NonNull MetaViewHeader headerBar,
      @NonNull LinearLayout list, @NonNull LinearLayout searchBar,
      @NonNull SwipeRefreshLayout swipeContainer) {
    this.rootView = rootView;
    this.calendarView = calendarView;
    this.headerBar = headerBar;
    this.list = list;
    this.searchBar = searchBar;
    this.swipeContainer = swipeContainer;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalendarViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; the addView below attaches it, so bind gets the SwipeRefreshLayout
    // itself rather than the parent.
    View root = inflater.inflate(R.layout.calendar_view, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.calendarView;
      CalendarView calendarView = ViewBindings.findChildViewById(rootView, id);
      if (calendarView == null) {
        break missingId;
      }

      id = R.id.header_bar;
      MetaViewHeader headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      // Uses the platform id android.R.id.list rather than an app id.
      id = android.R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search_bar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      // Not looked up: ViewBindings.findChildViewById searches only inside the root's children, so
      // the root view is cast instead. A root of another type throws ClassCastException here.
      SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView;

      return new CalendarViewBinding((SwipeRefreshLayout) rootView, calendarView, headerBar, list,
          searchBar, swipeContainer);
    }
    // Only reached after a break, with id naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
