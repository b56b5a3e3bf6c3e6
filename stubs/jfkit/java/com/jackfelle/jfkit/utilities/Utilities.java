// Stand-in for the outside library com.jackfelle.jfkit (static helpers), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.DeepEquality;
import com.jackfelle.jfkit.data.Geometry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Static helpers: null-safe access, conditional execution, collections, units and parcels. */
public final class Utilities {

    private Utilities() {
    }

    // =================================================================
    // Nested Types
    // =================================================================

    /** Tells whether an element is accepted. */
    public interface CollectionFilter<T> {
        boolean isAcceptable(T object);
    }

    /** Tells whether two elements match. */
    public interface Comparator<T> {
        boolean compare(T object1, T object2);
    }

    /** Supplies a value (possibly lazily). */
    public interface Getter<T> {
        T get();
    }

    /**
     * Gets the unwrapped object. It is also an IfLetGetBlock giving no value, so ifLet picks the
     * form returning nothing unless the block can only return a value (a block body with a
     * return statement) or is typed as an IfLetGetBlock.
     */
    public interface IfLetBlock<T> extends IfLetGetBlock<T, Void> {
        void execute(T object);

        @Override
        default Void get(T object) {
            execute(object);
            return null;
        }
    }

    /** Gets the unwrapped object and returns a value. */
    public interface IfLetGetBlock<T, R> {
        R get(T object);
    }

    // =================================================================
    // Objects and References
    // =================================================================

    /** Null-safe equality; arrays are compared by content. */
    public static boolean areObjectsEqual(Object object1, Object object2) {
        return Objects.deepEquals(object1, object2);
    }

    /** The object if it is an instance of the type, else null. */
    public static <T> T filterByType(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }

    /** Null-safe hash code (0 for null). */
    public static int hashCode(Object object) {
        return (object == null) ? 0 : object.hashCode();
    }

    public static <T> T replaceIfNull(T object, T replacement) {
        return (object != null) ? object : replacement;
    }

    /** The object, or else the getter's value (asked for only when needed). */
    public static <T> T replaceIfNull(T object, Getter<T> replacement) {
        return (object != null) ? object : replacement.get();
    }

    /** Like replaceIfNull, where a null getter (or a null value) simply gives null. */
    public static <T> T tryToReplaceIfNull(T object, T replacement) {
        return (object != null) ? object : replacement;
    }

    public static <T> T tryToReplaceIfNull(T object, Getter<T> replacement) {
        return (object != null || replacement == null) ? object : replacement.get();
    }

    public static <T> SoftReference<T> softWrapObject(T object) {
        return (object == null) ? null : new SoftReference<>(object);
    }

    public static <T> WeakReference<T> weakWrapObject(T object) {
        return (object == null) ? null : new WeakReference<>(object);
    }

    /** The referent, or null for a null or cleared reference. */
    public static <T> T unwrapObject(Reference<T> reference) {
        return (reference == null) ? null : reference.get();
    }

    /** Runs the block with the referent if there still is one. */
    public static <T> void unwrapObjectAndExecuteBlock(Reference<T> reference, Blocks.BlockWithObject<T> block) {
        T object = unwrapObject(reference);
        if (object != null) {
            block.execute(object);
        }
    }

    // =================================================================
    // Conditional Execution
    // =================================================================

    /** Runs the block with the object if it is not null. */
    public static <T> void ifLet(T object, IfLetBlock<T> block) {
        if (object != null) {
            block.execute(object);
        }
    }

    /** The block's value for the object, or null when the object is null. */
    public static <T, R> R ifLet(T object, IfLetGetBlock<T, R> block) {
        return (object != null) ? block.get(object) : null;
    }

    /** Runs the block with the object, or the else block when the object is null. */
    public static <T> void ifLet(T object, IfLetBlock<T> block, Blocks.Block elseBlock) {
        if (object != null) {
            block.execute(object);
        } else {
            Blocks.executeBlock(elseBlock);
        }
    }

    /** ifLet on the object if it is an instance of the type. */
    public static <T> void ifLetAs(Object object, Class<T> type, IfLetBlock<T> block) {
        ifLet(filterByType(object, type), block);
    }

    public static <T, R> R ifLetAs(Object object, Class<T> type, IfLetGetBlock<T, R> block) {
        return ifLet(filterByType(object, type), block);
    }

    // =================================================================
    // Collections
    // =================================================================

    /** Same size and every pair of elements deeply equal (DeepEquality) or equal. */
    public static <T> boolean areListsDeeplyEqual(List<T> list1, List<T> list2) {
        if (list1 == list2) {
            return true;
        }
        if (list1 == null || list2 == null || list1.size() != list2.size()) {
            return false;
        }
        for (int i = 0; i < list1.size(); i++) {
            T element1 = list1.get(i);
            T element2 = list2.get(i);
            boolean equal = (element1 instanceof DeepEquality) ? ((DeepEquality) element1).deeplyEquals(element2) : areObjectsEqual(element1, element2);
            if (!equal) {
                return false;
            }
        }
        return true;
    }

