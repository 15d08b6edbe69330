/*
 * Finds the primary storage root and a removable storage root, tells whether a directory lies on
 * mounted storage, and measures total and free bytes with StatFs. Removable storage comes either
 * from scanning /proc/mounts for vold block devices or, given an Activity, from the app's external
 * files directories. Both routes keep only candidates with a positive total size and return the
 * last one. isStorageMounted can change the shared Settings instance as a side effect.
 */
package com.garnodor.zendator.util;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cache.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * 단말에 마운트된 스토리지(내부/외부) 정보를 제공해주기 위한 util 클래스
 * 
 */
public class StorageUtil {

	/**
	 * 1073741824 bytes; mounted volumes smaller than this are ignored by both /proc/mounts scans.
	 */
	private static final long GB = 1024L * 1024L * 1024L;

	/**
	 * Mount points never treated as user storage; matching is by exact path string, so a
	 * subdirectory such as /mnt/asec/x is not excluded by this list.
	 */
	private static List<String> sUnavailableStorageDirectorys = new ArrayList<String>();
	static {
		sUnavailableStorageDirectorys
				.addAll(Arrays.asList("/dev", "/mnt/asec", "/mnt/obb",
						"/system", "/data", "/cache", "/efs", "/persist-lg"));
	}

	/**
	 * Primary storage always comes first, and the removable root from the /proc/mounts scan is
	 * appended only when one is found, so the list holds one or two entries.
	 */
	public static List<File> getStorageDirectorys() {
		List<File> storageDirectorys = new ArrayList<File>();

		storageDirectorys.add(getInternalStorageDirectory());

		File externalStorageDirectory = getExternalStorageDirectory();
		if (externalStorageDirectory != null) {
			storageDirectorys.add(externalStorageDirectory);
		}

		return storageDirectorys;
	}

	public static List<File> getStorageDirectorys(Activity activity){
		List<File> storageDirectorys = new ArrayList<>();

		storageDirectorys.add(getInternalStorageDirectory());

		File externalStorageDirectory = getExternalStorageDirectory(activity);
		if (externalStorageDirectory != null) {
			storageDirectorys.add(externalStorageDirectory);
		}

		return storageDirectorys;
	}

	public static boolean isInternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static boolean isExternalStorageMounted() {
		return isStorageMounted(getExternalStorageDirectory());
	}

	public static File getInternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Removing the primary root relies on File.equals comparing paths; when several candidates
	 * remain with nonzero size, the last one in /proc/mounts order wins.
	 */
	public static File getExternalStorageDirectory() {
		List<File> storageDirectoryList = getMountedDirectorys();
		if (storageDirectoryList == null) {
			return null;
		}

		// 내부/외부 저장소 디렉토리 목록에서 내부 저장소 디렉토리 삭제
		storageDirectoryList.remove(getInternalStorageDirectory());
		if (storageDirectoryList.isEmpty()) {
			return null;
		}

		File storageDirectory = null;
		for (File file : storageDirectoryList) {
			long totalBytes = getStorageTotalBytes(file);
			if (totalBytes > 0) {
				storageDirectory = file;
			}
		}

		if (storageDirectory != null) {
			return storageDirectory;
		}

		return null;
	}

	public static File getExternalStorageDirectory(Activity activity){
		List<File> storageDirectoryList = new ArrayList<>();

		// Entries are null for volumes that are not currently available, hence the skip below.
		File fileArr[] = activity.getExternalFilesDirs(null);

		for(int i=0 ; i<fileArr.length ; i++){
			if (fileArr[i] == null) {
				continue;
			}
			String path = fileArr[i].getAbsolutePath();

			if(!path.startsWith(getInternalStorageDirectory().getPath())){
				// Volumes under the primary root are skipped, and for the rest the text before
				// "Android" is the volume root, e.g. /storage/sdcard1/Android/data/pkg/files gives
				// /storage/sdcard1/.
				String[] pathSplit = path.split("Android");

				File f = new File(pathSplit[0]);

				storageDirectoryList.add(f);
			}
		}

		if (storageDirectoryList.isEmpty()) {
			return null;
		}

		File storageDirectory = null;
		for (File file : storageDirectoryList) {
			long totalBytes = getStorageTotalBytes(file);
			if (totalBytes > 0) {
				storageDirectory = file;
			}
		}

		if (storageDirectory != null) {
			return storageDirectory;
		}

		return null;
	}


