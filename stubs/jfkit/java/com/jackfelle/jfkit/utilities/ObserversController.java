// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

import com.jackfelle.jfkit.core.operations.OperationQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list of observers (each registered once) and ways to notify them all.
 */
public class ObserversController<T> {

    /** Notifies one observer. */
    public interface NotificationBlock<T> {
        void execute(T observer);
    }

    private final List<T> _observers = new ArrayList<>();

    public ObserversController() {
    }

    public void addObserver(T observer) {
        synchronized (_observers) {
            if (observer != null && indexOf(observer) < 0) {
                _observers.add(observer);
            }
        }
    }

    public void removeObserver(T observer) {
        synchronized (_observers) {
            int index = indexOf(observer);
            if (index >= 0) {
                _observers.remove(index);
            }
        }
    }

    /** Notifies every observer now, on the calling thread. */
    public void notifyObservers(NotificationBlock<T> block) {
        List<T> observers;
        synchronized (_observers) {
            observers = new ArrayList<>(_observers);
        }
        for (T observer : observers) {
            block.execute(observer);
        }
    }

    /** Notifies every observer on the main queue, waiting for it to be done if asked. */
    public void notifyObservers(NotificationBlock<T> block, boolean waitUntilFinished) {
        notifyObservers(OperationQueue.getMainQueue(), block, waitUntilFinished);
    }

    /** Notifies every observer on the queue, waiting for it to be done if asked. */
    public void notifyObservers(OperationQueue queue, NotificationBlock<T> block, boolean waitUntilFinished) {
        queue.addOperation(() -> notifyObservers(block), waitUntilFinished);
    }

    private int indexOf(T observer) {
        for (int i = 0; i < _observers.size(); i++) {
            if (_observers.get(i) == observer) {
                return i;
            }
        }
        return -1;
    }
}
