/*
 * Exposes the views of the assistance_hud_fragment layout as typed final fields and provides
 * inflate and bind factories. One field is not a view but the nested binding of the included
 * bandwidth bar. All factories pass the same layout resource id to ViewDataBinding, which returns
 * the registered subclass. That subclass resolves the views and hands them to the protected
 * constructor, the only place the fields are assigned.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;
import com.jackfelle.jfkit.layout.ProgressView;

public abstract class AssistanceHudFragmentBinding extends ViewDataBinding {
  /**
   * Holds the binding of the included bandwidth bar rather than a view, so its views are reached
   * through it, for example bandwidthBar.fullArea.
   */
  @NonNull
  public final AssistanceBandwidthBarBinding bandwidthBar;

  @NonNull
  public final TextView floatingAlertText;

  @NonNull
  public final LinearLayout floatingBottomItemsContainer;

  @NonNull
  public final LinearLayout floatingTextContainer;

  @NonNull
  public final LinearLayout floatingTopItemsContainer;

  @NonNull
  public final TextView peerNameLabel;

  /**
   * This type comes from the jfkit layout library, so its behaviour is not defined in this
   * binding.
   */
  @NonNull
  public final ProgressView progressView;

  @NonNull
  public final TextView timerLabel;

  /**
   * The subclass's include table places the bandwidth bar inside this view, which sits in slot 1
   * of the bindings array.
   */
  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final ConstraintLayout toolbarItemsArea;

  @NonNull
  public final LinearLayout toolbarItemsLeftArea;

  @NonNull
  public final LinearLayout toolbarItemsMiddleArea;

  @NonNull
  public final LinearLayout toolbarItemsRightArea;

  @NonNull
  public final HorizontalScrollView toolbarItemsScrollableArea;

  /**
   * Stores each reference as given. The subclass passes 1 as the local field count so that the
   * included binding can be tracked as local field 0.
   */
  protected AssistanceHudFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AssistanceBandwidthBarBinding bandwidthBar,
      TextView floatingAlertText, LinearLayout floatingBottomItemsContainer,
      LinearLayout floatingTextContainer, LinearLayout floatingTopItemsContainer,
      TextView peerNameLabel, ProgressView progressView, TextView timerLabel,
      LinearLayout toolbar, ConstraintLayout toolbarItemsArea, LinearLayout toolbarItemsLeftArea,
      LinearLayout toolbarItemsMiddleArea, LinearLayout toolbarItemsRightArea,
      HorizontalScrollView toolbarItemsScrollableArea) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bandwidthBar = bandwidthBar;
    this.floatingAlertText = floatingAlertText;
    this.floatingBottomItemsContainer = floatingBottomItemsContainer;
    this.floatingTextContainer = floatingTextContainer;
    this.floatingTopItemsContainer = floatingTopItemsContainer;
    this.peerNameLabel = peerNameLabel;
    this.progressView = progressView;
    this.timerLabel = timerLabel;
    this.toolbar = toolbar;
    this.toolbarItemsArea = toolbarItemsArea;
    this.toolbarItemsLeftArea = toolbarItemsLeftArea;
    this.toolbarItemsMiddleArea = toolbarItemsMiddleArea;
    this.toolbarItemsRightArea = toolbarItemsRightArea;
    this.toolbarItemsScrollableArea = toolbarItemsScrollableArea;
  }

  @NonNull
  public static AssistanceHudFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with DataBindingUtil's default component, which is null unless the app has set
    // one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AssistanceHudFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, inflateInternal adds the inflated layout to root. Either way the
    // binding returned is tied to the layout's root view.
    return ViewDataBinding.<AssistanceHudFragmentBinding>inflateInternal(inflater, R.layout.assistance_hud_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static AssistanceHudFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes are not resolved against a container, and
    // the caller must attach the view itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AssistanceHudFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AssistanceHudFragmentBinding>inflateInternal(inflater, R.layout.assistance_hud_fragment, null, false, component);
  }

  public static AssistanceHudFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AssistanceHudFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // Works only on a view inflated from this layout; the cast relies on the library mapping this
    // layout id to a subclass of this type.
    return (AssistanceHudFragmentBinding)bind(component, view, R.layout.assistance_hud_fragment);
  }
}
