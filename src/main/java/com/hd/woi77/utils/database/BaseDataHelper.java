/*
 * Gives each table helper insert, bulk insert, update and delete through the content resolver on
 * the subclass's content URI. Writes therefore pass through the provider and its change
 * notifications.
 */
package com.hd.woi77.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 数据库操作基类，经 ContentResolver 读写 getContentUri() 对应的表，
 * 这样 ContentProvider 会通知加载器刷新
 */
public abstract class BaseDataHelper {

	private Context mContext;

	public BaseDataHelper(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	protected abstract Uri getContentUri();

	public Uri insert(ContentValues values) {
		return mContext.getContentResolver().insert(getContentUri(), values);
	}

	public int bulkInsert(ContentValues[] values) {
		return mContext.getContentResolver().bulkInsert(getContentUri(), values);
	}

	public int update(ContentValues values, String where, String[] whereArgs) {
		return mContext.getContentResolver().update(getContentUri(), values, where, whereArgs);
	}

	public int delete(String selection, String[] selectionArgs) {
		return mContext.getContentResolver().delete(getContentUri(), selection, selectionArgs);
	}

	/**
	 * Unlike the write methods, the caller chooses the URI here, so a query can target any URI the
	 * resolver handles.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
