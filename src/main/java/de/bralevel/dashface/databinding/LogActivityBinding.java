/*
 * Binds the log_activity layout, a RelativeLayout root holding a text view and a scroll view, into
 * two typed fields. inflate creates the tree and passes it to bind. bind finds both children by id
 * and throws a NullPointerException naming the first one that is absent.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class LogActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView consoleText;

  @NonNull
  public final ScrollView demoScroller;

  private LogActivityBinding(@NonNull RelativeLayout rootView, @NonNull TextView consoleText,
      @NonNull ScrollView demoScroller) {
    this.rootView = rootView;
    this.consoleText = consoleText;
    this.demoScroller = demoScroller;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here. Attaching happens below when requested,
    // and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.log_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogActivityBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // consoleText is checked before demoScroller, so when both are missing the error names
      // consoleText.
      id = R.id.consoleText;
      TextView consoleText = ViewBindings.findChildViewById(rootView, R.id.consoleText);
      if (consoleText == null) {
        break missingId;
      }

      id = R.id.demoScroller;
      ScrollView demoScroller = ViewBindings.findChildViewById(rootView, R.id.demoScroller);
      if (demoScroller == null) {
        break missingId;
      }

      // The root element must be a RelativeLayout, otherwise this cast throws ClassCastException
      // even though both lookups succeeded.
      return new LogActivityBinding((RelativeLayout) rootView, consoleText, demoScroller);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
