/*
 * Hosts one child view inside a container frame and lets the user pinch-zoom and drag it by
 * applying scale and translation to that container. Gesture callbacks write raw "temporary" scale
 * and offset values. The update methods clamp those into the committed scale and offset, and the
 * synchronize methods push the committed values onto the container and recompute the content
 * rectangle. Observers are told whenever that rectangle changes. Limits are recomputed on each
 * layout pass: the minimum scale fits the content inside this layout, and the offset limits allow
 * panning only across the part of the scaled content that overflows. Gestures are ignored while
 * the layout is inactive.
 */
package com.dorvano.client.dependencies.webrtc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dorvano.client.R;
import com.dorvano.utilities.GestureRecognizer;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.layout.Views;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

public class ZoomableLayout extends RelativeLayout implements GestureRecognizer.Delegate {
	
	/*
	 * Public - Classes
	 */
	public interface Observer {

		/**
		 * Called only when the rectangle really changes, since equal values are filtered out
		 * before notifying; receives both the new and the previous rectangle.
		 */
		public void onContentRectValueChanged(ZoomableLayout zoomableLayout, Geometry.Rect newValue, Geometry.Rect oldValue);
		
	}
	
	/*
	 * Protected - Constants
	 */
	protected static final float INITIAL_MAX_SCALE_FACTOR = 5.0f;
	/**
	 * Used only until the first layout pass, which replaces the minimum with a fit-to-layout
	 * value.
	 */
	protected static final float INITIAL_MIN_SCALE_FACTOR = 1.0f;
	protected static final float INITIAL_SCALE_FACTOR = 1.0f;
	
	/*
	 * Private - Properties
	 */
	private FrameLayout _containerView;
	/**
	 * Rectangle of the scaled and translated container in this layout's coordinates; RECT_ZERO
	 * whenever there is no container or no zoomed view.
	 */
	private Geometry.Rect _contentRect;
	private View _contentView;
	private GestureRecognizer _gestureRecognizer;
	private View _gestureView;
	private float _maxOffsetX;
	private float _maxOffsetY;
	private float _maxScaleFactor;
	private float _minOffsetX;
	private float _minOffsetY;
	private float _minScaleFactor;
	private ObserversController<Observer> _observersController;
	private float _offsetX;
	private float _offsetY;
	private float _scaleFactor;
	/**
	 * Temporary values hold the unclamped gesture accumulation, so they can overshoot the limits;
	 * the committed offset and scale are always the clamped copies.
	 */
	private float _temporaryOffsetX;
	private float _temporaryOffsetY;
	private float _temporaryScaleFactor;
	private View _zoomedView;
	/**
	 * Checked by every non-empty gesture callback; when false, gestures leave scale and offset
	 * untouched.
	 */
	private boolean isActive = true;
	private boolean _activte = true;
	
	/*
	 * Protected - Properties
	 */
	protected ObserversController<Observer> getObserversController() { return _observersController; }
	
	/*
	 * Private - Properties
	 */
	private FrameLayout getContainerView() { return _containerView; }
	
	public Geometry.Rect getContentRect() { return _contentRect; }
	private void setContentRect(Geometry.Rect value) {
		// Skipping equal values keeps observers from being notified on every layout or gesture
		// step that does not move the content.
		if (Utilities.areObjectsEqual(_contentRect, value)) {
			
			return;
			
		}
		
		Geometry.Rect oldContentRect = _contentRect;
		
		_contentRect = value;
		
		notifyObserversContentRectValueChanged(_contentRect, oldContentRect);
		
	}
	
	private View getContentView() { return _contentView; }
	
	private GestureRecognizer getGestureRecognizer() { return _gestureRecognizer; }
	
	private View getGestureView() { return _gestureView; }
	
	private float getMaxOffsetX() { return _maxOffsetX; }
	private void setMaxOffsetX(float value) { setMaxOffsetX(value, true); }
	/**
	 * Every limit and temporary setter takes a flag; passing false lets a caller change several
	 * fields and then run a single clamp, instead of clamping against half-updated limits.
	 */
	private void setMaxOffsetX(float value, boolean updateOffset) {
		if (Float.compare(_maxOffsetX, value) == 0) {
			
			return;
			
		}
		
		_maxOffsetX = value;
		
		if (updateOffset) {
			updateOffset();
		}
		
	}
	
	private float getMaxOffsetY() { return _maxOffsetY; }
	private void setMaxOffsetY(float value) { setMaxOffsetY(value, true); }
	private void setMaxOffsetY(float value, boolean updateOffset) {
		if (Float.compare(_maxOffsetY, value) == 0) {
			
			return;
			
		}
		
		_maxOffsetY = value;
		
		if (updateOffset) {
			updateOffset();
		}
		
	}
	
