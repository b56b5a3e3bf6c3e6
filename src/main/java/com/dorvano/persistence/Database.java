/*
 * Exposes the two SQLite chat message tables through an Android content provider whose authority
 * is the app ID followed by ".providers.persistence". A static initializer registers one URI
 * pattern per UriType. Each CRUD method maps the URI to its UriType, rejects types it does not
 * support, narrows single-row URIs to their row ID, and runs against the table that type names.
 * Helper creates and upgrades the schema defined in DatabaseModel and is installed in onCreate,
 * which must run before any query or change. Every write notifies the content resolver of the URI
 * it touched, and query cursors watch the URI they were opened with.
 */
package com.dorvano.persistence;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.data.Strings;

public class Database extends ContentProvider
{
    /**
     * Constants
     */
    private static final String AUTHORITY;
    private static final Uri CONTENT_BASE_URI;

    private static final UriMatcher URI_MATCHER;

    /**
     * Initialization
     */
    static {
        // Construct authority
        String authority = AppRoot.getSharedAppID() + ".providers.persistence";

        // Construct URI matcher
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each UriType's integer becomes its match code, and its path is the table name plus a
        // suffix, for example "chat_message", "chat_message/limit/#" or "chat_message/#", where #
        // matches a run of digits.
        for (UriType uriType : UriType.values()) {
            uriMatcher.addURI(authority, uriType.getURIPath(), uriType.getValue());
        }

        // Store values
        String baseURIString = "content://" + authority;
        Uri baseURI = Uri.parse(baseURIString);

        AUTHORITY = authority;

        CHAT_C2OMESSAGE_URI = Uri.withAppendedPath(baseURI, DatabaseModel.Chat.C2OMessage.TABLE_NAME);
        CHAT_O2OMESSAGE_URI = Uri.withAppendedPath(baseURI, DatabaseModel.Chat.O2OMessage.TABLE_NAME);

        CONTENT_BASE_URI = baseURI;

        URI_MATCHER = uriMatcher;
    }

    /**
     * Instance methods
     */
    protected SQLiteOpenHelper getHelper()
    { return _helper; }

    private void setHelper(SQLiteOpenHelper helper)
    { _helper = helper; }

    @Override
    public boolean onCreate()
    {
        // Building the helper opens nothing yet; SQLiteOpenHelper opens or creates the database
        // file on the first getReadableDatabase or getWritableDatabase call.
        setHelper(new Helper(getContext()));
        return true;
    }

    private void notifyChangeToContentResolver(Uri uri)
    {
        // With no context the notification is silently skipped.
        Context context = getContext();
        if (context == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            contentResolver.notifyChange(uri, null);
        }
    }

    @Override
    public int delete(Uri uri,
                      String selection,
                      String[] selectionArgs)
        throws IllegalArgumentException, NullPointerException
    {
        // Multi-row URIs delete by the caller's selection as given, single-row URIs get the row ID
        // prepended to it, and the limited list URIs are rejected.
        UriType uriType = getURIType(uri);
        switch (uriType) {
            case CHAT_C2OMESSAGE_MULTI_ROWS:
            case CHAT_O2OMESSAGE_MULTI_ROWS:
                break;

            case CHAT_C2OMESSAGE_SINGLE_ROW:
                selection = updateSelectionWithRowID(
                    DatabaseModel.Chat.C2OMessage._ID,
                    uri,
                    selection);

                break;

            case CHAT_O2OMESSAGE_SINGLE_ROW:
                selection = updateSelectionWithRowID(
                    DatabaseModel.Chat.O2OMessage._ID,
                    uri,
                    selection);

                break;

            default:
                throw new IllegalArgumentException("Unsupported delete URI: " + uri);
        }

        SQLiteDatabase database = getWritableDatabase();
        int deleted = database.delete(uriType.getTableName(), selection, selectionArgs);

        // The notification goes out for the URI as requested, after the delete, even when no rows
        // matched.
        notifyChangeToContentResolver(uri);

        return deleted;
    }

