// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

/**
 * A value built on the first get(parameter) by a builder taking that parameter, and kept
 * afterwards (later parameters are ignored).
 */
public abstract class ParameterizedLazy<T, P> {

    /** Builds the value from the parameter. */
    public interface Builder<T, P> {
        T build(P parameter);
    }

    private ParameterizedLazy() {
    }

    public abstract T get(P parameter);

    /** A lazy value for use from one thread at a time. */
    public static <T, P> ParameterizedLazy<T, P> newInstance(Builder<T, P> builder) {
        return new Plain<>(builder);
    }

    /** A lazy value that may be used from several threads; the builder runs once. */
    public static <T, P> ParameterizedLazy<T, P> newSynchronizedInstance(Builder<T, P> builder) {
        return new Synchronized<>(builder);
    }

    private static class Plain<T, P> extends ParameterizedLazy<T, P> {

        private Builder<T, P> _builder;
        private T _value;

        Plain(Builder<T, P> builder) {
            _builder = builder;
        }

        @Override
        public T get(P parameter) {
            if (_builder != null) {
                _value = _builder.build(parameter);
                _builder = null;
            }
            return _value;
        }
    }

    private static final class Synchronized<T, P> extends Plain<T, P> {

        Synchronized(Builder<T, P> builder) {
            super(builder);
        }

        @Override
        public synchronized T get(P parameter) {
            return super.get(parameter);
        }
    }
}
