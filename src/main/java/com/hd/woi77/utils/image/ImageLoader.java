/*
 * Shows images in ImageViews without blocking the main thread. A memory cache shared by all
 * instances answers at once. Otherwise a three-thread pool resolves the source to a file,
 * downloading URLs into the file cache first, decodes it scaled down, caches it and posts it back
 * to the main thread. A shared weak map keeps each view's latest source, so a reused view ignores
 * results for older sources.
 */
package com.hd.woi77.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.hd.woi77.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片到ImageView：src可以是网络地址、本地绝对路径或FileCache中的文件名。
 * 内存缓存（所有实例共用）加文件缓存（下载的图片）。
 */
public class ImageLoader {

	/** 解码后长边的最大像素 */
	private static final int MAX_SIZE = 1024;

	private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/** 每个ImageView最后要显示的src，列表复用时丢弃过期的结果 */
	private static Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private static ExecutorService mExecutor = Executors.newFixedThreadPool(3);

	private Context mContext;
	private FileCache mFileCache;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private int mDefaultRes;
	private int mFailRes;
	/** 0：作为图片显示（setImageBitmap），其他：作为背景显示 */
	private int mDisplay = 1;

	public ImageLoader(Context context) {
		mContext = context;
		mFileCache = new FileCache(context);
	}

	/** 加载中或src为空时显示的图片 */
	public void setDefaultBackgroup(int res) {
		mDefaultRes = res;
	}

	/** 加载失败时显示的图片 */
	public void setFailBackgroup(int res) {
		mFailRes = res;
	}

	public void setDisplay(int display) {
		mDisplay = display;
	}

	public void setBackgroup(final String src, final ImageView imageView) {
		if (src == null || src.equals("")) {
			// Removing the entry makes any pending load for this view drop its result.
			mImageViews.remove(imageView);
			show(imageView, null, mDefaultRes);
			return;
		}
		mImageViews.put(imageView, src);
		Bitmap bitmap = mMemoryCache.get(src);
		if (bitmap != null) {
			show(imageView, bitmap, 0);
			return;
		}
		show(imageView, null, mDefaultRes);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(src);
				if (bitmap != null) {
					// Entries are keyed by the source string, so the same URL, path or cache name
					// hits memory next time from any instance.
					mMemoryCache.put(src, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread. If the view has since been given another source
						// or cleared, this result is dropped; a null bitmap shows the failure
						// image instead.
						if (src.equals(mImageViews.get(imageView))) {
							show(imageView, bitmap, mFailRes);
						}
					}
				});
			}
		});
	}

	public void clearMemory() {
		mMemoryCache.evictAll();
	}

	public void clearCache() {
		mFileCache.clear();
	}

	/**
	 * 把本地图片（缩小后）存一份到缓存，返回缓存文件的路径，失败返回null
	 */
	public String cacheLocalImage(String path) {
		Bitmap bitmap = decodeFile(new File(path));
		if (bitmap == null) {
			return null;
		}
		File file = mFileCache.getFile(System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}

	/** bitmap为空时显示res（res为0则不变） */
	private void show(ImageView imageView, Bitmap bitmap, int res) {
		// Only 0 sets the image content. The default 1 and any other value set the background
		// instead.
		if (mDisplay == 0) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (res != 0) {
				imageView.setImageResource(res);
			}
		} else {
			if (bitmap != null) {
				imageView.setBackgroundDrawable(new BitmapDrawable(mContext
						.getResources(), bitmap));
			} else if (res != 0) {
				imageView.setBackgroundResource(res);
			}
		}
	}

	private Bitmap getBitmap(String src) {
		File file;
		if (src.startsWith("http")) {
			// 下载的图片以地址的hashCode为文件名
			file = mFileCache.getFile(String.valueOf(src.hashCode()));
			if (!file.exists() && !download(src, file)) {
				return null;
			}
		} else if (src.startsWith("/")) {
			file = new File(src);
		} else {
			file = mFileCache.getFile(src);
		}
		return decodeFile(file);
	}

	private boolean download(String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			conn.disconnect();
			return true;
		} catch (IOException e) {
			LogUtil.e("图片下载失败：" + url);
			file.delete();
			return false;
		}
	}

	/** 按MAX_SIZE缩小解码，文件不存在或不是图片时返回null */
	private Bitmap decodeFile(File file) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int scale = 1;
		// The first pass reads only the bounds, then the scale doubles while either side exceeds
		// 1024. For example, 4000x3000 gives 4, which decodes to 1000x750. For a non-image file
		// the bounds are -1, so the scale stays 1 and the second decode returns null.
		while (options.outWidth / scale > MAX_SIZE
				|| options.outHeight / scale > MAX_SIZE) {
			scale *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
