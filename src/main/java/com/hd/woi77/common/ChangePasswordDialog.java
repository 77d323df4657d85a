/*
 * A dialog with three edit fields and two buttons, which forwards each button click unchanged to
 * one listener that tells the buttons apart by the view it gets. Views are looked up in onCreate,
 * so the public view fields stay null until the dialog has been created, which the first show
 * does. setListener must be called before any click, because onClick calls the listener without a
 * null check.
 */
package com.hd.woi77.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.woi77.R;

/**
 * 更改密码dialog
 * 
 */
public class ChangePasswordDialog extends Dialog implements android.view.View.OnClickListener {

	public ChangePasswordDialog(Context context) {
		super(context, R.style.Woi77Dialog);
	}

	public ChangePasswordDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setListener(ChangePasswordDialogListener listener) {
		this.listener = listener;
	}

	private Button bt_yes, bt_no;
	private ChangePasswordDialogListener listener;
	public TextView dlg_tv, tv_title;
	public EditText etpassword, etsurepassword, etoldpassword;

	public interface ChangePasswordDialogListener {
		public void onClick(View v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassworddialog);
		initViews();

	}

	private void initViews() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		etpassword = (EditText) findViewById(R.id.etpassword);
		etsurepassword = (EditText) findViewById(R.id.etsurepassword);
		etoldpassword = (EditText) findViewById(R.id.etoldpassword);
		bt_yes = (Button) findViewById(R.id.bt_yes);
		bt_no = (Button) findViewById(R.id.bt_no);
		bt_yes.setOnClickListener(this);
		bt_no.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.onClick(v);
	}
}
