/*
 * Binds the extended search meta view layout, R.layout.ext_search_meta_view, whose root is a
 * RelativeLayout. inflate loads it, optionally attaches it, and always calls bind; bind looks up
 * nine child views, mixing platform ids (button1, button2, button3, list) with project ids, and
 * takes searchMetaRelative from the root itself. Only when every lookup succeeds does the private
 * constructor run, so each public field is non-null; the first id not found is reported through a
 * NullPointerException.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;
import de.bralevel.dashface.views.MetaViewHeader;

public final class ExtSearchMetaViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton button1;

  @NonNull
  public final Button button2;

  @NonNull
  public final Button button3;

  @NonNull
  public final LinearLayout buttonBar;

  @NonNull
  public final LinearLayout extSearchMetaViewLayout;

  @NonNull
  public final MetaViewHeader headerBar;

  /**
   * A LinearLayout bound to the platform id android.R.id.list, not a ListView.
   */
  @NonNull
  public final LinearLayout list;

  @NonNull
  public final LinearLayout searchCriteriaViewLayout;

  /**
   * Refers to the same RelativeLayout as rootView.
   */
  @NonNull
  public final RelativeLayout searchMetaRelative;

  @NonNull
  public final ScrollView searchMetaScrollview;

  private ExtSearchMetaViewBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton button1,
      @NonNull Button button2, @NonNull Button button3, @NonNull LinearLayout buttonBar,
      @NonNull LinearLayout extSearchMetaViewLayout, @NonNull MetaViewHeader headerBar,
      @NonNull LinearLayout list, @NonNull LinearLayout searchCriteriaViewLayout,
      @NonNull RelativeLayout searchMetaRelative, @NonNull ScrollView searchMetaScrollview) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.buttonBar = buttonBar;
    this.extSearchMetaViewLayout = extSearchMetaViewLayout;
    this.headerBar = headerBar;
    this.list = list;
    this.searchCriteriaViewLayout = searchCriteriaViewLayout;
    this.searchMetaRelative = searchMetaRelative;
    this.searchMetaScrollview = searchMetaScrollview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExtSearchMetaViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExtSearchMetaViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root, so bind casts the
    // RelativeLayout and not the parent.
    View root = inflater.inflate(R.layout.ext_search_meta_view, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExtSearchMetaViewBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = android.R.id.button1;
      ImageButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = android.R.id.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = android.R.id.button3;
      Button button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.button_bar;
      LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.extSearchMetaViewLayout;
      LinearLayout extSearchMetaViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (extSearchMetaViewLayout == null) {
        break missingId;
      }

      id = R.id.header_bar;
      // MetaViewHeader is a project view type; the lookup's implicit cast fails with
      // ClassCastException if the header_bar view is some other class.
      MetaViewHeader headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = android.R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.searchCriteriaViewLayout;
      LinearLayout searchCriteriaViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchCriteriaViewLayout == null) {
        break missingId;
      }

      // The root is cast before the last lookup: a root that is not a RelativeLayout throws
      // ClassCastException here, so a missing search_meta_scrollview is then never reported.
      RelativeLayout searchMetaRelative = (RelativeLayout) rootView;

      id = R.id.search_meta_scrollview;
      ScrollView searchMetaScrollview = ViewBindings.findChildViewById(rootView, id);
      if (searchMetaScrollview == null) {
        break missingId;
      }

      // The root is cast again for rootView, making rootView and searchMetaRelative one object.
      return new ExtSearchMetaViewBinding((RelativeLayout) rootView, button1, button2, button3,
          buttonBar, extSearchMetaViewLayout, headerBar, list, searchCriteriaViewLayout,
          searchMetaRelative, searchMetaScrollview);
    }
    // For a missing list view the name resolves in the platform package, e.g. android:id/list,
    // rather than in the app package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
