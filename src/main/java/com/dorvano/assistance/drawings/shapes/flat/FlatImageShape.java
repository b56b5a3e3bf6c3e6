/*
 * Draws a drawable inside the inherited bounding rectangle, optionally tinted with the primary
 * color, and can play the frames of an AnimationDrawable on a timer. Setting or copying a drawable
 * runs reloadDrawable, which stops any animation, decides whether there are enough frames to
 * animate, resets the frame index to 0 and restarts if it was running. While animating, each tick
 * works out the frame from wall-clock time since startTime, and a frame change selects that frame
 * on the drawable and requests a redraw. Timer callbacks reach the shape through a weak reference,
 * and the timer is cancelled on stop and finalization.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Timer;

import static com.dorvano.utilities.Handlers.runOnMainHandler;
import static com.jackfelle.jfkit.utilities.Timers.newScheduledTimer;
import static com.jackfelle.jfkit.utilities.Utilities.filterByType;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObjectAndExecuteBlock;
import static java.lang.Math.floor;
import static java.lang.Math.round;

public class FlatImageShape extends FlatClosedShape {

    // PRIVATE VARIABLES

    private boolean animating;
    /**
     * True only for an AnimationDrawable with more than one frame; otherwise startAnimating does
     * nothing.
     */
    private boolean animatable;
    private boolean colorFiltered;
    private Drawable drawable;
    private int _frameIndex;
    /**
     * Start of the current loop in ms; ticks move it forward by whole loop durations.
     */
    private long startTime;
    private Timer timer;

    // PUBLIC VARIABLES

    public int tag;
    public boolean isSymbol;

    // PRIVATE EVALUATED PROPERTIES

    public boolean isAnimatable() {
        return animatable;
    }

    public boolean isAnimating() {
        return animating;
    }

    private AnimationDrawable getAnimationDrawable() {
        return filterByType(drawable, AnimationDrawable.class);
    }

    // PUBLIC DYNAMIC PROPERTIES

    public boolean isColorFiltered() {
        return colorFiltered;
    }

    public void setColorFiltered(boolean colorFiltered) {
        if (this.colorFiltered == colorFiltered) {
            return;
        }
        this.colorFiltered = colorFiltered;

        notifyDelegateOnNeedsDisplay();
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        if (Utilities.areObjectsEqual(this.drawable, drawable)) {
            return;
        }
        this.drawable = drawable;

        reloadDrawable();
    }

    private int getFrameIndex() {
        return _frameIndex;
    }

    /**
     * The frame is only selected on the drawable while animating; when stopped, as during
     * reloadDrawable, just the index is stored.
     */
    private void setFrameIndex(int frameIndex) {
        if (_frameIndex == frameIndex) {
            return;
        }
        _frameIndex = frameIndex;

        if (isAnimating()) {
            updateFrame();
        }
    }

    // FINALIZER

    @Override
    protected void finalize() throws Throwable {
        cancelTimer();

        super.finalize();
    }

    // INITIALIZERS

    public FlatImageShape(String uniqueID) {
        super(uniqueID);
    }

    // COPYING

    @Override
    protected FlatShape newInstanceOfThisClass() {
        return new FlatImageShape(uniqueID);
    }

    @Override
    protected void copyProperties(Shape shape) {
        super.copyProperties(shape);

        FlatImageShape imageShape = filterByType(shape, FlatImageShape.class);

        if (imageShape == null) {
            return;
        }

        Drawable drawable = imageShape.drawable;

        colorFiltered = imageShape.colorFiltered;
        // mutate() keeps the filter and bounds that draw sets from spreading to other drawables
        // sharing its state; a null drawable stays null.
        this.drawable = (drawable == null) ? null : drawable.mutate();
        tag = imageShape.tag;

        // Animatability and frame index are recomputed from the copied drawable rather than
        // copied.
        reloadDrawable();
    }

    // PRIVATE METHODS

    private void animate() {
        AnimationDrawable animationDrawable = getAnimationDrawable();

        if (animationDrawable == null) {
            return;
        }

        int frameCount = animationDrawable.getNumberOfFrames();

        // Zero frames would make the integer division for frameDuration throw.
        if (frameCount == 0) {
            return;
        }

        long duration = getAnimationFullDuration(animationDrawable);

        startTime = System.currentTimeMillis();

        // For example, 1000 ms over 4 frames gives a 250 ms period.
        long frameDuration = duration / frameCount;

        WeakReference<FlatImageShape> self = new WeakReference<>(this);

        // animating is checked again when the block runs, so a stop that came first prevents the
        // timer, and any earlier timer is cancelled so only one is held.
        runOnMainHandler(() -> {
            if (!animating) {
                return;
            }
            cancelTimer();
            timer = newScheduledTimer(frameDuration,
                true,
                t -> unwrapObjectAndExecuteBlock(self, shape -> {
                    long animationTime = shape.startTime;
                    // Elapsed time over the loop duration times the frame count, floored: with 4
                    // frames over 400 ms, 250 ms elapsed gives floor(2.5) = 2.
                    long targetFrameIndex = round(floor((System.currentTimeMillis() - animationTime) / (double) duration * frameCount));

                    // Past the end the index wraps and startTime advances one loop per wrap: 450
                    // ms gives 4, which becomes 0 with startTime 400 ms later.
                    for (; targetFrameIndex >= frameCount; targetFrameIndex -= frameCount) {
                        animationTime += duration;
                    }
                    shape.startTime = animationTime;
                    shape.setFrameIndex((int) targetFrameIndex);
                }));
        });
    }

    private long getAnimationFullDuration(AnimationDrawable animationDrawable) {
        long duration = 0;

        for (int i = 0; i < animationDrawable.getNumberOfFrames(); ++i) {
            duration += animationDrawable.getDuration(i);
        }
        return duration;
    }

    private void reloadDrawable() {
        // Kept before stopAnimating clears the flag, so a running animation restarts with the new
        // drawable.
        boolean animating = isAnimating();

        stopAnimating();

        AnimationDrawable animationDrawable = getAnimationDrawable();

        animatable = (animationDrawable != null) && (animationDrawable.getNumberOfFrames() > 1);

        setFrameIndex(0);

        if (animating) {
            startAnimating();
        }
    }

    private void updateFrame() {
        AnimationDrawable animationDrawable = getAnimationDrawable();

        if (animationDrawable != null) {
            animationDrawable.selectDrawable(getFrameIndex());
        }

        notifyDelegateOnNeedsDisplay();
    }

    // PROTECTED OVERRIDABLE METHODS

    @Override
    protected void draw(Context context, Canvas canvas) {
        Drawable drawable = this.drawable;

        // With no drawable nothing is drawn.
        if (drawable == null) {
            return;
        }

        Geometry.Rect rawRect = absoluteRectWithOffset(getAbsoluteBoundingRect(), getAbsoluteAnchorOffset());
        Geometry.Point origin = rawRect.getOrigin();
        Geometry.Size size = rawRect.getSize();
        float x1 = origin.getX();
        float y1 = origin.getY();
        float x2 = x1 + size.getWidth();
        float y2 = y1 + size.getHeight();

        // Both corners are converted from points to pixels, then rounded into integer bounds.
        x1 = Utilities.getPixelsFromPoints(context, x1);
        y1 = Utilities.getPixelsFromPoints(context, y1);
        x2 = Utilities.getPixelsFromPoints(context, x2);
        y2 = Utilities.getPixelsFromPoints(context, y2);

        // The filter is set or cleared on every draw, so a change to colorFiltered takes effect at
        // the next redraw.
        if (isColorFiltered()) {
            drawable.setColorFilter(getPreparedPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            drawable.setColorFilter(null);
        }
        drawable.setBounds(round(x1), round(y1), round(x2), round(y2));
        drawable.draw(canvas);
    }

    // PUBLIC METHODS

    public void startAnimating() {
        if (isAnimating() || (!isAnimatable())) {
            return;
        }
        animating = true;

        animate();
    }

    public void stopAnimating() {
        if (!isAnimating()) {
            return;
        }
        animating = false;

        // Stopping leaves the current frame index and selected frame as they are.
        cancelTimer();
    }

    private void cancelTimer() {
        if (timer == null) {
            return;
        }

        timer.cancel();
        timer = null;
    }
}
