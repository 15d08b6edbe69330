package com.privofen.ncg.jni;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the native-core stand-in (see NcgCoreWrapper): the local web server of the HTTP_*
 * calls, on 127.0.0.1. Each registered file or remote URL gets a URL
 * http://127.0.0.1:<port>/<token>/<name>. Plain files are served as they are and protected ones
 * (after their header) only while the core holds a valid licence; remote URLs are relayed, with
 * names next to them (HLS segments) resolved against the remote URL. GET and HEAD, with Range.
 * The listener hears of a refused request before the player gets the answer.
 */
class NcgLocalHttpServer {
	private static final int LWS_ERROR_FILE_IO_ERROR = 10002;
	private static final int LWS_ERROR_SECURITY_THREAT_DETECTED = 10004;
	private static final int LWS_ERROR_INVALID_LICENSE_ERROR = 10006;
	private static final int LWS_ERROR_INVALID_PARAMETER_ERROR = 10008;
	private static final int LWS_ERROR_INVALID_PLAYER_ERROR = 10010;
	private static final int LWS_ERROR_HTTP_PROXY_INTERNAL_ERROR = 10015;

	private final NcgCoreWrapper mCore;
	private final Map<String, String[]> mEntries = new HashMap<String, String[]>();
	private final Set<String> mActiveTokens = new HashSet<String>();
	private ServerSocket mSocket;
	private volatile OnNcgLocalWebServerListener mListener;
	private int mBufferSize = 64 * 1024;
	volatile boolean mCookieChecking = true;
	volatile String mCustomCookie = "";
	volatile boolean mMultipleConnectionDeny;
	volatile boolean mUserAgentChecking;

	NcgLocalHttpServer(NcgCoreWrapper core) {
		mCore = core;
	}

	void setListener(OnNcgLocalWebServerListener listener) {
		mListener = listener;
	}

	void setBufferSize(int size) {
		mBufferSize = size;
	}

