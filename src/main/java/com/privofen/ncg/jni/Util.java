package com.privofen.ncg.jni;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the agent: library loading, paths, and reading an NCG header's tags.
 */
public class Util {
	private static final int NETWORK_TIMEOUT_MS = 3000;

	/**
	 * Loads lib<libName>.so from the app's native library folder. A library that is not shipped
	 * there is no failure: the core in this build is the plain-Java stand-in (stubs/), which
	 * needs none.
	 */
	public static boolean loadLibrary(Context context, String libName) {
		File lib = new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(libName));
		if (!lib.exists()) {
			return true;
		}
		try {
			System.load(lib.getAbsolutePath());
			return true;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isHttp(String path) {
		String lower = path.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Up to maxBytes of a file or http URL as text (one char a byte), or null when it cannot be
	 * read.
	 */
	public static String readFile(String path, int maxBytes) {
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			if (isHttp(path)) {
				connection = (HttpURLConnection) new URL(path).openConnection();
				connection.setRequestProperty("Range", "bytes=0-" + (maxBytes - 1));
				connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
				connection.setReadTimeout(NETWORK_TIMEOUT_MS);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					return null;
				}
				in = connection.getInputStream();
			} else {
				in = new FileInputStream(path);
			}
			byte[] buffer = new byte[maxBytes];
			int total = 0;
			int read;
			while (total < maxBytes && (read = in.read(buffer, total, maxBytes - total)) > 0) {
				total += read;
			}
			return new String(buffer, 0, total, StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The text of the first <tag>...</tag>, or "" when there is none.
	 */
	public static String parserTag(String text, String tag) {
		int start = text.indexOf("<" + tag + ">");
		if (start == -1) {
			return "";
		}
		start += tag.length() + 2;
		int end = text.indexOf("</" + tag + ">", start);
		return end == -1 ? "" : text.substring(start, end);
	}

	/**
	 * The value of attribute attr in the first <tag ...> start tag, without its quotes, or ""
	 * when there is none.
	 */
	public static String parserAttr(String text, String tag, String attr) {
		int start = text.indexOf("<" + tag);
		while (start != -1) {
			int after = start + tag.length() + 1;
			if (after < text.length() && (Character.isWhitespace(text.charAt(after)) || text.charAt(after) == '>')) {
				break;
			}
			start = text.indexOf("<" + tag, after);
		}
		if (start == -1) {
			return "";
		}
		int end = text.indexOf('>', start);
		String startTag = end == -1 ? text.substring(start) : text.substring(start, end);
		int pos = startTag.indexOf(" " + attr + "=");
		if (pos == -1) {
			return "";
		}
		pos += attr.length() + 2;
		if (pos >= startTag.length()) {
			return "";
		}
		char quote = startTag.charAt(pos);
		if (quote == '"' || quote == '\'') {
			int close = startTag.indexOf(quote, pos + 1);
			return close == -1 ? "" : startTag.substring(pos + 1, close);
		}
		int stop = pos;
		while (stop < startTag.length() && !Character.isWhitespace(startTag.charAt(stop)) && startTag.charAt(stop) != '/') {
			stop++;
		}
		return startTag.substring(pos, stop);
	}
}