	private float getMaxScaleFactor() { return _maxScaleFactor; }
	private void setMaxScaleFactor(float value) { setMaxScaleFactor(value, true); }
	private void setMaxScaleFactor(float value, boolean updateScaleFactor) {
		if (Float.compare(_maxScaleFactor, value) == 0) {
			
			return;
			
		}
		
		_maxScaleFactor = value;
		
		if (updateScaleFactor) {
			updateScaleFactor();
		}
		
	}
	
	private float getMinOffsetX() { return _minOffsetX; }
	private void setMinOffsetX(float value) { setMinOffsetX(value, true); }
	private void setMinOffsetX(float value, boolean updateOffset) {
		if (Float.compare(_minOffsetX, value) == 0) {
			
			return;
			
		}
		
		_minOffsetX = value;
		
		if (updateOffset) {
			updateOffset();
		}
		
	}
	
	private float getMinOffsetY() { return _minOffsetY; }
	private void setMinOffsetY(float value) { setMinOffsetY(value, true); }
	private void setMinOffsetY(float value, boolean updateOffset) {
		if (Float.compare(_minOffsetY, value) == 0) {
			
			return;
			
		}
		
		_minOffsetY = value;
		
		if (updateOffset) {
			updateOffset();
		}
		
	}
	
	private float getMinScaleFactor() { return _minScaleFactor; }
	private void setMinScaleFactor(float value) { setMinScaleFactor(value, true); }
	private void setMinScaleFactor(float value, boolean updateScaleFactor) {
		if (Float.compare(_minScaleFactor, value) == 0) {
			
			return;
			
		}
		
		_minScaleFactor = value;
		
		if (updateScaleFactor) {
			updateScaleFactor();
		}
		
	}
	
	private float getOffsetX() { return _offsetX; }
	private void setOffsetX(float value) { setOffsetX(value, true); }
	/**
	 * The synchronize flag controls whether the new offset is applied to the container at once;
	 * update methods pass false and synchronize once after setting both axes.
	 */
	private void setOffsetX(float value, boolean synchronize) {
		if (Float.compare(_offsetX, value) == 0) {
			
			return;
			
		}
		
		_offsetX = value;
		
		if (synchronize) {
			synchronizeOffset();
		}
		
	}
	
	private float getOffsetY() { return _offsetY; }
	private void setOffsetY(float value) { setOffsetY(value, true); }
	private void setOffsetY(float value, boolean synchronize) {
		if (Float.compare(_offsetY, value) == 0) {
			
			return;
			
		}
		
		_offsetY = value;
		
		if (synchronize) {
			synchronizeOffset();
		}
		
	}
	
	public float getScaleFactor() { return _scaleFactor; }
	private void setScaleFactor(float value) { setScaleFactor(value, true); }
	private void setScaleFactor(float value, boolean synchronize) {
		if (Float.compare(_scaleFactor, value) == 0) {
			
			return;
			
		}
		
		_scaleFactor = value;
		
		if (synchronize) {
			synchronizeScaleFactor();
		}
		
	}
	
	private float getTemporaryOffsetX() { return _temporaryOffsetX; }
	private void setTemporaryOffsetX(float value) { setTemporaryOffsetX(value, true); }
	private void setTemporaryOffsetX(float value, boolean updateOffset) {
		if (Float.compare(_temporaryOffsetX, value) == 0) {
			
			return;
			
		}
		
		_temporaryOffsetX = value;
		
		if (updateOffset) {
			updateOffset();
		}
		
	}
	
	private float getTemporaryOffsetY() { return _temporaryOffsetY; }
	private void setTemporaryOffsetY(float value) { setTemporaryOffsetY(value, true); }
	private void setTemporaryOffsetY(float value, boolean updateOffset) {
		if (Float.compare(_temporaryOffsetY, value) == 0) {
			
			return;
			
		}
		
		_temporaryOffsetY = value;
		
		if (updateOffset) {
			updateOffset();
		}
		
	}
	
	private float getTemporaryScaleFactor() { return _temporaryScaleFactor; }
	private void setTemporaryScaleFactor(float value) { setTemporaryScaleFactor(value, true); }
	private void setTemporaryScaleFactor(float value, boolean updateScaleFactor) {
		if (Float.compare(_temporaryScaleFactor, value) == 0) {
			
			return;
			
		}
		
		_temporaryScaleFactor = value;
		
		if (updateScaleFactor) {
			updateScaleFactor();
		}
		
	}
	
