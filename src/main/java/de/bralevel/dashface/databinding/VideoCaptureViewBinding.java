/*
 * Wraps the video_capture_view layout, whose root is a LinearLayout holding a SurfaceView with id
 * CameraView, so callers can reach that view as a typed field. The inflate methods build the
 * layout and pass its root to bind, which looks up the child once and fails at once if it is
 * absent.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class VideoCaptureViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SurfaceView CameraView;

  private VideoCaptureViewBinding(@NonNull LinearLayout rootView,
      @NonNull SurfaceView CameraView) {
    this.rootView = rootView;
    this.CameraView = CameraView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // and bind needs that root. Attaching is then done by hand, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.video_capture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoCaptureViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.CameraView;
      SurfaceView CameraView = ViewBindings.findChildViewById(rootView, id);
      if (CameraView == null) {
        break missingId;
      }

      return new VideoCaptureViewBinding((LinearLayout) rootView, CameraView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