    @Override
    public String getType(Uri uri)
    {
        UriType uriType = getURIType(uri);
        switch (uriType) {
            case CHAT_C2OMESSAGE_MULTI_ROWS:
            case CHAT_C2OMESSAGE_MULTI_ROWS_LIMITED:
            case CHAT_O2OMESSAGE_MULTI_ROWS:
            case CHAT_O2OMESSAGE_MULTI_ROWS_LIMITED:
                // A MIME type is the list or item base type, a slash, and then the authority and
                // table name joined with no separator between them.
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
                       AUTHORITY + uriType.getTableName();

            case CHAT_C2OMESSAGE_SINGLE_ROW:
            case CHAT_O2OMESSAGE_SINGLE_ROW:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" +
                       AUTHORITY + uriType.getTableName();

            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri,
                      ContentValues values)
        throws IllegalArgumentException, NullPointerException, SQLException
    {
        UriType uriType = getURIType(uri);
        Uri newUri;

        // Only the table-level URIs accept inserts; row URIs and limited URIs throw.
        switch (uriType) {
            case CHAT_C2OMESSAGE_MULTI_ROWS:
                newUri = CHAT_C2OMESSAGE_URI;
                break;

            case CHAT_O2OMESSAGE_MULTI_ROWS:
                newUri = CHAT_O2OMESSAGE_URI;
                break;

            default:
                throw new IllegalArgumentException("Unsupported insert URI: " + uri);
        }

        SQLiteDatabase database = getWritableDatabase();

        // insertOrThrow raises SQLException instead of returning -1, for example when values
        // leaves out a NOT NULL column.
        long rowID = database.insertOrThrow(uriType.getTableName(),
            null,
            values);

        // Row 42 in chat_message gives the table URI ending in /chat_message/42, which is also the
        // URI that gets notified.
        newUri = ContentUris.withAppendedId(newUri, rowID);

        notifyChangeToContentResolver(newUri);

        return newUri;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder)
        throws IllegalArgumentException, NullPointerException
    {
        UriType uriType = getURIType(uri);

        String rowIDColumn = null;
        String limit = null;

        switch (uriType) {
            case CHAT_C2OMESSAGE_MULTI_ROWS:
            case CHAT_O2OMESSAGE_MULTI_ROWS:
                break;

            case CHAT_C2OMESSAGE_MULTI_ROWS_LIMITED:
            case CHAT_O2OMESSAGE_MULTI_ROWS_LIMITED: {
                // For a URI ending in /limit/20 the last segment "20" becomes the SQL LIMIT; the #
                // pattern has already ensured it is numeric.
                limit = uri.getLastPathSegment();
                break;
            }

            case CHAT_C2OMESSAGE_SINGLE_ROW:
                rowIDColumn = DatabaseModel.Chat.C2OMessage._ID;
                break;

            case CHAT_O2OMESSAGE_SINGLE_ROW:
                rowIDColumn = DatabaseModel.Chat.O2OMessage._ID;
                break;

            default:
                throw new IllegalArgumentException("Unsupported query URI: " + uri);
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        if (rowIDColumn != null) {
            // The row ID comes from the URI's last segment and is added as a WHERE term that
            // SQLiteQueryBuilder ANDs with any caller selection, for example "_id = 7".
            queryBuilder.appendWhere(rowIDColumn + " = " + getRowID(uri));
        }

        queryBuilder.setTables(uriType.getTableName());

        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = queryBuilder.query(database,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder,
            limit);

        Context context = getContext();
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                // Registering the requested URI lets the cursor's observers see the notifications
                // sent by delete, insert and update.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs)
        throws IllegalArgumentException, NullPointerException
    {
        // Accepts the same URI types as delete and narrows single-row updates the same way.
        UriType uriType = getURIType(uri);
        switch (uriType) {
            case CHAT_C2OMESSAGE_MULTI_ROWS:
            case CHAT_O2OMESSAGE_MULTI_ROWS:
                break;

            case CHAT_C2OMESSAGE_SINGLE_ROW:
                selection = updateSelectionWithRowID(
                    DatabaseModel.Chat.C2OMessage._ID,
                    uri,
                    selection);

                break;

            case CHAT_O2OMESSAGE_SINGLE_ROW:
                selection = updateSelectionWithRowID(
                    DatabaseModel.Chat.O2OMessage._ID,
                    uri,
                    selection);

                break;

            default:
                throw new IllegalArgumentException("Unsupported update URI: " + uri);
        }

        SQLiteDatabase database = getWritableDatabase();
        int updated = database.update(uriType.getTableName(), values, selection, selectionArgs);

        notifyChangeToContentResolver(uri);

        return updated;
    }

    private SQLiteDatabase getReadableDatabase()
        throws NullPointerException
    {
        SQLiteOpenHelper helper = getHelper();
        // Throws NullPointerException when onCreate has not installed a helper or the helper
        // returns no database.
        SQLiteDatabase database = (helper == null ?
            null : helper.getReadableDatabase());

        if (database == null) {
            throw new NullPointerException("Missing database.");
        }

        return database;
    }

    private long getRowID(Uri uri)
        throws IllegalArgumentException
    {
        try {
            // ContentUris.parseId reads the last path segment; a non-numeric segment or an opaque
            // URI is turned into an IllegalArgumentException that names the URI.
            return ContentUris.parseId(uri);
        }
        catch (NumberFormatException | UnsupportedOperationException e) {
            throw new IllegalArgumentException("Missing row ID in URI: " + uri, e);
        }
    }

    private UriType getURIType(Uri uri)
        throws IllegalArgumentException
    {
        // UriMatcher returns NO_MATCH (-1) for unknown URIs; no UriType has that value, so
        // getFromValue returns null and an IllegalArgumentException follows.
        UriType uriType = UriType.getFromValue(URI_MATCHER.match(uri));
        if (uriType == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return uriType;
    }

    private SQLiteDatabase getWritableDatabase()
        throws NullPointerException
    {
        SQLiteOpenHelper helper = getHelper();
        SQLiteDatabase database = (helper == null ?
            null : helper.getWritableDatabase());

        if (database == null) {
            throw new NullPointerException("Missing database.");
        }

        return database;
    }

    private String updateSelectionWithRowID(String rowIDColumn,
                                            Uri uri,
                                            String selection)
        throws IllegalArgumentException
    {
        if (Strings.isNullOrEmptyString(selection)) {
            selection = "";
        }
        else {
            selection = " AND (" + selection + ")";
        }

        // The row ID comes first and the caller's clause is put in parentheses, so an OR inside it
        // cannot widen the match. ID 7 with "state = ?" gives "_id = 7 AND (state = ?)", and an
        // empty selection gives "_id = 7".
        selection = rowIDColumn + " = " + getRowID(uri) + selection;

        return selection;
    }

    /**
     * Members
     */
    private SQLiteOpenHelper _helper;

    /**
     * Set once in the static initializer.
     */
    public static final Uri CHAT_C2OMESSAGE_URI;
    public static final Uri CHAT_O2OMESSAGE_URI;

    /**
     * Helper
     */
    protected static final class Helper extends SQLiteOpenHelper
    {
        /**
         * Constructor
         */
        public Helper(Context context)
        { super(context, DatabaseModel.NAME, null, DatabaseModel.VERSION); }

        /**
         * SQLiteOpenHelper
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // A fresh install gets both tables at once, at the current schema version.
            DatabaseModel.Chat.C2OMessage.createTable(db);
            DatabaseModel.Chat.O2OMessage.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion,
                              int newVersion)
        {
            // Only a database at version 1 gets the O2O table added; an upgrade from any other
            // version changes nothing, so each new VERSION needs its own branch here.
            if (oldVersion == 1) {
                DatabaseModel.Chat.O2OMessage.createTable(db);
            }
        }
    }

    /**
     * Enums
     */
    private enum UriType
    {
        /**
         * Cases
         */
        CHAT_C2OMESSAGE_MULTI_ROWS(1,
            DatabaseModel.Chat.C2OMessage.TABLE_NAME,
            ""),

        CHAT_C2OMESSAGE_MULTI_ROWS_LIMITED(2,
            DatabaseModel.Chat.C2OMessage.TABLE_NAME,
            "/limit/#"),

        CHAT_C2OMESSAGE_SINGLE_ROW(3,
            DatabaseModel.Chat.C2OMessage.TABLE_NAME,
            "/#"),

        CHAT_O2OMESSAGE_MULTI_ROWS(4,
            DatabaseModel.Chat.O2OMessage.TABLE_NAME,
            ""),

        CHAT_O2OMESSAGE_MULTI_ROWS_LIMITED(5,
            DatabaseModel.Chat.O2OMessage.TABLE_NAME,
            "/limit/#"),

        CHAT_O2OMESSAGE_SINGLE_ROW(6,
            DatabaseModel.Chat.O2OMessage.TABLE_NAME,
            "/#");

        /**
         * Interface
         */
        public String getTableName()
        { return _tableName; }

        public String getURIPath()
        { return getTableName() + getURISuffix(); }

        public String getURISuffix()
        { return _uriSuffix; }

        public int getValue()
        { return _value; }

        /**
         * Scans every case and returns the first with the given code, or null if none has it;
         * values must stay distinct and must never equal UriMatcher.NO_MATCH (-1), or unknown URIs
         * would resolve to a type.
         */
        public static UriType getFromValue(int value)
        {
            for (UriType type : UriType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Members
         */
        private String _tableName;
        private String _uriSuffix;

        private int _value;

        /**
         * Constructor
         */
        private UriType(int value,
                        String tableName,
                        String uriSuffix)
        {
            _tableName = tableName;
            _uriSuffix = uriSuffix;

            _value = value;
        }
    }
}
