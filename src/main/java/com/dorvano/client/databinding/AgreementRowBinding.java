/*
 * Gives typed access to the three views of the agreement_row layout: a checkbox, the root
 * ConstraintLayout and a text label. The inflate overloads build the tree from
 * R.layout.agreement_row, and the bind overloads wrap an existing one. Both go through the
 * ViewDataBinding base, which creates the concrete subclass and fills the fields via the protected
 * constructor. Each overload without a component argument uses DataBindingUtil's default
 * component.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

@SuppressWarnings("ALL")
public abstract class AgreementRowBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final TextView textLabel;

  /**
   * layout is the root of the tree; checkbox and textLabel are its id-mapped children.
   */
  protected AgreementRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox checkbox, ConstraintLayout layout, TextView textLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkbox = checkbox;
    this.layout = layout;
    this.textLabel = textLabel;
  }

  @NonNull
  public static AgreementRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static AgreementRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // With attachToRoot false and a non-null root, root only supplies layout parameters and the
    // caller adds the row itself.
    return (AgreementRowBinding)ViewDataBinding.inflateInternal(inflater, R.layout.agreement_row, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static AgreementRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation through the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static AgreementRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // The returned root has no parent, so the caller must attach it.
    return (AgreementRowBinding)ViewDataBinding.inflateInternal(inflater, R.layout.agreement_row, null, false, bindingComponent);
  }

  public static AgreementRowBinding bind(@NonNull View view) {
    // Binds an existing row view with the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static AgreementRowBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The view must be the root of an inflated agreement_row layout, because the cast assumes that
    // type.
    return (AgreementRowBinding)bind(bindingComponent, view, R.layout.agreement_row);
  }
}
