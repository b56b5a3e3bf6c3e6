/*
 * Declares the home screen binding: fourteen view references from expert_home_fragment, one
 * bindable listener, and static factories that inflate that layout or attach to an existing view.
 * Callers create an instance through inflate or bind, then supply a listener through setListener.
 * The subclass implements setListener, while the base class only keeps and returns mListener.
 * Overloads without a component argument pass DataBindingUtil.getDefaultComponent() to the
 * deprecated overloads that take one.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.expert.ExpertHomeFragmentBindingListener;

public abstract class ExpertHomeFragmentBinding extends ViewDataBinding {
  @NonNull
  public final TextView bottomCustomerCodeLabel;

  @NonNull
  public final TextView bottomCustomerCodeShare;

  @NonNull
  public final LinearLayout bottomCustomerContainer;

  @NonNull
  public final Guideline guideline;

  /**
   * List that fills the space between the two customer code containers. The adapter is set by the
   * caller, not by this binding.
   */
  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final View middleLine;

  @NonNull
  public final LinearLayout newAssistanceContainer;

  @NonNull
  public final ImageView newAssistanceImageview;

  @NonNull
  public final TextView newAssistanceInsertLabel;

  @NonNull
  public final TextView newAssistanceStartLabel;

  @NonNull
  public final TextView topCustomerCodeLabel;

  @NonNull
  public final TextView topCustomerCodeShare;

  @NonNull
  public final LinearLayout topCustomerContainer;

  @NonNull
  public final View topLine;

  /**
   * Protected so the subclass setter can store it. It is read at click time and not copied into
   * any view, so getListener returns whatever setListener last stored, or null before the first
   * call.
   */
  @Bindable
  protected ExpertHomeFragmentBindingListener mListener;

  /**
   * The views arrive already cast from the mapped bindings array and are only stored here. The
   * subclass must pass them in exactly this parameter order.
   */
  protected ExpertHomeFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView bottomCustomerCodeLabel, TextView bottomCustomerCodeShare,
      LinearLayout bottomCustomerContainer, Guideline guideline, RecyclerView listView,
      View middleLine, LinearLayout newAssistanceContainer, ImageView newAssistanceImageview,
      TextView newAssistanceInsertLabel, TextView newAssistanceStartLabel,
      TextView topCustomerCodeLabel, TextView topCustomerCodeShare,
      LinearLayout topCustomerContainer, View topLine) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomCustomerCodeLabel = bottomCustomerCodeLabel;
    this.bottomCustomerCodeShare = bottomCustomerCodeShare;
    this.bottomCustomerContainer = bottomCustomerContainer;
    this.guideline = guideline;
    this.listView = listView;
    this.middleLine = middleLine;
    this.newAssistanceContainer = newAssistanceContainer;
    this.newAssistanceImageview = newAssistanceImageview;
    this.newAssistanceInsertLabel = newAssistanceInsertLabel;
    this.newAssistanceStartLabel = newAssistanceStartLabel;
    this.topCustomerCodeLabel = topCustomerCodeLabel;
    this.topCustomerCodeShare = topCustomerCodeShare;
    this.topCustomerContainer = topCustomerContainer;
    this.topLine = topLine;
  }

  /**
   * Implemented by the subclass, which also marks the binding dirty and notifies observers of the
   * listener property.
   */
  public abstract void setListener(@Nullable ExpertHomeFragmentBindingListener listener);

  @Nullable
  public ExpertHomeFragmentBindingListener getListener() {
    return mListener;
  }

  @NonNull
  public static ExpertHomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true, the inflated view is added to root. With false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ExpertHomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.expert_home_fragment and returns the binding made for it,
    // cast to this type.
    return ViewDataBinding.<ExpertHomeFragmentBinding>inflateInternal(inflater, R.layout.expert_home_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static ExpertHomeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ExpertHomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the root gets no parent layout parameters
    // and stays detached.
    return ViewDataBinding.<ExpertHomeFragmentBinding>inflateInternal(inflater, R.layout.expert_home_fragment, null, false, component);
  }

  public static ExpertHomeFragmentBinding bind(@NonNull View view) {
    // Use this for a view tree that is already inflated instead of creating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ExpertHomeFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes that view is the root of an expert_home_fragment layout.
    return (ExpertHomeFragmentBinding)bind(component, view, R.layout.expert_home_fragment);
  }
}
