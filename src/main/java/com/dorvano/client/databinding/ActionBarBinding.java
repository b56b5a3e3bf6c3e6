/*
 * Gives typed access to the five views of the action_bar layout that carry an id: a toolbar, a
 * left and a right button, a logo image and a text label. The static inflate overloads build the
 * view tree from R.layout.action_bar, and the bind overloads wrap a tree that already exists. Both
 * kinds pass the work to the ViewDataBinding base, which creates the concrete binding and fills
 * these final fields through the protected constructor. Each overload without a component argument
 * forwards to its counterpart with DataBindingUtil's default component.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

/**
 * Holds the views of the action bar layout that have an id
 * (here actionBar, actionBarButtonLeft, ..).
 */
@SuppressWarnings("ALL")
public abstract class ActionBarBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar actionBar;

  @NonNull
  public final Button actionBarButtonLeft;

  @NonNull
  public final Button actionBarButtonRight;

  @NonNull
  public final ImageView actionbarLogo;

  @NonNull
  public final TextView actionbarText;

  /**
   * Receives views the subclass has already located and cast. _localFieldCount goes straight to
   * the base and tells it how many observable fields to track.
   */
  protected ActionBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Toolbar actionBar, Button actionBarButtonLeft, Button actionBarButtonRight,
      ImageView actionbarLogo, TextView actionbarText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBar = actionBar;
    this.actionBarButtonLeft = actionBarButtonLeft;
    this.actionBarButtonRight = actionBarButtonRight;
    this.actionbarLogo = actionbarLogo;
    this.actionbarText = actionbarText;
  }

  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument form but with the default binding component, so callers need not
    // pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is true the new tree is added to root. A null root means no parent is used
    // to size or place the inflated view.
    return (ActionBarBinding)ViewDataBinding.inflateInternal(inflater, R.layout.action_bar, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a hierarchy itself.
    return (ActionBarBinding)ViewDataBinding.inflateInternal(inflater, R.layout.action_bar, null, false, bindingComponent);
  }

  public static ActionBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ActionBarBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The view must be the root of an inflated action_bar layout, because the result is cast
    // straight to this type.
    return (ActionBarBinding)bind(bindingComponent, view, R.layout.action_bar);
  }
}