    /** True when an element of the array matches the value. */
    public static <T> boolean contains(T[] array, T value, Comparator<T> comparator) {
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (comparator.compare(element, value)) {
                return true;
            }
        }
        return false;
    }

    /** A new map of the entries the filter accepts. */
    public static <K, V> Map<K, V> filterMap(Map<K, V> map, CollectionFilter<Map.Entry<K, V>> filter) {
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (filter.isAcceptable(entry)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** A map from each element's key (given by the getter) to the element. */
    public static <K, V> Map<K, V> getAsMap(Collection<V> collection, IfLetGetBlock<V, K> keyGetter) {
        Map<K, V> result = new LinkedHashMap<>();
        if (collection != null) {
            for (V value : collection) {
                result.put(keyGetter.get(value), value);
            }
        }
        return result;
    }

    public static <T> T getFirstArrayItem(T[] array) {
        return (array == null || array.length == 0) ? null : array[0];
    }

    public static <T> T getFirstListItem(List<T> list) {
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    public static <T> T getLastListItem(List<T> list) {
        return (list == null || list.isEmpty()) ? null : list.get(list.size() - 1);
    }

    public static boolean isNullOrEmptyList(List<?> list) {
        return (list == null) || list.isEmpty();
    }

    public static <E extends Enum<E>> EnumSet<E> newEnumSet(E[] elements, Class<E> type) {
        EnumSet<E> result = EnumSet.noneOf(type);
        if (elements != null) {
            result.addAll(Arrays.asList(elements));
        }
        return result;
    }

    /** A new mutable map giving the value for every key. */
    public static <K, V> Map<K, V> newMapWithDefaultValues(Collection<K> keys, V value) {
        Map<K, V> result = new HashMap<>();
        for (K key : keys) {
            result.put(key, value);
        }
        return result;
    }

    /** Empties the list, then fills it with the items (if any). */
    public static <T> void replaceItemsInList(List<T> list, Collection<? extends T> items) {
        list.clear();
        if (items != null) {
            list.addAll(items);
        }
    }

    /** The first value the filter accepts, or null. */
    public static <E> E seekEnumValue(E[] values, CollectionFilter<E> filter) {
        for (E value : values) {
            if (filter.isAcceptable(value)) {
                return value;
            }
        }
        return null;
    }

    // =================================================================
    // Resources and Units
    // =================================================================

    /** Closes the object; an IOException goes to the failure block and gives false. */
    public static boolean close(Closeable closeable, Blocks.FailureBlock failureBlock) {
        if (closeable == null) {
            return true;
        }
        try {
            closeable.close();
            return true;
        } catch (IOException e) {
            Blocks.executeFailureBlock(failureBlock, e);
            return false;
        }
    }

    /** The intrinsic size of the drawable. */
    public static Geometry.Size getDrawableSize(Drawable drawable) {
        return new Geometry.Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /** Pixels of a font size given in scaled points (sp). */
    public static float getPixelsFromFontSize(Context context, float fontSize) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getDisplayMetrics(context));
    }

    /** Pixels of a length given in points (dp). */
    public static float getPixelsFromPoints(Context context, float points) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, points, getDisplayMetrics(context));
    }

    /** Points (dp) of a font size given in scaled points (sp). */
    public static float getPointsFromFontSize(Context context, float fontSize) {
        return getPointsFromPixels(context, getPixelsFromFontSize(context, fontSize));
    }

    /** Points (dp) of a length given in pixels. */
    public static float getPointsFromPixels(Context context, float pixels) {
        return pixels / getDisplayMetrics(context).density;
    }

    /** "#RRGGBB" or "#AARRGGBB" as a colour, or null when the string is not one. */
    public static Integer parseColorHexString(String string) {
        if (string == null) {
            return null;
        }
        String hex = string.startsWith("#") ? string.substring(1) : string;
        if (hex.length() != 6 && hex.length() != 8) {
            return null;
        }
        try {
            long value = Long.parseLong(hex, 16);
            return (hex.length() == 6) ? Color.rgb((int) (value >> 16) & 0xFF, (int) (value >> 8) & 0xFF, (int) value & 0xFF) : (int) value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    // =================================================================
    // Parcels
    // =================================================================

    /** A copy made by writing the object to a parcel and reading it back with the creator. */
    public static <T> T copy(Parcelable object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            object.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public static boolean readBooleanFromParcel(Parcel parcel) {
        return parcel.readByte() != 0;
    }

    public static void writeBooleanToParcel(Parcel parcel, boolean value) {
        parcel.writeByte((byte) (value ? 1 : 0));
    }

    public static Date readDateFromParcel(Parcel parcel) {
        return new Date(parcel.readLong());
    }

    public static void writeDateToParcel(Parcel parcel, Date date) {
        parcel.writeLong(date.getTime());
    }

    /** The constant written by writeEnumToParcel (null if none was). */
    public static <E extends Enum<E>> E readEnumFromParcel(Parcel parcel, Class<E> type) {
        String name = parcel.readString();
        return (name == null) ? null : Enum.valueOf(type, name);
    }

    public static void writeEnumToParcel(Parcel parcel, Enum<?> value) {
        parcel.writeString((value == null) ? null : value.name());
    }

    /** The object written by writeJSONObjectToParcel, or null if none was (or it is invalid). */
    public static JSONObject readJSONObjectFromParcel(Parcel parcel) {
        String string = parcel.readString();
        if (string == null) {
            return null;
        }
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void writeJSONObjectToParcel(Parcel parcel, JSONObject object) {
        parcel.writeString((object == null) ? null : object.toString());
    }

    public static Date readOptionalDateFromParcel(Parcel parcel) {
        return readBooleanFromParcel(parcel) ? readDateFromParcel(parcel) : null;
    }

    public static void writeOptionalDateToParcel(Parcel parcel, Date date) {
        writeBooleanToParcel(parcel, date != null);
        if (date != null) {
            writeDateToParcel(parcel, date);
        }
    }

    public static Integer readOptionalIntegerFromParcel(Parcel parcel) {
        return readBooleanFromParcel(parcel) ? parcel.readInt() : null;
    }

    public static void writeOptionalIntegerToParcel(Parcel parcel, Integer value) {
        writeBooleanToParcel(parcel, value != null);
        if (value != null) {
            parcel.writeInt(value);
        }
    }

    public static String readOptionalStringFromParcel(Parcel parcel) {
        return readBooleanFromParcel(parcel) ? parcel.readString() : null;
    }

    public static void writeOptionalStringToParcel(Parcel parcel, String value) {
        writeBooleanToParcel(parcel, value != null);
        if (value != null) {
            parcel.writeString(value);
        }
    }

    public static <T extends Parcelable> List<T> readOptionalTypedListFromParcel(Parcel parcel, Parcelable.Creator<T> creator) {
        return readBooleanFromParcel(parcel) ? parcel.createTypedArrayList(creator) : null;
    }

    public static void writeOptionalTypedListToParcel(Parcel parcel, List<? extends Parcelable> list) {
        writeBooleanToParcel(parcel, list != null);
        if (list != null) {
            parcel.writeTypedList(list);
        }
    }

    public static <T extends Parcelable> T readOptionalTypedObjectFromParcel(Parcel parcel, Parcelable.Creator<T> creator) {
        return readBooleanFromParcel(parcel) ? creator.createFromParcel(parcel) : null;
    }

    public static void writeOptionalTypedObjectToParcel(Parcel parcel, Parcelable object, int flags) {
        writeBooleanToParcel(parcel, object != null);
        if (object != null) {
            object.writeToParcel(parcel, flags);
        }
    }

    public static <T extends Parcelable> Set<T> readOptionalTypedSetFromParcel(Parcel parcel, Parcelable.Creator<T> creator) {
        return readBooleanFromParcel(parcel) ? new LinkedHashSet<>(parcel.createTypedArrayList(creator)) : null;
    }

    public static void writeOptionalTypedSetToParcel(Parcel parcel, Set<? extends Parcelable> set) {
        writeBooleanToParcel(parcel, set != null);
        if (set != null) {
            parcel.writeTypedList(new ArrayList<>(set));
        }
    }

    public static Uri readOptionalURIFromParcel(Parcel parcel) {
        String string = readOptionalStringFromParcel(parcel);
        return (string == null) ? null : Uri.parse(string);
    }

    public static void writeOptionalURIToParcel(Parcel parcel, Uri uri) {
        writeOptionalStringToParcel(parcel, (uri == null) ? null : uri.toString());
    }

    /** The object written by writeTypedObjectToParcel, or the fallback's value if none was. */
    public static <T extends Parcelable> T readTypedObjectFromParcel(Parcel parcel, Parcelable.Creator<T> creator, Getter<T> fallback) {
        T object = readOptionalTypedObjectFromParcel(parcel, creator);
        return (object != null) ? object : fallback.get();
    }

    public static void writeTypedObjectToParcel(Parcel parcel, Parcelable object, int flags) {
        writeOptionalTypedObjectToParcel(parcel, object, flags);
    }
}
