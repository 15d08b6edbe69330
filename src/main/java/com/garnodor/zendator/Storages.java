/*
 * Computes file locations for the app's data. Locations on the configured storage live under the
 * base path from Settings, then the app data folder, then a per-user folder named by the stored id
 * or "anonymous". Paths for purchased content, metadata, purchases and recents return null when no
 * id is stored. Key-script and preview paths always use the anonymous folder, whatever the login
 * state. Only paths are built here; no directory is created or checked apart from
 * isStorageMounted.
 */
package com.garnodor.zendator;

import com.garnodor.zendator.util.StorageUtil;

import java.io.File;

public class Storages {
	/**
	 * Joined under the storage root by new File(base, child). A base of /mnt/sdcard gives
	 * /mnt/sdcard/Android/data/com.garnodor.zendator2/files.
	 */
	private static final String APP_DATA_PATH_AFTER_STORAGE = "/Android/data/com.garnodor.zendator2";

	public static final String ANONYMOUS_NAME = "anonymous";

	public static File getBaseStorageDirectory() {
		String path = Settings.getInstance().getBaseStorageDirectoryPath();
		return new File(path);
	}
	
	/**
	 * Asks StorageUtil about the base directory taken from Settings, not about the app-private
	 * directories.
	 */
	public static boolean isStorageMounted() {
		File f = getBaseStorageDirectory();
		if (StorageUtil.isStorageMounted(f)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The two app-private directories come from the application context, not from the configured
	 * storage base.
	 */
	public static File getPrivateCacheDirectory() {
		return GlobalApplication.getGlobalApplicationContext().getCacheDir();
	}

	public static File getPrivateFilesDirectory() {
		return GlobalApplication.getGlobalApplicationContext().getFilesDir();
	}

	public static File getFilesDirectory() {
		String path = Settings.getInstance().getBaseStorageDirectoryPath();
		return getFilesDirectory(new File(path));
	}
	
	public static File getFilesDirectory(File base) {
		return new File(base, APP_DATA_PATH_AFTER_STORAGE + "/files");
	}

	/**
	 * The same user-name folder as getUserDirectory, placed under internal files instead of the
	 * configured storage.
	 */
	public static File getPrivateUserDirectory() {
		return new File(getPrivateFilesDirectory(), getUserName());
	}

	public static File getUserDirectory() {
		return new File(getFilesDirectory(), getUserName());
	}
	
	public static String getUserContentDirectoryPath() {
		File f = new File(getUserDirectory(), "contents");
		return f.getPath();
	}
	
	public static String getUserTempContentDirectoryPath() {
		File f = new File(getUserContentDirectoryPath(), "temp");
		return f.getPath();
	}

	/****************** The directory for not signed-in users ******************/
	public static File getAnonymousUserDirectory() {
		return new File(getFilesDirectory(), "anonymous");
	}
	
	public static String getAnonymousContentDirectoryPath() {
		File f = new File(getAnonymousUserDirectory(), "contents");
		
		return f.getPath();
	}
	
	public static String getAnonymousTempContentDirectoryPath() {
		File f = new File(getAnonymousContentDirectoryPath(), "temp");
		
		return f.getPath();
	}

	/**
	 * With id "u1" and content "42", this gives
	 * [base]/Android/data/com.garnodor.zendator2/files/u1/contents/42.mp4. It returns null when no
	 * one is logged in, so callers must handle null.
	 */
	public static String getVideoContentPath(String contentId) {
		// [user]/contents/[contentId].mp4
		if (isAnonymous()) {
			return null;
		}
		return getUserContentDirectoryPath() + "/" + contentId + ".mp4";
	}

	public static String getSubtitleContentPath(String contentId) {
		// [user]/contents/[contentId].smi

		if (isAnonymous()) {
			return null;
		}

		return getUserContentDirectoryPath() + "/" + contentId + ".smi";
	}

	/**
	 * Always under the anonymous folder, so key scripts and previews are shared by every account
	 * and are reachable without logging in.
	 */
	public static String getKeyScriptContentPath(String contentId) {
		// anonymous/contents/[contentId]-expressions.smi
		return getAnonymousContentDirectoryPath() + "/" + contentId + "-expressions.smi";
	}

	public static String getPreviewVideoContentPath(String contentId) {
		// anonymous/contents/[contentId]-preview.mp4
		return getAnonymousContentDirectoryPath() + "/" + contentId + "-preview.mp4";
	}

	public static String getPreviewSubtitleContentPath(String contentId) {
		// anonymous/contents/[contentId]-preview.smi
		return getAnonymousContentDirectoryPath() + "/" + contentId + "-preview.smi";
	}
	
	/**
	 * These temp paths mirror the final content paths one level down in contents/temp, with the
	 * same null rule for anonymous users.
	 */
	public static String getVideoTempContentPath(String contentId) {
		// [user]/contents/temp/[contentId].mp4
		if (isAnonymous()) {
			return null;
		}
		
		return getUserTempContentDirectoryPath() + "/" + contentId + ".mp4";
	}

	public static String getSubtitleTempContentPath(String contentId) {
		// [user]/contents/temp/[contentId].smi
		if (isAnonymous()) {
			return null;
		}
		
		return getUserTempContentDirectoryPath() + "/" + contentId + ".smi";
	}

	public static String getKeyScriptTempContentPath(String contentId) {
		// anonymous/contents/temp/[contentId]-expressions.smi
		return getAnonymousTempContentDirectoryPath() + "/" + contentId + "-expressions.smi";
	}

	public static String getPreviewVideoTempContentPath(String contentId) {
		// anonymous/contents/temp/[contentId]-preview.mp4
		return getAnonymousTempContentDirectoryPath() + "/" + contentId + "-preview.mp4";
	}

	public static String getPreviewSubtitleTempContentPath(String contentId) {
		// anonymous/contents/temp/[contentId]-preview.smi
		return getAnonymousTempContentDirectoryPath() + "/" + contentId + "-preview.smi";
	}

	/**
	 * Built from the internal files directory, not the configured storage, so it does not change
	 * when the storage base changes.
	 */
	public static String getPurchaseInfoFilePath() {
		// [private files]/[user]/purchases
		if (isAnonymous()) {
			return null;
		}
		return new File(getPrivateUserDirectory(), "purchases").getPath();
	}

	public static String getRecentPlayingDirectoryPath() {
		// [private files]/[user]/recents
		if (isAnonymous()) {
			return null;
		}
		return new File(getPrivateUserDirectory(), "recents").getPath();
	}

	/**
	 * Metadata sits next to the user's video and subtitle files, with a .cif extension.
	 */
	public static String getContentMetadataFilePath(String contentId) {
		if (isAnonymous()) {
			return null;
		}
		return getUserContentDirectoryPath() + "/" + contentId + ".cif";
	}
	
	/**
	 * An unset id (null) falls back to "anonymous", so the result is never null.
	 */
	public static String getUserName() {
		// If user is not signed-in, name will be 'anonymous'
		return Settings.getInstance().getId() != null ? Settings.getInstance().getId() : ANONYMOUS_NAME;
	}

	/**
	 * True for the bare name "anonymous" or for any path whose last component is "anonymous", such
	 * as "/x/files/anonymous". The name must not be null, because equals is called on it.
	 */
	public static boolean isAnonymous(String name) {
		if (name.equals(ANONYMOUS_NAME)) {
			return true;
		}
		
		if (new File(name).getName().equals(ANONYMOUS_NAME)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isAnonymous() {
		String userName = getUserName();
		
		return isAnonymous(userName);
	}
}
