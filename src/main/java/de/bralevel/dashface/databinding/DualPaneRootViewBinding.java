/*
 * Binds the dual-pane root layout, whose top element is a DrawerLayout. inflate loads
 * R.layout.dual_pane_root_view and always routes the root through bind, which looks up eight child
 * views by id and takes the drawer from the root itself. The constructor is reached only when all
 * eight lookups succeed, so every public field is non-null; otherwise a NullPointerException names
 * the first id not found.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class DualPaneRootViewBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final LinearLayout backrow;

  @NonNull
  public final RelativeLayout backrowlayout;

  /**
   * Same object as rootView: bind fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContent;

  @NonNull
  public final FrameLayout fragmentDetailContent;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final LinearLayout leftPane;

  private DualPaneRootViewBinding(@NonNull DrawerLayout rootView, @NonNull Button backButton,
      @NonNull LinearLayout backrow, @NonNull RelativeLayout backrowlayout,
      @NonNull DrawerLayout drawerLayout, @NonNull FrameLayout fragmentContent,
      @NonNull FrameLayout fragmentDetailContent, @NonNull ImageView icon2,
      @NonNull ListView leftDrawer, @NonNull LinearLayout leftPane) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backrow = backrow;
    this.backrowlayout = backrowlayout;
    this.drawerLayout = drawerLayout;
    this.fragmentContent = fragmentContent;
    this.fragmentDetailContent = fragmentDetailContent;
    this.icon2 = icon2;
    this.leftDrawer = leftDrawer;
    this.leftPane = leftPane;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DualPaneRootViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DualPaneRootViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the DrawerLayout root itself while still using parent for layout
    // parameters; attaching happens separately below.
    View root = inflater.inflate(R.layout.dual_pane_root_view, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DualPaneRootViewBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.back_button;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.backrow;
      LinearLayout backrow = ViewBindings.findChildViewById(rootView, id);
      if (backrow == null) {
        break missingId;
      }

      id = R.id.backrowlayout;
      RelativeLayout backrowlayout = ViewBindings.findChildViewById(rootView, id);
      if (backrowlayout == null) {
        break missingId;
      }

      // This cast sits between lookups: if the root is not a DrawerLayout, ClassCastException is
      // thrown here after only the first three ids have been checked, and any later missing id
      // goes unreported.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_content;
      FrameLayout fragmentContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContent == null) {
        break missingId;
      }

      id = R.id.fragment_detail_content;
      FrameLayout fragmentDetailContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentDetailContent == null) {
        break missingId;
      }

      // icon2 comes from the platform id namespace, so the layout must declare @android:id/icon2.
      id = android.R.id.icon2;
      ImageView icon2 = ViewBindings.findChildViewById(rootView, id);
      if (icon2 == null) {
        break missingId;
      }

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.leftPane;
      LinearLayout leftPane = ViewBindings.findChildViewById(rootView, id);
      if (leftPane == null) {
        break missingId;
      }

      // The root is cast a second time for rootView, so rootView and drawerLayout end up as the
      // same DrawerLayout.
      return new DualPaneRootViewBinding((DrawerLayout) rootView, backButton, backrow,
          backrowlayout, drawerLayout, fragmentContent, fragmentDetailContent, icon2, leftDrawer,
          leftPane);
    }
    // Names the id that broke the block, e.g. de.bralevel.dashface:id/left_drawer when the drawer
    // list is the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
