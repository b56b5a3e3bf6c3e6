/*
 * Defines the SQLite database name and schema version, plus the table and column names of the two
 * chat message tables. Each table class has a createTable method that builds and runs its CREATE
 * TABLE statement. Database.Helper opens the file under NAME at VERSION and calls both createTable
 * methods on a fresh install, or only the O2O one when upgrading from version 1.
 */
package com.dorvano.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public abstract class DatabaseModel
{
    /**
     * Constants
     */
    public static final String NAME = "Acty";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each increase
     * needs matching upgrade code in Database.Helper.
     */
    public static final int VERSION = 2;

    /**
     * Nested
     */
    public static abstract class Chat
    {
        /**
         * C2OMessage
         */
        public static abstract class C2OMessage implements BaseColumns
        {
            /**
             * Constants
             */
            public static final String TABLE_NAME = "chat_message";

            /**
             * Column names of the chat_message table; _ID comes from BaseColumns as "_id".
             */
            public static final String COLUMN_COMPANY_CODE = "company_code";
            public static final String COLUMN_DATA = "data";
            public static final String COLUMN_DATA_TYPE = "data_type";
            public static final String COLUMN_DATE = "date";
            public static final String COLUMN_IDENTIFIER = "unique_id";
            public static final String COLUMN_RECIPIENT = "recipient";
            public static final String COLUMN_SENDER = "sender";
            public static final String COLUMN_SHOULD_UPDATE_STATE_ON_SERVER = "should_update_state_on_server";
            public static final String COLUMN_STATE = "state";
            public static final String COLUMN_USER_CODE = "user_code";

            /**
             * Interface
             */
            public static void createTable(SQLiteDatabase db)
            {
                // The statement is built by concatenation, giving "CREATE TABLE chat_message(_id
                // INTEGER PRIMARY KEY AUTOINCREMENT,company_code TEXT NOT NULL,...)"; each char
                // literal joins as text because the other operand is a String.
                String sql = "CREATE TABLE " + TABLE_NAME + '(';

                sql += _ID + " INTEGER PRIMARY KEY AUTOINCREMENT";

                sql += ',' + COLUMN_COMPANY_CODE + " TEXT NOT NULL";
                sql += ',' + COLUMN_DATA + " BLOB NOT NULL";
                sql += ',' + COLUMN_DATA_TYPE + " INTEGER NOT NULL";
                sql += ',' + COLUMN_DATE + " INTEGER NOT NULL";
                sql += ',' + COLUMN_IDENTIFIER + " TEXT NOT NULL";
                // Recipient and sender are the only nullable columns in this table, so an insert
                // without any of the other columns fails.
                sql += ',' + COLUMN_RECIPIENT + " TEXT";
                sql += ',' + COLUMN_SENDER + " TEXT";
                sql += ',' + COLUMN_SHOULD_UPDATE_STATE_ON_SERVER + " INTEGER NOT NULL";
                sql += ',' + COLUMN_STATE + " INTEGER NOT NULL";
                sql += ',' + COLUMN_USER_CODE + " TEXT NOT NULL";

                sql += ')';

                // execSQL throws SQLException if the table already exists, so this must only run
                // on a database that lacks it.
                db.execSQL(sql);
            }
        }

        /**
         * O2OMessage
         */
        public static abstract class O2OMessage implements BaseColumns
        {
            /**
             * Constants
             */
            public static final String TABLE_NAME = "chat_o2o_message";

            /**
             * Every column of the O2O table is NOT NULL, so each insert must supply all eight.
             */
            public static final String COLUMN_AUTHOR = "author";
            public static final String COLUMN_DATA = "data";
            public static final String COLUMN_DATA_TYPE = "data_type";
            public static final String COLUMN_DATE = "date";
            public static final String COLUMN_IDENTIFIER = "unique_id";
            public static final String COLUMN_ROOM = "room";
            public static final String COLUMN_STATE = "state";
            public static final String COLUMN_STATE_SYNCED = "state_synced";

            /**
             * Interface
             */
            public static void createTable(SQLiteDatabase db)
            {
                String sql = "CREATE TABLE " + TABLE_NAME + '(';

                sql += _ID + " INTEGER PRIMARY KEY AUTOINCREMENT";

                sql += ',' + COLUMN_AUTHOR + " TEXT NOT NULL";
                sql += ',' + COLUMN_DATA + " BLOB NOT NULL";
                sql += ',' + COLUMN_DATA_TYPE + " INTEGER NOT NULL";
                sql += ',' + COLUMN_DATE + " INTEGER NOT NULL";
                sql += ',' + COLUMN_IDENTIFIER + " TEXT NOT NULL";
                sql += ',' + COLUMN_ROOM + " TEXT NOT NULL";
                sql += ',' + COLUMN_STATE + " INTEGER NOT NULL";
                sql += ',' + COLUMN_STATE_SYNCED + " INTEGER NOT NULL";

                sql += ')';

                db.execSQL(sql);
            }
        }
    }
}
