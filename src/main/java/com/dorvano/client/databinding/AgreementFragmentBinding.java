/*
 * Gives typed access to seven views of the agreement_fragment layout: accept and refuse buttons,
 * two constraint containers, a footer, a RecyclerView list and a scroll-to-bottom image button.
 * The inflate overloads build the tree from R.layout.agreement_fragment, and the bind overloads
 * wrap an existing tree. Both go through the ViewDataBinding base, which creates the concrete
 * subclass and fills the fields via the protected constructor. Each overload without a component
 * argument uses DataBindingUtil's default component.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;

@SuppressWarnings("ALL")
public abstract class AgreementFragmentBinding extends ViewDataBinding {
  @NonNull
  public final Button acceptButton;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ConstraintLayout doneButtonsContainer;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final Button refuseButton;

  @NonNull
  public final ImageButton scrollToBottomButton;

  /**
   * Arguments come in field-name order. Each field is set once here and never reassigned, so a
   * binding always points at the views of the tree it was created for.
   */
  protected AgreementFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button acceptButton, ConstraintLayout container, ConstraintLayout doneButtonsContainer,
      LinearLayout footer, RecyclerView listView, Button refuseButton,
      ImageButton scrollToBottomButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.acceptButton = acceptButton;
    this.container = container;
    this.doneButtonsContainer = doneButtonsContainer;
    this.footer = footer;
    this.listView = listView;
    this.refuseButton = refuseButton;
    this.scrollToBottomButton = scrollToBottomButton;
  }

  @NonNull
  public static AgreementFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static AgreementFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // With attachToRoot true the inflated tree is added to root. A null root inflates it without
    // any parent's layout parameters.
    return (AgreementFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.agreement_fragment, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static AgreementFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless form, routed through the default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static AgreementFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Passes null and false, so the returned root is detached and the caller must add it to a
    // parent.
    return (AgreementFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.agreement_fragment, null, false, bindingComponent);
  }

  public static AgreementFragmentBinding bind(@NonNull View view) {
    // Binds an existing view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static AgreementFragmentBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The view must be the root of an inflated agreement_fragment layout, because the result is
    // cast straight to this type.
    return (AgreementFragmentBinding)bind(bindingComponent, view, R.layout.agreement_fragment);
  }
}
