/*
 * Binds the meta_view_header layout by inflating it directly into a caller-supplied parent, which
 * then serves as the binding's root. There is no parentless inflate: bind searches the parent's
 * children for the overflow button and title text, and the parent is what getRoot returns.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class MetaViewHeaderBinding implements ViewBinding {
  /**
   * Holds the parent passed to inflate, not a view created from the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton moreOverflowButton;

  @NonNull
  public final TextView titleTextHeader;

  private MetaViewHeaderBinding(@NonNull View rootView, @NonNull ImageButton moreOverflowButton,
      @NonNull TextView titleTextHeader) {
    this.rootView = rootView;
    this.moreOverflowButton = moreOverflowButton;
    this.titleTextHeader = titleTextHeader;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MetaViewHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout is attached to it and then searched; without it
    // there would be no root to bind.
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // This overload attaches the inflated views to parent. Its return value is not used because
    // bind works on parent directly.
    inflater.inflate(R.layout.meta_view_header, parent);
    return bind(parent);
  }

  @NonNull
  public static MetaViewHeaderBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.moreOverflowButton;
      ImageButton moreOverflowButton = ViewBindings.findChildViewById(rootView, R.id.moreOverflowButton);
      if (moreOverflowButton == null) {
        break missingId;
      }

      id = R.id.titleTextHeader;
      TextView titleTextHeader = ViewBindings.findChildViewById(rootView, R.id.titleTextHeader);
      if (titleTextHeader == null) {
        break missingId;
      }

      // The root is stored as given, with no cast, so any ViewGroup parent containing both views
      // is accepted.
      return new MetaViewHeaderBinding(rootView, moreOverflowButton, titleTextHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
