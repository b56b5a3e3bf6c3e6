/*
 * Turns a view's raw touch stream into tap, double-tap, scroll and pinch-scale callbacks for a
 * weakly held delegate. onTouch feeds each event to a ScaleGestureDetector and, for single-pointer
 * events, to a GestureDetector. The two private listener classes receive the detector callbacks,
 * update the shared _scrolling and _scaling flags and call the matching notify method.
 * _analyzedEvent holds the event being dispatched only while onTouch runs, so the scale callbacks
 * can report it. The flags keep scroll and scale apart: neither can start while the other is set,
 * and a scroll ends only when onTouch sees ACTION_UP or ACTION_CANCEL.
 */
package com.dorvano.utilities;

import com.jackfelle.jfkit.utilities.Utilities;

public class GestureRecognizer implements android.view.View.OnTouchListener {
    private final android.view.GestureDetector _gestureDetector;
    private final GestureListener _gestureListener;
    private final android.view.ScaleGestureDetector _scaleGestureDetector;
    private final ScaleGestureListener _scaleGestureListener;
    /**
     * Non-null only between the two setAnalyzedEvent calls in onTouch. ScaleGestureDetector
     * callbacks receive only the detector and no MotionEvent, so the scale listener reads the
     * event from here and skips notifying when it finds null.
     */
    private android.view.MotionEvent _analyzedEvent;
    /**
     * Held weakly, so the recognizer does not keep the delegate alive.
     */
    private java.lang.ref.WeakReference<Delegate> _delegate;
    /**
     * Set in onScaleBegin and cleared in onScaleEnd. While it is set, onTouch reports every event
     * as consumed and never feeds the GestureDetector.
     */
    private boolean _scaling;
    /**
     * Set by the first onScroll of a gesture and cleared in onTouch on up or cancel, which is also
     * the point where scroll end is reported.
     */
    private boolean _scrolling;

    public GestureRecognizer(android.content.Context context) {
        ScaleGestureListener scaleGestureListener;
        // Each listener is built with a reference to this recognizer and handed to its own
        // detector, so detector callbacks reach the flags and notify methods here.
        GestureListener gestureListener = new GestureListener(this);
        scaleGestureListener = new ScaleGestureListener(this);
        _gestureDetector = new android.view.GestureDetector(context, gestureListener);
        _gestureListener = gestureListener;
        _scaleGestureDetector = new android.view.ScaleGestureDetector(context, scaleGestureListener);
        _scaleGestureListener = scaleGestureListener;
    }

    private void setAnalyzedEvent(android.view.MotionEvent motionEvent) {
        _analyzedEvent = motionEvent;
    }

    private void setScaling(boolean scaling) {
        _scaling = scaling;
    }

    private void setScrolling(boolean scrolling) {
        _scrolling = scrolling;
    }

    protected android.view.MotionEvent getAnalyzedEvent() {
        return _analyzedEvent;
    }

    protected android.view.GestureDetector getDetector() {
        return _gestureDetector;
    }

    protected android.view.ScaleGestureDetector getScaleDetector() {
        return _scaleGestureDetector;
    }

    protected boolean isScaling() {
        return _scaling;
    }

    protected boolean isScrolling() {
        return _scrolling;
    }

    public Delegate getDelegate() {
        // Returns whatever Utilities.unwrapObject yields from the weak reference, and every notify
        // method checks that result for null.
        return Utilities.unwrapObject(_delegate);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = Utilities.weakWrapObject(delegate);
    }

