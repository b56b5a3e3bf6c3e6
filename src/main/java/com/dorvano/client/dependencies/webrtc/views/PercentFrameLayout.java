/*
 * Places every visible child, centred, inside a sub-rectangle given in percent of this view's
 * size, and then notifies weakly held observers. setPosition only stores the four percentages.
 * onMeasure limits the children to the rectangle's size, and onLayout centres each child in it.
 * After placing the children, onLayout passes its own bounds on to the observers. The observer
 * list is guarded by its own lock, so observers can be added or removed from any thread, while
 * layout itself runs on the UI thread.
 */
package com.dorvano.client.dependencies.webrtc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out in a rectangle given in percent of its own size (the whole view by
 * default), and tells its observers after each layout.
 */
public class PercentFrameLayout extends ViewGroup {

    /**
     * Called after every layout pass, once the children are placed, with the same changed flag and
     * parent-relative bounds this view received.
     */
    public interface Observer {
        void onLayout(PercentFrameLayout view, boolean changed, int left, int top, int right, int bottom);
    }

    /**
     * Origin and size of the rectangle, each in percent of this view's width or height; the
     * defaults make the rectangle the whole view.
     */
    private int _xPercent = 0;
    private int _yPercent = 0;
    private int _widthPercent = 100;
    private int _heightPercent = 100;

    /**
     * Weak references, so a registered observer can still be collected; its cleared entry stays in
     * the list until removeObserver sweeps it.
     */
    private final List<WeakReference<Observer>> _observers = new ArrayList<>();

    public PercentFrameLayout(final Context context) {
        super(context);
    }

    public PercentFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For example (50 - 37, 0, 75, 100) centres a 75% wide child. Call requestLayout to apply.
     */
    public void setPosition(final int xPercent, final int yPercent, final int widthPercent, final int heightPercent) {
        // Only stored; the children move at the next measure and layout pass.
        _xPercent = xPercent;
        _yPercent = yPercent;
        _widthPercent = widthPercent;
        _heightPercent = heightPercent;
    }

    /**
     * Observers are held weakly; adding one twice has no effect.
     */
    public void addObserver(final Observer observer) {
        synchronized (_observers) {
            // Compared by identity, not by equals.
            for (final WeakReference<Observer> reference : _observers) {
                if (reference.get() == observer) return;
            }
            _observers.add(new WeakReference<>(observer));
        }
    }

    public void removeObserver(final Observer observer) {
        synchronized (_observers) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // visited; entries whose observer was collected are dropped on the way.
            for (int i = _observers.size() - 1; i >= 0; i--) {
                final Observer item = _observers.get(i).get();
                if ((item == null) || (item == observer)) {
                    _observers.remove(i);
                }
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Not a scrolling container, so children show their pressed state at once instead of after
        // the short delay used for scrolling parents.
        return false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes whatever size the parent offers: the spec's size for an exact or at-most spec,
        // Integer.MAX_VALUE for an unspecified one.
        final int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        final int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Children may be at most the rectangle's size: a 1000 px wide view with _widthPercent 75
        // lets a child be up to 750 px wide. Gone children are not measured.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width * _widthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height * _heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // left and top are in the parent's coordinates, so only the differences are used here.
        final int width = right - left;
        final int height = bottom - top;
        // The rectangle is placed in this view's own coordinates.
        final int subFrameLeft = width * _xPercent / 100;
        final int subFrameTop = height * _yPercent / 100;

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            // The child is centred in the rectangle.
            final int childLeft = subFrameLeft + (width * _widthPercent / 100 - childWidth) / 2;
            final int childTop = subFrameTop + (height * _heightPercent / 100 - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }

        // Live observers are copied under the lock and called outside it. An observer can
        // therefore add or remove observers from its callback without disturbing this loop.
        final List<Observer> observers = new ArrayList<>();
        synchronized (_observers) {
            for (final WeakReference<Observer> reference : _observers) {
                final Observer observer = reference.get();
                if (observer != null) observers.add(observer);
            }
        }
        for (final Observer observer : observers) {
            observer.onLayout(this, changed, left, top, right, bottom);
        }
    }
}
