/*
 * Holds typed references to the views of the binary_detail_row layout so callers can skip repeated
 * id lookups. inflate builds the view tree from the layout and hands it to bind. bind looks up
 * every required child by id, stops at the first one missing and throws with its resource name.
 * Otherwise it packs all of them into a new instance whose final fields stay fixed. getRoot
 * returns the top RelativeLayout.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class BinaryDetailRowBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to RelativeLayout; bind throws ClassCastException if the
   * layout's top element is some other type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout downloadContainer;

  @NonNull
  public final ImageView editBinaryView;

  /**
   * Found under the platform id android.R.id.icon1, not an id of this app; icon2, summary and
   * title use platform ids in the same way.
   */
  @NonNull
  public final ImageView icon1;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final ProgressBar progressBarDownload;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final LinearLayout row;

  @NonNull
  public final ImageView setAttachmentView;

  @NonNull
  public final TextView summary;

  @NonNull
  public final ImageView thumbNailView;

  @NonNull
  public final TextView title;

  private BinaryDetailRowBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout downloadContainer, @NonNull ImageView editBinaryView,
      @NonNull ImageView icon1, @NonNull ImageView icon2, @NonNull ProgressBar progressBarDownload,
      @NonNull TextView progressText, @NonNull LinearLayout row,
      @NonNull ImageView setAttachmentView, @NonNull TextView summary,
      @NonNull ImageView thumbNailView, @NonNull TextView title) {
    this.rootView = rootView;
    this.downloadContainer = downloadContainer;
    this.editBinaryView = editBinaryView;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.progressBarDownload = progressBarDownload;
    this.progressText = progressText;
    this.row = row;
    this.setAttachmentView = setAttachmentView;
    this.summary = summary;
    this.thumbNailView = thumbNailView;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BinaryDetailRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BinaryDetailRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the parent only supplies layout
    // params here. The addView below does the attaching, and bind then runs on the layout's own
    // root rather than on the parent.
    View root = inflater.inflate(R.layout.binary_detail_row, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BinaryDetailRowBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup tried, so after a break it names the view that was missing.
    int id;
    // Leaving this block early with break skips the constructor and falls through to the
    // exception; reaching its end returns the binding. Lookups run in a fixed order, so if
    // downloadContainer and title are both missing, only downloadContainer is reported.
    missingId: {
      id = R.id.downloadContainer;
      LinearLayout downloadContainer = ViewBindings.findChildViewById(rootView, id);
      if (downloadContainer == null) {
        break missingId;
      }

      id = R.id.editBinaryView;
      ImageView editBinaryView = ViewBindings.findChildViewById(rootView, id);
      if (editBinaryView == null) {
        break missingId;
      }

      // Platform id, resolved from android.R rather than the app's R.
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

      id = R.id.progressBarDownload;
      ProgressBar progressBarDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDownload == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.row;
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = R.id.setAttachmentView;
      ImageView setAttachmentView = ViewBindings.findChildViewById(rootView, id);
      if (setAttachmentView == null) {
        break missingId;
      }

      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.thumbNailView;
      ImageView thumbNailView = ViewBindings.findChildViewById(rootView, id);
      if (thumbNailView == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new BinaryDetailRowBinding((RelativeLayout) rootView, downloadContainer, editBinaryView,
          icon1, icon2, progressBarDownload, progressText, row, setAttachmentView, summary,
          thumbNailView, title);
    }
    // Turns the numeric id into its full resource name, in the package:type/entry form, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers that catch only other exception types will not
    // catch a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
