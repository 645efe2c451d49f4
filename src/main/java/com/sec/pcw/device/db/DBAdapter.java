/*
 * Stores, lists, checks and deletes delivery report bodies in DatabaseHelper's report table,
 * matching rows by the whole body text and not by id. Every method opens the database through the
 * one helper, so a caller can insert a report, read all of them back in insertion order, and
 * delete each body once the server has taken it.
 */
package com.sec.pcw.device.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Delivery reports that could not be sent, kept by their XML body until the server takes them.
 */
public class DBAdapter {

    /**
     * Compares the full body, bound as a parameter, so a body stored twice is found by the exists
     * check and both copies are removed by one delete.
     */
    private static final String WHERE_BODY = DatabaseHelper.COLUMN_BODY + " = ?";

    private final DatabaseHelper helper;

    public DBAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * The stored report bodies, oldest first; IOException when they can't be read.
     */
    public ArrayList<String> selectReport() throws IOException {
        ArrayList<String> reports = new ArrayList<String>();
        try {
            Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_REPORT,
                    new String[] {DatabaseHelper.COLUMN_BODY}, null, null, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    reports.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return reports;
    }

    public boolean insertReport(String body) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_BODY, body);
        // insert returns -1 when the row could not be written, which gives false here; nothing
        // stops the same body from being stored more than once.
        return helper.getWritableDatabase().insert(DatabaseHelper.TABLE_REPORT, null, values) != -1;
    }

    public boolean isExistReport(String body) {
        Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_REPORT, null,
                WHERE_BODY, new String[] {body}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public boolean deleteReport(String body) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete(DatabaseHelper.TABLE_REPORT, WHERE_BODY, new String[] {body}) > 0;
    }
}
