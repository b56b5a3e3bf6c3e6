package com.dorvano.utilities;

import com.jackfelle.jfkit.utilities.Utilities;

public abstract class Intents {
    public static <T> T getParcelableExtra(android.content.Intent intent, String str, Class<T> cls) {
        // API 33 has a type-checked overload. Older releases use the untyped getter, and the
        // result is passed through filterByType with cls.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(str, cls);
        }
        return Utilities.filterByType(intent.getParcelableExtra(str), cls);
    }
}
