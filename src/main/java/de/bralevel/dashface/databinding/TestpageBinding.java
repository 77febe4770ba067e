/*
 * Binds the test page layout, a LinearLayout root with a single required pageText child. inflate
 * builds the tree, and bind throws a NullPointerException naming the id when pageText is absent.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class TestpageBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView pageText;

  private TestpageBinding(LinearLayout rootView, TextView pageText) {
    this.rootView = rootView;
    this.pageText = pageText;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static TestpageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TestpageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated with attachToRoot false so that bind receives the LinearLayout
    // itself; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.testpage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TestpageBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.pageText;
      TextView pageText = ViewBindings.findChildViewById(rootView, id);
      if (pageText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new TestpageBinding((LinearLayout) rootView, pageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
