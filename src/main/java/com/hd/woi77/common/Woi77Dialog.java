package com.hd.woi77.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.woi77.R;

/**Title:【Class】 Woi77Dialog 
 * Description:自定义woi77dialog
 */
public class Woi77Dialog extends Dialog implements android.view.View.OnClickListener {

	public Woi77Dialog(Context context) {
		super(context, R.style.Woi77Dialog);
		setContentView(R.layout.my_dialog);
		initViews();
		setCanceledOnTouchOutside(false);
	}

	public Woi77Dialog addView(TextView textView) {
		textView.setTextSize(25);
		textView.setPadding(5, 5, 5, 5);
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT));
		ll_context.addView(textView);
		return this;
	}

	public Woi77Dialog setListener(MyDialogListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * <p>
	 * 方法名: setnoet
	 * </p>
	 * <p>
	 * 描述: 去掉EditText
	 * </p>
	 * 
	 * @return
	 */
	public Woi77Dialog setnoet() {
		et.setVisibility(View.GONE);
		return this;
	}

	public Woi77Dialog nobt() {
		ll_bt.setVisibility(View.GONE);
		return this;
	}

	/**
	 * <p>
	 * 方法名: sethint
	 * </p>
	 * <p>
	 * 描述: 设置EditText的hint
	 * </p>
	 * 
	 * @param text
	 * @return
	 */
	public Woi77Dialog sethint(String text) {
		et.setHint(text);
		return this;
	}

	/**
	 * <p>
	 * 方法名: settitle
	 * </p>
	 * <p>
	 * 描述: 设置title
	 * </p>
	 * 
	 * @param s
	 * @return
	 */
	public Woi77Dialog settitle(String s) {
		tv_title.setText(s);
		return this;
	}

	public Woi77Dialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * <p>
	 * 方法名: setbtyestext
	 * </p>
	 * <p>
	 * 描述: 设置yes的text
	 * </p>
	 * 
	 * @param s
	 * @return
	 */
	public Woi77Dialog setbtyestext(String s) {
		bt_yes.setText(s + "");
		return this;
	}

	/**
	 * <p>
	 * 方法名: setbtnotext
	 * </p>
	 * <p>
	 * 描述: 设置no的text
	 * </p>
	 * 
	 * @param s
	 * @return
	 */
	public Woi77Dialog setbtnotext(String s) {
		bt_no.setText(s + "");
		return this;
	}

	private Button bt_yes, bt_no;
	public LinearLayout ll_title, ll_context, ll_bt;

	private MyDialogListener listener;
	public TextView dlg_tv, tv_title;
	public EditText et;

	public interface MyDialogListener {
		public void onClick(View v, Woi77Dialog Dialog);
	}

	private void initViews() {
		ll_bt = (LinearLayout) findViewById(R.id.ll_bt);
		tv_title = (TextView) findViewById(R.id.tv_title);
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		ll_context = (LinearLayout) findViewById(R.id.ll_context);
		et = (EditText) findViewById(R.id.et_modify);
		bt_yes = (Button) findViewById(R.id.bt_yes);
		bt_no = (Button) findViewById(R.id.bt_no);
		bt_yes.setOnClickListener(this);
		bt_no.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.onClick(v, this);
	}
}
