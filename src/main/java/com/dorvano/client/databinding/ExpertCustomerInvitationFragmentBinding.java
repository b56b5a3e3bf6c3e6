/*
 * Declares the customer invitation screen binding: seventeen public view references taken from
 * expert_customer_invitation_fragment, plus static factories that create an instance. Callers
 * either inflate the layout through one of the inflate overloads or attach to an already inflated
 * root through bind. Overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent() on to the deprecated overloads that take one. The
 * constructor only stores views that its subclass has already located and cast, so the argument
 * order is the contract between the two classes.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public abstract class ExpertCustomerInvitationFragmentBinding extends ViewDataBinding {
  @NonNull
  public final View bottomLine;

  /**
   * Parent of the title, phone fields, rows and buttons inside the scrolling root. It is a field
   * of its own so callers can reach the whole form at once.
   */
  @NonNull
  public final ConstraintLayout contentView;

  @NonNull
  public final Spinner expirationField;

  @NonNull
  public final TextView expirationLabel;

  @NonNull
  public final LinearLayout expirationRow;

  @NonNull
  public final Button linkButton;

  @NonNull
  public final EditText phoneNumberField;

  /**
   * Holds the phone number prefix, kept apart from phoneNumberField so each part can be read and
   * validated on its own.
   */
  @NonNull
  public final EditText phonePrefixField;

  @NonNull
  public final Spinner platformField;

  @NonNull
  public final TextView platformLabel;

  @NonNull
  public final LinearLayout platformRow;

  @NonNull
  public final Button smsButton;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final View topLine;

  @NonNull
  public final Spinner visibilityField;

  @NonNull
  public final TextView visibilityLabel;

  @NonNull
  public final LinearLayout visibilityRow;

  /**
   * _localFieldCount sizes the superclass table of observed objects.
   * ExpertCustomerInvitationFragmentBindingImpl passes 0 because this layout observes nothing.
   */
  protected ExpertCustomerInvitationFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View bottomLine, ConstraintLayout contentView, Spinner expirationField,
      TextView expirationLabel, LinearLayout expirationRow, Button linkButton,
      EditText phoneNumberField, EditText phonePrefixField, Spinner platformField,
      TextView platformLabel, LinearLayout platformRow, Button smsButton, TextView titleLabel,
      View topLine, Spinner visibilityField, TextView visibilityLabel,
      LinearLayout visibilityRow) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomLine = bottomLine;
    this.contentView = contentView;
    this.expirationField = expirationField;
    this.expirationLabel = expirationLabel;
    this.expirationRow = expirationRow;
    this.linkButton = linkButton;
    this.phoneNumberField = phoneNumberField;
    this.phonePrefixField = phonePrefixField;
    this.platformField = platformField;
    this.platformLabel = platformLabel;
    this.platformRow = platformRow;
    this.smsButton = smsButton;
    this.titleLabel = titleLabel;
    this.topLine = topLine;
    this.visibilityField = visibilityField;
    this.visibilityLabel = visibilityLabel;
    this.visibilityRow = visibilityRow;
  }

  @NonNull
  public static ExpertCustomerInvitationFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true, the inflated view is added to root. With false, root only supplies
    // layout parameters, and the caller must add the view itself.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ExpertCustomerInvitationFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.expert_customer_invitation_fragment and returns the
    // binding created for that layout, cast to this type.
    return ViewDataBinding.<ExpertCustomerInvitationFragmentBinding>inflateInternal(inflater, R.layout.expert_customer_invitation_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static ExpertCustomerInvitationFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the overload below, but with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ExpertCustomerInvitationFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the root view is created without parent
    // layout parameters and is not attached anywhere.
    return ViewDataBinding.<ExpertCustomerInvitationFragmentBinding>inflateInternal(inflater, R.layout.expert_customer_invitation_fragment, null, false, component);
  }

  public static ExpertCustomerInvitationFragmentBinding bind(@NonNull View view) {
    // For a view that is already inflated, for example one set as a fragment's content, instead of
    // inflating a new tree.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ExpertCustomerInvitationFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes that view is the root of an expert_customer_invitation_fragment layout.
    return (ExpertCustomerInvitationFragmentBinding)bind(component, view, R.layout.expert_customer_invitation_fragment);
  }
}