	/**
	 * Each /proc/mounts line is device, mount point, type and options separated by spaces or tabs,
	 * so for "/dev/block/vold/x /storage/sdcard1 vfat rw 0 0" the second field is
	 * /storage/sdcard1. A read failure is only logged and yields an empty list.
	 */
	private static List<File> getMountedDirectorys() {
		List<File> storageDirectoryNames = new ArrayList<File>();

		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/proc/mounts"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/")) {
					String[] lines = line.split("[ \t]+");
					String mountedDirectoryAttribute = lines[1];
					File mountedDirectory = new File(mountedDirectoryAttribute);
					if (mountedDirectory.exists() && mountedDirectory.isDirectory()
							&& mountedDirectory.canRead()
							&& isAvailableStorageDirectoryByPath(mountedDirectory)
							&& getStorageTotalBytes(mountedDirectory) >= GB)
						storageDirectoryNames.add(mountedDirectory);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		return storageDirectoryNames;
	}

	/**
	 * On KitKat and later, when no removable card is detected the primary root is stored as the
	 * base storage path in Settings and true is returned whatever the argument. If a card is
	 * detected and primary storage is mounted, it also returns true; otherwise it falls through to
	 * the mount scan. Before KitKat, a file under the primary root is answered from the primary
	 * storage state alone.
	 */
	public static boolean isStorageMounted(File file) {
		if (Utils.hasKitKat()) {
			boolean isExternalStorageMounted = GlobalApplication
					.getGlobalApplicationContext().getExternalFilesDirs(null).length > 0
					&& Util.getMicroSDCardDirectory() != null;
			String state = Environment.getExternalStorageState();
			if (!isExternalStorageMounted) {
				Settings settings = Settings.getInstance();
				settings.setBaseStorageDirectoryPath(StorageUtil
						.getInternalStorageDirectory().getPath());
				return true;
			} else if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
				return true;
			}
		} else {
			if (file == null) {
				return false;
			}
			String storageDirectoryPath = file.getPath() + "/";
			String internalStorageDirectoryPath = StorageUtil
					.getInternalStorageDirectory().getPath() + "/";

			if (storageDirectoryPath.startsWith(internalStorageDirectoryPath)) {
				String state = Environment.getExternalStorageState();
				return state != null && state.equals(Environment.MEDIA_MOUNTED);
			}
		}

		List<File> mountedDirectoryNames = new ArrayList<File>();

		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/proc/mounts"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/")) {
					String[] lines = line.split("[ \t]+");
					String mountedDirectoryAttribute = lines[1];
					File mountedDirectory = new File(mountedDirectoryAttribute);
					if (mountedDirectory.exists() && mountedDirectory.isDirectory()
							&& mountedDirectory.canRead()
							&& isAvailableStorageDirectoryByPath(mountedDirectory)
							&& getStorageTotalBytes(mountedDirectory) >= GB)
						mountedDirectoryNames.add(mountedDirectory);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		if (file == null) {
			return false;
		}
		// The trailing slash makes the prefix test respect directory boundaries: /mnt/sdcard1/
		// does not start with /mnt/sd/.
		for (File mountedDirectoryName : mountedDirectoryNames) {
			String mountedDirectoryPath = mountedDirectoryName.getPath() + "/";
			String storageDirectoryPath = file.getPath() + "/";

			if (storageDirectoryPath.startsWith(mountedDirectoryPath)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isAvailableStorageDirectoryByPath(File file) {
		if (file == null) {
			return false;
		}
		return !sUnavailableStorageDirectorys.contains(file.getPath());
	}

	public static long getInternalStorageTotalBytes() {
		return getStorageTotalBytes(getInternalStorageDirectory());
	}

	public static long getInternalStorageAvailableBytes() {
		return getStorageAvailableBytes(getInternalStorageDirectory());
	}

	public static long getExternalStorageTotalBytes() {
		return getStorageTotalBytes(getExternalStorageDirectory());
	}

	public static long getExternalStorageAvailableBytes() {
		return getStorageAvailableBytes(getExternalStorageDirectory());
	}

	public static long getStorageTotalBytes(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}

		StatFs stat = new StatFs(file.getPath());
		// Both factors are widened to long before multiplying because the product can exceed the
		// int range, e.g. 4096 bytes times 1048576 blocks is 4294967296.
		return (long) stat.getBlockSize() * (long) stat.getBlockCount();
	}

	public static long getStorageAvailableBytes(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}

		StatFs stat = new StatFs(file.getPath());
		return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
	}
}
