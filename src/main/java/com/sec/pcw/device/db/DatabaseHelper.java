package com.sec.pcw.device.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: the URL values that URLProvider serves and the delivery reports that
 * wait to be sent again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pcw.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_REPORT = "report";
    static final String COLUMN_BODY = "body";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE urlinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_REPORT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_BODY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
