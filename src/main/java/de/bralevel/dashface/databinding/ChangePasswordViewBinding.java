/*
 * Binds the change_password_view layout: a ScrollView root with old, new and repeated new password
 * fields, each with its own TextInputLayout field. It also has a hint area, a text label and OK
 * and Cancel buttons. inflate builds the tree, and bind looks up thirteen child views in a fixed
 * order, throwing with the resource name of the first one missing. The root is also stored as
 * scrollView1, so that field and getRoot return the same object.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.bralevel.dashface.R;

public final class ChangePasswordViewBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonOK;

  @NonNull
  public final FrameLayout flHint;

  @NonNull
  public final TextView hintDetail;

  /**
   * Declared as ImageView; bind casts whatever view has this id to ImageView, so an ImageButton or
   * other subclass also fits.
   */
  @NonNull
  public final ImageView imageButton1;

  @NonNull
  public final TextInputEditText inputPasswordNew;

  @NonNull
  public final TextInputLayout inputPasswordNewLayout;

  @NonNull
  public final TextInputEditText inputPasswordOld;

  @NonNull
  public final TextInputLayout inputPasswordOldLayout;

  @NonNull
  public final TextInputEditText inputPasswordRepeatNew;

  @NonNull
  public final TextInputLayout inputPasswordRepeatNewLayout;

  /**
   * Same object as rootView, set by casting the root in bind.
   */
  @NonNull
  public final ScrollView scrollView1;

  @NonNull
  public final TextView textView1;

  /**
   * Typed as plain View, so only View methods are available on it without a further cast.
   */
  @NonNull
  public final View viewHintBorder;

  private ChangePasswordViewBinding(@NonNull ScrollView rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonOK, @NonNull FrameLayout flHint, @NonNull TextView hintDetail,
      @NonNull ImageView imageButton1, @NonNull TextInputEditText inputPasswordNew,
      @NonNull TextInputLayout inputPasswordNewLayout, @NonNull TextInputEditText inputPasswordOld,
      @NonNull TextInputLayout inputPasswordOldLayout,
      @NonNull TextInputEditText inputPasswordRepeatNew,
      @NonNull TextInputLayout inputPasswordRepeatNewLayout, @NonNull ScrollView scrollView1,
      @NonNull TextView textView1, @NonNull View viewHintBorder) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonOK = buttonOK;
    this.flHint = flHint;
    this.hintDetail = hintDetail;
    this.imageButton1 = imageButton1;
    this.inputPasswordNew = inputPasswordNew;
    this.inputPasswordNewLayout = inputPasswordNewLayout;
    this.inputPasswordOld = inputPasswordOld;
    this.inputPasswordOldLayout = inputPasswordOldLayout;
    this.inputPasswordRepeatNew = inputPasswordRepeatNew;
    this.inputPasswordRepeatNewLayout = inputPasswordRepeatNewLayout;
    this.scrollView1 = scrollView1;
    this.textView1 = textView1;
    this.viewHintBorder = viewHintBorder;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangePasswordViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangePasswordViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here; the root is attached by addView below if
    // requested.
    View root = inflater.inflate(R.layout.change_password_view, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangePasswordViewBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so the message after a break names the missing view.
    int id;
    // Any break leaves this block and reaches the throw; completing all lookups returns the
    // binding. If both buttonOK and textView1 are missing, only buttonOK is reported, since it is
    // checked first.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonOK;
      Button buttonOK = ViewBindings.findChildViewById(rootView, id);
      if (buttonOK == null) {
        break missingId;
      }

      id = R.id.fl_hint;
      FrameLayout flHint = ViewBindings.findChildViewById(rootView, id);
      if (flHint == null) {
        break missingId;
      }

      id = R.id.hint_detail;
      TextView hintDetail = ViewBindings.findChildViewById(rootView, id);
      if (hintDetail == null) {
        break missingId;
      }

      id = R.id.imageButton1;
      ImageView imageButton1 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton1 == null) {
        break missingId;
      }

      id = R.id.input_password_new;
      TextInputEditText inputPasswordNew = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordNew == null) {
        break missingId;
      }

      id = R.id.input_password_new_layout;
      TextInputLayout inputPasswordNewLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordNewLayout == null) {
        break missingId;
      }

      id = R.id.input_password_old;
      TextInputEditText inputPasswordOld = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordOld == null) {
        break missingId;
      }

      id = R.id.input_password_old_layout;
      TextInputLayout inputPasswordOldLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordOldLayout == null) {
        break missingId;
      }

      id = R.id.input_password_repeat_new;
      TextInputEditText inputPasswordRepeatNew = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordRepeatNew == null) {
        break missingId;
      }

      id = R.id.input_password_repeat_new_layout;
      TextInputLayout inputPasswordRepeatNewLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordRepeatNewLayout == null) {
        break missingId;
      }

      // Taken by casting the root instead of a lookup, since the search covers only the root's
      // children. It sits between lookups without changing id, so a failure after it still reports
      // the right view. A root that is not a ScrollView throws ClassCastException.
      ScrollView scrollView1 = (ScrollView) rootView;

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.view_hint_border;
      View viewHintBorder = ViewBindings.findChildViewById(rootView, id);
      if (viewHintBorder == null) {
        break missingId;
      }

      return new ChangePasswordViewBinding((ScrollView) rootView, buttonCancel, buttonOK, flHint,
          hintDetail, imageButton1, inputPasswordNew, inputPasswordNewLayout, inputPasswordOld,
          inputPasswordOldLayout, inputPasswordRepeatNew, inputPasswordRepeatNewLayout, scrollView1,
          textView1, viewHintBorder);
    }
    // Resolves the missing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so code handling a layout that lacks a required view must
    // catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
