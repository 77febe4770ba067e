/*
 * Binds the startup screen layout, whose root is a TableLayout, to fields for four text views plus
 * the table itself. inflate builds the tree and bind looks up each text view by id. If a view is
 * absent, bind throws with that view's resource name.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class StartupViewBinding implements ViewBinding {
  private final TableLayout rootView;

  public final TextView languageTextView;

  public final TextView lastUpdateTextView;

  public final TextView statusTextView;

  /**
   * This is the same object as the root that getRoot returns, not a separate child view.
   */
  public final TableLayout tableLayout;

  public final TextView versionTextView;

  private StartupViewBinding(TableLayout rootView, TextView languageTextView,
      TextView lastUpdateTextView, TextView statusTextView, TableLayout tableLayout,
      TextView versionTextView) {
    this.rootView = rootView;
    this.languageTextView = languageTextView;
    this.lastUpdateTextView = lastUpdateTextView;
    this.statusTextView = statusTextView;
    this.tableLayout = tableLayout;
    this.versionTextView = versionTextView;
  }

  @Override
  public TableLayout getRoot() {
    return rootView;
  }

  public static StartupViewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static StartupViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // parent only lends layout params here; attaching happens below, so bind always receives the
    // inflated table and never parent.
    View root = inflater.inflate(R.layout.startup_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static StartupViewBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.languageTextView;
      TextView languageTextView = ViewBindings.findChildViewById(rootView, id);
      if (languageTextView == null) {
        break missingId;
      }

      id = R.id.lastUpdateTextView;
      TextView lastUpdateTextView = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdateTextView == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      // No lookup is done for the table, because the root itself is the TableLayout. The cast
      // cannot yield null, and a root of any other type throws ClassCastException here.
      TableLayout tableLayout = (TableLayout) rootView;

      id = R.id.versionTextView;
      TextView versionTextView = ViewBindings.findChildViewById(rootView, id);
      if (versionTextView == null) {
        break missingId;
      }

      return new StartupViewBinding((TableLayout) rootView, languageTextView, lastUpdateTextView,
          statusTextView, tableLayout, versionTextView);
    }
    // id still holds the value assigned just before the break, so the message names exactly the
    // text view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
