/*
 * Binds the camera_ui_container layout, whose root is a ConstraintLayout holding capture, switch
 * and photo-view buttons. Here bind never throws for a missing child. Each button lookup may
 * return null and is stored as such. The root is cast and kept both as rootView and as
 * cameraUiContainer. Callers must null-check each button field before use.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class CameraUiContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null when the inflated tree has no view with this id.
   */
  @Nullable
  public final ImageButton cameraCaptureButton;

  @Nullable
  public final ImageButton cameraCaptureButton1;

  @Nullable
  public final ImageButton cameraSwitchButton;

  @Nullable
  public final ImageButton cameraSwitchButton1;

  /**
   * Same object as rootView, so never null, because it is the root itself.
   */
  @NonNull
  public final ConstraintLayout cameraUiContainer;

  @Nullable
  public final ImageButton photoViewButton;

  @Nullable
  public final ImageButton photoViewButton1;

  private CameraUiContainerBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageButton cameraCaptureButton, @Nullable ImageButton cameraCaptureButton1,
      @Nullable ImageButton cameraSwitchButton, @Nullable ImageButton cameraSwitchButton1,
      @NonNull ConstraintLayout cameraUiContainer, @Nullable ImageButton photoViewButton,
      @Nullable ImageButton photoViewButton1) {
    this.rootView = rootView;
    this.cameraCaptureButton = cameraCaptureButton;
    this.cameraCaptureButton1 = cameraCaptureButton1;
    this.cameraSwitchButton = cameraSwitchButton;
    this.cameraSwitchButton1 = cameraSwitchButton1;
    this.cameraUiContainer = cameraUiContainer;
    this.photoViewButton = photoViewButton;
    this.photoViewButton1 = photoViewButton1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraUiContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraUiContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; attaching through addView below lets bind search the children of the
    // layout root itself.
    View root = inflater.inflate(R.layout.camera_ui_container, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true with a null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraUiContainerBinding bind(@NonNull View rootView) {
    // These views are optional, so missing ones are passed on as null.
    ImageButton cameraCaptureButton = ViewBindings.findChildViewById(rootView, R.id.camera_capture_button);
    // Uses the same id as the line above, so both fields hold the same button or both are null.
    ImageButton cameraCaptureButton1 = ViewBindings.findChildViewById(rootView, R.id.camera_capture_button);
    ImageButton cameraSwitchButton = ViewBindings.findChildViewById(rootView, R.id.camera_switch_button);
    // Same id as cameraSwitchButton, so the two fields always match.
    ImageButton cameraSwitchButton1 = ViewBindings.findChildViewById(rootView, R.id.camera_switch_button);
    // Cast rather than looked up, since the root is not among its own children; a root of another
    // type throws ClassCastException.
    ConstraintLayout cameraUiContainer = (ConstraintLayout) rootView;
    ImageButton photoViewButton = ViewBindings.findChildViewById(rootView, R.id.photo_view_button);
    // Same id as photoViewButton, so both fields refer to one view or are both null.
    ImageButton photoViewButton1 = ViewBindings.findChildViewById(rootView, R.id.photo_view_button);
    return new CameraUiContainerBinding((ConstraintLayout) rootView,
        cameraCaptureButton,
        cameraCaptureButton1,
        cameraSwitchButton,
        cameraSwitchButton1,
        cameraUiContainer,
        photoViewButton,
        photoViewButton1);
  }
}
