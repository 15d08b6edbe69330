package com.privofen.ncg.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the DRM's servers, on 127.0.0.1: the licence server (the URL a protected file's
 * header names) and the secure-time / app-ID server ("ncg.secureTimeServerUrl", path
 * /ri/licenseManager.do). Both always refuse, with the answer the agent reads:
 * <response result="N" message="..."/>. It keeps every request it got, in order.
 * Run alone: java com.privofen.ncg.server.NcgLicenceServer [port]
 */
public class NcgLicenceServer {
	public static final String SECURE_TIME_PATH = "/ri/licenseManager.do";
	/** The request lacks the content or the user. */
	public static final int RESULT_INVALID_REQUEST = 1001;
	/** No licence is issued for the content to the user. */
	public static final int RESULT_LICENSE_REFUSED = 1002;
	/** The app ID is not authorized. */
	public static final int RESULT_APP_ID_REFUSED = 2001;

	private final HttpServer mServer;
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public NcgLicenceServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public NcgLicenceServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public String secureTimeUrl() {
		return baseUrl() + SECURE_TIME_PATH;
	}

	/** "METHOD path query-or-body", one a request. */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		String form = body.isEmpty() ? (query == null ? "" : query) : body;
		String path = exchange.getRequestURI().getPath();
		mRequests.add(exchange.getRequestMethod() + " " + path + " " + form);
		Map<String, String> params = parse(form);

		int result;
		String message;
		if (path.equals(SECURE_TIME_PATH)) {
			result = RESULT_APP_ID_REFUSED;
			message = "App ID [" + params.get("appid") + "] is not authorized.";
		} else if (params.get("cid") == null || params.get("userid") == null) {
			result = RESULT_INVALID_REQUEST;
			message = "Invalid request: cid and userid are needed.";
		} else {
			result = RESULT_LICENSE_REFUSED;
			message = "No licence for content [" + params.get("cid") + "] to user [" + params.get("userid") + "].";
		}
		byte[] answer = ("<response result=\"" + result + "\" message=\"" + message.replace("\"", "'") + "\"/>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.replaceFirst("^\\?", "").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		NcgLicenceServer server = new NcgLicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		System.out.println("licence server: " + server.baseUrl() + "/licence, secure time: " + server.secureTimeUrl());
	}
}
