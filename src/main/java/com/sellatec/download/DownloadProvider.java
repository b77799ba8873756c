/*
 * A ContentProvider over one SQLite table of download records. A path with one segment addresses
 * the whole table. A second segment is a row id that replaces any selection the caller gives. A
 * third segment gets an empty header cursor. Changes are announced on the content URI, so
 * observers and DownloadThread's queries see the same rows.
 */
package com.sellatec.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 下载记录表。地址：my_downloads（全部）、my_downloads/#（一条，忽略另给的条件）、
 * my_downloads/#/headers（请求头，未保存请求头，总是空）。
 */
public class DownloadProvider extends ContentProvider {
	private static final String TABLE = "downloads";
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Defaults set new rows to status 190, pending, with total_bytes -1 for unknown
				// size and control 0 for not paused.
				db.execSQL("CREATE TABLE " + TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " uri TEXT, no_integrity INTEGER DEFAULT 0, showNotify INTEGER DEFAULT 0,"
						+ " hint TEXT, userDefineId TEXT, _data TEXT, mimetype TEXT,"
						+ " destination INTEGER DEFAULT 0, status INTEGER DEFAULT 190,"
						+ " numfailed INTEGER DEFAULT 0, method INTEGER DEFAULT 0, lastmod INTEGER DEFAULT 0,"
						+ " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0, etag TEXT,"
						+ " deleted INTEGER DEFAULT 0, title TEXT, description TEXT, control INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private boolean isRow(Uri uri) {
		// "my_downloads" has one segment and counts as the table. "my_downloads/5" has two and
		// counts as a single row.
		return uri.getPathSegments().size() > 1;
	}

	private String where(Uri uri, String selection) {
		return isRow(uri) ? "_id=?" : selection;
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		// The second path segment is passed as the argument for "_id=?", so ".../my_downloads/5"
		// matches _id 5.
		return isRow(uri) ? new String[] { uri.getPathSegments().get(1) } : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().size() > 2) {
			// A URI such as my_downloads/5/headers gets an empty two-column cursor without
			// touching the database.
			return new MatrixCursor(new String[] { "header", "value" });
		}
		return mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// The URI of the new row is the table URI with the id appended. An insert failure gives id
		// -1, which is appended as well.
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// Observers are told only when at least one row changed, and the URI they are told about
		// is the one the caller used.
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
