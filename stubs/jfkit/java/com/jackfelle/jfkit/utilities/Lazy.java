// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

/**
 * A value built by its builder on the first get() and kept afterwards (null included).
 */
public abstract class Lazy<T> {

    /** Builds the value. */
    public interface Builder<T> {
        T build();
    }

    private Lazy() {
    }

    public abstract T get();

    /** A lazy value for use from one thread at a time. */
    public static <T> Lazy<T> newInstance(Builder<T> builder) {
        return new Plain<>(builder);
    }

    /** A lazy value that may be used from several threads; the builder runs once. */
    public static <T> Lazy<T> newSynchronizedInstance(Builder<T> builder) {
        return new Synchronized<>(builder);
    }

    private static class Plain<T> extends Lazy<T> {

        private Builder<T> _builder;
        private T _value;

        Plain(Builder<T> builder) {
            _builder = builder;
        }

        @Override
        public T get() {
            if (_builder != null) {
                _value = _builder.build();
                _builder = null;
            }
            return _value;
        }
    }

    private static final class Synchronized<T> extends Plain<T> {

        Synchronized(Builder<T> builder) {
            super(builder);
        }

        @Override
        public synchronized T get() {
            return super.get();
        }
    }
}
