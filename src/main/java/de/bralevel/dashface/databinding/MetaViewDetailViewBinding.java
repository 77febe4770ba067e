/*
 * Binds meta_view_detail_view: a LinearLayout root with a MetaViewHeader, a ScrollView and a
 * LinearLayout beneath it. inflate creates the tree and passes it to bind. bind finds the three
 * children in order and builds the binding only when all exist; otherwise it throws a
 * NullPointerException with the name of the first missing id.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;
import de.bralevel.dashface.views.MetaViewHeader;

public final class MetaViewDetailViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup assigns whatever view has id header_bar to this MetaViewHeader type. If that view
   * is of another class, a ClassCastException occurs at the lookup rather than a missing-view
   * error.
   */
  @NonNull
  public final MetaViewHeader headerBar;

  /**
   * metaViewDetailViewLinearLayout and metaViewDetailViewScrollView are separate lookups, so each
   * needs its own id in the layout.
   */
  @NonNull
  public final LinearLayout metaViewDetailViewLinearLayout;

  @NonNull
  public final ScrollView metaViewDetailViewScrollView;

  private MetaViewDetailViewBinding(@NonNull LinearLayout rootView,
      @NonNull MetaViewHeader headerBar,
      @NonNull LinearLayout metaViewDetailViewLinearLayout,
      @NonNull ScrollView metaViewDetailViewScrollView) {
    this.rootView = rootView;
    this.headerBar = headerBar;
    this.metaViewDetailViewLinearLayout = metaViewDetailViewLinearLayout;
    this.metaViewDetailViewScrollView = metaViewDetailViewScrollView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MetaViewDetailViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MetaViewDetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. Attaching is done separately and needs a
    // non-null parent when requested.
    View root = inflater.inflate(R.layout.meta_view_detail_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MetaViewDetailViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // header_bar is also looked up by the list_view binding. Each binding resolves it within its
      // own root, so the shared id does not conflict.
      id = R.id.header_bar;
      MetaViewHeader headerBar = ViewBindings.findChildViewById(rootView, R.id.header_bar);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.metaViewDetailViewLinearLayout;
      LinearLayout metaViewDetailViewLinearLayout = ViewBindings.findChildViewById(rootView, R.id.metaViewDetailViewLinearLayout);
      if (metaViewDetailViewLinearLayout == null) {
        break missingId;
      }

      id = R.id.metaViewDetailViewScrollView;
      ScrollView metaViewDetailViewScrollView = ViewBindings.findChildViewById(rootView, R.id.metaViewDetailViewScrollView);
      if (metaViewDetailViewScrollView == null) {
        break missingId;
      }

      // Casting requires the root element to be a LinearLayout.
      return new MetaViewDetailViewBinding((LinearLayout) rootView, headerBar,
          metaViewDetailViewLinearLayout, metaViewDetailViewScrollView);
    }
    // Resolving the name lets the message show, for example, id/metaViewDetailViewScrollView
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
