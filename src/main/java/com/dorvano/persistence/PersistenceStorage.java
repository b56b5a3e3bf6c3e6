/*
 * Keeps persisted settings in an in-memory key/value map that is filled from a private
 * SharedPreferences file on first use and written back to that file as a whole. Loading either
 * copies the file's entries and runs PersistenceStorageUpgrader over them, or seeds an empty store
 * with the layout version. It saves at once when seeding happened or the upgrader returned true.
 * Reads and edits run caller blocks against shared Reader and Editor objects under the class
 * monitor. An edit block that returns true raises a save-needed flag, which posts one deferred
 * save through Handlers.
 */
package com.dorvano.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.dorvano.logs.Logger;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PersistenceStorage {

    private static final String SHARED_PREFERENCES_NAME = "PersistenceManager";
    /**
     * The layout number written under PersistenceKeys.VERSION when an empty store is created.
     */
    public static final int VERSION = 6;

    /**
     * Both objects hold no state and act directly on STORAGE. They are handed out only by edit and
     * read, which hold the class monitor, and EDITOR is also a Reader, so an edit can read what it
     * changes.
     */
    private static final Editor EDITOR = new EditorImplementation();
    private static final Reader READER = new ReaderImplementation();

    /**
     * Built on the first get, when load fills the map. If load reports that it seeded or upgraded
     * the data, the map is saved right away, and if that save fails the save-needed flag is raised
     * so a save is retried later.
     */
    private static final Lazy<Map<String, Object>> STORAGE = Lazy.newSynchronizedInstance(() -> {
        Map<String, Object> storage = new HashMap<>();
        if (load(storage) && !save(storage)) {
            setSaveNeeded(true);
        }

        return storage;
    });

    /**
     * True while the map holds changes not yet written to the file. It is only read and changed
     * under the class monitor.
     */
    private static boolean _saveNeeded;

    private synchronized static boolean isSaveNeeded() {
        return _saveNeeded;
    }

    /**
     * Only a change from false to true posts saveIfNeeded, so edits made before it runs are
     * combined. For example, with three edits the first sets the flag and posts, the other two
     * return early, and one save writes all three.
     */
    private synchronized static void setSaveNeeded(boolean needed) {
        if (_saveNeeded == needed) {
            return;
        }

        _saveNeeded = needed;

        if (needed) {
            Handlers.postOnMainHandler(PersistenceStorage::saveIfNeeded);
        }
    }

    /**
     * Clears the map first so that it holds only what the file has. getAll's result is copied into
     * a HashMap because SharedPreferences forbids changing the map it returns. The upgrader
     * receives that copy, and the copy is what gets merged, so any change the upgrader makes to it
     * is kept.
     */
    private static boolean load(@NonNull Map<String, Object> storage) {
        String logTag = Logger.tagForClass(PersistenceStorage.class);
        Logger.logInfo(logTag, "Loading storage.");

        boolean upgraded = false;
        storage.clear();

        Map<String, Object> sharedPreferences = new HashMap<>(getSharedPreferences().getAll());
        // With no stored entries the map starts with only the version key, and true is returned so
        // that this state is saved.
        if (sharedPreferences.isEmpty()) {
            Logger.logInfo(logTag, "Initializing storage.");

            storage.put(PersistenceKeys.VERSION, VERSION);
            upgraded = true;
        } else {
            upgraded = PersistenceStorageUpgrader.upgrade(sharedPreferences);
            storage.putAll(sharedPreferences);
        }

        Logger.logInfo(logTag, "Storage loaded.");

        return upgraded;
    }

    /**
     * The block's return value decides whether a save is scheduled. Writes made by a block that
     * returns false still stay in the map and are written by the next save, because save writes
     * the whole map.
     */
    public synchronized static boolean edit(@NonNull EditingBlock editingBlock) {
        boolean shouldSaveStorage = editingBlock.edit(EDITOR);
        if (shouldSaveStorage) {
            setSaveNeeded(true);
        }

        return shouldSaveStorage;
    }

    public synchronized static <T> T read(@NonNull ReadingBlock<T> readingBlock) {
        return readingBlock.read(READER);
    }

    /**
     * Like the single-key helpers below, this overload goes through the synchronized read, so each
     * call is one locked read.
     */
    public static <T> T read(@NonNull ReadingBlock<T> readingBlock, T defaultValue) {
        return Utilities.replaceIfNull(read(readingBlock), defaultValue);
    }

    public static boolean contains(@NonNull String key) {
        return read(reader -> reader.contains(key), false);
    }

    public static JSONArray readArray(@NonNull String key) {
        return read(reader -> reader.readArray(key));
    }

    public static boolean readBoolean(@NonNull String key, boolean defaultValue) {
        return read(reader -> reader.readBoolean(key), defaultValue);
    }

    public static double readDouble(@NonNull String key, double defaultValue) {
        return read(reader -> reader.readDouble(key), defaultValue);
    }

    public static float readFloat(@NonNull String key, float defaultValue) {
        return read(reader -> reader.readFloat(key), defaultValue);
    }

    public static int readInt(@NonNull String key, int defaultValue) {
        return read(reader -> reader.readInt(key), defaultValue);
    }

    public static long readLong(@NonNull String key, long defaultValue) {
        return read(reader -> reader.readLong(key), defaultValue);
    }

    public static JSONObject readObject(@NonNull String key) {
        return read(reader -> reader.readObject(key));
    }

    public static String readString(@NonNull String key) {
        return read(reader -> reader.readString(key));
    }

    /**
     * The flag is cleared before writing so that, if the write fails, setting it again is a change
     * from false to true and posts a retry.
     */
    private synchronized static void save() {
        setSaveNeeded(false);
        if (!save(STORAGE.get())) {
            setSaveNeeded(true);
        }
    }

    /**
     * Returns false only when no editor is available. apply writes asynchronously and reports
     * nothing, so true means the values were handed to the editor, not that they reached disk.
     */
    private static boolean save(@NonNull Map<String, Object> storage) {
        String logTag = Logger.tagForClass(PersistenceStorage.class);
        Logger.logInfo(logTag, "Saving storage.");

        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences().edit();
        if (sharedPreferencesEditor == null) {
            Logger.logWarning(logTag, "Failed to save storage: missing editor.");
            return false;
        }

        // Clearing first makes the file mirror the map, so keys removed from the map are also
        // dropped from the file.
        sharedPreferencesEditor.clear();

        // Only the types SharedPreferences can hold are written. Doubles survive because writeDouble
        // stores their bits as a Long, and arrays and objects because they are stored as JSON
        // strings.
        for (String field : storage.keySet()) {
            Object value = storage.get(field);

            if (value == null) {
                Logger.logWarning(
                    logTag,
                    String.format(Locale.US, "Skipping storage field while saving: missing value. [key = '%s']", field)
                );
            } else if (value instanceof Boolean) {
                sharedPreferencesEditor.putBoolean(field, (boolean) value);
            } else if (value instanceof Float) {
                sharedPreferencesEditor.putFloat(field, (float) value);
            } else if (value instanceof Integer) {
                sharedPreferencesEditor.putInt(field, (int) value);
            } else if (value instanceof Long) {
                sharedPreferencesEditor.putLong(field, (long) value);
            } else if (value instanceof String) {
                sharedPreferencesEditor.putString(field, (String) value);
            } else {
                Logger.logWarning(
                    logTag,
                    String.format(
                        Locale.US,
                        "Skipping storage field while saving: unsupported value type. [key = '%s'; type = '%s']",
                        field,
                        value.getClass().getName()
                    )
                );
            }
        }

        sharedPreferencesEditor.apply();
        Logger.logInfo(logTag, "Storage saved.");

        return true;
    }

    /**
     * Runs from the posted callback. The flag check makes it do nothing when a save has already
     * run since the post.
     */
    private synchronized static void saveIfNeeded() {
        if (isSaveNeeded()) {
            save();
        }
    }

    private static SharedPreferences getSharedPreferences() {
        return AppRoot.getSharedContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public interface EditingBlock {
        boolean edit(@NonNull Editor editor);
    }

    public interface Reader {

        boolean contains(@NonNull String key);

        JSONArray readArray(@NonNull String key);

        Boolean readBoolean(@NonNull String key);

        boolean readBoolean(@NonNull String key, boolean defaultValue);

        Double readDouble(@NonNull String key);

        double readDouble(@NonNull String key, double defaultValue);

        Float readFloat(@NonNull String key);

        float readFloat(@NonNull String key, float defaultValue);

        Integer readInt(@NonNull String key);

        int readInt(@NonNull String key, int defaultValue);

        Long readLong(@NonNull String key);

        long readLong(String key, long defaultValue);

        JSONObject readObject(@NonNull String key);

        String readString(@NonNull String key);

    }

    public interface Editor extends Reader {

        void remove(@NonNull String key);

        void writeArray(@NonNull String key, JSONArray value);

        void writeBoolean(@NonNull String key, boolean value);

        void writeDouble(@NonNull String key, double value);

        void writeFloat(@NonNull String key, float value);

        void writeInt(@NonNull String key, int value);

        void writeLong(@NonNull String key, long value);

        void writeObject(@NonNull String key, JSONObject value);

        void writeString(@NonNull String key, String value);

    }

    public interface ReadingBlock<T> {
        T read(@NonNull Reader reader);
    }

    private static class EditorImplementation extends ReaderImplementation implements Editor {

        private EditorImplementation() {
            super();
        }

        @Override
        public void remove(@NonNull String key) {
            Map<String, Object> storage = STORAGE.get();
            storage.remove(key);
        }

        /**
         * A null value removes the key, so writeString(key, null) has the same effect as
         * remove(key).
         */
        private void write(@NonNull String key, Object value) {
            Map<String, Object> storage = STORAGE.get();

            if (value == null) {
                storage.remove(key);
            } else {
                storage.put(key, value);
            }
        }

        @Override
        public void writeArray(@NonNull String key, JSONArray value) {
            write(key, JSON.stringFromJSONArray(value));
        }

        @Override
        public void writeBoolean(@NonNull String key, boolean value) {
            write(key, value);
        }

        @Override
        public void writeDouble(@NonNull String key, double value) {
            // SharedPreferences holds no double, so its bits are kept as a Long.
            write(key, Double.doubleToRawLongBits(value));
        }

        @Override
        public void writeFloat(@NonNull String key, float value) {
            write(key, value);
        }

        @Override
        public void writeInt(@NonNull String key, int value) {
            write(key, value);
        }

        @Override
        public void writeLong(@NonNull String key, long value) {
            write(key, value);
        }

        @Override
        public void writeObject(@NonNull String key, JSONObject value) {
            write(key, JSON.stringFromJSONObject(value));
        }

        @Override
        public void writeString(@NonNull String key, String value) {
            write(key, value);
        }

    }

    private static class ReaderImplementation implements Reader {

        @Override
        public boolean contains(@NonNull String key) {
            Map<String, Object> storage = STORAGE.get();
            return storage.containsKey(key);
        }

        /**
         * A missing key gives null without looking at any value. A present value passes through
         * Utilities.filterByType with the requested class.
         */
        private <T> T read(@NonNull String key, @NonNull Class<T> type) {
            Map<String, Object> storage = STORAGE.get();
            return storage.containsKey(key) ? Utilities.filterByType(storage.get(key), type) : null;
        }

        private <T> T read(@NonNull String key, T defaultValue, @NonNull Class<T> type) {
            return Utilities.replaceIfNull(read(key, type), defaultValue);
        }

        @Override
        public JSONArray readArray(@NonNull String key) {
            return JSON.jsonArrayFromString(readString(key));
        }

        @Override
        public Boolean readBoolean(@NonNull String key) {
            return read(key, Boolean.class);
        }

        @Override
        public boolean readBoolean(@NonNull String key, boolean defaultValue) {
            return read(key, defaultValue, Boolean.class);
        }

        /**
         * Reads the Long that writeDouble stored and turns its bits back into a double. For
         * example, 1.0 is kept as 4607182418800017408L and comes back as 1.0. A Long written by
         * writeLong under the same key is reinterpreted the same way, and readLong on a double's
         * key returns the raw bits.
         */
        @Override
        public Double readDouble(@NonNull String key) {
            Long bits = read(key, Long.class);
            return (bits == null) ? null : Double.longBitsToDouble(bits);
        }

        @Override
        public double readDouble(@NonNull String key, double defaultValue) {
            return Utilities.replaceIfNull(readDouble(key), defaultValue);
        }

        @Override
        public Float readFloat(@NonNull String key) {
            return read(key, Float.class);
        }

        @Override
        public float readFloat(@NonNull String key, float defaultValue) {
            return read(key, defaultValue, Float.class);
        }

        @Override
        public Integer readInt(@NonNull String key) {
            return read(key, Integer.class);
        }

        @Override
        public int readInt(@NonNull String key, int defaultValue) {
            return read(key, defaultValue, Integer.class);
        }

        @Override
        public Long readLong(@NonNull String key) {
            return read(key, Long.class);
        }

        @Override
        public long readLong(String key, long defaultValue) {
            return read(key, defaultValue, Long.class);
        }

        @Override
        public JSONObject readObject(@NonNull String key) {
            return JSON.jsonObjectFromString(readString(key));
        }

        @Override
        public String readString(@NonNull String key) {
            return read(key, String.class);
        }

    }

}
