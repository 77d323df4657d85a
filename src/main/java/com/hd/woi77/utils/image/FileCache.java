/*
 * Picks the external app cache directory when present and the internal one otherwise, creating it
 * if needed. It hands out files in it by name and can delete its direct entries; a non-empty
 * subdirectory survives because delete fails on it.
 */
package com.hd.woi77.utils.image;

import android.content.Context;

import java.io.File;

/**
 * 图片文件缓存目录：下载的图片、收到的聊天图片（按文件名存取）
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		// 优先用外部存储的应用缓存目录，没有时用内部缓存目录
		cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFile(String name) {
		return new File(cacheDir, name);
	}

	/**
	 * 删除缓存的所有文件
	 */
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
