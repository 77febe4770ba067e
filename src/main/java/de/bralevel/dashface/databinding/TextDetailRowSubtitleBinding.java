/*
 * Binds a detail row variant that adds an auto-complete edit field, barcode and search image
 * buttons, and a search container to the title, summary, icons and row container. bind requires
 * all ten child views and mixes platform and app ids. It checks them in the alphabetical order of
 * the field names and throws naming the first one missing. inflate only builds the tree and
 * delegates to bind.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class TextDetailRowSubtitleBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageButton barcodeButton;

  /**
   * Looked up under the platform id android.R.id.edit. The view there must be an
   * AutoCompleteTextView, since a view of another class throws ClassCastException at the typed
   * assignment in bind.
   */
  public final AutoCompleteTextView edit;

  public final ImageView icon1;

  public final ImageView icon2;

  public final LinearLayout row;

  public final ImageView rowActionIcon;

  public final ImageButton searchButton;

  /**
   * A LinearLayout container, distinct from searchButton; bind requires both of them.
   */
  public final LinearLayout searchView1;

  public final TextView summary;

  public final TextView title;

  private TextDetailRowSubtitleBinding(RelativeLayout rootView, ImageButton barcodeButton,
      AutoCompleteTextView edit, ImageView icon1, ImageView icon2, LinearLayout row,
      ImageView rowActionIcon, ImageButton searchButton, LinearLayout searchView1, TextView summary,
      TextView title) {
    this.rootView = rootView;
    this.barcodeButton = barcodeButton;
    this.edit = edit;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.row = row;
    this.rowActionIcon = rowActionIcon;
    this.searchButton = searchButton;
    this.searchView1 = searchView1;
    this.summary = summary;
    this.title = title;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static TextDetailRowSubtitleBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TextDetailRowSubtitleBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Unattached inflation keeps the returned view as the row's own RelativeLayout; attaching,
    // which needs a non-null parent, happens only afterwards.
    View root = inflater.inflate(R.layout.text_detail_row_subtitle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TextDetailRowSubtitleBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, so when both edit and title are absent the error names
    // android:id/edit, because that check comes first.
    missingId: {
      id = R.id.barcodeButton;
      ImageButton barcodeButton = ViewBindings.findChildViewById(rootView, id);
      if (barcodeButton == null) {
        break missingId;
      }

      id = android.R.id.edit;
      AutoCompleteTextView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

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

      id = R.id.row;
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = R.id.rowActionIcon;
      ImageView rowActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowActionIcon == null) {
        break missingId;
      }

      id = R.id.searchButton;
      ImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      // An app id, unlike the platform ids of summary and title that follow, so a missing
      // searchView1 reports in the app's own package rather than android.
      id = R.id.searchView1;
      LinearLayout searchView1 = ViewBindings.findChildViewById(rootView, id);
      if (searchView1 == null) {
        break missingId;
      }

      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; it runs only after all ten lookups succeed, so a
      // wrong root type surfaces as ClassCastException and not as a missing view.
      return new TextDetailRowSubtitleBinding((RelativeLayout) rootView, barcodeButton, edit, icon1,
          icon2, row, rowActionIcon, searchButton, searchView1, summary, title);
    }
    // Because id was updated before each check, this resolves the name of the exact view whose
    // lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
