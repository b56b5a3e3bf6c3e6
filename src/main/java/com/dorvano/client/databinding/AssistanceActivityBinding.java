/*
 * Gives typed access to the nine id-bearing views of the assistance_activity layout. These are
 * three FrameLayout containers, the BoardView, the PercentFrameLayout wrapper, two
 * ConstraintLayout indicator groups, the root ConstraintLayout and the ZoomableLayout. The inflate
 * overloads build the tree from R.layout.assistance_activity, and the bind overloads wrap an
 * existing tree. Both pass through the ViewDataBinding base, which creates the concrete subclass
 * and fills these final fields through the protected constructor. Each overload without a
 * component argument forwards to its counterpart with DataBindingUtil's default component.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.views.BoardView;
import com.dorvano.client.dependencies.webrtc.views.PercentFrameLayout;
import com.dorvano.client.dependencies.webrtc.views.ZoomableLayout;

@SuppressWarnings("ALL")
public abstract class AssistanceActivityBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout barcodeScannerFragmentContainer;

  @NonNull
  public final BoardView boardView;

  @NonNull
  public final FrameLayout dockedPreviewContainer;

  @NonNull
  public final PercentFrameLayout dockedPreviewWrapper;

  @NonNull
  public final FrameLayout hudFragmentContainer;

  @NonNull
  public final ConstraintLayout takePictureIndicators;

  @NonNull
  public final ConstraintLayout videoCapturingIndicators;

  /**
   * Root of the layout; the subclass fills it from slot 0 of the mapped views.
   */
  @NonNull
  public final ConstraintLayout view;

  @NonNull
  public final ZoomableLayout zoomableViewContainer;

  /**
   * Arguments arrive in field-name order, and each field is assigned once. A caller must pass
   * views of exactly these types from the same tree.
   */
  protected AssistanceActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout barcodeScannerFragmentContainer, BoardView boardView,
      FrameLayout dockedPreviewContainer, PercentFrameLayout dockedPreviewWrapper,
      FrameLayout hudFragmentContainer, ConstraintLayout takePictureIndicators,
      ConstraintLayout videoCapturingIndicators, ConstraintLayout view,
      ZoomableLayout zoomableViewContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.barcodeScannerFragmentContainer = barcodeScannerFragmentContainer;
    this.boardView = boardView;
    this.dockedPreviewContainer = dockedPreviewContainer;
    this.dockedPreviewWrapper = dockedPreviewWrapper;
    this.hudFragmentContainer = hudFragmentContainer;
    this.takePictureIndicators = takePictureIndicators;
    this.videoCapturingIndicators = videoCapturingIndicators;
    this.view = view;
    this.zoomableViewContainer = zoomableViewContainer;
  }

  @NonNull
  public static AssistanceActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument form with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static AssistanceActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // A true attachToRoot adds the tree to root. A null root inflates it without any parent's
    // layout parameters.
    return (AssistanceActivityBinding)ViewDataBinding.inflateInternal(inflater, R.layout.assistance_activity, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static AssistanceActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static AssistanceActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Passes null and false, so the returned tree is detached and the caller must place it.
    return (AssistanceActivityBinding)ViewDataBinding.inflateInternal(inflater, R.layout.assistance_activity, null, false, bindingComponent);
  }

  public static AssistanceActivityBinding bind(@NonNull View view) {
    // Binds an already inflated view with the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static AssistanceActivityBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The view must be the root of an inflated assistance_activity layout, because the cast
    // assumes that type.
    return (AssistanceActivityBinding)bind(bindingComponent, view, R.layout.assistance_activity);
  }
}
