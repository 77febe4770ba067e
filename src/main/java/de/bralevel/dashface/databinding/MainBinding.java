/*
 * Binds the main layout: two buttons with framework ids, a background image and the RelativeLayout
 * root. bind requires all three children and exposes the root a second time as relativeLayout.
 * inflate only creates the tree and defers to bind.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button button1;

  @NonNull
  public final Button button2;

  /**
   * Required here, while the login binding treats a view with the same id as optional. Each layout
   * is bound on its own terms.
   */
  @NonNull
  public final ImageView dashfaceBackground;

  /**
   * Same object as rootView; bind assigns it from the root instead of a lookup.
   */
  @NonNull
  public final RelativeLayout relativeLayout;

  private MainBinding(@NonNull RelativeLayout rootView, @NonNull Button button1,
      @NonNull Button button2, @NonNull ImageView dashfaceBackground,
      @NonNull RelativeLayout relativeLayout) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.dashfaceBackground = dashfaceBackground;
    this.relativeLayout = relativeLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // button1 and button2 use android.R ids, so the layout must give them framework ids for
      // these lookups to match.
      id = android.R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, android.R.id.button1);
      if (button1 == null) {
        break missingId;
      }

      id = android.R.id.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, android.R.id.button2);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.dashface_background;
      ImageView dashfaceBackground = ViewBindings.findChildViewById(rootView, R.id.dashface_background);
      if (dashfaceBackground == null) {
        break missingId;
      }

      // The root is assigned directly because findChildViewById searches the root's children and
      // would not return the root itself.
      RelativeLayout relativeLayout = (RelativeLayout) rootView;

      return new MainBinding((RelativeLayout) rootView, button1, button2, dashfaceBackground,
          relativeLayout);
    }
    // For a missing framework button the resource name comes from the android package, for example
    // android:id/button1.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
