/*
 * Gives access to one lazily created shared instance that writes bitmaps to temporary JPEG files
 * and shrinks them by re-encoding and subsampling.
 */
package com.hd.woi77.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存和压缩
 */
public class BitmapUtil {

	/** 压缩后长边的最大像素 */
	private static final int MAX_SIZE = 800;

	private static BitmapUtil mInstance;

	public static BitmapUtil getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapUtil();
		}
		return mInstance;
	}

	/**
	 * 保存为jpg文件（应用的临时目录，Android上即应用缓存目录），返回文件路径，失败返回null
	 */
	public String ToFile(Bitmap bitmap) {
		try {
			File file = File.createTempFile("IMG_", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 压缩：质量80，长边缩到MAX_SIZE以内；失败返回null
	 */
	public Bitmap comp(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is re-encoded as quality-80 JPEG and decoded again, so the result carries
		// JPEG loss and has no transparency.
		image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		byte[] data = baos.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// The sample size doubles while the longer side, divided by it, still exceeds 800. For
		// example, 3000x2000 needs 4, because 3000/2 = 1500 is too big and 3000/4 = 750 fits.
		while (Math.max(image.getWidth(), image.getHeight())
				/ options.inSampleSize > MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
