/*
 * Binds the calendar_item layout, a LinearLayout holding three text views: an appointment count, a
 * date and a date icon. bind looks them up in that id order and throws naming the first one
 * missing. Otherwise it returns an instance whose fields point at them.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class CalendarItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appointmentCount;

  @NonNull
  public final TextView date;

  /**
   * Looked up under the id date_icon; the field name drops the underscore.
   */
  @NonNull
  public final TextView dateIcon;

  private CalendarItemBinding(@NonNull LinearLayout rootView, @NonNull TextView appointmentCount,
      @NonNull TextView date, @NonNull TextView dateIcon) {
    this.rootView = rootView;
    this.appointmentCount = appointmentCount;
    this.date = date;
    this.dateIcon = dateIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalendarItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching is left to the addView below.
    View root = inflater.inflate(R.layout.calendar_item, parent, false);
    if (attachToParent) {
      // Throws NullPointerException here when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.appointmentCount;
      TextView appointmentCount = ViewBindings.findChildViewById(rootView, id);
      if (appointmentCount == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.date_icon;
      TextView dateIcon = ViewBindings.findChildViewById(rootView, id);
      if (dateIcon == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new CalendarItemBinding((LinearLayout) rootView, appointmentCount, date, dateIcon);
    }
    // Converts the failing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