	synchronized void start(int port) throws IOException {
		stop();
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		mSocket = socket;
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "NcgLocalHttpServer-client");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "NcgLocalHttpServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	synchronized void stop() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}
	}

	synchronized int getPort() {
		return mSocket == null ? -1 : mSocket.getLocalPort();
	}

	/** Registers a local path or a remote URL; "" when the server is not started. */
	synchronized String add(String path, String remoteUrl) {
		if (mSocket == null) {
			mCore.setLastErrorMsg("The local web server is not started.");
			return "";
		}
		String source = path != null ? path : remoteUrl;
		String name = source.substring(source.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query != -1) {
			name = name.substring(0, query);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mEntries.put(token, new String[] { path, remoteUrl, name });
		try {
			return "http://127.0.0.1:" + mSocket.getLocalPort() + "/" + token + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized void clear() {
		mEntries.clear();
	}

	private void error(int code, String message) {
		OnNcgLocalWebServerListener listener = mListener;
		if (listener != null) {
			listener.onError(code, message);
		}
	}

	private void serve(Socket client) {
		String token = null;
		try (Socket socket = client) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			String requestLine = reader.readLine();
			if (requestLine == null) {
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}
			String[] parts = requestLine.split(" ");
			boolean head = parts[0].equals("HEAD");
			String[] path = parts.length > 1 ? parts[1].split("/", 3) : new String[0];
			String[] entry;
			synchronized (this) {
				entry = path.length == 3 ? mEntries.get(path[1]) : null;
			}
			if (!head && !parts[0].equals("GET") || entry == null) {
				error(LWS_ERROR_INVALID_PARAMETER_ERROR, "No playback URL " + (parts.length > 1 ? parts[1] : ""));
				respond(out, 404, "Not Found", null);
				return;
			}
			String url = "http://127.0.0.1:" + socket.getLocalPort() + parts[1];
			String refusal = refusal(headers, url, path[1]);
			if (refusal != null) {
				error(refusal.startsWith("player") ? LWS_ERROR_INVALID_PLAYER_ERROR : LWS_ERROR_SECURITY_THREAT_DETECTED, refusal);
				respond(out, 403, "Forbidden", null);
				return;
			}
			token = path[1];
			String name = URLDecoder.decode(path[2], "UTF-8");
			if (entry[0] != null) {
				serveFile(out, entry[0], headers.get("range"), head);
			} else {
				relay(out, name.equals(entry[2]) ? entry[1] : new URL(new URL(entry[1]), name).toString(), headers.get("range"), head);
			}
		} catch (IOException e) {
			// the player closed the connection
		} finally {
			if (token != null) {
				synchronized (this) {
					mActiveTokens.remove(token);
				}
			}
		}
	}

	/** Why the request is refused by the switches, or null. */
	private String refusal(Map<String, String> headers, String url, String token) {
		String cookie = mCustomCookie;
		if (mCookieChecking && cookie != null && !cookie.isEmpty()
				&& (headers.get("cookie") == null || !headers.get("cookie").contains(cookie))) {
			return "cookie missing";
		}
		if (mUserAgentChecking && headers.get("user-agent") == null) {
			return "player without a user agent";
		}
		OnNcgLocalWebServerListener listener = mListener;
		if (listener == null || !listener.onCheckPlayerStatus(url)) {
			return "player is not ready to play";
		}
		synchronized (this) {
			if (mMultipleConnectionDeny && mActiveTokens.contains(token)) {
				return "multiple connections";
			}
			mActiveTokens.add(token);
		}
		return null;
	}

	private void serveFile(OutputStream out, String path, String range, boolean head) throws IOException {
		String header = NcgCoreWrapper.readHeader(path);
		long offset = header == null ? 0 : header.length();
		if (header != null) {
			int result = mCore.checkLicenseValidationByCID(Util.parserTag(header, "cid"), Util.parserTag(header, "sid"));
			if (result != NcgCoreWrapper.OK) {
				error(LWS_ERROR_INVALID_LICENSE_ERROR, Ncg2CoreErrorCode.getErrorMsgFromErrCode(result));
				respond(out, 403, "Forbidden", null);
				return;
			}
		}
		File file = new File(path);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long length = in.length() - offset;
			long[] span = span(range, length);
			if (span == null) {
				respond(out, 416, "Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n");
				return;
			}
			long count = span[1] - span[0] + 1;
			StringBuilder extra = new StringBuilder("Content-Type: " + contentType(path) + "\r\nContent-Length: " + count + "\r\nAccept-Ranges: bytes\r\n");
			if (range != null) {
				extra.append("Content-Range: bytes ").append(span[0]).append('-').append(span[1]).append('/').append(length).append("\r\n");
			}
			respond(out, range != null ? 206 : 200, range != null ? "Partial Content" : "OK", extra.toString());
			if (!head) {
				in.seek(offset + span[0]);
				byte[] buffer = new byte[mBufferSize];
				while (count > 0) {
					int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
					if (read < 0) {
						break;
					}
					out.write(buffer, 0, read);
					count -= read;
				}
			}
			out.flush();
		} catch (java.io.FileNotFoundException e) {
			error(LWS_ERROR_FILE_IO_ERROR, "Cannot read " + path);
			respond(out, 404, "Not Found", null);
		}
	}

	/** {first, last} of a "bytes=a-b", "bytes=a-" or "bytes=-n" range; the whole of it with none. */
	private static long[] span(String range, long length) {
		if (range == null || !range.startsWith("bytes=")) {
			return length == 0 ? new long[] { 0, -1 } : new long[] { 0, length - 1 };
		}
		String[] bounds = range.substring(6).split(",")[0].split("-", -1);
		try {
			long first;
			long last;
			if (bounds[0].trim().isEmpty()) {
				first = Math.max(0, length - Long.parseLong(bounds[1].trim()));
				last = length - 1;
			} else {
				first = Long.parseLong(bounds[0].trim());
				last = bounds[1].trim().isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1].trim()), length - 1);
			}
			return first > last || first >= length ? null : new long[] { first, last };
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	private void relay(OutputStream out, String remoteUrl, String range, boolean head) throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(head ? "HEAD" : "GET");
			for (Map.Entry<String, String> header : mCore.customHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (range != null) {
				connection.setRequestProperty("Range", range);
			}
			int status = connection.getResponseCode();
			StringBuilder extra = new StringBuilder();
			for (String name : new String[] { "Content-Type", "Content-Length", "Content-Range", "Accept-Ranges" }) {
				if (connection.getHeaderField(name) != null) {
					extra.append(name).append(": ").append(connection.getHeaderField(name)).append("\r\n");
				}
			}
			respond(out, status, connection.getResponseMessage(), extra.toString());
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (!head && in != null) {
				byte[] buffer = new byte[mBufferSize];
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					out.write(buffer, 0, read);
				}
				in.close();
			}
			out.flush();
		} catch (IOException e) {
			error(LWS_ERROR_HTTP_PROXY_INTERNAL_ERROR, "Cannot relay " + remoteUrl + ": " + e.getMessage());
			respond(out, 502, "Bad Gateway", null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void respond(OutputStream out, int status, String reason, String headers) throws IOException {
		String text = "HTTP/1.1 " + status + " " + reason + "\r\nConnection: close\r\n"
				+ (headers == null ? "Content-Length: 0\r\n" : headers) + "\r\n";
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private static String contentType(String path) {
		String lower = path.toLowerCase(Locale.US);
		if (lower.endsWith(".mp4") || lower.endsWith(".pmp4")) {
			return "video/mp4";
		}
		if (lower.endsWith(".m3u8")) {
			return "application/vnd.apple.mpegurl";
		}
		if (lower.endsWith(".smi") || lower.endsWith(".psmi") || lower.endsWith(".exp")) {
			return "text/plain; charset=UTF-8";
		}
		return "application/octet-stream";
	}
}