	public View getZoomedView() { return _zoomedView; }
	/**
	 * Assigning the same reference does nothing; otherwise the container is rebuilt, and limits
	 * follow on the next onLayout.
	 */
	public void setZoomedView(View value) {
		if (_zoomedView == value) {
			
			return;
			
		}
		
		_zoomedView = value;
		
		installZoomedView();
		
	}
	
	/*
	 * Private - Methods
	 */
	private static void initialize(Context context, ZoomableLayout zoomableLayout) {
		// With a non-null root, inflate attaches the layout to this view and returns that root, so
		// rootView is this layout itself.
		View rootView = View.inflate(context, R.layout.zoomable_layout, zoomableLayout);
		GestureRecognizer gestureRecognizer = new GestureRecognizer(context);
		
		gestureRecognizer.setDelegate(zoomableLayout);
		
		FrameLayout containerView = rootView.findViewById(R.id.container_view);
		View gestureView = rootView.findViewById(R.id.gesture_view);
		
		zoomableLayout._containerView = containerView;
		// Fields are assigned directly rather than through setters, so no clamping, synchronizing
		// or observer notification runs before every field exists; offsets keep their default of
		// zero.
		zoomableLayout._contentRect = Geometry.RECT_ZERO;
		zoomableLayout._contentView = rootView;
		zoomableLayout._gestureRecognizer = gestureRecognizer;
		zoomableLayout._gestureView = gestureView;
		zoomableLayout._maxScaleFactor = INITIAL_MAX_SCALE_FACTOR;
		zoomableLayout._minScaleFactor = INITIAL_MIN_SCALE_FACTOR;
		zoomableLayout._observersController = new ObserversController<Observer>();
		zoomableLayout._scaleFactor = INITIAL_SCALE_FACTOR;
		zoomableLayout._temporaryScaleFactor = INITIAL_SCALE_FACTOR;
		
		// Without a gesture view no touch events reach the recognizer, so the content can only be
		// moved by the reset methods.
		if (gestureView != null) {
			
			gestureView.setOnTouchListener(gestureRecognizer);
			
		}
		
		// Applies offset 0 and scale 1 to the container; the content rect stays RECT_ZERO because
		// no zoomed view is installed yet, so observers are not notified.
		zoomableLayout.synchronizeOffset();
		zoomableLayout.synchronizeScaleFactor();
		
	}
	
	private void notifyObserversContentRectValueChanged(final Geometry.Rect newValue, final Geometry.Rect oldValue) {
		getObserversController().notifyObservers(
			(observer) -> {
				
				observer.onContentRectValueChanged(ZoomableLayout.this, newValue, oldValue);
				
			});
		
	}
	
	/*
	 * Public - Methods
	 */
	public ZoomableLayout(Context context) {
		super(context);
		
		initialize(context, this);
		
	}
	
