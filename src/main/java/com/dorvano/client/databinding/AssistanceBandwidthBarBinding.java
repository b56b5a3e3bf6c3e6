/*
 * Exposes the views of the assistance_bandwidth_bar layout as typed final fields and provides
 * static factories that either inflate that layout or attach to a copy that is already inflated.
 * Every factory ends in ViewDataBinding's inflateInternal or bind with the same layout resource
 * id. The data binding library then returns the subclass registered for that layout, which finds
 * the views and passes them to the constructor here.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public abstract class AssistanceBandwidthBarBinding extends ViewDataBinding {
  @NonNull
  public final View bandwidthDividerLeft;

  @NonNull
  public final View bandwidthDividerRight;

  @NonNull
  public final View emptyArea;

  @NonNull
  public final Space filledArea;

  @NonNull
  public final ConstraintLayout fullArea;

  /**
   * Only stores the views that the subclass has already found. The int is the number of observed
   * local fields, passed unchanged to ViewDataBinding.
   */
  protected AssistanceBandwidthBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View bandwidthDividerLeft, View bandwidthDividerRight, View emptyArea, Space filledArea,
      ConstraintLayout fullArea) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bandwidthDividerLeft = bandwidthDividerLeft;
    this.bandwidthDividerRight = bandwidthDividerRight;
    this.emptyArea = emptyArea;
    this.filledArea = filledArea;
    this.fullArea = fullArea;
  }

  @NonNull
  public static AssistanceBandwidthBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's process-wide default component, which stays null unless the app
    // installs one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AssistanceBandwidthBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AssistanceBandwidthBarBinding>inflateInternal(inflater, R.layout.assistance_bandwidth_bar, root, attachToRoot, component);
  }

  @NonNull
  public static AssistanceBandwidthBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attachToRoot false, so the caller has to add the returned root
    // view to a hierarchy itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AssistanceBandwidthBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AssistanceBandwidthBarBinding>inflateInternal(inflater, R.layout.assistance_bandwidth_bar, null, false, component);
  }

  public static AssistanceBandwidthBarBinding bind(@NonNull View view) {
    // The view must be the root of an inflated assistance_bandwidth_bar layout, because the result
    // is cast to this type.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AssistanceBandwidthBarBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only because the library maps this layout id to a subclass of this binding.
    return (AssistanceBandwidthBarBinding)bind(component, view, R.layout.assistance_bandwidth_bar);
  }
}
