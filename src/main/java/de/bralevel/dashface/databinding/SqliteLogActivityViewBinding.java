/*
 * Binds the SQL log screen layout to one object that holds its three buttons, scroll view, two
 * text views and SQL input field, so callers need no repeated lookups. Both inflate overloads
 * build the view tree and pass its root to bind. bind finds every child by id and stops at the
 * first one that is absent. The fields are final and all point into the single tree that bind
 * received.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class SqliteLogActivityViewBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button button1;

  public final Button buttonDB;

  public final Button buttonHistory;

  public final ScrollView scrollView1;

  public final TextView textView1;

  public final TextView textView2;

  public final EditText txtsql;

  private SqliteLogActivityViewBinding(LinearLayout rootView, Button button1, Button buttonDB,
      Button buttonHistory, ScrollView scrollView1, TextView textView1, TextView textView2,
      EditText txtsql) {
    this.rootView = rootView;
    this.button1 = button1;
    this.buttonDB = buttonDB;
    this.buttonHistory = buttonHistory;
    this.scrollView1 = scrollView1;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.txtsql = txtsql;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static SqliteLogActivityViewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SqliteLogActivityViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the new root itself rather than parent,
    // which is what bind needs; parent still supplies layout params, and any attaching is done by
    // hand on the next step.
    View root = inflater.inflate(R.layout.sqlite_log_activity_view, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SqliteLogActivityViewBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching, so a break out of this block leaves id
    // holding the first missing view for the error below; checks run in field order and the first
    // absent view ends the search.
    missingId: {
      id = R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.buttonDB;
      Button buttonDB = ViewBindings.findChildViewById(rootView, id);
      if (buttonDB == null) {
        break missingId;
      }

      id = R.id.buttonHistory;
      Button buttonHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonHistory == null) {
        break missingId;
      }

      id = R.id.scrollView1;
      ScrollView scrollView1 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView1 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.txtsql;
      EditText txtsql = ViewBindings.findChildViewById(rootView, id);
      if (txtsql == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root type
      // throws ClassCastException here instead of the missing-view error.
      return new SqliteLogActivityViewBinding((LinearLayout) rootView, button1, buttonDB,
          buttonHistory, scrollView1, textView1, textView2, txtsql);
    }
    // Turns the numeric id into its "package:id/name" resource name, so an absent buttonDB is
    // reported by that name rather than as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
