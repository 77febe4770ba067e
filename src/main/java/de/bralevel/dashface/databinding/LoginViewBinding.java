/*
 * Collects the views of the login_view layout. These are edit texts and TextInputLayouts for
 * client, email, password and service; login and login-method buttons; a fingerprint image; a
 * save-password check box; error and hint panels with their text and border views; two text links;
 * and a progress bar. inflate builds the tree and passes it to bind, which looks up every view by
 * id in field order. bind throws a NullPointerException naming the first required view not found.
 * The one optional view, dashfaceBackground, is stored as null when absent, and the root is kept
 * as a plain View without any cast.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.bralevel.dashface.R;

public final class LoginViewBinding implements ViewBinding {
  /**
   * Typed as View rather than a layout class, so getRoot exposes no container-specific methods and
   * bind accepts any root element type.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView btnFingerprint;

  @NonNull
  public final Button btnLoadLoginMethod;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final CheckBox checkBoxSavePassword;

  /**
   * The only field marked Nullable. Callers need a null check before using it, because bind does
   * not require the view to exist.
   */
  @Nullable
  public final ImageView dashfaceBackground;

  @NonNull
  public final TextView errorDetail;

  @NonNull
  public final FrameLayout flError;

  @NonNull
  public final FrameLayout flHint;

  @NonNull
  public final TextView hintDetail;

  /**
   * Each EditText and its TextInputLayout are separate lookups with separate ids, and each must
   * exist on its own for bind to succeed.
   */
  @NonNull
  public final EditText inputClient;

  @NonNull
  public final TextInputLayout inputClientLayout;

  @NonNull
  public final EditText inputEmail;

  @NonNull
  public final TextInputLayout inputEmailLayout;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final TextInputLayout inputPasswordLayout;

  @NonNull
  public final EditText inputService;

  @NonNull
  public final TextInputLayout inputServiceLayout;

  @NonNull
  public final TextView linkDemo;

  @NonNull
  public final TextView linkSignup;

  @NonNull
  public final ProgressBar progressLogin;

  @NonNull
  public final View viewErrorBorder;

  @NonNull
  public final View viewHintBorder;

  /**
   * The parameter order matches the field assignments, so the positional call at the end of bind
   * must list the views in this order. Swapping two of the same type, such as the two Buttons,
   * would still compile but bind the wrong views.
   */
  private LoginViewBinding(@NonNull View rootView, @NonNull ImageView btnFingerprint,
      @NonNull Button btnLoadLoginMethod, @NonNull Button btnLogin,
      @NonNull CheckBox checkBoxSavePassword, @Nullable ImageView dashfaceBackground,
      @NonNull TextView errorDetail, @NonNull FrameLayout flError, @NonNull FrameLayout flHint,
      @NonNull TextView hintDetail, @NonNull EditText inputClient,
      @NonNull TextInputLayout inputClientLayout, @NonNull EditText inputEmail,
      @NonNull TextInputLayout inputEmailLayout, @NonNull EditText inputPassword,
      @NonNull TextInputLayout inputPasswordLayout, @NonNull EditText inputService,
      @NonNull TextInputLayout inputServiceLayout, @NonNull TextView linkDemo,
      @NonNull TextView linkSignup, @NonNull ProgressBar progressLogin,
      @NonNull View viewErrorBorder, @NonNull View viewHintBorder) {
    this.rootView = rootView;
    this.btnFingerprint = btnFingerprint;
    this.btnLoadLoginMethod = btnLoadLoginMethod;
    this.btnLogin = btnLogin;
    this.checkBoxSavePassword = checkBoxSavePassword;
    this.dashfaceBackground = dashfaceBackground;
    this.errorDetail = errorDetail;
    this.flError = flError;
    this.flHint = flHint;
    this.hintDetail = hintDetail;
    this.inputClient = inputClient;
    this.inputClientLayout = inputClientLayout;
    this.inputEmail = inputEmail;
    this.inputEmailLayout = inputEmailLayout;
    this.inputPassword = inputPassword;
    this.inputPasswordLayout = inputPasswordLayout;
    this.inputService = inputService;
    this.inputServiceLayout = inputServiceLayout;
    this.linkDemo = linkDemo;
    this.linkSignup = linkSignup;
    this.progressLogin = progressLogin;
    this.viewErrorBorder = viewErrorBorder;
    this.viewHintBorder = viewHintBorder;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters without attaching. When attachToParent is true, the
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.login_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order. If btn_login and progress_login were both missing, the
      // exception would name btn_login, the earlier of the two.
      id = R.id.btn_fingerprint;
      ImageView btnFingerprint = ViewBindings.findChildViewById(rootView, R.id.btn_fingerprint);
      if (btnFingerprint == null) {
        break missingId;
      }

      id = R.id.btn_loadLoginMethod;
      Button btnLoadLoginMethod = ViewBindings.findChildViewById(rootView, R.id.btn_loadLoginMethod);
      if (btnLoadLoginMethod == null) {
        break missingId;
      }

      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, R.id.btn_login);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.checkBox_savePassword;
      CheckBox checkBoxSavePassword = ViewBindings.findChildViewById(rootView, R.id.checkBox_savePassword);
      if (checkBoxSavePassword == null) {
        break missingId;
      }

      // Not required; may be null.
      ImageView dashfaceBackground = ViewBindings.findChildViewById(rootView, R.id.dashface_background);

      // The optional background lookup just before this sets no id because it never breaks out.
      // This step resets id to error_detail before the next required lookup.
      id = R.id.error_detail;
      TextView errorDetail = ViewBindings.findChildViewById(rootView, R.id.error_detail);
      if (errorDetail == null) {
        break missingId;
      }

      id = R.id.fl_error;
      FrameLayout flError = ViewBindings.findChildViewById(rootView, R.id.fl_error);
      if (flError == null) {
        break missingId;
      }

      id = R.id.fl_hint;
      FrameLayout flHint = ViewBindings.findChildViewById(rootView, R.id.fl_hint);
      if (flHint == null) {
        break missingId;
      }

      id = R.id.hint_detail;
      TextView hintDetail = ViewBindings.findChildViewById(rootView, R.id.hint_detail);
      if (hintDetail == null) {
        break missingId;
      }

      id = R.id.input_client;
      EditText inputClient = ViewBindings.findChildViewById(rootView, R.id.input_client);
      if (inputClient == null) {
        break missingId;
      }

      id = R.id.input_client_layout;
      TextInputLayout inputClientLayout = ViewBindings.findChildViewById(rootView, R.id.input_client_layout);
      if (inputClientLayout == null) {
        break missingId;
      }

      id = R.id.input_email;
      EditText inputEmail = ViewBindings.findChildViewById(rootView, R.id.input_email);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.input_email_layout;
      TextInputLayout inputEmailLayout = ViewBindings.findChildViewById(rootView, R.id.input_email_layout);
      if (inputEmailLayout == null) {
        break missingId;
      }

      id = R.id.input_password;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, R.id.input_password);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.input_password_layout;
      TextInputLayout inputPasswordLayout = ViewBindings.findChildViewById(rootView, R.id.input_password_layout);
      if (inputPasswordLayout == null) {
        break missingId;
      }

      id = R.id.input_service;
      EditText inputService = ViewBindings.findChildViewById(rootView, R.id.input_service);
      if (inputService == null) {
        break missingId;
      }

      id = R.id.input_service_layout;
      TextInputLayout inputServiceLayout = ViewBindings.findChildViewById(rootView, R.id.input_service_layout);
      if (inputServiceLayout == null) {
        break missingId;
      }

      id = R.id.link_demo;
      TextView linkDemo = ViewBindings.findChildViewById(rootView, R.id.link_demo);
      if (linkDemo == null) {
        break missingId;
      }

      id = R.id.link_signup;
      TextView linkSignup = ViewBindings.findChildViewById(rootView, R.id.link_signup);
      if (linkSignup == null) {
        break missingId;
      }

      id = R.id.progress_login;
      ProgressBar progressLogin = ViewBindings.findChildViewById(rootView, R.id.progress_login);
      if (progressLogin == null) {
        break missingId;
      }

      id = R.id.view_error_border;
      View viewErrorBorder = ViewBindings.findChildViewById(rootView, R.id.view_error_border);
      if (viewErrorBorder == null) {
        break missingId;
      }

      id = R.id.view_hint_border;
      View viewHintBorder = ViewBindings.findChildViewById(rootView, R.id.view_hint_border);
      if (viewHintBorder == null) {
        break missingId;
      }

      // Reaching this call means all twenty-one required views were found; only dashfaceBackground
      // may be passed as null.
      return new LoginViewBinding(rootView, btnFingerprint, btnLoadLoginMethod, btnLogin,
          checkBoxSavePassword, dashfaceBackground, errorDetail, flError, flHint, hintDetail,
          inputClient, inputClientLayout, inputEmail, inputEmailLayout, inputPassword,
          inputPasswordLayout, inputService, inputServiceLayout, linkDemo, linkSignup, progressLogin,
          viewErrorBorder, viewHintBorder);
    }
    // The resource name, in package:type/name form ending for example in id/input_email,
    // identifies the failing view. findChildViewById searches only beneath the root, so a root
    // that is not a ViewGroup makes the first lookup fail, and this reports btn_fingerprint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
