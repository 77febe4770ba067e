/*
 * Binds one row of the download center's download list. inflate builds
 * R.layout.download_center_download_row, attaches it to a parent only on request, and always
 * finishes in bind. bind finds six views under the RelativeLayout root and constructs the holder
 * only if all are present, so every public field is non-null; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class DownloadCenterDownloadRowBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as RelativeLayout, matching the cast applied in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final ImageButton imageButtonCancel;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView summary;

  private DownloadCenterDownloadRowBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox checkBox, @NonNull ImageView icon2, @NonNull ImageButton imageButtonCancel,
      @NonNull ProgressBar progressBar1, @NonNull LinearLayout row, @NonNull TextView summary) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.icon2 = icon2;
    this.imageButtonCancel = imageButtonCancel;
    this.progressBar1 = progressBar1;
    this.row = row;
    this.summary = summary;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadCenterDownloadRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadCenterDownloadRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the row's own root with parent-based layout
    // parameters instead of returning parent.
    View root = inflater.inflate(R.layout.download_center_download_row, parent, false);
    if (attachToParent) {
      // Reaching this with a null parent throws, so attachToParent true requires a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadCenterDownloadRowBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.checkBox;
      // findChildViewById is generic, so the assignment casts: a view with this id that is not a
      // CheckBox throws ClassCastException here rather than producing the missing-id error.
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // icon2 and, further down, summary use platform ids from android.R, so the layout must
      // declare them as @android:id/icon2 and @android:id/summary for these lookups to succeed.
      id = android.R.id.icon2;
      ImageView icon2 = ViewBindings.findChildViewById(rootView, id);
      if (icon2 == null) {
        break missingId;
      }

      id = R.id.imageButtonCancel;
      ImageButton imageButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCancel == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.row;
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // The root cast requires the layout's top element to be a RelativeLayout.
      return new DownloadCenterDownloadRowBinding((RelativeLayout) rootView, checkBox, icon2,
          imageButtonCancel, progressBar1, row, summary);
    }
    // Resolves the last id attempted, e.g. android:id/summary if only summary was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
