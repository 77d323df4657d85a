/*
 * A CursorLoader that passes every query argument unchanged to the support-library base class and
 * adds no behaviour.
 */
package com.hd.woi77.im;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * 聊天记录的加载器
 */
public class CustomCursorLoader extends CursorLoader {

	public CustomCursorLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}
}
