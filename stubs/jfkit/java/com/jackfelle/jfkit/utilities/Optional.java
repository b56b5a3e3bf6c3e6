// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

/**
 * An object built on demand: get() builds it the first time, opt() gives it only if it exists.
 */
public class Optional<T> {

    /** Builds the object. */
    public interface Builder<T> {
        T build();
    }

    private final Builder<T> _builder;
    private T _object;

    private Optional(Builder<T> builder) {
        _builder = builder;
    }

    public static <T> Optional<T> newInstance(Builder<T> builder) {
        return new Optional<>(builder);
    }

    public synchronized T get() {
        if (_object == null) {
            _object = _builder.build();
        }
        return _object;
    }

    public synchronized T opt() {
        return _object;
    }
}
