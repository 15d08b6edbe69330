package com.garnodor.zendator.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two levels of image cache: decoded bitmaps in memory (a share of the app's heap), downloaded image files
 * on disk (a folder of the app's cache folder, one file per url).
 */
public class ImageCache {

	public static class ImageCacheParams {
		private final File mDiskCacheDir;
		private float mMemCacheSizePercent = 0.1f;

		public ImageCacheParams(Context context, String diskCacheDirName) {
			mDiskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
		}

		/** The share of the heap the memory cache may fill, from 0.01 to 0.8. */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
			}
			mMemCacheSizePercent = percent;
		}
	}

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	public ImageCache(ImageCacheParams params) {
		int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 * params.mMemCacheSizePercent);
		mMemoryCache = new LruCache<String, Bitmap>(maxKilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
		mDiskCacheDir = params.mDiskCacheDir;
		mDiskCacheDir.mkdirs();
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	/** Where the image of this url is kept on disk (the file may not exist yet). */
	public File getDiskCacheFile(String url) {
		return new File(mDiskCacheDir, hashKey(url));
	}

	private static String hashKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			return String.valueOf(url.hashCode());
		}
	}
}
