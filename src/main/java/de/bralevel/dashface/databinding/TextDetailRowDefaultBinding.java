/*
 * Binds a detail row layout under a RelativeLayout root to a title and summary, two icons, an
 * action icon and an inner row container. Four of the six ids are platform ids from android.R.id
 * and the other two are app ids. bind demands all six in the order of the fields before it
 * constructs the binding. The first absent view is reported by its resource name.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class TextDetailRowDefaultBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView icon1;

  public final ImageView icon2;

  /**
   * findChildViewById searches below the root rather than the root itself, so the row container
   * must sit inside the RelativeLayout and cannot be the RelativeLayout.
   */
  public final LinearLayout row;

  public final ImageView rowActionIcon;

  public final TextView summary;

  public final TextView title;

  private TextDetailRowDefaultBinding(RelativeLayout rootView, ImageView icon1, ImageView icon2,
      LinearLayout row, ImageView rowActionIcon, TextView summary, TextView title) {
    this.rootView = rootView;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.row = row;
    this.rowActionIcon = rowActionIcon;
    this.summary = summary;
    this.title = title;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static TextDetailRowDefaultBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TextDetailRowDefaultBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.text_detail_row_default, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TextDetailRowDefaultBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = android.R.id.icon1;
      ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
        break missingId;
      }

      id = android.R.id.icon2;
      ImageView icon2 = ViewBindings.findChildViewById(rootView, id);
      if (icon2 == null) {
        break missingId;
      }

      // R.id.row is also looked up by the other row bindings. Each lookup is confined to its own
      // inflated tree, so separate rows using the same id do not clash.
      id = R.id.row;
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = R.id.rowActionIcon;
      ImageView rowActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowActionIcon == null) {
        break missingId;
      }

      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new TextDetailRowDefaultBinding((RelativeLayout) rootView, icon1, icon2, row,
          rowActionIcon, summary, title);
    }
    // A missing platform view is reported with the android package. For example, a layout without
    // a summary yields "Missing required view with ID: android:id/summary".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
