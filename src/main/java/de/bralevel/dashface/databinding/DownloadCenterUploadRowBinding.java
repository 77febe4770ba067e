/*
 * Binds one row of the download center's upload list. Either inflate overload loads
 * R.layout.download_center_upload_row, adds it to a parent only when asked, and passes the root to
 * bind, which collects six views and hands them to the private constructor. Any absent id stops
 * the lookups and is reported through a NullPointerException, so a returned instance never holds a
 * null view.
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

public final class DownloadCenterUploadRowBinding implements ViewBinding {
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

  /**
   * Only bind calls this, after every lookup has succeeded.
   */
  private DownloadCenterUploadRowBinding(@NonNull RelativeLayout rootView,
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
  public static DownloadCenterUploadRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attachment; the root's layout_ attributes then
    // yield no layout parameters until a container adds the row.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadCenterUploadRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using the given parent only for layout parameters keeps the return value pointing at the row
    // root, which is what bind expects.
    View root = inflater.inflate(R.layout.download_center_upload_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadCenterUploadRowBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Checks go in declaration order, checkBox first and summary last; id always holds the id of
      // the lookup that ran last.
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // Platform id: the layout must reference it as @android:id/icon2, not as a project id.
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

      // Throws ClassCastException if the layout's root element is not a RelativeLayout, even with
      // all six children found.
      return new DownloadCenterUploadRowBinding((RelativeLayout) rootView, checkBox, icon2,
          imageButtonCancel, progressBar1, row, summary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception text carries the resource name, such as de.bralevel.dashface:id/row when the
    // first four lookups succeed and row fails.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
