/*
 * Binds the sync configuration layout: four buttons, seven checkboxes, two progress bars, three
 * text views and one optional background image. bind looks up every required view by id in a fixed
 * order and throws on the first one that is absent. The background image is the only lookup
 * allowed to come back null. The root is kept as a plain View rather than a specific layout class,
 * so bind accepts whatever root type the layout uses and has no cast that could fail.
 */
package de.bralevel.dashface.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.bralevel.dashface.R;

public final class SyncConfigurationViewBinding implements ViewBinding {
  /**
   * Typed as View, so getRoot offers no layout-specific methods; callers that need them must cast
   * the result themselves.
   */
  private final View rootView;

  public final Button btnCancel;

  public final Button btnProceedLogin;

  public final Button btnShareBackup;

  public final Button btnTryagain;

  public final CheckBox cbDeleteData;

  public final CheckBox cbFiles;

  public final CheckBox cbObjects;

  public final CheckBox cbOffline;

  public final CheckBox cbOfflineDatabaseUpdate;

  public final CheckBox cbTurnover;

  public final CheckBox cbViews;

  /**
   * Nullable: this is the only field that bind does not require, so any code using it must check
   * it for null first.
   */
  public final ImageView dashfaceBackground;

  public final ProgressBar progressOfflineSync;

  public final ProgressBar progressSync;

  public final TextView textCurrentStep;

  public final TextView textCurrentStepOfflineSync;

  public final TextView textHint;

  /**
   * The constructor is private, so instances come only from bind. That guarantees every field
   * except dashfaceBackground is non-null.
   */
  private SyncConfigurationViewBinding(View rootView, Button btnCancel, Button btnProceedLogin,
      Button btnShareBackup, Button btnTryagain, CheckBox cbDeleteData, CheckBox cbFiles,
      CheckBox cbObjects, CheckBox cbOffline, CheckBox cbOfflineDatabaseUpdate,
      CheckBox cbTurnover, CheckBox cbViews, ImageView dashfaceBackground,
      ProgressBar progressOfflineSync, ProgressBar progressSync, TextView textCurrentStep,
      TextView textCurrentStepOfflineSync, TextView textHint) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnProceedLogin = btnProceedLogin;
    this.btnShareBackup = btnShareBackup;
    this.btnTryagain = btnTryagain;
    this.cbDeleteData = cbDeleteData;
    this.cbFiles = cbFiles;
    this.cbObjects = cbObjects;
    this.cbOffline = cbOffline;
    this.cbOfflineDatabaseUpdate = cbOfflineDatabaseUpdate;
    this.cbTurnover = cbTurnover;
    this.cbViews = cbViews;
    this.dashfaceBackground = dashfaceBackground;
    this.progressOfflineSync = progressOfflineSync;
    this.progressSync = progressSync;
    this.textCurrentStep = textCurrentStep;
    this.textCurrentStepOfflineSync = textCurrentStepOfflineSync;
    this.textHint = textHint;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  public static SyncConfigurationViewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SyncConfigurationViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is always inflated unattached so that root is the layout's own top view. When
    // attachToParent is true, the root is then added to parent, which must not be null.
    View root = inflater.inflate(R.layout.sync_configuration_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SyncConfigurationViewBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every required lookup, so after a break it identifies the missing
    // view. For example, a layout lacking cb_views breaks with id equal to R.id.cb_views, and the
    // message names that entry.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_proceedLogin;
      Button btnProceedLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnProceedLogin == null) {
        break missingId;
      }

      id = R.id.btn_shareBackup;
      Button btnShareBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnShareBackup == null) {
        break missingId;
      }

      id = R.id.btn_tryagain;
      Button btnTryagain = ViewBindings.findChildViewById(rootView, id);
      if (btnTryagain == null) {
        break missingId;
      }

      id = R.id.cb_deleteData;
      CheckBox cbDeleteData = ViewBindings.findChildViewById(rootView, id);
      if (cbDeleteData == null) {
        break missingId;
      }

      id = R.id.cb_files;
      CheckBox cbFiles = ViewBindings.findChildViewById(rootView, id);
      if (cbFiles == null) {
        break missingId;
      }

      id = R.id.cb_objects;
      CheckBox cbObjects = ViewBindings.findChildViewById(rootView, id);
      if (cbObjects == null) {
        break missingId;
      }

      id = R.id.cb_offline;
      CheckBox cbOffline = ViewBindings.findChildViewById(rootView, id);
      if (cbOffline == null) {
        break missingId;
      }

      id = R.id.cb_offlineDatabaseUpdate;
      CheckBox cbOfflineDatabaseUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cbOfflineDatabaseUpdate == null) {
        break missingId;
      }

      id = R.id.cb_turnover;
      CheckBox cbTurnover = ViewBindings.findChildViewById(rootView, id);
      if (cbTurnover == null) {
        break missingId;
      }

      id = R.id.cb_views;
      CheckBox cbViews = ViewBindings.findChildViewById(rootView, id);
      if (cbViews == null) {
        break missingId;
      }

      // Optional view; may be null
      ImageView dashfaceBackground = ViewBindings.findChildViewById(rootView,
          R.id.dashface_background);

      // The optional background lookup above neither sets id nor breaks, so a layout without that
      // image still reaches this point and continues through the remaining required views.
      id = R.id.progress_offline_sync;
      ProgressBar progressOfflineSync = ViewBindings.findChildViewById(rootView, id);
      if (progressOfflineSync == null) {
        break missingId;
      }

      id = R.id.progress_sync;
      ProgressBar progressSync = ViewBindings.findChildViewById(rootView, id);
      if (progressSync == null) {
        break missingId;
      }

      id = R.id.text_current_step;
      TextView textCurrentStep = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentStep == null) {
        break missingId;
      }

      id = R.id.text_current_step_offline_sync;
      TextView textCurrentStepOfflineSync = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentStepOfflineSync == null) {
        break missingId;
      }

      id = R.id.text_hint;
      TextView textHint = ViewBindings.findChildViewById(rootView, id);
      if (textHint == null) {
        break missingId;
      }

      // rootView is passed on without a cast, unlike the bindings with a fixed root class, so no
      // ClassCastException can arise from the root here.
      return new SyncConfigurationViewBinding(rootView, btnCancel, btnProceedLogin, btnShareBackup,
          btnTryagain, cbDeleteData, cbFiles, cbObjects, cbOffline, cbOfflineDatabaseUpdate,
          cbTurnover, cbViews, dashfaceBackground, progressOfflineSync, progressSync,
          textCurrentStep, textCurrentStepOfflineSync, textHint);
    }
    // If cb_turnover is absent, id holds R.id.cb_turnover at the break, and the message ends with
    // that entry's name in "package:id/cb_turnover" form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
