// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives each object a number of its own (1, 2, 3 ...), the same for as long as the object lives.
 */
public final class ObjectIdentifier {

    private static final Map<Key, Long> IDS = new HashMap<>();
    private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
    private static long _nextID = 1;

    private ObjectIdentifier() {
    }

    /** The object's number; 0 for null. */
    public static synchronized long getID(Object object) {
        if (object == null) {
            return 0;
        }
        for (Reference<?> reference; (reference = QUEUE.poll()) != null; ) {
            IDS.remove(reference);
        }
        Long id = IDS.get(new Key(object, null));
        if (id == null) {
            id = _nextID++;
            IDS.put(new Key(object, QUEUE), id);
        }
        return id;
    }

    /** A weak key compared by the identity of its referent. */
    private static final class Key extends WeakReference<Object> {

        private final int _hash;

        Key(Object object, ReferenceQueue<Object> queue) {
            super(object, queue);
            _hash = System.identityHashCode(object);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Key)) {
                return false;
            }
            Object referent = get();
            return (referent != null) && (referent == ((Key) other).get());
        }

        @Override
        public int hashCode() {
            return _hash;
        }
    }
}
