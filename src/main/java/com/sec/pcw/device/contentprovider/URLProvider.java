/*
 * Exposes one SQLite table, urlinfo, through a content provider. onCreate opens a writable
 * database once, and query, insert, delete and update all use that shared handle. Query, delete
 * and update touch the table only for a URI that matches code 1; insert writes whatever URI it is
 * given and answers with a row URI built from contentUri.
 */
package com.sec.pcw.device.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sec.pcw.device.db.DatabaseHelper;
import com.sec.pcw.device.util.Log;

public class URLProvider extends ContentProvider {

	/**
	 * Set in onCreate; every operation assumes onCreate has already run.
	 */
	SQLiteDatabase database;
	
	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// content://contentProvider_Name/table_Name
		uriMatcher.addURI("com.sec.pcw.device", "value", 1);
	}
	
	static final Uri contentUri = Uri.parse("content://com.sec.pcw.device/value");

	@Override
	public boolean onCreate() {
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		database = dbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOder) {

		Cursor cursor = null;

		/* [URIMatcher] result : 1 is urlinfo  */
		Log.d("PCWCLIENTTRACE_URLContentProvider", "[URIMatcher] - result : " + uriMatcher.match(uri));

		/* [URL] - query */
		if (uriMatcher.match(uri) == 1) {
			// Returns every row and column, ignoring projection, selection, selection args and
			// sort order; a non-matching URI returns a null cursor.
			cursor = database.rawQuery("SELECT * from urlinfo", null);

		} else if (uriMatcher.match(uri) != 2) {
			Log.i("PCWCLIENTTRACE_URLContentProvider", "URI info fail");
		}

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues value) {

		Uri retVal = null;
		long rowID = database.insert("urlinfo", null, value);

		if (rowID > 0) {
			retVal = ContentUris.withAppendedId(contentUri, rowID);
			getContext().getContentResolver().notifyChange(retVal, null);
		}
		return retVal;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int result = 0;
		
		// A non-matching URI leaves result at 0, but observers are still notified below.
		switch (uriMatcher.match(uri)) {
		case 1:
			result = database.delete("urlinfo", where, whereArgs);
			break;
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		int result = 0;
		
		switch (uriMatcher.match(uri)) {
		case 1:
			result = database.update("urlinfo", values, where, whereArgs);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
}
