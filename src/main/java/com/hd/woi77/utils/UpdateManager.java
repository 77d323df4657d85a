/*
 * Asks whether to update. On agreement, it shows a progress dialog while a background task
 * downloads the package from the version's URL into the file cache, then hands the file to the
 * system installer. The cancel button only sets a flag that the download loop checks before each
 * read, so cancelling ends the copy and the task returns no file. The completion step closes the
 * dialog and shows the failure toast only when the user did not cancel.
 */
package com.hd.woi77.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hd.woi77.common.BaseDialog;
import com.hd.woi77.common.BaseDialog.OnBaseDialogClickListener;
import com.hd.woi77.model.Version;
import com.hd.woi77.utils.image.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示是否更新，下载安装包，交给系统安装
 */
public class UpdateManager {

	private Context mContext;
	private Version mVersion;
	private ProgressBar mProgress;
	private BaseDialog mDownloadDialog;
	/** 取消下载 */
	private boolean interceptFlag;

	public UpdateManager(Context context, Version version) {
		this.mContext = context;
		this.mVersion = version;
	}

	public void checkUpdateInfo() {
		new BaseDialog(mContext)
				.setTitleText("软件版本更新")
				.setMessage("发现新版本，是否下载更新？")
				.setPositiveButton("立即更新", new OnBaseDialogClickListener() {
					@Override
					public void onClick(BaseDialog dialog) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		mProgress = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		mDownloadDialog = new BaseDialog(mContext);
		mDownloadDialog.setTitleText("正在下载新版本").addView(mProgress)
				.setNegativeButton("取消", new OnBaseDialogClickListener() {
					@Override
					public void onClick(BaseDialog dialog) {
						interceptFlag = true;
					}
				});
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		AsynctaskUtils.executeAsyncTask(new AsyncTask<String, Integer, File>() {
			@Override
			protected File doInBackground(String... params) {
				File apkFile = new FileCache(mContext).getFile("woi77.apk");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							params[0]).openConnection();
					// The content length is -1 when the server does not send it. Progress is then
					// never published and the bar stays at zero.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[4096];
					long count = 0;
					int numread;
					while (!interceptFlag && (numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						if (length > 0) {
							// The long count is multiplied before dividing, which keeps precision,
							// e.g. 2048 of 8192 bytes gives 25.
							publishProgress((int) (count * 100 / length));
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				// After a cancel the partially written file stays in the cache, but null is
				// returned so it is not installed.
				return interceptFlag ? null : apkFile;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				mProgress.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(File apkFile) {
				mDownloadDialog.dismiss();
				if (apkFile != null) {
					installApk(apkFile);
				} else if (!interceptFlag) {
					Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, mVersion.getUrl());
	}

	/**
	 * 安装下载的apk
	 */
	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type routes the intent to the system installer.
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
