// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

import androidx.core.util.Pair;

/** Null-safe accessors of pairs. */
public final class Pairs {

    private Pairs() {
    }

    public static <F, S> F getFirst(Pair<F, S> pair) {
        return (pair == null) ? null : pair.first;
    }

    public static <F, S> S getSecond(Pair<F, S> pair) {
        return (pair == null) ? null : pair.second;
    }
}
