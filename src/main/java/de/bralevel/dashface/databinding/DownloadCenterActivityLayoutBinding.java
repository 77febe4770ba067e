/*
 * Binds the views of the download center activity layout. inflate builds the tree from
 * R.layout.download_center_activity_layout, adds it to a parent only on request, and hands the
 * root to bind. bind looks up ten child views by id in a fixed order and passes them, with the
 * root cast to LinearLayout, to the private constructor. A returned instance therefore holds only
 * non-null views, reached through getRoot and the public final fields. If any id is absent, no
 * instance is made and a NullPointerException names the first absent id.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

/**
 * Immutable holder: each field is set once in the constructor and refers to a view inside the tree
 * returned by getRoot.
 */
public final class DownloadCenterActivityLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMarkAll;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final Button btnUpMarkAll;

  @NonNull
  public final Button btnUpSync;

  @NonNull
  public final ScrollView downloadScrollView;

  @NonNull
  public final LinearLayout downloadScrollViewLinearLayout;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final ScrollView uploadScrollView;

  @NonNull
  public final LinearLayout uploadScrollViewLinearLayout;

  /**
   * Private so that bind is the only way in; bind calls it only after every lookup returned a
   * view, which is what backs the NonNull annotations.
   */
  private DownloadCenterActivityLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnMarkAll, @NonNull Button btnSync, @NonNull Button btnUpMarkAll,
      @NonNull Button btnUpSync, @NonNull ScrollView downloadScrollView,
      @NonNull LinearLayout downloadScrollViewLinearLayout, @NonNull TextView textView1,
      @NonNull TextView textView2, @NonNull ScrollView uploadScrollView,
      @NonNull LinearLayout uploadScrollViewLinearLayout) {
    this.rootView = rootView;
    this.btnMarkAll = btnMarkAll;
    this.btnSync = btnSync;
    this.btnUpMarkAll = btnUpMarkAll;
    this.btnUpSync = btnUpSync;
    this.downloadScrollView = downloadScrollView;
    this.downloadScrollViewLinearLayout = downloadScrollViewLinearLayout;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.uploadScrollView = uploadScrollView;
    this.uploadScrollViewLinearLayout = uploadScrollViewLinearLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadCenterActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout parameters and the
    // root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadCenterActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters from parent
    // while still returning the layout's own root, so bind never receives the parent instead.
    View root = inflater.inflate(R.layout.download_center_activity_layout, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent; the one-argument inflate passes false, so it
      // never reaches this line.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadCenterActivityLayoutBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    // The lookups run in field order, so if btnSync and textView2 are both absent only btnSync is
    // reported.
    missingId: {
      id = R.id.btnMarkAll;
      Button btnMarkAll = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkAll == null) {
        break missingId;
      }

      id = R.id.btnSync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnUpMarkAll;
      Button btnUpMarkAll = ViewBindings.findChildViewById(rootView, id);
      if (btnUpMarkAll == null) {
        break missingId;
      }

      id = R.id.btnUpSync;
      Button btnUpSync = ViewBindings.findChildViewById(rootView, id);
      if (btnUpSync == null) {
        break missingId;
      }

      id = R.id.downloadScrollView;
      ScrollView downloadScrollView = ViewBindings.findChildViewById(rootView, id);
      if (downloadScrollView == null) {
        break missingId;
      }

      id = R.id.downloadScrollViewLinearLayout;
      LinearLayout downloadScrollViewLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (downloadScrollViewLinearLayout == null) {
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

      id = R.id.uploadScrollView;
      ScrollView uploadScrollView = ViewBindings.findChildViewById(rootView, id);
      if (uploadScrollView == null) {
        break missingId;
      }

      id = R.id.uploadScrollViewLinearLayout;
      LinearLayout uploadScrollViewLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (uploadScrollViewLinearLayout == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; otherwise this cast throws ClassCastException even
      // though all ten children were found.
      return new DownloadCenterActivityLayoutBinding((LinearLayout) rootView, btnMarkAll, btnSync,
          btnUpMarkAll, btnUpSync, downloadScrollView, downloadScrollViewLinearLayout, textView1,
          textView2, uploadScrollView, uploadScrollViewLinearLayout);
    }
    // getResourceName turns the int id into its full name, for example
    // de.bralevel.dashface:id/textView1 when the first six lookups succeed and textView1 fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
