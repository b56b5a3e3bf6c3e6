/*
 * Null-tolerant helpers for org.json arrays and objects, written as parallel overloads keyed by
 * position or by key. Lookups go through hasValue, then opt or the typed opt methods, which return
 * the caller's default when the container is null, the slot is absent or holds JSON null, or the
 * value has another type. The get methods wrap those lookups with fixed fallbacks such as false,
 * 0, "" or a new empty container. Parsing, building, putting and catchException trap
 * JSONException, log it through Logger and return null or leave the target unchanged. areEqual
 * compares nested arrays and objects recursively.
 */
package com.dorvano.utilities;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSON
{
    /**
     * These three getters are constructor references, so each call builds a new empty instance;
     * the get methods pass them to Utilities.replaceIfNull as the fallback when a lookup yields
     * null, giving a fresh object rather than a shared constant.
     */
    private static final Utilities.Getter<JSONArray> JSONARRAY_BUILDER = JSONArray::new;
    private static final Utilities.Getter<JSONObject> JSONOBJECT_BUILDER = JSONObject::new;
    private static final Utilities.Getter<Object> OBJECT_BUILDER = Object::new;
    
    /**
     * Lets a caller run JSONException-throwing code that yields an array inside catchException.
     */
    public interface JSONArrayGetterBlock
    {
        JSONArray get() throws JSONException;
    }
    
    /**
     * Fills a freshly made array for newJSONArray; throwing JSONException makes newJSONArray
     * return null.
     */
    public interface JSONArrayPreparingBlock
    {
        void prepare(JSONArray array) throws JSONException;
    }
    
    public interface JSONObjectGetterBlock
    {
        JSONObject get() throws JSONException;
    }
    
    public interface JSONObjectPreparingBlock
    {
        void prepare(JSONObject object) throws JSONException;
    }
    
    /**
     * Structural equality: equal lengths, then each position is compared first as nested arrays,
     * then as nested objects, and only when neither side is a container, as raw values through
     * Utilities.areObjectsEqual. Example: [1,[2,3]] and [1,[2,3]] match, because position 1
     * recurses into the inner arrays and position 0 falls through to the raw comparison.
     */
    public static boolean areEqual(final JSONArray a, final JSONArray b)
    {
        if (a == null || b == null)
        {
            // The recursive calls below depend on this: when neither element is an array, both
            // optJSONArray results are null and count as equal, so the loop goes on to the object
            // check.
            return ((a == null) && (b == null));
        }
        
        final int aLength = a.length();
        if (aLength != b.length())
        {
            return false;
        }
        
        for (int i = 0; (i < aLength); i++)
        {
            final JSONArray aSubArray = JSON.optJSONArray(a, i);
            // If a holds an array here and b does not, the null on b's side fails this check.
            if (!JSON.areEqual(aSubArray, JSON.optJSONArray(b, i)))
            {
                return false;
            }
            
            // A null aSubArray here means b's element is not an array either, so only then is the
            // object comparison needed.
            if (aSubArray == null)
            {
                final JSONObject aSubObject = JSON.optJSONObject(a, i);
                if (!JSON.areEqual(aSubObject, JSON.optJSONObject(b, i)))
                {
                    return false;
                }
                
                // JSON null is treated as absent by optJSONArray and optJSONObject, because they
                // call hasValue without nullOk, so it reaches this raw comparison, where opt
                // (nullOk true) returns whatever each array stores for it.
                if ((aSubObject == null) && !Utilities.areObjectsEqual(JSON.opt(a, i), JSON.opt(b, i)))
                {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Runs the block and turns a JSONException into a logged error and a null result; other
     * exceptions propagate.
     */
    public static JSONArray catchException(final JSONArrayGetterBlock jsonArrayGetterBlock)
    {
        try
        {
            return jsonArrayGetterBlock.get();
        }
        catch (final JSONException ex)
        {
            Logger.logError(JSON.class, "JSON exception caught.", ex);
        }
        
        return null;
    }
    
    public static JSONArray copy(final JSONArray array)
    {
        return JSON.copy(array, 0, Integer.MAX_VALUE);
    }
    
    public static JSONArray copy(final JSONArray array, final int startPosition)
    {
        return JSON.copy(array, startPosition, Integer.MAX_VALUE);
    }
    
    /**
     * Copies from max(startPosition, 0) up to, but not including, min(startPosition + count,
     * length). Example: length 5, start 2, count 10 gives end min(12, 5) = 5 and copies positions
     * 2, 3 and 4; start -2, count 3 gives end 1 and copies only position 0. A null array yields
     * null; a start at or past the end yields an empty array.
     */
    public static JSONArray copy(final JSONArray array, final int startPosition, final int count)
    {
        if (array == null)
        {
            return null;
        }
        
        final JSONArray resultArray = new JSONArray();
        // Long arithmetic keeps startPosition + count from overflowing.
        final int endPosition = (int)Math.min((long)startPosition + count, array.length());
        for (int i = Math.max(startPosition, 0); (i < endPosition); i++)
        {
            // The copy is shallow: nested arrays and objects are put into the result by reference
            // and stay shared with the source.
            resultArray.put(JSON.get(array, i));
        }
        
        return resultArray;
    }
    
    /**
     * A null array or out-of-range position yields a new plain Object from OBJECT_BUILDER rather
     * than null.
     */
    public static Object get(final JSONArray array, final int position)
    {
        return Utilities.replaceIfNull(JSON.opt(array, position), JSON.OBJECT_BUILDER);
    }
    
    public static Object get(final JSONArray array, final int position, final Object defaultValue)
    {
        return Utilities.replaceIfNull(JSON.opt(array, position), defaultValue);
    }
    
    /**
     * Each get method calls the opt variant with a null default and then applies its fallback,
     * here Boolean.FALSE; the numeric getters use 0, and the container getters use a new empty
     * instance.
     */
    public static Boolean getBoolean(final JSONArray array, final int position)
    {
        return JSON.getBoolean(array, position, Boolean.FALSE);
    }
    
    /**
     * Passing null as defaultValue makes this behave like optBoolean.
     */
    public static Boolean getBoolean(final JSONArray array, final int position, final Boolean defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optBoolean(array, position), defaultValue);
    }
    
    public static Double getDouble(final JSONArray array, final int position)
    {
        return JSON.getDouble(array, position, 0.);
    }
    
    public static Double getDouble(final JSONArray array, final int position, final Double defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optDouble(array, position), defaultValue);
    }
    
    public static Integer getInteger(final JSONArray array, final int position)
    {
        return JSON.getInteger(array, position, 0);
    }
    
    public static Integer getInteger(final JSONArray array, final int position, final Integer defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optInteger(array, position), defaultValue);
    }
    
    /**
     * A missing or non-array slot yields a new empty JSONArray that is not stored in the source,
     * so filling it leaves the source array unchanged.
     */
    public static JSONArray getJSONArray(final JSONArray array, final int position)
    {
        return Utilities.replaceIfNull(JSON.optJSONArray(array, position), JSON.JSONARRAY_BUILDER);
    }
    
    public static JSONArray getJSONArray(final JSONArray array, final int position, final JSONArray defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optJSONArray(array, position), defaultValue);
    }
    
    public static JSONObject getJSONObject(final JSONArray array, final int position)
    {
        return Utilities.replaceIfNull(JSON.optJSONObject(array, position), JSON.JSONOBJECT_BUILDER);
    }
    
    public static JSONObject getJSONObject(final JSONArray array, final int position, final JSONObject defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optJSONObject(array, position), defaultValue);
    }
    
    public static Long getLong(final JSONArray array, final int position)
    {
        return JSON.getLong(array, position, 0L);
    }
    
    public static Long getLong(final JSONArray array, final int position, final Long defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optLong(array, position), defaultValue);
    }
    
    /**
     * Falls back to an empty string, so a missing or non-String slot looks the same to callers as
     * a stored "".
     */
    public static String getString(final JSONArray array, final int position)
    {
        return JSON.getString(array, position, "");
    }
    
    public static String getString(final JSONArray array, final int position, final String defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optString(array, position), defaultValue);
    }
    
    /**
     * Defaults to nullOk false, so a slot holding JSON null counts as having no value; the typed
     * opt methods all check presence this way.
     */
    public static boolean hasValue(final JSONArray array, final int position)
    {
        return JSON.hasValue(array, position, false);
    }
    
    public static boolean hasValue(final JSONArray array, final int position, final boolean nullOk)
    {
        // The bounds checks come first, so array.isNull is only reached for a valid position.
        // Example: for [null, 4], position 0 gives false unless nullOk is true, position 1 gives
        // true, and positions -1 and 2 give false.
        return ((array != null) && (position >= 0) && (position < array.length()) && (nullOk || !array.isNull(position)));
    }
    
    /**
     * Returns the same JSONArray instance when obj already is one; otherwise the value
     * filterByType yields for String is parsed, and a null there yields null.
     */
    public static JSONArray jsonArrayFromObject(final Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        
        final JSONArray objJSONArray = Utilities.filterByType(obj, JSONArray.class);
        if (objJSONArray == null)
        {
            return JSON.jsonArrayFromString(Utilities.filterByType(obj, String.class));
        }
        
        return objJSONArray;
    }
    
    public static JSONArray jsonArrayFromString(final String jsonString)
    {
        if (jsonString == null)
        {
            return null;
        }
        
        try
        {
            return new JSONArray(jsonString);
        }
        catch (final JSONException ex)
        {
            // On a parse failure, the whole input string goes into the log message.
            Logger.logError(JSON.class, String.format(Locale.US, "Failed to parse JSON string. [type = 'array'; jsonString = '%s']", jsonString), ex);
        }
        
        return null;
    }
    
    /**
     * Creates the array, lets the block fill it and returns it. If the block throws JSONException,
     * the partly filled array is dropped, the error is logged and null is returned.
     */
    public static JSONArray newJSONArray(final JSONArrayPreparingBlock jsonArrayPreparingBlock)
    {
        try
        {
            final JSONArray array = new JSONArray();
            jsonArrayPreparingBlock.prepare(array);
            return array;
        }
        catch (final JSONException ex)
        {
            Logger.logError(JSON.class, "Failed to prepare new JSON array.", ex);
        }
        
        return null;
    }
    
    /**
     * Same as the three-argument form with null, so a null array and an out-of-range position both
     * give null.
     */
    public static Object opt(final JSONArray array, final int position)
    {
        return JSON.opt(array, position, null);
    }
    
    public static Object opt(final JSONArray array, final int position, final Object defaultValue)
    {
        // Passes nullOk true, so a JSON null element comes back as what the array stores for it
        // instead of defaultValue; only a null array or an out-of-range position gives
        // defaultValue.
        return (JSON.hasValue(array, position, true)) ? array.opt(position) : defaultValue;
    }
    
    public static Boolean optBoolean(final JSONArray array, final int position)
    {
        return JSON.optBoolean(array, position, null);
    }
    
    /**
     * Gives defaultValue when the slot is missing or JSON null, or when filterByType does not
     * yield a Boolean; the stored value is only filtered by type here, not parsed.
     */
    public static Boolean optBoolean(final JSONArray array, final int position, final Boolean defaultValue)
    {
        if (!JSON.hasValue(array, position))
        {
            return defaultValue;
        }
        
        final Boolean resultBoolean = Utilities.filterByType(array.opt(position), Boolean.class);
        return (resultBoolean != null) ? resultBoolean : defaultValue;
    }
    
    public static Double optDouble(final JSONArray array, final int position)
    {
        return JSON.optDouble(array, position, null);
    }
    
    public static Double optDouble(final JSONArray array, final int position, final Double defaultValue)
    {
        // Any numeric type stored in the slot, integer or floating, is read through doubleValue.
        final Number resultNumber = JSON.optNumber(array, position);
        return (resultNumber != null) ? Double.valueOf(resultNumber.doubleValue()) : defaultValue;
    }
    
    public static Integer optInteger(final JSONArray array, final int position)
    {
        return JSON.optInteger(array, position, null);
    }
    
    public static Integer optInteger(final JSONArray array, final int position, final Integer defaultValue)
    {
        final Number resultNumber = JSON.optNumber(array, position);
        // intValue truncates toward zero: a stored 3.9 gives 3 and -3.9 gives -3; a Long outside
        // the int range keeps only its low 32 bits.
        return (resultNumber != null) ? Integer.valueOf(resultNumber.intValue()) : defaultValue;
    }
    
    public static JSONArray optJSONArray(final JSONArray array, final int position)
    {
        return JSON.optJSONArray(array, position, null);
    }
    
    /**
     * Returns the nested array itself, so changes made to the result show up inside the parent
     * array.
     */
    public static JSONArray optJSONArray(final JSONArray array, final int position, final JSONArray defaultValue)
    {
        if (!JSON.hasValue(array, position))
        {
            return defaultValue;
        }
        
        final JSONArray resultArray = Utilities.filterByType(array.opt(position), JSONArray.class);
        return (resultArray != null) ? resultArray : defaultValue;
    }
    
    public static JSONObject optJSONObject(final JSONArray array, final int position)
    {
        return JSON.optJSONObject(array, position, null);
    }
    
    public static JSONObject optJSONObject(final JSONArray array, final int position, final JSONObject defaultValue)
    {
        if (!JSON.hasValue(array, position))
        {
            return defaultValue;
        }
        
        final JSONObject resultObject = Utilities.filterByType(array.opt(position), JSONObject.class);
        return (resultObject != null) ? resultObject : defaultValue;
    }
    
    public static Long optLong(final JSONArray array, final int position)
    {
        return JSON.optLong(array, position, null);
    }
    
    public static Long optLong(final JSONArray array, final int position, final Long defaultValue)
    {
        final Number resultNumber = JSON.optNumber(array, position);
        // longValue truncates a floating value toward zero, so 7.8 gives 7.
        return (resultNumber != null) ? Long.valueOf(resultNumber.longValue()) : defaultValue;
    }
    
    private static Number optNumber(final JSONArray array, final int position)
    {
        // Shared by optDouble, optInteger and optLong: presence is checked with nullOk false, then
        // the value is kept only if filterByType yields a Number, else null.
        return JSON.hasValue(array, position) ? Utilities.filterByType(array.opt(position), Number.class) : null;
    }
    
    public static String optString(final JSONArray array, final int position)
    {
        return JSON.optString(array, position, null);
    }
    
    public static String optString(final JSONArray array, final int position, final String defaultValue)
    {
        // The value is not converted to text here; only what filterByType yields for String is
        // returned.
        if (!JSON.hasValue(array, position))
        {
            return defaultValue;
        }
        
        final String valueString = Utilities.filterByType(array.opt(position), String.class);
        return (valueString != null) ? valueString : defaultValue;
    }
    
    /**
     * Sets the value at position in place, and does nothing for a null array. org.json pads with
     * null elements when position is past the end, and a JSONException, such as for a negative
     * position, is logged here with the array left as it was.
     */
    public static void put(final JSONArray array, final int position, final Object value)
    {
        if (array == null)
        {
            return;
        }
        
        try
        {
            array.put(position, value);
        }
        catch (final JSONException ex)
        {
            Logger.logError(JSON.class, "Failed to put value in JSON array.", ex);
        }
    }
    
    /**
     * A null array gives null; otherwise the removed element comes back and later elements shift
     * down one position.
     */
    public static Object remove(final JSONArray array, final int position)
    {
        return (array == null) ? null : array.remove(position);
    }
    
    public static String stringFromJSONArray(final JSONArray array)
    {
        return (array == null) ? null : array.toString();
    }
    
    /**
     * Lengths are checked first because only a's keys are walked; a key that a has and b lacks
     * gives null on b's side of each lookup below. Each key then goes through the same array,
     * object and raw-value sequence as the array overload.
     */
    public static boolean areEqual(final JSONObject a, final JSONObject b)
    {
        if (a == null || b == null)
        {
            return ((a == null) && (b == null));
        }
        
        if (a.length() != b.length())
        {
            return false;
        }
        
        final Iterator<String> aKeys = a.keys();
        while (aKeys.hasNext())
        {
            final String key = aKeys.next();
            
            final JSONArray aSubArray = JSON.optJSONArray(a, key);
            if (!JSON.areEqual(aSubArray, JSON.optJSONArray(b, key)))
            {
                return false;
            }
            
            // Both sides hold equal arrays here, so the object and raw checks are skipped.
            if (aSubArray != null)
            {
                continue;
            }
            
            final JSONObject aSubObject = JSON.optJSONObject(a, key);
            if (!JSON.areEqual(aSubObject, JSON.optJSONObject(b, key)))
            {
                return false;
            }
            
            // Reached only when a's value is neither an array nor an object; JSON null values
            // arrive here too, because the typed lookups above treat them as absent.
            if ((aSubObject == null) && !Utilities.areObjectsEqual(JSON.opt(a, key), JSON.opt(b, key)))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Object counterpart of the array catchException: a JSONException becomes a logged error and a
     * null result.
     */
    public static JSONObject catchException(final JSONObjectGetterBlock jsonObjectGetterBlock)
    {
        try
        {
            return jsonObjectGetterBlock.get();
        }
        catch (final JSONException ex)
        {
            Logger.logError(JSON.class, "JSON exception caught.", ex);
        }
        
        return null;
    }
    
    /**
     * Shallow copy into a new JSONObject, with nested containers shared. opt is called with nullOk
     * true, so keys holding JSON null are copied too. Each key goes through put, so a key whose
     * put fails is logged and left out.
     */
    public static JSONObject copy(final JSONObject object)
    {
        if (object == null)
        {
            return null;
        }
        
        final JSONObject resultObject = new JSONObject();
        final Iterator<String> objectKeys = object.keys();
        while (objectKeys.hasNext())
        {
            final String key = objectKeys.next();
            JSON.put(resultObject, key, JSON.opt(object, key));
        }
        
        return resultObject;
    }
    
    /**
     * A missing key or null object yields a new plain Object from OBJECT_BUILDER rather than null.
     */
    public static Object get(final JSONObject object, final String key)
    {
        return Utilities.replaceIfNull(JSON.opt(object, key), JSON.OBJECT_BUILDER);
    }
    
    public static Object get(final JSONObject object, final String key, final Object defaultValue)
    {
        return Utilities.replaceIfNull(JSON.opt(object, key), defaultValue);
    }
    
    public static Boolean getBoolean(final JSONObject object, final String key)
    {
        return JSON.getBoolean(object, key, Boolean.FALSE);
    }
    
    public static Boolean getBoolean(final JSONObject object, final String key, final Boolean defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optBoolean(object, key), defaultValue);
    }
    
    public static Double getDouble(final JSONObject object, final String key)
    {
        return JSON.getDouble(object, key, 0.);
    }
    
    public static Double getDouble(final JSONObject object, final String key, final Double defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optDouble(object, key), defaultValue);
    }
    
    public static Integer getInteger(final JSONObject object, final String key)
    {
        return JSON.getInteger(object, key, 0);
    }
    
    public static Integer getInteger(final JSONObject object, final String key, final Integer defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optInteger(object, key), defaultValue);
    }
    
    /**
     * As with the array overload, the empty fallback is not stored under key, so filling it leaves
     * object unchanged.
     */
    public static JSONArray getJSONArray(final JSONObject object, final String key)
    {
        return Utilities.replaceIfNull(JSON.optJSONArray(object, key), JSON.JSONARRAY_BUILDER);
    }
    
    public static JSONArray getJSONArray(final JSONObject object, final String key, final JSONArray defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optJSONArray(object, key), defaultValue);
    }
    
    public static JSONObject getJSONObject(final JSONObject object, final String key)
    {
        return Utilities.replaceIfNull(JSON.optJSONObject(object, key), JSON.JSONOBJECT_BUILDER);
    }
    
    public static JSONObject getJSONObject(final JSONObject object, final String key, final JSONObject defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optJSONObject(object, key), defaultValue);
    }
    
    public static Long getLong(final JSONObject object, final String key)
    {
        return JSON.getLong(object, key, 0L);
    }
    
    public static Long getLong(final JSONObject object, final String key, final Long defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optLong(object, key), defaultValue);
    }
    
    public static String getString(final JSONObject object, final String key)
    {
        return JSON.getString(object, key, "");
    }
    
    public static String getString(final JSONObject object, final String key, final String defaultValue)
    {
        return Utilities.replaceIfNull(JSON.optString(object, key), defaultValue);
    }
    
    public static boolean hasValue(final JSONObject object, final String key)
    {
        return JSON.hasValue(object, key, false);
    }
    
    public static boolean hasValue(final JSONObject object, final String key, final boolean nullOk)
    {
        // object.has(key) is true for a key mapped to JSON null, so nullOk decides whether that
        // counts. Example: for {"a":null,"b":1}, hasValue(o,"a") is false, hasValue(o,"a",true) is
        // true and hasValue(o,"c",true) is false.
        return ((object != null) && object.has(key) && (nullOk || !object.isNull(key)));
    }
    
    /**
     * Returns obj itself when it already is a JSONObject; otherwise the String that filterByType
     * yields is parsed, with null giving null.
     */
    public static JSONObject jsonObjectFromObject(final Object obj)
    {
        if (obj == null)
        {
            return null;
        }
        
        final JSONObject objJSONObject = Utilities.filterByType(obj, JSONObject.class);
        if (objJSONObject == null)
        {
            return JSON.jsonObjectFromString(Utilities.filterByType(obj, String.class));
        }
        
        return objJSONObject;
    }
    
    public static JSONObject jsonObjectFromString(final String jsonString)
    {
        if (jsonString == null)
        {
            return null;
        }
        
        try
        {
            return new JSONObject(jsonString);
        }
        catch (final JSONException ex)
        {
            // On a parse failure, the full input string goes into the log message.
            Logger.logError(JSON.class, String.format(Locale.US, "Failed to parse JSON string. [type = 'object'; jsonString = '%s']", jsonString), ex);
        }
        
        return null;
    }
    
    /**
     * If the block throws JSONException, the partly filled object is dropped and null is returned
     * after logging.
     */
    public static JSONObject newJSONObject(final JSONObjectPreparingBlock jsonObjectPreparingBlock)
    {
        try
        {
            final JSONObject object = new JSONObject();
            jsonObjectPreparingBlock.prepare(object);
            return object;
        }
        catch (final JSONException ex)
        {
            Logger.logError(JSON.class, "Failed to prepare new JSON object.", ex);
        }
        
        return null;
    }
    
    public static Object opt(final JSONObject object, final String key)
    {
        return JSON.opt(object, key, null);
    }
    
    public static Object opt(final JSONObject object, final String key, final Object defaultValue)
    {
        // nullOk true: a key mapped to JSON null returns what the object stores for it, not
        // defaultValue.
        return (JSON.hasValue(object, key, true)) ? object.opt(key) : defaultValue;
    }
    
    public static Boolean optBoolean(final JSONObject object, final String key)
    {
        return JSON.optBoolean(object, key, null);
    }
    
    public static Boolean optBoolean(final JSONObject object, final String key, final Boolean defaultValue)
    {
        if (!JSON.hasValue(object, key))
        {
            return defaultValue;
        }
        
        final Boolean resultBoolean = Utilities.filterByType(object.opt(key), Boolean.class);
        return (resultBoolean != null) ? resultBoolean : defaultValue;
    }
    
    public static Double optDouble(final JSONObject object, final String key)
    {
        return JSON.optDouble(object, key, null);
    }
    
    public static Double optDouble(final JSONObject object, final String key, final Double defaultValue)
    {
        final Number resultNumber = JSON.optNumber(object, key);
        return (resultNumber != null) ? Double.valueOf(resultNumber.doubleValue()) : defaultValue;
    }
    
    public static Integer optInteger(final JSONObject object, final String key)
    {
        return JSON.optInteger(object, key, null);
    }
    
    public static Integer optInteger(final JSONObject object, final String key, final Integer defaultValue)
    {
        final Number resultNumber = JSON.optNumber(object, key);
        return (resultNumber != null) ? Integer.valueOf(resultNumber.intValue()) : defaultValue;
    }
    
    public static JSONArray optJSONArray(final JSONObject object, final String key)
    {
        return JSON.optJSONArray(object, key, null);
    }
    
    public static JSONArray optJSONArray(final JSONObject object, final String key, final JSONArray defaultValue)
    {
        if (!JSON.hasValue(object, key))
        {
            return defaultValue;
        }
        
        final JSONArray resultArray = Utilities.filterByType(object.opt(key), JSONArray.class);
        return (resultArray != null) ? resultArray : defaultValue;
    }
    
    public static JSONObject optJSONObject(final JSONObject object, final String key)
    {
        return JSON.optJSONObject(object, key, null);
    }
    
    public static JSONObject optJSONObject(final JSONObject object, final String key, final JSONObject defaultValue)
    {
        if (!JSON.hasValue(object, key))
        {
            return defaultValue;
        }
        
        final JSONObject resultObject = Utilities.filterByType(object.opt(key), JSONObject.class);
        return (resultObject != null) ? resultObject : defaultValue;
    }
    
    public static Long optLong(final JSONObject object, final String key)
    {
        return JSON.optLong(object, key, null);
    }
    
    public static Long optLong(final JSONObject object, final String key, final Long defaultValue)
    {
        final Number resultNumber = JSON.optNumber(object, key);
        return (resultNumber != null) ? Long.valueOf(resultNumber.longValue()) : defaultValue;
    }
    
    private static Number optNumber(final JSONObject object, final String key)
    {
        // Same presence rule as the array overload: missing keys and JSON-null keys both give
        // null.
        return JSON.hasValue(object, key) ? Utilities.filterByType(object.opt(key), Number.class) : null;
    }
    
    public static String optString(final JSONObject object, final String key)
    {
        return JSON.optString(object, key, null);
    }
    
    public static String optString(final JSONObject object, final String key, final String defaultValue)
    {
        if (!JSON.hasValue(object, key))
        {
            return defaultValue;
        }
        
        final String valueString = Utilities.filterByType(object.opt(key), String.class);
        return (valueString != null) ? valueString : defaultValue;
    }
    
    /**
     * Does nothing when object is null. In org.json a null value removes key, and a JSONException
     * from put, such as for a non-finite double, is logged with the object left as it was.
     */
    public static void put(final JSONObject object, final String key, final Object value)
    {
        if (object == null)
        {
            return;
        }
        
        try
        {
            object.put(key, value);
        }
        catch (final JSONException ex)
        {
            Logger.logError(JSON.class, "Failed to put value in JSON object.", ex);
        }
    }
    
    /**
     * Copies every entry of valuesObject into object, replacing values under the same keys and
     * sharing nested containers; a key whose put fails is logged and skipped while the rest still
     * go through.
     */
    public static void putAll(final JSONObject object, final JSONObject valuesObject)
    {
        if (object == null || valuesObject == null)
        {
            return;
        }
        
        final Iterator<String> valuesObjectKeys = valuesObject.keys();
        while (valuesObjectKeys.hasNext())
        {
            final String key = valuesObjectKeys.next();
            JSON.put(object, key, valuesObject.opt(key));
        }
    }
    
    public static Object remove(final JSONObject object, final String key)
    {
        return (object == null) ? null : object.remove(key);
    }
    
    public static String stringFromJSONObject(final JSONObject object)
    {
        return (object == null) ? null : object.toString();
    }
    
    /**
     * Keeps, in order, only the elements that optString returns, dropping JSON null and anything
     * not yielded as a String: ["a", null, "b"] gives [a, b]. A null array gives null and an empty
     * array gives an empty list.
     */
    public static List<String> newStringListFromJSONArray(final JSONArray jsonArray)
    {
        if (jsonArray == null)
        {
            return null;
        }
        
        final List<String> stringList = new ArrayList<>();
        for (int i = 0; (i < jsonArray.length()); i++)
        {
            final String string = JSON.optString(jsonArray, i);
            if (string != null)
            {
                stringList.add(string);
            }
        }
        
        return stringList;
    }
}
