/*
 * Wraps an inflated notification list layout so callers reach its header bar, list and swipe
 * container as typed fields. The three-argument inflate always inflates without attaching, adds
 * the root to the parent itself when asked, and then hands the root to bind. bind looks up each
 * required child and throws if one is absent, so a binding exists only when all three views were
 * found.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;
import de.bralevel.dashface.views.MetaViewHeader;

/**
 * Holds the views of the notification_list_view layout: the title bar and the notification list
 * inside its SwipeRefreshLayout. The root must be a LinearLayout.
 */
public final class NotificationListViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MetaViewHeader headerBar;

  @NonNull
  public final ListView list;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  private NotificationListViewBinding(@NonNull LinearLayout rootView,
      @NonNull MetaViewHeader headerBar, @NonNull ListView list,
      @NonNull SwipeRefreshLayout swipeContainer) {
    this.rootView = rootView;
    this.headerBar = headerBar;
    this.list = list;
    this.swipeContainer = swipeContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationListViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notification_list_view, parent, false);
    // With attachToParent true and a null parent, addView throws a NullPointerException; the
    // one-argument inflate passes false, so it never gets here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationListViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.header_bar;
      MetaViewHeader headerBar = ViewBindings.findChildViewById(rootView, R.id.header_bar);
      if (headerBar == null) {
        break missingId;
      }

      // list uses the framework id android.R.id.list.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, android.R.id.list);
      if (list == null) {
        break missingId;
      }

      id = R.id.swipe_container;
      SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, R.id.swipe_container);
      if (swipeContainer == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the layout's root is not a LinearLayout.
      return new NotificationListViewBinding((LinearLayout) rootView, headerBar, list,
          swipeContainer);
    }
    // Reached only through a break, with id holding the first view not found; for example, a
    // missing swipe container puts its resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
