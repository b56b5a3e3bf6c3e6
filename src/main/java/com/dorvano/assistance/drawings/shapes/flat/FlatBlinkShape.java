/*
 * Makes a point marker pulse by fading its colors in and out until stopped. startAnimating sets
 * alpha to 0 and calls show, which raises alpha to 1 over animationDuration and then calls hide,
 * which lowers it to 0 and calls show again; both return at once when the animating flag is
 * cleared. Alpha is applied to both prepared colors, and each change of it requests a redraw.
 * Timer callbacks reach the shape only through weak references, and the running timer is kept so
 * stopAnimating and the finalizer can cancel it.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.os.CountDownTimer;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Blocks.Block;

import java.lang.ref.WeakReference;

import static androidx.core.graphics.ColorUtils.setAlphaComponent;
import static com.dorvano.utilities.Handlers.postOnMainHandler;
import static com.dorvano.utilities.Handlers.runOnMainHandler;
import static com.jackfelle.jfkit.utilities.Timers.newCountDownTimer;
import static com.jackfelle.jfkit.utilities.Utilities.filterByType;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObjectAndExecuteBlock;
import static java.lang.Math.round;

public class FlatBlinkShape extends FlatPointShape {

    // PUBLIC CONSTANTS

    public static final int BORDER_WIDTH = 2;
    public static final int THICKNESS = 12;

    // PRIVATE VARIABLES

    private boolean animating;
    /**
     * Opacity from 0 to 1; change it through setAlpha so a redraw is requested.
     */
    private float _alpha = 0;
    /**
     * Timer of the current fade phase, or null between phases and after cancelTimer.
     */
    private CountDownTimer timer;

    // PUBLIC VARIABLES

    public long animationDuration = 500;

    // PRIVATE EVALUATED PROPERTIES

    private float getAlpha() {
        return _alpha;
    }

    private void setAlpha(float alpha) {
        if (Float.compare(_alpha, alpha) == 0) {
            return;
        }
        _alpha = alpha;

        notifyDelegateOnNeedsDisplay();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected Integer getPreparedPrimaryColor() {
        // Alpha is scaled to the 0 to 255 channel and replaces the color's own alpha, e.g. 0.5
        // becomes round(127.5) = 128.
        return setAlphaComponent(super.getPreparedPrimaryColor(), round(getAlpha() * 255));
    }

    @Override
    protected Integer getPreparedSecondaryColor() {
        return setAlphaComponent(super.getPreparedSecondaryColor(), round(getAlpha() * 255));
    }

    // INITIALIZERS

    public FlatBlinkShape(String uniqueID) {
        super(uniqueID);

        setBorderWidth(BORDER_WIDTH);
        setThickness(THICKNESS);
    }

    // FINALIZER

    @Override
    protected void finalize() throws Throwable {
        cancelTimer();

        super.finalize();
    }

    // COPYING

    @Override
    protected FlatShape newInstanceOfThisClass() {
        return new FlatBlinkShape(uniqueID);
    }

    @Override
    protected void copyProperties(Shape shape) {
        super.copyProperties(shape);

        FlatBlinkShape blinkArea = filterByType(shape, FlatBlinkShape.class);

        if (blinkArea == null) {
            return;
        }

        // Only the duration is carried over; the animating flag, alpha and timer are left as this
        // shape has them.
        animationDuration = blinkArea.animationDuration;
    }

    // PRIVATE METHODS

    private void hide() {
        if (!isAnimating()) {
            return;
        }

        WeakReference<FlatBlinkShape> self = new WeakReference<>(this);
        // Runs when a fade-out ends: sets the exact end value of 0 and starts the next fade-in.
        Block block = () -> unwrapObjectAndExecuteBlock(self, shape -> {
            shape.setAlpha(0);
            shape.show();
        });

        long duration = this.animationDuration;

        // With a duration of zero, each step is posted to the main handler instead of a timer, so
        // show and hide alternate without nesting calls while animating stays true.
        if (duration == 0) {
            postOnMainHandler(block::execute);
            return;
        }

        // Tick interval of about 1/24 of a second.
        long interval = round(41.666668F);
        long startTime = System.currentTimeMillis();

        // Each tick sets alpha from elapsed time, e.g. 250 ms into a 500 ms phase gives 1 - 0.5 =
        // 0.5; on finish the timer is cancelled through the shape before block runs.
        runOnMainHandler(() -> (timer = newCountDownTimer(duration,
                t -> unwrapObjectAndExecuteBlock(self, shape -> {
                    shape.cancelTimer();
                    // finished
                    block.execute();
                }),
                interval,
                (t, lastInterval) -> unwrapObjectAndExecuteBlock(self, shape -> {
                    // in progress
                    shape.setAlpha(1 - (float) (System.currentTimeMillis() - startTime) / duration);
                }))).start());
    }

    /**
     * Mirror of hide: alpha rises as elapsed / duration, e.g. 125 ms into 500 gives 0.25, and on
     * finish it is set to 1 and hide begins the fade-out.
     */
    private void show() {
        if (!isAnimating()) {
            return;
        }

        WeakReference<FlatBlinkShape> self = new WeakReference<>(this);
        Block block = () -> unwrapObjectAndExecuteBlock(self, shape -> {
            shape.setAlpha(1);
            shape.hide();
        });

        long duration = this.animationDuration;

        if (duration == 0) {
            postOnMainHandler(block::execute);
            return;
        }

        // Tick interval of about 1/24 of a second.
        long interval = round(41.666668F);
        long startTime = System.currentTimeMillis();

        runOnMainHandler(() -> (timer = newCountDownTimer(duration,
                t -> unwrapObjectAndExecuteBlock(self, shape -> {
                    shape.cancelTimer();
                    // finished
                    block.execute();
                }),
                interval,
                (t, lastInterval) -> unwrapObjectAndExecuteBlock(self, shape -> {
                    // in progress
                    shape.setAlpha((float) (System.currentTimeMillis() - startTime) / duration);
                }))).start());
    }

    // PUBLIC METHODS

    public void startAnimating() {
        if (isAnimating()) {
            return;
        }

        setAlpha(0);
        // Alpha is reset before the flag is set, so the first fade-in starts from invisible; calls
        // while running are ignored.
        animating = true;
        show();
    }

    public void stopAnimating() {
        if (!isAnimating()) {
            return;
        }

        // Clearing the flag first makes a show or hide still reached from a finished phase return
        // without starting a new timer.
        animating = false;
        cancelTimer();
        setAlpha(0);
    }

    private void cancelTimer() {
        if (timer == null) {
            return;
        }

        timer.cancel();
        // Nulling the field makes later calls no-ops.
        timer = null;
    }
}
