/*
 * Exposes the views of the drawer_activity layout as typed final fields and provides static
 * factories that inflate or bind that layout. The fields include a DrawerLayout, a RecyclerView,
 * an ActivityIndicatorView from this app's layout package and an included ActionBarBinding. All
 * factories pass this layout's resource id to ViewDataBinding, which returns the subclass
 * registered for it. The constructor only stores the views that the subclass resolves.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.ActivityIndicatorView;

public abstract class DrawerActivityBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout actionBarAlert;

  @NonNull
  public final TextView actionBarAlertText;

  /**
   * Holds the nested binding of an included layout rather than a view, so the views of that layout
   * are reached through this object.
   */
  @NonNull
  public final ActionBarBinding actionBarContainer;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final RecyclerView drawerMenu;

  @NonNull
  public final ActivityIndicatorView overlay;

  @NonNull
  public final FrameLayout rootViewContainer;

  /**
   * Stores each reference unchanged. The int is the count of observed local fields, passed
   * straight to ViewDataBinding.
   */
  protected DrawerActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout actionBarAlert, TextView actionBarAlertText, ActionBarBinding actionBarContainer,
      DrawerLayout drawerLayout, RecyclerView drawerMenu, ActivityIndicatorView overlay,
      FrameLayout rootViewContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBarAlert = actionBarAlert;
    this.actionBarAlertText = actionBarAlertText;
    this.actionBarContainer = actionBarContainer;
    this.drawerLayout = drawerLayout;
    this.drawerMenu = drawerMenu;
    this.overlay = overlay;
    this.rootViewContainer = rootViewContainer;
  }

  @NonNull
  public static DrawerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with DataBindingUtil's default component, which is null unless the app set one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrawerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DrawerActivityBinding>inflateInternal(inflater, R.layout.drawer_activity, root, attachToRoot, component);
  }

  @NonNull
  public static DrawerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attachToRoot false, so the caller must attach the returned root
    // view itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrawerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<DrawerActivityBinding>inflateInternal(inflater, R.layout.drawer_activity, null, false, component);
  }

  public static DrawerActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DrawerActivityBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated drawer_activity layout for the cast to this type to
    // hold.
    return (DrawerActivityBinding)bind(component, view, R.layout.drawer_activity);
  }
}
