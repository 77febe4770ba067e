/*
 * Holds typed references to the views of the list_view layout, whose root is a RelativeLayout.
 * Callers either inflate the layout through one of the inflate overloads or pass an already
 * inflated tree to bind. Both paths end in bind, which looks up every required child by id and
 * constructs the binding only if all seven are found. The fields are final and set once in the
 * private constructor, so a binding always reflects the tree it was built from.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;
import de.bralevel.dashface.views.MetaViewHeader;

public final class ListViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * button2, button3 and list are looked up with framework ids from android.R rather than the
   * app's R, so the layout must declare them with android ids for the lookups to match.
   */
  @NonNull
  public final Button button2;

  @NonNull
  public final Button button3;

  @NonNull
  public final LinearLayout buttonBar;

  @NonNull
  public final MetaViewHeader headerBar;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final ScrollView searchMetaScrollview;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  private ListViewBinding(@NonNull RelativeLayout rootView, @NonNull Button button2,
      @NonNull Button button3, @NonNull LinearLayout buttonBar,
      @NonNull MetaViewHeader headerBar, @NonNull LinearLayout list,
      @NonNull ScrollView searchMetaScrollview, @NonNull SwipeRefreshLayout swipeContainer) {
    this.rootView = rootView;
    this.button2 = button2;
    this.button3 = button3;
    this.buttonBar = buttonBar;
    this.headerBar = headerBar;
    this.list = list;
    this.searchMetaScrollview = searchMetaScrollview;
    this.swipeContainer = swipeContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets the parent supply layout parameters for the
    // root, while attaching is left to the explicit addView below. That step requires a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    // Each step stores the id before its lookup, so a null result breaks out with id naming
    // exactly that view. If header_bar and list were both missing, the block would stop at
    // header_bar and only that name would be reported.
    missingId: {
      id = android.R.id.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, android.R.id.button2);
      if (button2 == null) {
        break missingId;
      }

      id = android.R.id.button3;
      Button button3 = ViewBindings.findChildViewById(rootView, android.R.id.button3);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.button_bar;
      LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, R.id.button_bar);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.header_bar;
      MetaViewHeader headerBar = ViewBindings.findChildViewById(rootView, R.id.header_bar);
      if (headerBar == null) {
        break missingId;
      }

      id = android.R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, android.R.id.list);
      if (list == null) {
        break missingId;
      }

      id = R.id.search_meta_scrollview;
      ScrollView searchMetaScrollview = ViewBindings.findChildViewById(rootView, R.id.search_meta_scrollview);
      if (searchMetaScrollview == null) {
        break missingId;
      }

      id = R.id.swipe_container;
      SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, R.id.swipe_container);
      if (swipeContainer == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a RelativeLayout; any other root type throws
      // ClassCastException here after all lookups have succeeded.
      return new ListViewBinding((RelativeLayout) rootView, button2, button3, buttonBar,
          headerBar, list, searchMetaScrollview, swipeContainer);
    }
    // getResourceName turns the numeric id into its package:type/name form, for example
    // android:id/list for the framework id, so the message names the layout entry instead of a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
