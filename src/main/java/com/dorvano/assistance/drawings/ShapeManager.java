package com.dorvano.assistance.drawings;

import android.media.MediaPlayer;
import android.util.SparseArray;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.dorvano.assistance.drawings.shapes.flat.FlatBlinkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatImageShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatLivePointerShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.model.ModelBlinkShape;
import com.dorvano.assistance.drawings.shapes.model.ModelShape;
import com.dorvano.assistance.drawings.shapes.model.ModelSymbolShape;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.NativeObjectWrapper;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Timers;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * Owns the permanent and temporary shapes of a drawing session, keeping lists and ID maps in step
 * and driving per-shape side effects such as timers, sounds, animation and number tracking.
 */
public class ShapeManager
    extends AppObject
    implements FlatShape.Delegate
{
    @FunctionalInterface public interface ForEachShapeBlock
    {
        void execute(Shape shape, boolean isTemporaryShape);
    }

    public interface Delegate
    {
        Geometry.Rect getDrawingBounds(ShapeManager shapeManager);

        MediaPlayer newBlinkShapeMediaPlayer(ShapeManager shapeManager);

        void onCurrentNumberShapeValueChanged(ShapeManager shapeManager, int newCurrentNumberShapeValue, int oldCurrentNumberShapeValue);

        void onLivePointerActiveChanged(ShapeManager shapeManager, boolean active);

        void onRectNeedsDisplay(ShapeManager shapeManager, Geometry.Rect rect);

        void onShapeAdded(ShapeManager shapeManager, Shape shape);

        void onShapeRemoved(ShapeManager shapeManager, Shape shape);

        void onTemporaryShapeAdded(ShapeManager shapeManager, Shape shape);

        void onTemporaryShapeRemoved(ShapeManager shapeManager, Shape shape);
    }

    /** The duration, in milliseconds, of a blink shape. */
    private static final long BLINK_SHAPE_DURATION = 3000;

    private final Map<String, MediaPlayer> blinkShapeMediaPlayers = new HashMap<>();

    private final Map<String, Timer> blinkShapeTimers = new HashMap<>();

    private final Map<String, FlatLivePointerShape> livePointerShapes = new HashMap<>();

    /**
     * Ordered tags whose position defines a number shape's value: index 0 maps to value 1, and
     * tags not in the list map to 0.
     */
    private final List<Integer> numberShapeTags;

    /**
     * Keyed by number value; only one shape is kept per value, and a later shape with the same
     * value replaces the earlier one.
     */
    private final SparseArray<Shape> numberShapes = new SparseArray<>();

    private final List<Shape> shapes = new ArrayList<>();

    private final Map<String, Shape> shapesByID = new HashMap<>();

    private final List<Shape> temporaryShapes = new ArrayList<>();

    private final Map<String, Shape> temporaryShapesByID = new HashMap<>();

    private final List<String> undoableShapeIDs = new ArrayList<>();

    /**
     * Held weakly so the manager does not keep its delegate alive; every notification is silently
     * skipped once the delegate is gone.
     */
    private final WeakReference<Delegate> delegate;

    private int _currentNumberShapeValue;

    private boolean _livePointerActive;

    /**
     * Set while a delayed live pointer update is pending, so that bursts of add and remove calls
     * cause only one delegate notification.
     */
    private boolean shouldUpdateLivePointerActiveValue;

    public ShapeManager(Delegate delegate, List<Integer> numberShapeTags)
    {
        super(false);

        this.delegate = new WeakReference<>(delegate);
        // Copied so later changes to the caller's list cannot change the number values of shapes
        // already stored.
        this.numberShapeTags = new ArrayList<>(numberShapeTags);
    }

    public int getCurrentNumberShapeValue()
    {
        return _currentNumberShapeValue;
    }

    private void setCurrentNumberShapeValue(int currentNumberShapeValue)
    {
        int oldCurrentNumberShapeValue = _currentNumberShapeValue;

        if(oldCurrentNumberShapeValue == currentNumberShapeValue)
        {
            return;
        }

        _currentNumberShapeValue = currentNumberShapeValue;

        // Notified only on a real change, with both the new and old values.
        notifyDelegate(delegate -> delegate.onCurrentNumberShapeValueChanged(this, currentNumberShapeValue, oldCurrentNumberShapeValue));
    }

    public Delegate getDelegate()
    {
        return delegate.get();
    }

    public boolean isLivePointerActive()
    {
        return _livePointerActive;
    }

    private void setLivePointerActive(boolean livePointerActive)
    {
        if(_livePointerActive == livePointerActive)
        {
            return;
        }

        _livePointerActive = livePointerActive;

        notifyDelegate(delegate -> delegate.onLivePointerActiveChanged(this, livePointerActive));
    }

    /**
     * Releases any blink media players still held if the manager is collected before their shapes
     * are removed.
     */
    @Override protected void finalize() throws Throwable
    {
        for(MediaPlayer mediaPlayer : blinkShapeMediaPlayers.values())
        {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        super.finalize();
    }

    public void forEachShape(ForEachShapeBlock block)
    {
        for(Shape shape : shapes)
        {
            block.execute(shape, false);
        }

        for(Shape shape : temporaryShapes)
        {
            block.execute(shape, true);
        }
    }

    /**
     * Creates a blink shape media player if the specified shape is a blink shape.
     *
     * @param shape - The shape to check.
     */
    private void setUpBlinkShapeMediaPlayerIfNeeded(Shape shape)
    {
        if(!isBlinkShape(shape))
        {
            return;
        }

        String uniqueID = shape.uniqueID;

        // The player is created on the main handler and only if a delegate exists at that moment;
        // without a delegate no sound plays and no entry is stored.
        Handlers.runOnMainHandler(() ->
                                  {
                                      notifyDelegate(delegate ->
                                                     {
                                                         MediaPlayer mediaPlayer = delegate.newBlinkShapeMediaPlayer(this);

                                                         blinkShapeMediaPlayers.put(uniqueID, mediaPlayer);

                                                         mediaPlayer.start();
                                                     });
                                  });
    }

    /**
     * Destroys a blink shape media player if the specified shape is a blink shape.
     *
     * @param shape - The shape to check.
     */
    private void tearDownBlinkShapeMediaPlayerIfNeeded(Shape shape)
    {
        if(!isBlinkShape(shape))
        {
            return;
        }

        String uniqueID = shape.uniqueID;

        // Posted to the main handler like setup, so a teardown queued after a setup finds the
        // stored player. It also runs only while the delegate exists.
        Handlers.runOnMainHandler(() ->
                                      notifyDelegate(delegate ->
                                                     {
                                                         MediaPlayer mediaPlayer = blinkShapeMediaPlayers.get(uniqueID);

                                                         if(mediaPlayer == null)
                                                         {
                                                             return;
                                                         }

                                                         mediaPlayer.stop();
                                                         mediaPlayer.release();

                                                         blinkShapeMediaPlayers.remove(uniqueID);
                                                     }));

    }

    /**
     * Notifies the delegate that a FlatShape object's content has changed only for shapes that implement FlatShape.
     *
     * @param shape - The shape to check.
     */
    private void notifyDelegateFlatShapeNeedsDisplayIfNeeded(Shape shape)
    {
        Utilities.ifLet(Utilities.<FlatShape>filterByType(shape, FlatShape.class), flatShape ->
        {
            notifyDelegate(delegate -> delegate.onRectNeedsDisplay(ShapeManager.this,
                                                                   flatShape.getBounds()));
        });
    }

    /**
     * Only local shapes feed number tracking, and only remote shapes get a blink sound.
     */
    public void addLocalShape(Shape shape, boolean undoable)
    {
        addShape(shape, undoable);

        addLivePointerShapeIfNeeded(shape);
        addNumberShapeIfNeeded(shape);

        // Logged after the delegate has been told and the caches updated.
        Logger.logDebug(this, String.format(Locale.US, "Added local shape. [id = '%s']", shape.uniqueID)); // $NON-NLS$
    }

    /**
     * Adds a FlatLivePointerShape object to the cached collection for the specified shape if the specified shape is a FlatLivePointerShape.
     *
     * @param shape - The shape to check.
     */
    private void addLivePointerShapeIfNeeded(Shape shape)
    {
        Utilities.ifLet(Utilities.<FlatLivePointerShape>filterByType(shape, FlatLivePointerShape.class), livePointerShape ->
                        {
                            livePointerShapes.put(livePointerShape.uniqueID, livePointerShape);

                            updateLivePointerActiveValueIfNeeded();
                        });
    }

    /**
     * Adds the specified shape to the cached collection of number shapes if the specified shape is a number shape.
     *
     * @param shape - The shape to check.
     */
    private void addNumberShapeIfNeeded(Shape shape)
    {
        if(!isNumberShape(shape))
        {
            return;
        }

        int value = getValueForNumberShape(shape);

        // A zero value means the tag is not numbered, and it must never become a key.
        if(value == 0)
        {
            return;
        }

        numberShapes.put(value, shape);

        updateCurrentNumberShapeValue();
    }

    public void addRemoteShape(Shape shape)
    {
        addShape(shape, false);

        addLivePointerShapeIfNeeded(shape);
        setUpBlinkShapeMediaPlayerIfNeeded(shape);

        Logger.logDebug(this, String.format(Locale.US, "Added remote shape. [id = '%s']", shape.uniqueID)); // $NON-NLS$
    }

    /**
     * An existing shape with the same ID is removed first, with full cleanup and a removal
     * notification, so re-adding works as a replace and never leaves duplicates in the list.
     */
    private void addShape(Shape shape, boolean undoable)
    {
        String uniqueID = shape.uniqueID;

        removeShape(uniqueID);

        prepareAddedFlatShapeIfNeeded(shape);

        if(undoable)
        {
            undoableShapeIDs.add(uniqueID);
        }

        // The list keeps insertion order, which forEachShape uses. The map gives lookup by ID.
        shapes.add(shape);
        shapesByID.put(uniqueID, shape);

        startShapeAnimationIfNeeded(shape);
        setUpBlinkShapeTimerIfNeeded(shape);

        // The delegate hears about the addition before the redraw request for the shape's bounds.
        notifyDelegate(delegate -> delegate.onShapeAdded(ShapeManager.this, shape));
        notifyDelegateFlatShapeNeedsDisplayIfNeeded(shape);
    }

    /**
     * Adds the specified shape as a temporary shape and notifies the delegate.
     *
     * @param shape - The shape to add.
     */
    public void addTemporaryShape(Shape shape)
    {
        String uniqueID = shape.uniqueID;

        // Temporary shapes have their own namespace; a permanent shape with the same ID is not
        // affected.
        removeTemporaryShape(uniqueID);

        prepareAddedFlatShapeIfNeeded(shape);

        temporaryShapes.add(shape);
        temporaryShapesByID.put(uniqueID, shape);

        notifyDelegate(delegate -> delegate.onTemporaryShapeAdded(ShapeManager.this, shape));
        notifyDelegateFlatShapeNeedsDisplayIfNeeded(shape);

        Logger.logDebug(this, String.format(Locale.US, "Added temporary local shape. [id = '%s']", uniqueID)); // $NON-NLS$
    }

    /**
     * Registers the specified shape as a delegate if the shape is a FlatShape, and sets the shape's drawing bounds.
     *
     * @param shape - The shape to check.
     */
    private void prepareAddedFlatShapeIfNeeded(Shape shape)
    {
        Utilities.ifLet(Utilities.<FlatShape>filterByType(shape, FlatShape.class), flatShape ->
        {
            flatShape.setDelegate(this);

            // Drawing bounds are set only when a delegate is present; otherwise the shape keeps
            // its previous bounds.
            notifyDelegate(delegate -> flatShape.setDrawingBounds(delegate.getDrawingBounds(ShapeManager.this)));
        });
    }

    /**
     * Deregisters this object as a delegate from the specified shape if the shape is a FlatShape.
     *
     * @param shape - The shape to check.
     */
    private void cleanUpRemovedFlatShapeIfNeeded(Shape shape)
    {
        Utilities.ifLet(Utilities.<FlatShape>filterByType(shape, FlatShape.class), flatShape -> flatShape.setDelegate(null));
    }

    /**
     * Deletes the tracking resource of the specified shape if the shape is a ModelShape.
     *
     * @param shape - The shape to check.
     */
    private void cleanUpRemovedModelShapeIfNeeded(Shape shape)
    {
        Utilities.ifLet(Utilities.<ModelShape>filterByType(shape, ModelShape.class), modelShape ->
                        Utilities.ifLet(modelShape.trackable, NativeObjectWrapper::deleteIfNeeded));
    }

    public void removeAllShapes()
    {
        // Iterates over a copy because removeShape changes the shapes list.
        for(Shape shape : new ArrayList<>(shapes))
        {
            removeShape(shape.uniqueID);
        }
    }

    /**
     * Removes the specified shape from the cached collection of FlatLivePointerShape objects if the specified shape is a FlatLivePointerShape.
     *
     * @param shape - The shape to check.
     */
    private void removeLivePointerShapeIfNeeded(Shape shape)
    {
        Utilities.ifLet(Utilities.<FlatLivePointerShape>filterByType(shape, FlatLivePointerShape.class), livePointerShape ->
        {
            livePointerShapes.remove(livePointerShape.uniqueID);

            updateLivePointerActiveValueIfNeeded();
        });
    }

    /**
     * Removes the specified shape from the cached collection of number shapes if the specified shape is a number shape.
     *
     * @param shape - The shape to check.
     */
    private void removeNumberShapeIfNeeded(Shape shape)
    {
        if(!isNumberShape(shape))
        {
            return;
        }

        // Searches by shape rather than by value, since the value is not stored with the shape and
        // the key could have been replaced.
        SparseArray<Shape> storedNumberShapes = numberShapes;

        List<Integer> numbersToRemove = new ArrayList<>();

        for(int i = 0; i < storedNumberShapes.size(); ++i)
        {
            int number = storedNumberShapes.keyAt(i);

            if(Utilities.areObjectsEqual(shape, storedNumberShapes.get(number)))
            {
                numbersToRemove.add(number);
            }
        }

        // Removal is deferred until after the scan so SparseArray indices do not shift while
        // iterating.
        for(Integer number : numbersToRemove)
        {
            storedNumberShapes.remove(number);
        }

        updateCurrentNumberShapeValue();
    }

    /**
     * Does nothing for unknown IDs. Cleanup runs before the shape leaves the collections, and the
     * delegate is notified last.
     */
    public void removeShape(String uniqueID)
    {
        Map<String, Shape> storedShapesByID = shapesByID;

        Utilities.ifLet(storedShapesByID.get(uniqueID), shape ->
        {
            cleanUpRemovedFlatShapeIfNeeded(shape);
            cleanUpRemovedModelShapeIfNeeded(shape);

            tearDownBlinkShapeMediaPlayerIfNeeded(shape);
            tearDownBlinkShapeTimerIfNeeded(shape);

            stopShapeAnimationIfNeeded(shape);

            removeLivePointerShapeIfNeeded(shape);
            removeNumberShapeIfNeeded(shape);

            storedShapesByID.remove(uniqueID);

            shapes.remove(shape);

            undoableShapeIDs.remove(uniqueID);

            // Redraws the shape's old bounds so its pixels get cleared.
            notifyDelegateFlatShapeNeedsDisplayIfNeeded(shape);

            notifyDelegate(delegate -> delegate.onShapeRemoved(ShapeManager.this, shape));

            Logger.logDebug(this, String.format(Locale.US, "Removed shape. [id = '%s']", uniqueID)); // $NON-NLS$
        });
    }

    /**
     * Removes the specified temporary shape and notifies the delegate.
     *
     * @param uniqueID - The unique identifier of the temporary shape to remove.
     */
    public void removeTemporaryShape(String uniqueID)
    {
        Map<String, Shape> storedTemporaryShapesByID = temporaryShapesByID;

        Utilities.ifLet(storedTemporaryShapesByID.get(uniqueID), shape ->
        {
            cleanUpRemovedFlatShapeIfNeeded(shape);

            storedTemporaryShapesByID.remove(uniqueID);

            temporaryShapes.remove(shape);

            notifyDelegateFlatShapeNeedsDisplayIfNeeded(shape);

            notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(ShapeManager.this, shape));

            Logger.logDebug(this, String.format(Locale.US, "Removed temporary shape. [id = '%s']", uniqueID)); // $NON-NLS$
        });
    }

    public String undoLastShape()
    {
        // Undo uses insertion order of undoable IDs; removing a shape by any path also takes its
        // ID out of this list. Returns null when nothing can be undone.
        String uniqueID = Utilities.getLastListItem(undoableShapeIDs);

        if(uniqueID != null)
        {
            removeShape(uniqueID);
        }

        return uniqueID;
    }

    /**
     * Creates and starts a blink shape timer if the specified shape is a blink shape.
     *
     * @param shape - The shape to check.
     */
    private void setUpBlinkShapeTimerIfNeeded(Shape shape)
    {
        if(!isBlinkShape(shape))
        {
            return;
        }

        String uniqueID = shape.uniqueID;

        Handlers.runOnMainHandler(() ->
                                  {
                                      // The timer holds the manager weakly, so a pending blink
                                      // does not keep the manager alive.
                                      WeakReference<ShapeManager> shapeManager = new WeakReference<>(ShapeManager.this);

                                      // Removes the blink shape automatically after
                                      // BLINK_SHAPE_DURATION (3000 ms).
                                      Timer timer = Timers.newScheduledTimer(BLINK_SHAPE_DURATION,
                                                                             timer1 -> Utilities.unwrapObjectAndExecuteBlock(shapeManager, shapeManager1 -> shapeManager1.removeShape(uniqueID)));

                                      blinkShapeTimers.put(uniqueID, timer);
                                  });
    }

    /**
     * Invalidates and destroys a blink shape timer if the specified shape is a blink shape.
     *
     * @param shape - The shape to check.
     */
    private void tearDownBlinkShapeTimerIfNeeded(Shape shape)
    {
        if(!isBlinkShape(shape))
        {
            return;
        }

        String uniqueID = shape.uniqueID;

        Handlers.runOnMainHandler(() ->
                                  {
                                      Map<String, Timer> timers = blinkShapeTimers;

                                      Utilities.ifLet(timers.get(uniqueID), timer ->
                                      {
                                          timer.cancel();

                                          timers.remove(uniqueID);
                                      });
                                  });
    }

    /**
     * Returns the number assigned to the specified number shapes if the specified shape is a number shape; otherwise, returns zero.
     *
     * @param shape - The shape to check.
     *
     * @return - The number assigned to the specified number shapes if the specified shape is a number shape; otherwise, returns zero.
     */
    private int getValueForNumberShape(Shape shape)
    {
        if(shape instanceof FlatImageShape)
        {
            return getValueForNumberShape((FlatImageShape) shape);
        }

        if(shape instanceof ModelSymbolShape)
        {
            return getValueForNumberShape((ModelSymbolShape) shape);
        }

        return 0;
    }

    /**
     * Returns the number associated with the specified shape.
     *
     * @param shape - The shape to check.
     *
     * @return - The number assigned to the specified shape.
     */
    private int getValueForNumberShape(FlatImageShape shape)
    {
        int indexOfTag = numberShapeTags.indexOf(shape.tag);

        if(indexOfTag == -1)
        {
            return 0;
        }

        // Returns a 1-based value: the first tag gives 1, so 0 can still mean "not a number
        // shape".
        return indexOfTag + 1;
    }

    /**
     * Returns the number associated with the specified shape.
     *
     * @param shape - The shape to check.
     *
     * @return - The number assigned to the specified shape.
     */
    private int getValueForNumberShape(ModelSymbolShape shape)
    {
        int indexOfTag = numberShapeTags.indexOf(shape.tag);

        if(indexOfTag == -1)
        {
            return 0;
        }

        return indexOfTag + 1;
    }

    /**
     * Returns whether or not the specified shape is a blink shape.
     *
     * @param shape - The shape to check.
     *
     * @return - A value of {@code true} if the specified shape is a blink shape; otherwise, returns {@code false}.
     */
    private boolean isBlinkShape(Shape shape)
    {
        return (shape instanceof FlatBlinkShape) || (shape instanceof ModelBlinkShape);
    }

    /**
     * Returns whether or not the specified shape is a number shape.
     *
     * @param shape - The shape to check.
     *
     * @return - A value of {@code true} if the specified shape is a number shape; otherwise, returns {@code false}.
     */
    private boolean isNumberShape(Shape shape)
    {
        if(shape instanceof FlatImageShape)
        {
            return isNumberShape((FlatImageShape) shape);
        }

        if(shape instanceof ModelSymbolShape)
        {
            return isNumberShape((ModelSymbolShape) shape);
        }

        return false;
    }

    /**
     * Returns whether or not the specified shape is a number shape.
     *
     * @param shape - The shape to check.
     *
     * @return - A value of {@code true} if the specified shape is a number shape; otherwise, returns {@code false}.
     */
    private boolean isNumberShape(FlatImageShape shape)
    {
        // Flat image shapes count only when marked as symbols; model symbol shapes need only a
        // listed tag.
        return shape.isSymbol && numberShapeTags.contains(shape.tag);
    }

    /**
     * Returns whether or not the specified shape is a number shape.
     *
     * @param shape - The shape to check.
     *
     * @return - A value of {@code true} if the specified shape is a number shape; otherwise, returns {@code false}.
     */
    private boolean isNumberShape(ModelSymbolShape shape)
    {
        return numberShapeTags.contains(shape.tag);
    }

    /**
     * Runs the specified execution block with this shape manager's delegate if one exists.
     *
     * @param block - The execution block to run.
     */
    private void notifyDelegate(Blocks.BlockWithObject<Delegate> block)
    {
        Utilities.unwrapObjectAndExecuteBlock(delegate, block);
    }

    /**
     * Starts animating the specified shape if the specified shape is a blink shape or image shape.
     *
     * @param shape - The shape to check.
     */
    private void startShapeAnimationIfNeeded(Shape shape)
    {
        if(shape instanceof FlatBlinkShape)
        {
            FlatBlinkShape blinkShape = (FlatBlinkShape) shape;

            blinkShape.startAnimating();
        }
        else if(shape instanceof FlatImageShape)
        {
            FlatImageShape imageShape = (FlatImageShape) shape;

            imageShape.startAnimating();
        }
    }

    /**
     * Stops animating the specified shape if the specified shape is a blink shape or image shape.
     *
     * @param shape - The shape to check.
     */
    private void stopShapeAnimationIfNeeded(Shape shape)
    {
        if(shape instanceof FlatBlinkShape)
        {
            FlatBlinkShape blinkShape = (FlatBlinkShape) shape;

            blinkShape.stopAnimating();
        }
        else if(shape instanceof FlatImageShape)
        {
            FlatImageShape imageShape = (FlatImageShape) shape;

            imageShape.stopAnimating();
        }
    }

    /** Updates the current number shape value. */
    private void updateCurrentNumberShapeValue()
    {
        SparseArray<Shape> storedNumberShapes = numberShapes;

        int currentNumberShapeValue = 0;

        for(int i = 0; i < storedNumberShapes.size(); ++i)
        {
            int number = storedNumberShapes.keyAt(i);

            // The current value is one more than the highest value in use, so values 1 and 3 give
            // 4, and no shapes gives 0; gaps are not refilled.
            currentNumberShapeValue = Math.max(currentNumberShapeValue, number + 1);
        }

        setCurrentNumberShapeValue(currentNumberShapeValue);
    }

    /** Updates the live pointer active value. */
    private void updateLivePointerActiveValue()
    {
        setLivePointerActive(!livePointerShapes.isEmpty());
    }

    /** Throttles calls to update the live pointer shape active value. */
    private void updateLivePointerActiveValueIfNeeded()
    {
        if(shouldUpdateLivePointerActiveValue)
        {
            return;
        }

        shouldUpdateLivePointerActiveValue = true;

        // Reads the live pointer map 500 ms later, so a pointer that is replaced quickly does not
        // make the active state flicker.
        Handlers.postOnMainHandler(() ->
                          {
                              shouldUpdateLivePointerActiveValue = false;

                              updateLivePointerActiveValue();
                          },
                          500L);
    }

    // FlatShapeDelegate method implementations

    @Override
    public void onRectNeedsDisplay(FlatShape flatShape, Geometry.Rect bounds)
    {
        // Forwards redraw requests from flat shapes straight to this manager's delegate.
        notifyDelegate(delegate -> delegate.onRectNeedsDisplay(this, bounds));
    }
}