    /**
     * Each notify method reads the delegate again on every call and drops the event when
     * getDelegate returns null, so recognition does nothing while no delegate is available.
     */
    protected void notifyDelegateDoubleTapRecognized(android.view.MotionEvent motionEvent) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onDoubleTapRecognized(this, motionEvent);
        }
    }

    protected void notifyDelegateScaleEndRecognized(android.view.MotionEvent motionEvent) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onScaleEndRecognized(this, motionEvent);
        }
    }

    protected void notifyDelegateScaleRecognized(android.view.MotionEvent motionEvent, float scaleFactor) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onScaleRecognized(this, motionEvent, scaleFactor);
        }
    }

    protected void notifyDelegateScaleStartRecognized(android.view.MotionEvent motionEvent) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onScaleStartRecognized(this, motionEvent);
        }
    }

    protected void notifyDelegateScrollEndRecognized(android.view.MotionEvent motionEvent) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onScrollEndRecognized(this, motionEvent);
        }
    }

    protected void notifyDelegateScrollRecognized(android.view.MotionEvent downEvent, android.view.MotionEvent motionEvent, float distanceX, float distanceY) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onScrollRecognized(this, downEvent, motionEvent, distanceX, distanceY);
        }
    }

    protected void notifyDelegateScrollStartRecognized(android.view.MotionEvent motionEvent) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onScrollStartRecognized(this, motionEvent);
        }
    }

    protected void notifyDelegateSingleTapRecognized(android.view.MotionEvent motionEvent) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onSingleTapRecognized(this, motionEvent);
        }
    }

    public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
        // Ending a scroll here returns before either detector sees the up, so the lift cannot also
        // be read as a tap.
        if ((motionEvent.getAction() == android.view.MotionEvent.ACTION_UP || motionEvent.getAction() == android.view.MotionEvent.ACTION_CANCEL) && isScrolling()) {
            setScrolling(false);
            notifyDelegateScrollEndRecognized(motionEvent);
            return true;
        }
        boolean consumed = false;
        // Published before the scale detector runs because its listener callbacks fire
        // synchronously inside onTouchEvent and read the event from here.
        setAnalyzedEvent(motionEvent);
        // The scale detector sees every event, including those with extra pointers, so it can
        // track the span between fingers.
        getScaleDetector().onTouchEvent(motionEvent);
        // The GestureDetector gets only single-pointer events, and because of the short-circuit it
        // gets none while scaling. For a one-finger ACTION_DOWN it returns true, since onDown
        // returns true, so onTouch reports the down as consumed.
        if (isScaling() || (motionEvent.getPointerCount() == 1 && getDetector().onTouchEvent(motionEvent))) {
            consumed = true;
        }
        // Cleared so that scale callbacks never see an event from an earlier dispatch.
        setAnalyzedEvent(null);
        return consumed;
    }

    /**
     * Bridges GestureDetector callbacks to the recognizer. Only double tap, confirmed single tap
     * and scroll produce notifications, and the other callbacks return fixed values.
     */
    private static class GestureListener extends com.jackfelle.jfkit.utilities.BaseObserver<GestureRecognizer> implements android.view.GestureDetector.OnDoubleTapListener, android.view.GestureDetector.OnGestureListener {
        public GestureListener(GestureRecognizer gestureRecognizer) {
            super(gestureRecognizer);
        }

        public boolean onDoubleTap(android.view.MotionEvent motionEvent) {
            return execute(recognizer -> {
                recognizer.notifyDelegateDoubleTapRecognized(motionEvent);
                return true;
            }, true);
        }

        public boolean onDoubleTapEvent(android.view.MotionEvent motionEvent) {
            return false;
        }

        /**
         * Returning true for every down lets GestureDetector.onTouchEvent report the down as
         * handled.
         */
        public boolean onDown(android.view.MotionEvent motionEvent) {
            return true;
        }

        public boolean onFling(android.view.MotionEvent downEvent, android.view.MotionEvent motionEvent, float velocityX, float velocityY) {
            return false;
        }

        public void onLongPress(android.view.MotionEvent motionEvent) {
        }

        /**
         * distanceX and distanceY are the movement since the previous onScroll, previous position
         * minus current: a finger going from x=100 to x=90 gives distanceX 10. downEvent stays the
         * first down of the gesture throughout.
         */
        public boolean onScroll(android.view.MotionEvent downEvent, android.view.MotionEvent motionEvent, float distanceX, float distanceY) {
            return execute(recognizer -> {
                // Scrolling is ignored while a scale gesture is in progress.
                if (recognizer.isScaling()) {
                    return false;
                }
                // The first scroll callback of a gesture also sends scroll-start. The flag stays
                // set until the next ACTION_UP or ACTION_CANCEL in onTouch.
                if (!recognizer.isScrolling()) {
                    recognizer.setScrolling(true);
                    recognizer.notifyDelegateScrollStartRecognized(downEvent);
                }
                recognizer.notifyDelegateScrollRecognized(downEvent, motionEvent, distanceX, distanceY);
                return true;
            }, false);
        }

        public void onShowPress(android.view.MotionEvent motionEvent) {
        }

        /**
         * GestureDetector calls this only after its double-tap timeout passes without a second
         * tap, so a double tap produces onDoubleTap and no single-tap report.
         */
        public boolean onSingleTapConfirmed(android.view.MotionEvent motionEvent) {
            return execute(recognizer -> {
                recognizer.notifyDelegateSingleTapRecognized(motionEvent);
                return true;
            }, true);
        }

        public boolean onSingleTapUp(android.view.MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * Bridges ScaleGestureDetector callbacks into scale start, update and end notifications, each
     * reported with the event currently held in _analyzedEvent.
     */
    private static class ScaleGestureListener extends com.jackfelle.jfkit.utilities.BaseObserver<GestureRecognizer> implements android.view.ScaleGestureDetector.OnScaleGestureListener {
        public ScaleGestureListener(GestureRecognizer gestureRecognizer) {
            super(gestureRecognizer);
        }

        /**
         * getScaleFactor is the ratio of the current finger span to the span at the previous scale
         * event, so it is incremental. Spans of 200, 220 and 242 pixels give factors 1.1 and 1.1,
         * and a delegate multiplies them to get a total of 1.21.
         */
        public boolean onScale(android.view.ScaleGestureDetector scaleGestureDetector) {
            return execute(recognizer -> {
                // Reports nothing unless onScaleBegin accepted the gesture and set the flag.
                if (!recognizer.isScaling()) {
                    return false;
                }
                android.view.MotionEvent analyzedEvent = recognizer.getAnalyzedEvent();
                if (analyzedEvent == null) {
                    return false;
                }
                recognizer.notifyDelegateScaleRecognized(analyzedEvent, scaleGestureDetector.getScaleFactor());
                return true;
            }, false);
        }

        public boolean onScaleBegin(android.view.ScaleGestureDetector scaleGestureDetector) {
            return execute(recognizer -> {
                // Scaling cannot start while a scroll gesture is in progress.
                android.view.MotionEvent motionEvent;
                if (recognizer.isScrolling()) {
                    motionEvent = null;
                } else {
                    motionEvent = recognizer.getAnalyzedEvent();
                }
                // A null event here means either an active scroll or a call made outside onTouch.
                // The lambda then returns false to decline the gesture, and scaling stays false.
                if (motionEvent == null) {
                    return false;
                }
                recognizer.setScaling(true);
                recognizer.notifyDelegateScaleStartRecognized(motionEvent);
                return true;
            }, false);
        }

        public void onScaleEnd(android.view.ScaleGestureDetector scaleGestureDetector) {
            execute(recognizer -> {
                // The flag is cleared even when there is no event to report, so onTouch goes back
                // to feeding the GestureDetector.
                recognizer.setScaling(false);
                android.view.MotionEvent analyzedEvent = recognizer.getAnalyzedEvent();
                if (analyzedEvent != null) {
                    recognizer.notifyDelegateScaleEndRecognized(analyzedEvent);
                }
            });
        }
    }

    /**
     * Receives recognized gestures. Each method gets the recognizer as its first argument, so one
     * delegate can serve several recognizers.
     */
    public interface Delegate {
        void onDoubleTapRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent);

        void onScaleEndRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent);

        void onScaleRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent, float scaleFactor);

        void onScaleStartRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent);

        void onScrollEndRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent);

        void onScrollRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent downEvent, android.view.MotionEvent motionEvent, float distanceX, float distanceY);

        void onScrollStartRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent);

        void onSingleTapRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent);
    }

    /**
     * Implements every Delegate method as a no-op, so a subclass overrides only the gestures it
     * needs.
     */
    public static class BaseDelegate<T> extends com.jackfelle.jfkit.utilities.BaseObserver<T> implements Delegate {
        public BaseDelegate(T t) {
            super(t);
        }

        public void onDoubleTapRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent) {
        }

        public void onScaleEndRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent) {
        }

        public void onScaleRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent, float scaleFactor) {
        }

        public void onScaleStartRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent) {
        }

        public void onScrollEndRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent) {
        }

        public void onScrollRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent downEvent, android.view.MotionEvent motionEvent, float distanceX, float distanceY) {
        }

        public void onScrollStartRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent) {
        }

        public void onSingleTapRecognized(GestureRecognizer gestureRecognizer, android.view.MotionEvent motionEvent) {
        }
    }
}
