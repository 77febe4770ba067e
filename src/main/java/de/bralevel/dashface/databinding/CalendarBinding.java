/*
 * Gives typed access to the views of the calendar layout: a LinearLayout root with a header,
 * previous, title and next text views, and a WrappingGridView. inflate creates the tree, and bind
 * checks that each of the five child ids is present before building the instance. It throws with
 * the name of the first missing id.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;
import de.bralevel.dashface.views.WrappingGridView;

public final class CalendarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind only checks that a view with this id exists and casts it to WrappingGridView; a view of
   * another type there throws ClassCastException at the assignment.
   */
  @NonNull
  public final WrappingGridView gridview;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final TextView next;

  @NonNull
  public final TextView previous;

  @NonNull
  public final TextView title;

  private CalendarBinding(@NonNull LinearLayout rootView, @NonNull WrappingGridView gridview,
      @NonNull RelativeLayout header, @NonNull TextView next, @NonNull TextView previous,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.gridview = gridview;
    this.header = header;
    this.next = next;
    this.previous = previous;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached first; attaching happens through addView, so bind always receives the
    // layout root itself.
    View root = inflater.inflate(R.layout.calendar, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup sets id before searching, so the exception below can report exactly which view
      // was absent.
      id = R.id.gridview;
      WrappingGridView gridview = ViewBindings.findChildViewById(rootView, id);
      if (gridview == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.previous;
      TextView previous = ViewBindings.findChildViewById(rootView, id);
      if (previous == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casting the root to LinearLayout fails with ClassCastException if the layout's top element
      // changes type.
      return new CalendarBinding((LinearLayout) rootView, gridview, header, next, previous, title);
    }
    // Reached only through a break, with id holding the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
