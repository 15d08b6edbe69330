package com.garnodor.zendator.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.inka.InkaLibrary;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * 공통 유틸 클래스
 */
public class Util {

	/** The date form the CMS sends and takes, in UTC. */
	private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/** 6 to 20 characters without spaces, with at least one letter and one digit. */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])\\S{6,20}$");

	private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};

	private Util() {
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/** Closes quietly; null is skipped. */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getHttpUserAgent() {
		return "zendator (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	public static String getHttpUserAgentWithDeviceId(String deviceId) {
		return getHttpUserAgent() + " DeviceId/" + deviceId;
	}

	/** The whole stream as UTF-8 text; what was read before an error, when reading fails. */
	public static String convertToString(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	public static boolean isValidEmail(CharSequence email) {
		return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isValidPassword(CharSequence password) {
		return !isEmpty(password) && PASSWORD_PATTERN.matcher(password).matches();
	}

	/** A local date such as 2024.03.05. */
	public static String convertLocalTimeString(long millis) {
		return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date(millis));
	}

	/** Parses the CMS's UTC date; 0 when the text is not in that form. */
	public static long convertUTCTimeMillisFromDateFormat(String date) {
		if (isEmpty(date)) {
			return 0;
		}
		try {
			return utcFormat().parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String convertUTCTimeString(long millis) {
		return utcFormat().format(new Date(millis));
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * A size such as 1.50MB: two decimals with a '.', then a two-letter unit, KB at the least
	 * (the storage screens cut the unit off and parse the number).
	 */
	public static String convertFileSizeFormat(long bytes) {
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", size, SIZE_UNITS[unit]);
	}

	public static String convertTransferRateFormat(int bytesPerSecond) {
		return convertFileSizeFormat(bytesPerSecond) + "/s";
	}

	/** h:mm:ss, or m:ss without hours. */
	public static String makeTimeString(Context context, int seconds, boolean withHours) {
		if (withHours) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** The screen's width and height in pixels. */
	public static Point getScreenSize() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static float dipToPixels(Context context, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static float convertDpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	public static int getPixelFromDP(int dp) {
		return Math.round(convertDpToPx(dp));
	}

	public static int PixelFromDP(int dp) {
		return getPixelFromDP(dp);
	}

	/** Whether the network in use now is a connected Wi-Fi one (downloads over any other may cost the user). */
	public static boolean isWifiNetworkEnabled() {
		ConnectivityManager manager = (ConnectivityManager) GlobalApplication.getGlobalApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static void hideKeyBoard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** The ActivityInfo.SCREEN_ORIENTATION_* value the activity's display shows now, reverse ones included. */
	public static int getScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean turned = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		if (landscape) {
			return turned ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return turned ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** Deletes the folder with all it holds. */
	public static boolean deleteDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		return directory.delete();
	}

	/** The root of a mounted removable (micro SD) card, or null when there is none. */
	public static String getMicroSDCardDirectory() {
		File[] volumes = new File("/storage").listFiles();
		if (volumes == null) {
			return null;
		}
		for (File volume : volumes) {
			try {
				if (Environment.isExternalStorageRemovable(volume)
						&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(volume))) {
					return volume.getPath();
				}
			} catch (IllegalArgumentException e) {
				// not a storage volume
			}
		}
		return null;
	}

	/** Lower-case hex MD5 of the file, or null when it can't be read. */
	public static String getMD5Checksum(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** The bare word of one subtitle token: leading and trailing punctuation cut off ("Hello," gives Hello). */
	public static String extractWordStringFromSubtitleString(String token) {
		return token.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
	}

	/** The words of a subtitle line, or null when it has none. */
	public static String[] extractWordsFromSubtitleString(String subtitle) {
		List<String> words = new ArrayList<String>();
		for (String token : subtitle.split("\\s+")) {
			String word = extractWordStringFromSubtitleString(token);
			if (word.length() > 0) {
				words.add(word);
			}
		}
		return words.isEmpty() ? null : words.toArray(new String[0]);
	}

	/** The device's model name as shown to the user. */
	public static String getModelAliasName(String model) {
		return model == null ? "" : model;
	}

	/** This install's device id, the one InkaLibrary keeps; the CMS keeps devices whose id names the store ("google"). */
	public static String createDeviceId() {
		return InkaLibrary.getUserID(GlobalApplication.getGlobalApplicationContext());
	}

	/** The process names of the running apps, comma separated. */
	public static String getCurrentAppList(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		StringBuilder list = new StringBuilder();
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (list.length() > 0) {
					list.append(", ");
				}
				list.append(process.processName);
			}
		}
		return list.toString();
	}
}
