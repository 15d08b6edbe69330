/*
 * Lazily builds and caches one ImageFetcher per image kind. Each fetcher is sized from the screen
 * width and has its own disk cache directory and memory-cache share. init must supply a context
 * before any getter runs, because every fetcher and cache-params object is created with it. The
 * getters synchronize on the singleton, so two threads cannot build the same fetcher twice.
 */
package com.garnodor.zendator;

import android.content.Context;

import com.garnodor.zendator.cache.ImageCache;
import com.garnodor.zendator.cache.ImageFetcher;
import com.garnodor.zendator.util.Util;

import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

	public enum ImageFetcherType {
		VIDEO_PORT_POSTER, VIDEO_LAND_POSTER, VIDEO_THUMBNAIL
	}

	private static final String TAG = ImageLoader.class.getSimpleName();
	private static ImageLoader mInstance = null;

	private final String VIDEO_LAND_POSTER_CACHE_DIR =  "posters-land";
	private final String VIDEO_PORT_POSTER_CACHE_DIR =  "posters-port";
	private final String VIDEO_THUMBNAIL_CACHE_DIR = "thumbs-video";

	private Context mContext = null;
	/**
	 * Holds one fetcher per type. Entries are added on first request and never removed, so later
	 * calls reuse the same fetcher.
	 */
	private Map<ImageFetcherType, ImageFetcher> mImageFetcherMap = new HashMap<ImageFetcherType, ImageFetcher>();

	private ImageLoader() {
		// Nothing to do.
	}

	public static ImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}

	public void init(Context ctx) {
		mContext = ctx;
	}

	public synchronized ImageFetcher getLandscapePosterImageFetcher() {
		ImageFetcher imageFetcher = mImageFetcherMap.get(ImageFetcherType.VIDEO_LAND_POSTER);

		if (imageFetcher == null) {
			ImageCache.ImageCacheParams videoLandPosterCacheParams = new ImageCache.ImageCacheParams(getContext(),
					VIDEO_LAND_POSTER_CACHE_DIR);
			videoLandPosterCacheParams.setMemCacheSizePercent(0.15f);

			final int widthForLandPosterImage = Util.getScreenSize().x;
			// Uses the full screen width, with height width/1.86. Example: 1080 pixels wide gives
			// 1080×580.
			imageFetcher = new ImageFetcher(getContext(), widthForLandPosterImage, (int) (widthForLandPosterImage / 1.86f));
			imageFetcher.addImageCache(videoLandPosterCacheParams);
			// All three fetchers disable fade-in.
			imageFetcher.setImageFadeIn(false);

			mImageFetcherMap.put(ImageFetcherType.VIDEO_LAND_POSTER, imageFetcher);
		}

		return imageFetcher;
	}

	public synchronized ImageFetcher getPortraitPosterImageFetcher() {
		ImageFetcher imageFetcher = mImageFetcherMap.get(ImageFetcherType.VIDEO_PORT_POSTER);

		if (imageFetcher == null) {
			final ImageCache.ImageCacheParams videoPortPosterCacheParams = new ImageCache.ImageCacheParams(getContext(),
					VIDEO_PORT_POSTER_CACHE_DIR);
			videoPortPosterCacheParams.setMemCacheSizePercent(0.15f);

			final int widthForPortraitPosterImage = Util.getScreenSize().x / 3;
			// Uses a third of the screen width and a height taller than the width. Example: 1080
			// gives 360 wide and 360/0.66 = 545 tall.
			imageFetcher = new ImageFetcher(getContext(), widthForPortraitPosterImage, (int) (widthForPortraitPosterImage / 0.66f));
			imageFetcher.addImageCache(videoPortPosterCacheParams);
			imageFetcher.setImageFadeIn(false);

			mImageFetcherMap.put(ImageFetcherType.VIDEO_PORT_POSTER, imageFetcher);
		}

		return imageFetcher;
	}

	public synchronized ImageFetcher getThumbnailImageFetcher() {
		ImageFetcher imageFetcher = mImageFetcherMap.get(ImageFetcherType.VIDEO_THUMBNAIL);

		if (imageFetcher == null) {
			final ImageCache.ImageCacheParams videoThumbnailCacheParams = new ImageCache.ImageCacheParams(getContext(), VIDEO_THUMBNAIL_CACHE_DIR);
			// Thumbnails take a smaller memory-cache share (0.1) than the two poster fetchers
			// (0.15).
			videoThumbnailCacheParams.setMemCacheSizePercent(0.1f);

			final int widthForThumbnailImage = Util.getScreenSize().x / 2;
			// Uses half the screen width. Example: 1080 gives 540 wide and 540/1.76 = 306 tall.
			imageFetcher = new ImageFetcher(getContext(), widthForThumbnailImage, (int) (widthForThumbnailImage / 1.76f));
			imageFetcher.addImageCache(videoThumbnailCacheParams);
			imageFetcher.setImageFadeIn(false);

			mImageFetcherMap.put(ImageFetcherType.VIDEO_THUMBNAIL, imageFetcher);
		}

		return imageFetcher;
	}

	private Context getContext() {
		return mContext;
	}
}
