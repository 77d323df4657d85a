/*
 * A plain Dialog subclass that adds nothing beyond the base constructor taking a Context.
 */
package com.hd.woi77.common;

import android.app.Dialog;
import android.content.Context;

/**
 * 返回对话框
 */
public class BackDialog extends Dialog {

	public BackDialog(Context context) {
		super(context);
	}
}