	public ZoomableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(context, this);
		
	}
	
	public ZoomableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize(context, this);
		
	}
	
	public ZoomableLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		initialize(context, this);
		
	}
	
	public void addObserver(Observer observer) {
		getObserversController().addObserver(observer);
		
	}
	
	public void removeObserver(Observer observer) {
		getObserversController().removeObserver(observer);
		
	}
	
	/*
	 * Private - Methods
	 */
	private void installZoomedView() {
		FrameLayout containerView = getContainerView();
		
		if (containerView == null) {
			
			return;
			
		}
		
		// The container holds at most one child: the previous zoomed view is always removed, and a
		// null value leaves it empty.
		containerView.removeAllViews();
		
		View zoomedView = getZoomedView();
		
		if (zoomedView == null) {
			
			return;
			
		}
		
		// Detaching first is needed because addView throws when the child still has another
		// parent.
		Views.removeViewFromParent(zoomedView);
		
		containerView.addView(zoomedView);
		
	}
	
	/*
	 * Protected - Methods
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Sizes of this layout and the container are only valid after layout, so scale and offset
		// limits are derived here.
		updateScaleFactorLimits();
		
	}
	
	/*
	 * Public - Methods
	 */
	public void resetOffset() {
		// Offsets are zeroed without clamping; zero always lies inside the symmetric limits,
		// because the maximum is never negative.
		setOffsetX(0.0f, false);
		setOffsetY(0.0f, false);
		setTemporaryOffsetX(0.0f, false);
		setTemporaryOffsetY(0.0f, false);
		
		synchronizeOffset();
		
	}
	
	public void resetScaleFactor() {
		// Limits return to their initial values until the next onLayout recomputes them, and the
		// scale is set to 1 and applied at once; offsets are left as they are.
		setMaxScaleFactor(INITIAL_MAX_SCALE_FACTOR, false);
		setMinScaleFactor(INITIAL_MIN_SCALE_FACTOR, false);
		setScaleFactor(INITIAL_MIN_SCALE_FACTOR);
		setTemporaryScaleFactor(INITIAL_SCALE_FACTOR, false);
		
	}
	
	/**
	 * Only gates later gestures; the current scale and offset stay as they are.
	 */
	public void setActive(boolean activte) {
		isActive = activte;
		
	}
	
	public boolean isActive() {
		return isActive;
		
	}
	
	/*
	 * Private - Methods
	 */
	private void synchronizeOffset() {
		FrameLayout containerView = getContainerView();
		
		if (containerView == null) {
			
			return;
			
		}
		
		// Translation is added on top of the container's laid-out position, so an offset of zero
		// leaves the content where layout placed it.
		containerView.setTranslationX(getOffsetX());
		containerView.setTranslationY(getOffsetY());
		
		updateContentRect();
		
	}
	
	private void synchronizeScaleFactor() {
		FrameLayout containerView = getContainerView();
		
		if (containerView == null) {
			
			return;
			
		}
		
		float scaleFactor = getScaleFactor();
		
		containerView.setScaleX(scaleFactor);
		containerView.setScaleY(scaleFactor);
		
		updateContentRect();
		
	}
	
	private void updateContentRect() {
		FrameLayout containerView = getContainerView();
		
		if ((containerView == null) || (getZoomedView() == null)) {
			setContentRect(Geometry.RECT_ZERO);
			
			return;
			
		}
		
		float width = getWidth();
		float height = getHeight();
		float scaleFactor = getScaleFactor();
		
		// Scaling uses the view's default pivot at its centre, so the scaled box stays centred
		// before the offset. Example: layout 1000x500, container 1000x500, scale 2, offset (100,
		// 0) gives size 2000x1000 and origin (-400, -250).
		float contentWidth = (containerView.getWidth() * scaleFactor);
		float contentHeight = (containerView.getHeight() * scaleFactor);
		
		float contentX = (((width - contentWidth) / 2.0f) + getOffsetX());
		float contentY = (((height - contentHeight) / 2.0f) + getOffsetY());
		
		setContentRect(new Geometry.Rect(new Geometry.Point(contentX, contentY), new Geometry.Size(contentWidth, contentHeight)));
		
	}
	
	private void updateOffset() {
		// Clamps each temporary axis into [min, max]; e.g. limits ±500 and temporary 700 give 500,
		// while the temporary value keeps 700 until the scroll ends.
		setOffsetX(Math.max(getMinOffsetX(), Math.min(getMaxOffsetX(), getTemporaryOffsetX())), false);
		setOffsetY(Math.max(getMinOffsetY(), Math.min(getMaxOffsetY(), getTemporaryOffsetY())), false);
		
		synchronizeOffset();
		
	}
	
	/**
	 * Allows panning by half the overflow on each side. Example: width 1000 and scaled width 2000
	 * give limits ±500; content no larger than the layout gets 0, which pins it centred.
	 */
	private void updateOffsetLimits() {
		float maxOffsetX;
		float maxOffsetY;
		FrameLayout containerView = getContainerView();
		
		if ((containerView == null) || (getZoomedView() == null)) {
			maxOffsetX = 0.0f;
			maxOffsetY = 0.0f;
			
		} else {
			float width = getWidth();
			float height = getHeight();
			float scaleFactor = getScaleFactor();
			
			float contentWidth = (containerView.getWidth() * scaleFactor);
			float contentHeight = (containerView.getHeight() * scaleFactor);
			
			if (Float.compare(width, contentWidth) < 0) {
				
				maxOffsetX = ((contentWidth - width) / 2.0f);
				
			} else {
				
				maxOffsetX = 0.0f;
				
			}
			
			if (Float.compare(height, contentHeight) < 0) {
				
				maxOffsetY = ((contentHeight - height) / 2.0f);
				
			} else {
				
				maxOffsetY = 0.0f;
				
			}
			
		}
		
		// Both limits on each axis are set without clamping, then updateOffset clamps once against
		// the complete new range.
		setMaxOffsetX(maxOffsetX, false);
		setMinOffsetX(-maxOffsetX, false);
		
		setMaxOffsetY(maxOffsetY, false);
		setMinOffsetY(-maxOffsetY, false);
		
		updateOffset();
		
	}
	
	private void updateScaleFactor() {
		// Clamps the temporary factor and applies it through the synchronizing setter; offset
		// limits are not touched here, so during a pinch they keep the values from the last scale
		// end or layout.
		setScaleFactor(Math.max(getMinScaleFactor(), Math.min(getMaxScaleFactor(), getTemporaryScaleFactor())));
		
	}
	
	private void updateScaleFactorLimits() {
		float minScaleFactor;
		FrameLayout containerView = getContainerView();
		
		if ((containerView == null) || (getZoomedView() == null)) {
			// Without content both limits become 1. Each setter re-clamps, so the scale ends at
			// exactly 1 whatever the previous minimum was, and the offset limits collapse to zero.
			setMaxScaleFactor(INITIAL_MIN_SCALE_FACTOR);
			setMinScaleFactor(INITIAL_MIN_SCALE_FACTOR);
			
			updateOffsetLimits();
			
			return;
			
		}
		
		float contentWidth = containerView.getWidth();
		float contentHeight = containerView.getHeight();
		float width = getWidth();
		float height = getHeight();
		
		// Fits the container's aspect ratio inside the layout. Example: container 640x480, layout
		// 1080x1920: 1080 / 1.333 = 810 fits the height, so the fitted width is 1080 and the
		// minimum scale is 1.6875. With a 1920x1080 layout, 1440 exceeds 1080, so the fitted width
		// is 1440 and the minimum is 2.25.
		float minContentScale = (contentWidth / contentHeight);
		float minScale = (width / minContentScale);
		
		if (Float.compare(minScale, height) > 0) {
			
			contentWidth = (height * minContentScale);
			
		} else {
			
			contentWidth = width;
			
		}
		
		minScaleFactor = (contentWidth / containerView.getWidth());
		
		// The maximum is five times the fitted scale but never below 5; in the first example it
		// becomes 8.4375. Both limits are set first, then one clamp runs.
		setMaxScaleFactor(Math.max((minScaleFactor * INITIAL_MAX_SCALE_FACTOR), INITIAL_MAX_SCALE_FACTOR), false);
		setMinScaleFactor(minScaleFactor, false);
		
		updateScaleFactor();
		updateOffsetLimits();
		
	}
	
	/*
	 * GestureRecognizer.Delegate - Public - Methods
	 */
	@Override
	public void onDoubleTapRecognized(GestureRecognizer gestureRecognizer, MotionEvent event) {
		// Empty Method
		
	}
	
	@Override
	public void onScaleEndRecognized(GestureRecognizer gestureRecognizer, MotionEvent event) {
		if (isActive) {
			// Dropping the overshoot makes the next pinch start from the clamped scale. The new
			// scale changes the overflow, so the offset limits and the offset are recomputed.
			setTemporaryScaleFactor(getScaleFactor());
			
			updateOffsetLimits();
			
		}
		
	}
	
	@Override
	public void onScaleRecognized(GestureRecognizer gestureRecognizer, MotionEvent event, float scale) {
		if (isActive) {
			// The scale argument is multiplied into the running factor; e.g. temporary 2.0 and
			// scale 1.1 give 2.2, which is then clamped into the committed scale.
			setTemporaryScaleFactor((getTemporaryScaleFactor() * scale));
			
		}
		
	}
	
	/**
	 * Nothing is reset at the start of a pinch; it continues from the current temporary factor,
	 * which onScaleEndRecognized has aligned with the committed scale.
	 */
	@Override
	public void onScaleStartRecognized(GestureRecognizer gestureRecognizer, MotionEvent event) {
		// Empty Method
		
	}
	
	@Override
	public void onScrollEndRecognized(GestureRecognizer gestureRecognizer, MotionEvent event) {
		if (isActive) {
			// Copies the clamped offset back so the next drag starts from where the content
			// actually is, not from an overshoot.
			setTemporaryOffsetX(getOffsetX(), false);
			setTemporaryOffsetY(getOffsetY(), false);
			
			updateOffset();
			
		}
		
	}
	
	@Override
	public void onScrollRecognized(GestureRecognizer gestureRecognizer, MotionEvent firstEvent, MotionEvent secondEvent, float distanceX, float distanceY) {
		if (isActive) {
			// Each event's distance is subtracted from the running offset; e.g. temporary 0 and
			// distanceX 30 give -30, clamped into [minOffsetX, maxOffsetX].
			setTemporaryOffsetX((getTemporaryOffsetX() - distanceX), false);
			setTemporaryOffsetY((getTemporaryOffsetY() - distanceY), false);
			
			updateOffset();
			
		}
		
	}
	
	@Override
	public void onScrollStartRecognized(GestureRecognizer gestureRecognizer, MotionEvent event) {
		// Empty Method
		
	}
	
	@Override
	public void onSingleTapRecognized(GestureRecognizer gestureRecognizer, MotionEvent event) {
		// Empty Method
		
	}
	
}
