/*
 * Binds a row layout with a RelativeLayout root to its checkbox, icon, title and inner
 * LinearLayout row. Three of the four ids come from the platform's android.R.id and one, row, from
 * the app's R.id. bind requires all four before it builds the binding and throws on the first one
 * absent.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class SwitchDetailRowBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final CheckBox checkbox;

  public final ImageView icon1;

  public final LinearLayout row;

  public final TextView title;

  private SwitchDetailRowBinding(RelativeLayout rootView, CheckBox checkbox, ImageView icon1,
      LinearLayout row, TextView title) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.icon1 = icon1;
    this.row = row;
    this.title = title;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static SwitchDetailRowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SwitchDetailRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent true and a null parent, addView fails with a NullPointerException before
    // bind is reached.
    View root = inflater.inflate(R.layout.switch_detail_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SwitchDetailRowBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Platform ids go through the same null check as app ids; only the package in the error name
      // differs.
      id = android.R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = android.R.id.icon1;
      ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
        break missingId;
      }

      id = R.id.row;
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SwitchDetailRowBinding((RelativeLayout) rootView, checkbox, icon1, row, title);
    }
    // For a platform id the resource name carries the android package, so a missing title is
    // reported as "Missing required view with ID: android:id/title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
