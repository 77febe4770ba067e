/*
 * Finds the eight required child views of an inflated layout by id, checking them one after
 * another, and keeps them in final fields next to the root. inflate builds the layout and hands it
 * to bind, so both paths run the same checks. A missing view stops bind with a
 * NullPointerException that names the missing id, and a root of another type fails at the cast.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;
import de.bralevel.dashface.views.MetaViewHeader;

/**
 * Holds the views of the notification_detail_view layout: title bar, icon, texts, the open button
 * and the error box. The root must be a LinearLayout, and every view must be present.
 */
public final class NotificationDetailViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnOpenObject;

  @NonNull
  public final FrameLayout flError;

  @NonNull
  public final MetaViewHeader headerBar;

  @NonNull
  public final ImageView notificationIcon;

  @NonNull
  public final TextView notificationRetrieveDate;

  @NonNull
  public final TextView notificationText;

  @NonNull
  public final TextView notificationTitle;

  @NonNull
  public final View viewErrorBorder;

  /**
   * Private, so every instance comes from bind after all views were found.
   */
  private NotificationDetailViewBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnOpenObject, @NonNull FrameLayout flError,
      @NonNull MetaViewHeader headerBar, @NonNull ImageView notificationIcon,
      @NonNull TextView notificationRetrieveDate, @NonNull TextView notificationText,
      @NonNull TextView notificationTitle, @NonNull View viewErrorBorder) {
    this.rootView = rootView;
    this.btnOpenObject = btnOpenObject;
    this.flError = flError;
    this.headerBar = headerBar;
    this.notificationIcon = notificationIcon;
    this.notificationRetrieveDate = notificationRetrieveDate;
    this.notificationText = notificationText;
    this.notificationTitle = notificationTitle;
    this.viewErrorBorder = viewErrorBorder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes from the XML get no LayoutParams from a
   * container.
   */
  @NonNull
  public static NotificationDetailViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationDetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_detail_view, parent, false);
    // The root is added by hand rather than by the inflater, so bind always receives the root
    // itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches the children of rootView for each id; a view found under the right id but of another
   * class fails at its assignment with a ClassCastException.
   */
  @NonNull
  public static NotificationDetailViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    // Each id is stored before its lookup, so when a lookup returns null and the block is left, id
    // names that view. Views are checked in field order, and only the first missing one is
    // reported.
    missingId: {
      id = R.id.btn_openObject;
      Button btnOpenObject = ViewBindings.findChildViewById(rootView, R.id.btn_openObject);
      if (btnOpenObject == null) {
        break missingId;
      }

      id = R.id.fl_error;
      // Example: if the open button is found but fl_error is not, id still holds R.id.fl_error
      // when the block is left, and the exception names it; the later views are not searched.
      FrameLayout flError = ViewBindings.findChildViewById(rootView, R.id.fl_error);
      if (flError == null) {
        break missingId;
      }

      id = R.id.header_bar;
      MetaViewHeader headerBar = ViewBindings.findChildViewById(rootView, R.id.header_bar);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.notification_icon;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, R.id.notification_icon);
      if (notificationIcon == null) {
        break missingId;
      }

      id = R.id.notification_retrieve_date;
      TextView notificationRetrieveDate = ViewBindings.findChildViewById(rootView, R.id.notification_retrieve_date);
      if (notificationRetrieveDate == null) {
        break missingId;
      }

      id = R.id.notification_text;
      TextView notificationText = ViewBindings.findChildViewById(rootView, R.id.notification_text);
      if (notificationText == null) {
        break missingId;
      }

      id = R.id.notification_title;
      TextView notificationTitle = ViewBindings.findChildViewById(rootView, R.id.notification_title);
      if (notificationTitle == null) {
        break missingId;
      }

      id = R.id.view_error_border;
      View viewErrorBorder = ViewBindings.findChildViewById(rootView, R.id.view_error_border);
      if (viewErrorBorder == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new NotificationDetailViewBinding((LinearLayout) rootView, btnOpenObject, flError,
          headerBar, notificationIcon, notificationRetrieveDate, notificationText,
          notificationTitle, viewErrorBorder);
    }
    // Reached only by a break; getResourceName turns the id into its full package, type and entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
