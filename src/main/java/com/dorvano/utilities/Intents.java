package com.dorvano.utilities;

import com.jackfelle.jfkit.utilities.Utilities;

public abstract class Intents {
    public static <T> T getParcelableExtra(android.content.Intent intent, String name, Class<T> type) {
        // API 33 has a type-checked overload. Older releases use the untyped getter, and the
        // result is passed through filterByType with the type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(name, type);
        }
        return Utilities.filterByType(intent.getParcelableExtra(name), type);
    }
}
