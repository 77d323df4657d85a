/*
 * Base class for the app's background requests. It fixes AsyncTask's types to String whatever
 * generic arguments subclasses declare, checks connectivity before starting and can show a
 * LoadDialog. onPostExecute dismisses that dialog, so subclasses call super.onPostExecute to close
 * it, and they report results through OnAsynTaskDataListener.
 */
package com.hd.woi77.api.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.common.CheckNetState;
import com.hd.woi77.common.LoadDialog;

public abstract class MyAsynTask<Params, Progress, Result> extends
		AsyncTask<String, String, String> {

	private Context context;

	private boolean isfinish;

	private ProgressDialog progressDialog;

	private Dialog mDialog;

	/**
	 * Raw-typed, so subclasses can pass data of any type to onDataLoad.
	 */
	protected OnAsynTaskDataListener listener;

	public interface OnAsynTaskDataListener<T> {
		public void onDataLoad(String tag, T data);
	}

	public void setListener(OnAsynTaskDataListener listener) {
		this.listener = listener;
	}

	public OnAsynTaskDataListener getListener() {
		return listener;
	}

	@Override
	protected String doInBackground(String... arg0) {

		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		// execute assigns the dialog on the UI thread, and onPostExecute later runs on that same
		// thread, so a dialog shown there is dismissed here.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onPostExecute(result);
	}

	public void execute(Context context) {
		// A network type of -1 counts as no connection: the task never starts and only a toast is
		// shown.
		if (CheckNetState.getAPNType(MainApplication.getInstance()) != -1) {
			execute(new String[] {});
		} else {
			Toast.makeText(context, "连接失败，请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		this.context = context;
		// Casts context to Activity, so execute(Context) needs an Activity. No dialog is shown if
		// that Activity is finishing.
		if (!((Activity) context).isFinishing()) {
			mDialog = new LoadDialog(context);
			mDialog.show();
		}
	}

	public void executeNodialog(Context context) {
		if (CheckNetState.getAPNType(MainApplication.getInstance()) != -1) {
			execute(new String[] {});
		} else {
			Toast.makeText(context, "连接失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
		// Unlike execute(Context), the context is stored even when the network check fails.
		this.context = context;
	}

	public void executes(String... params) {
		execute(params);
	}
}
