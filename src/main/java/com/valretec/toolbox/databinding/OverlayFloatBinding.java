/*
 * Binds the views of the overlay_float layout to typed fields, along the same inflate-then-bind
 * path. inflate builds the tree from R.layout.overlay_float, bind looks up each required child by
 * ID, and the constructor stores them. The top FrameLayout serves both as the root returned by
 * getRoot and as overlayContainer, so those two fields refer to the same view. Lookup stops at the
 * first absent ID and reports it by resource name in a NullPointerException.
 */
package com.valretec.toolbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valretec.toolbox.R;

/**
 * Each field is non-null once constructed; an instance exists only after bind has found every
 * required child.
 */
public final class OverlayFloatBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnMinimize;

  @NonNull
  public final LinearLayout dragHandle;

  @NonNull
  public final LinearLayout groupContainer;

  @NonNull
  public final HorizontalScrollView groupScroll;

  /**
   * Same object as rootView, taken from the root itself rather than searched for among its
   * children.
   */
  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final LinearLayout panelExpanded;

  @NonNull
  public final TextView panelMini;

  @NonNull
  public final LinearLayout scriptListContainer;

  @NonNull
  public final ScrollView scriptScroll;

  @NonNull
  public final TextView tvGroupInfo;

  @NonNull
  public final TextView tvImeHint;

  /**
   * Private, with bind as its only caller after every lookup and the root cast have succeeded.
   */
  private OverlayFloatBinding(@NonNull FrameLayout rootView, @NonNull TextView btnClose,
      @NonNull TextView btnMinimize, @NonNull LinearLayout dragHandle,
      @NonNull LinearLayout groupContainer, @NonNull HorizontalScrollView groupScroll,
      @NonNull FrameLayout overlayContainer, @NonNull LinearLayout panelExpanded,
      @NonNull TextView panelMini, @NonNull LinearLayout scriptListContainer,
      @NonNull ScrollView scriptScroll, @NonNull TextView tvGroupInfo, @NonNull TextView tvImeHint) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnMinimize = btnMinimize;
    this.dragHandle = dragHandle;
    this.groupContainer = groupContainer;
    this.groupScroll = groupScroll;
    this.overlayContainer = overlayContainer;
    this.panelExpanded = panelExpanded;
    this.panelMini = panelMini;
    this.scriptListContainer = scriptListContainer;
    this.scriptScroll = scriptScroll;
    this.tvGroupInfo = tvGroupInfo;
    this.tvImeHint = tvImeHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's XML layout params are not applied.
   */
  @NonNull
  public static OverlayFloatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayFloatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaches manually after inflating with false, so bind receives the layout's own FrameLayout
    // rather than the parent that inflating with attach set would return.
    View root = inflater.inflate(R.layout.overlay_float, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout or the casts throw ClassCastException; its children are
   * searched in the listed order.
   */
  @NonNull
  public static OverlayFloatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every break leaves id at the lookup that came back null, which the code after the block
    // reports.
    missingId: {
      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnMinimize;
      TextView btnMinimize = ViewBindings.findChildViewById(rootView, id);
      if (btnMinimize == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      LinearLayout dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.groupContainer;
      LinearLayout groupContainer = ViewBindings.findChildViewById(rootView, id);
      if (groupContainer == null) {
        break missingId;
      }

      id = R.id.groupScroll;
      HorizontalScrollView groupScroll = ViewBindings.findChildViewById(rootView, id);
      if (groupScroll == null) {
        break missingId;
      }

      // Not looked up by ID, so there is no missing-view check here. The cast throws
      // ClassCastException at this point if rootView is not a FrameLayout, before the remaining
      // lookups run.
      FrameLayout overlayContainer = (FrameLayout) rootView;

      id = R.id.panelExpanded;
      LinearLayout panelExpanded = ViewBindings.findChildViewById(rootView, id);
      if (panelExpanded == null) {
        break missingId;
      }

      id = R.id.panelMini;
      TextView panelMini = ViewBindings.findChildViewById(rootView, id);
      if (panelMini == null) {
        break missingId;
      }

      id = R.id.scriptListContainer;
      LinearLayout scriptListContainer = ViewBindings.findChildViewById(rootView, id);
      if (scriptListContainer == null) {
        break missingId;
      }

      id = R.id.scriptScroll;
      ScrollView scriptScroll = ViewBindings.findChildViewById(rootView, id);
      if (scriptScroll == null) {
        break missingId;
      }

      id = R.id.tvGroupInfo;
      TextView tvGroupInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupInfo == null) {
        break missingId;
      }

      id = R.id.tvImeHint;
      TextView tvImeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvImeHint == null) {
        break missingId;
      }

      return new OverlayFloatBinding((FrameLayout) rootView, btnClose, btnMinimize, dragHandle,
          groupContainer, groupScroll, overlayContainer, panelExpanded, panelMini,
          scriptListContainer, scriptScroll, tvGroupInfo, tvImeHint);
    }
    // For example, with panelMini absent, id is R.id.panelMini and the message ends with that
    // resource's full name; scriptListContainer and the views after it are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
