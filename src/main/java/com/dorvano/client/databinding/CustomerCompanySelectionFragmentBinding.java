/*
 * Exposes the views of the customer_company_selection_fragment layout as typed final fields, among
 * them an EditText, a RecyclerView, text views, an ImageView and several containers. It also
 * provides inflate and bind factories. Each factory passes this layout's resource id to
 * ViewDataBinding, which returns the registered subclass. That subclass resolves the views and
 * calls the protected constructor, the only place the fields are assigned.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;

public abstract class CustomerCompanySelectionFragmentBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backgroundLogo;

  @NonNull
  public final LinearLayout boxSearch;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final LinearLayout footerView;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final RelativeLayout helpView;

  @NonNull
  public final TextView invite;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ConstraintLayout paddedContent;

  @NonNull
  public final EditText searchCompany;

  /**
   * Only stores the given references. The subclass passes 0 as localFieldCount because nothing in
   * this layout is observed.
   */
  protected CustomerCompanySelectionFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView backgroundLogo, LinearLayout boxSearch,
      RelativeLayout content, TextView footerText, LinearLayout footerView, TextView helpText,
      RelativeLayout helpView, TextView invite, RecyclerView list, ConstraintLayout paddedContent,
      EditText searchCompany) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backgroundLogo = backgroundLogo;
    this.boxSearch = boxSearch;
    this.content = content;
    this.footerText = footerText;
    this.footerView = footerView;
    this.helpText = helpText;
    this.helpView = helpView;
    this.invite = invite;
    this.list = list;
    this.paddedContent = paddedContent;
    this.searchCompany = searchCompany;
  }

  @NonNull
  public static CustomerCompanySelectionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, which is null unless the app installed one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CustomerCompanySelectionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root. Either way, getRoot on the
    // returned binding gives the layout's root view.
    return ViewDataBinding.<CustomerCompanySelectionFragmentBinding>inflateInternal(inflater, R.layout.customer_company_selection_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static CustomerCompanySelectionFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root comes back unattached and its layout_ attributes are
    // not applied against a container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CustomerCompanySelectionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CustomerCompanySelectionFragmentBinding>inflateInternal(inflater, R.layout.customer_company_selection_fragment, null, false, component);
  }

  public static CustomerCompanySelectionFragmentBinding bind(@NonNull View view) {
    // Delegates with the default component; the view passed in must be the root of an inflated
    // copy of this layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CustomerCompanySelectionFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only because the library maps this layout id to a subclass of this binding
    // type.
    return (CustomerCompanySelectionFragmentBinding)bind(component, view, R.layout.customer_company_selection_fragment);
  }
}
