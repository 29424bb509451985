/*
 * Binds the views of the activity_main layout to typed fields, so callers reach each control
 * without doing their own lookups. Either inflate overload builds the view tree from
 * R.layout.activity_main and passes its root to bind. bind finds every required child by ID, stops
 * at the first one that is absent, and otherwise hands all of them to the private constructor. The
 * resulting object holds references that are set once and never changed. getRoot returns the
 * NestedScrollView at the top of the tree, which the caller must attach or set as content unless
 * inflate was asked to attach it.
 */
package com.valretec.toolbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.valretec.toolbox.R;

/**
 * Holds one final reference per ID'd view in the layout; all are non-null because bind refuses to
 * build an instance while any lookup fails.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private and exposed through getRoot with its NestedScrollView
   * type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnOverlayPermission;

  @NonNull
  public final MaterialButton btnStartOverlay;

  @NonNull
  public final MaterialButton btnStopOverlay;

  @NonNull
  public final MaterialButton btnSync;

  @NonNull
  public final MaterialCardView cardMain;

  @NonNull
  public final SeekBar seekAlpha;

  @NonNull
  public final SeekBar seekTextSize;

  @NonNull
  public final SeekBar seekWidth;

  @NonNull
  public final SwitchMaterial switchAutoMinimize;

  @NonNull
  public final TextView tvAlphaValue;

  @NonNull
  public final TextView tvScriptInfo;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTextSizeValue;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWidthValue;

  /**
   * Only reachable through bind, so every argument has already passed its null check there.
   */
  private ActivityMainBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnOverlayPermission, @NonNull MaterialButton btnStartOverlay,
      @NonNull MaterialButton btnStopOverlay, @NonNull MaterialButton btnSync,
      @NonNull MaterialCardView cardMain, @NonNull SeekBar seekAlpha, @NonNull SeekBar seekTextSize,
      @NonNull SeekBar seekWidth, @NonNull SwitchMaterial switchAutoMinimize,
      @NonNull TextView tvAlphaValue, @NonNull TextView tvScriptInfo, @NonNull TextView tvStatus,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTextSizeValue, @NonNull TextView tvTitle,
      @NonNull TextView tvWidthValue) {
    this.rootView = rootView;
    this.btnOverlayPermission = btnOverlayPermission;
    this.btnStartOverlay = btnStartOverlay;
    this.btnStopOverlay = btnStopOverlay;
    this.btnSync = btnSync;
    this.cardMain = cardMain;
    this.seekAlpha = seekAlpha;
    this.seekTextSize = seekTextSize;
    this.seekWidth = seekWidth;
    this.switchAutoMinimize = switchAutoMinimize;
    this.tvAlphaValue = tvAlphaValue;
    this.tvScriptInfo = tvScriptInfo;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvTextSizeValue = tvTextSizeValue;
    this.tvTitle = tvTitle;
    this.tvWidthValue = tvWidthValue;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters written on the root element in XML are not
   * applied to it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false and attaches by hand below. A given parent still supplies
    // layout params for the root, and bind receives the layout's own root rather than the parent,
    // which inflating with attach set would return.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Validates and collects the children of a tree already inflated from activity_main. rootView
   * must itself be a NestedScrollView, or the cast at the end throws ClassCastException after
   * every lookup has succeeded.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup, so on a break it still holds the ID that returned null.
    // Lookups run in the listed order, and any after a failure are skipped.
    missingId: {
      id = R.id.btnOverlayPermission;
      MaterialButton btnOverlayPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayPermission == null) {
        break missingId;
      }

      id = R.id.btnStartOverlay;
      MaterialButton btnStartOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnStartOverlay == null) {
        break missingId;
      }

      id = R.id.btnStopOverlay;
      MaterialButton btnStopOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnStopOverlay == null) {
        break missingId;
      }

      id = R.id.btnSync;
      MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.cardMain;
      MaterialCardView cardMain = ViewBindings.findChildViewById(rootView, id);
      if (cardMain == null) {
        break missingId;
      }

      id = R.id.seekAlpha;
      SeekBar seekAlpha = ViewBindings.findChildViewById(rootView, id);
      if (seekAlpha == null) {
        break missingId;
      }

      id = R.id.seekTextSize;
      SeekBar seekTextSize = ViewBindings.findChildViewById(rootView, id);
      if (seekTextSize == null) {
        break missingId;
      }

      id = R.id.seekWidth;
      SeekBar seekWidth = ViewBindings.findChildViewById(rootView, id);
      if (seekWidth == null) {
        break missingId;
      }

      id = R.id.switchAutoMinimize;
      SwitchMaterial switchAutoMinimize = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoMinimize == null) {
        break missingId;
      }

      id = R.id.tvAlphaValue;
      TextView tvAlphaValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAlphaValue == null) {
        break missingId;
      }

      id = R.id.tvScriptInfo;
      TextView tvScriptInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvScriptInfo == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTextSizeValue;
      TextView tvTextSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTextSizeValue == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWidthValue;
      TextView tvWidthValue = ViewBindings.findChildViewById(rootView, id);
      if (tvWidthValue == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups found their view.
      return new ActivityMainBinding((NestedScrollView) rootView, btnOverlayPermission,
          btnStartOverlay, btnStopOverlay, btnSync, cardMain, seekAlpha, seekTextSize, seekWidth,
          switchAutoMinimize, tvAlphaValue, tvScriptInfo, tvStatus, tvSubtitle, tvTextSizeValue,
          tvTitle, tvWidthValue);
    }
    // Turns the numeric ID into its resource name for the message. For example, if seekAlpha is
    // present but seekTextSize is not, id is R.id.seekTextSize and the message names that entry,
    // even if later views such as seekWidth are absent too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
