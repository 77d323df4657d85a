/*
 * Maps each URI to a table through the subclass and runs the SQLite operation on the subclass's
 * helper. Query cursors watch their URI for changes, and every write notifies the URI it was
 * given. A loader on that URI therefore reloads after each insert, bulk insert, update or delete.
 */
package com.hd.woi77.utils.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider 基类：uri 的路径即表名（matchTable），
 * 查询的 Cursor 监听该 uri，每次写入都通知它，加载器因此自动刷新
 */
public abstract class BaseProvider extends ContentProvider {

	protected abstract SQLiteOpenHelper getDBHelper();

	protected abstract String matchTable(Uri uri);

	/**
	 * Provider 先于 Application 创建，这里不打开数据库，第一次读写时才打开
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getDBHelper().getReadableDatabase();
		Cursor cursor = db.query(matchTable(uri), projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		long id = db.insert(matchTable(uri), null, values);
		notifyChange(uri);
		// The new row id is appended to the request URI. SQLite's insert returns -1 when the row
		// is not written, and that value is appended as is.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = matchTable(uri);
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			// All rows go in one transaction, so observers get one notification instead of one per
			// row. The returned count is the number of values passed, not of rows written.
			for (ContentValues value : values) {
				db.insert(table, null, value);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return values.length;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		int count = db.update(matchTable(uri), values, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		int count = db.delete(matchTable(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
