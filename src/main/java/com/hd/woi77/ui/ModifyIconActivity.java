/*
 * Lets the signed-in member replace their avatar: the current one is loaded into iv_head, a new
 * image comes from the gallery picker or the camera, and either is written to a file and passed to
 * a square crop activity whose 120x120 result becomes sendiconimage. Results of these three
 * activities arrive in onActivityResult, told apart by request code (FROMLOCAL, FROMCAMERA, or the
 * literal 3 for the crop). Pressing the modify button uploads sendiconimage with SendIconAsyncTask
 * using custId and password read from the member in init. The upload does nothing until
 * onActivityResult has stored an image.
 */
package com.hd.woi77.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.SendIconAsyncTask;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.image.BitmapUtil;
import com.hd.woi77.utils.image.ImageLoader;

import java.io.File;

public class ModifyIconActivity extends BaseTitleActivity {

	/** camera */
	private static final int FROMCAMERA = 1;
	/** album */
	private static final int FROMLOCAL = 2;

	private String custId;
	private String password;

	private ImageView iv_head;
	/**
	 * Image to upload; set only from the crop result, or from the picked image when no crop
	 * activity exists.
	 */
	private Bitmap sendiconimage;
	private ImageLoader mImageLoader;

	private String icon_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_icon);
		setTitle("修改头像");
		init();
	}

	private void init() {
		iv_head = (ImageView) findViewById(R.id.iv_head);

		// With no member, custId, password and icon_path stay null and are still passed to the
		// loader and the upload task.
		Member m = MainApplication.getInstance().getMember();
		if (m != null) {
			custId = Long.toString(m.getId());
			password = m.getPassword() + "";
			icon_path = m.getAvatar();
		}
		mImageLoader = new ImageLoader(this);

		mImageLoader.setFailBackgroup(R.drawable.default_user);
		mImageLoader.setDefaultBackgroup(R.drawable.default_user);
		mImageLoader.setDisplay(0);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		mImageLoader.setBackgroup(icon_path, iv_head);

		ViewTreeObserver vto = iv_head.getViewTreeObserver();

		// Layout params are only usable once layout has run, so the height is fixed from a global
		// layout callback.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removed on the first call so the height is set once; setLayoutParams requests
				// another layout pass that would otherwise call this again.
				iv_head.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);

				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) iv_head
						.getLayoutParams();
				// 下面是重高度赋值，但要求宽高相等
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Height is the screen width minus 10 px, so a 1080 px wide screen gives 1070; the
				// cast above assumes the parent is a LinearLayout.
				linearParams.height = dm.widthPixels - 10;

				iv_head.setLayoutParams(linearParams);

			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_pick_photo:
			try {
				// pick an image with the standard content chooser
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// If no app handles the picker, the exception is swallowed and nothing happens.
				startActivityForResult(intent, FROMLOCAL);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case R.id.bt_take_photo:
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, FROMCAMERA);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.bt_modify:
			// The button is a no-op until an image has been chosen.
			if (sendiconimage != null) {
				String path = BitmapUtil.getInstance().ToFile(sendiconimage);
				new SendIconAsyncTask(this, path, custId, password)
						.execute(this);
			}
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		LogUtil.v(requestCode + "------" + resultCode + "------" + data);
		// A cancelled activity or one returning no Intent is ignored for all three request codes.
		if (resultCode == RESULT_OK && data != null) {
			Uri mImageCaptureUri = data.getData();
			if (requestCode == FROMLOCAL) {

				try {
					// The full image is loaded from the content URI, then saved to a file so the
					// crop activity gets a file URI.
					Bitmap iconimage = MediaStore.Images.Media.getBitmap(
							getContentResolver(), mImageCaptureUri);
					if (iconimage == null) {
						return;
					}
					String path = BitmapUtil.getInstance().ToFile(iconimage);
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(Uri.fromFile(new File(path)),
							"image/*");
					intent.putExtra("crop", "true");
					// Crop extras ask for a 1:1 aspect, a 120x120 output, and the bitmap returned
					// inline in the "data" extra.
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);
					intent.putExtra("noFaceDetection", true); // no face
																// detection
					intent.putExtra("return-data", true);
					try {
						// The cropped bitmap comes back under request code 3.
						startActivityForResult(intent, 3);
					} catch (Exception e) {
						// 没有裁剪程序: 用选中的图片
						sendiconimage = iconimage;
						iv_head.setImageBitmap(sendiconimage);
					}
				} catch (Exception e1) {

					e1.printStackTrace();
				}

			} else if (requestCode == FROMCAMERA) {
				Bundle extras = data.getExtras();
				if (extras != null) {

					// The camera intent sets no output file, so the picture arrives as a bitmap in
					// the "data" extra.
					Bitmap iconimage = extras.getParcelable("data");
					if (iconimage == null) {
						return;
					}
					String path = BitmapUtil.getInstance().ToFile(iconimage);

					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(Uri.fromFile(new File(path)),
							"image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);
					intent.putExtra("noFaceDetection", true); // no
																// face
																// detection
					intent.putExtra("return-data", true);
					try {
						startActivityForResult(intent, 3);
					} catch (Exception e) {
						// Unlike the gallery path, a failed crop launch here leaves sendiconimage
						// unchanged and only logs.
						LogUtil.v("图片过大无法上传");
					}
				}
			} else if (requestCode == 3) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// May be null if the crop activity returned no "data" extra; the upload check
					// then still blocks sending.
					sendiconimage = extras.getParcelable("data");

					iv_head.setImageBitmap(sendiconimage);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
