/*
 * Declares the binding for expert_home_history_fragment. It holds a nested
 * ExpertNumpadHeaderBinding, a RecyclerView of recent session codes, and four bindable values: a
 * keypad listener and three strings. Each value has an abstract setter for a subclass to implement
 * and a getter that returns the stored field, which is null until set. Static inflate and bind
 * factories create instances and pass DataBindingUtil.getDefaultComponent() when no component is
 * given.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.OnActyNumericKeypadListener;

public abstract class ExpertHomeHistoryFragmentBinding extends ViewDataBinding {
  /**
   * The bindable fields are protected so the subclass setters can store into them. The getters
   * below read them directly and copy nothing.
   */
  @Bindable
  protected OnActyNumericKeypadListener mListener;

  @Bindable
  protected String mValueViewSessionCode;

  @Bindable
  protected String mValueSessionCode;

  @Bindable
  protected String mStringTypeSessionCode;

  /**
   * Binding of an included layout, so its views are reached through this object rather than as
   * fields of their own.
   */
  @NonNull
  public final ExpertNumpadHeaderBinding headerStartNewAssistance;

  @NonNull
  public final RecyclerView listRecentSessionCodes;

  protected ExpertHomeHistoryFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ExpertNumpadHeaderBinding headerStartNewAssistance,
      RecyclerView listRecentSessionCodes) {
    // _localFieldCount sizes the superclass table of observed objects, which the subclass
    // registers by index.
    super(_bindingComponent, _root, _localFieldCount);
    this.headerStartNewAssistance = headerStartNewAssistance;
    this.listRecentSessionCodes = listRecentSessionCodes;
  }

  public abstract void setListener(@Nullable OnActyNumericKeypadListener listener);

  @Nullable
  public OnActyNumericKeypadListener getListener() {
    return mListener;
  }

  public abstract void setValueViewSessionCode(@Nullable String valueViewSessionCode);

  @Nullable
  public String getValueViewSessionCode() {
    return mValueViewSessionCode;
  }

  public abstract void setValueSessionCode(@Nullable String valueSessionCode);

  @Nullable
  public String getValueSessionCode() {
    return mValueSessionCode;
  }

  public abstract void setStringTypeSessionCode(@Nullable String stringTypeSessionCode);

  @Nullable
  public String getStringTypeSessionCode() {
    return mStringTypeSessionCode;
  }

  @NonNull
  public static ExpertHomeHistoryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ExpertHomeHistoryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the inflated tree is added to root. With false, root only supplies
    // layout parameters.
    return ViewDataBinding.<ExpertHomeHistoryFragmentBinding>inflateInternal(inflater, R.layout.expert_home_history_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static ExpertHomeHistoryFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ExpertHomeHistoryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the root is created detached and without
    // parent layout parameters.
    return ViewDataBinding.<ExpertHomeHistoryFragmentBinding>inflateInternal(inflater, R.layout.expert_home_history_fragment, null, false, component);
  }

  public static ExpertHomeHistoryFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ExpertHomeHistoryFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes that view is the root of an expert_home_history_fragment layout.
    return (ExpertHomeHistoryFragmentBinding)bind(component, view, R.layout.expert_home_history_fragment);
  }
}
