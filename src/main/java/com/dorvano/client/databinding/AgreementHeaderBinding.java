/*
 * Gives typed access to the two views of the agreement_header layout: the root ConstraintLayout
 * and a text label. The inflate overloads build the tree from R.layout.agreement_header, and the
 * bind overloads wrap an existing one. Both pass through the ViewDataBinding base, which creates
 * the concrete subclass and fills the fields through the protected constructor. Each overload
 * without a component argument uses DataBindingUtil's default component.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

@SuppressWarnings("ALL")
public abstract class AgreementHeaderBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final TextView textLabel;

  /**
   * layout is the root of the tree itself, not a child, so it and the base's root view are the
   * same object.
   */
  protected AgreementHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout layout, TextView textLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.layout = layout;
    this.textLabel = textLabel;
  }

  @NonNull
  public static AgreementHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument form with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static AgreementHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // attachToRoot true adds the tree to root. A null root inflates it without any parent's layout
    // parameters.
    return (AgreementHeaderBinding)ViewDataBinding.inflateInternal(inflater, R.layout.agreement_header, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static AgreementHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static AgreementHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // The result is detached, so the caller must add its root to a parent.
    return (AgreementHeaderBinding)ViewDataBinding.inflateInternal(inflater, R.layout.agreement_header, null, false, bindingComponent);
  }

  public static AgreementHeaderBinding bind(@NonNull View view) {
    // Wraps an existing view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static AgreementHeaderBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The view must be the root of an inflated agreement_header layout, because the cast assumes
    // that type.
    return (AgreementHeaderBinding)bind(bindingComponent, view, R.layout.agreement_header);
  }
}
