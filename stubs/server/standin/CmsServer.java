/*
 * Accounts, sessions, devices, purchases, attendance and coupon registrations live only in this
 * object's maps, so they last only as long as the process. The catalogue is read once at
 * construction from a path relative to the working directory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the video module's CMS (one service behind the hosts CmsClient names: accounts, devices, purchases,
 * coupons, attendance, help, catalogue, poster images), the app-version and full-banner endpoints NetworkManager
 * asks, and the media file hosts (video, subtitle and key-expression files, with Range). Runs on 127.0.0.1; keeps
 * its state in memory; the catalogue comes from cms-catalogue.json beside this file. The signed-in user is the one
 * whose session cookie login set; answers whose body the app ignores have none. Point the app at it with the system
 * property "cms.base". Run alone: java standin.CmsServer [port].
 */
public class CmsServer {
	public static final String API = "/api/v.1.0/app";
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private final HttpServer mServer;
	private final JSONObject mCatalogue;
	/** e-mail -> account (email, password, name, birthday, sex, telephone, region, check_age). */
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	/** e-mail -> registered devices (device_id, device_type, registration_date). */
	public final Map<String, List<JSONObject>> devices = new HashMap<>();
	/** e-mail -> recorded purchases as the app posted them. */
	public final Map<String, List<JSONObject>> purchases = new HashMap<>();
	/** e-mail -> attended days, "yyyy-M-d". */
	public final Map<String, TreeSet<String>> attendance = new HashMap<>();
	/** coupon code -> registration (email, device_id, status, reg_date, reg_time). */
	public final Map<String, JSONObject> couponRegistrations = new HashMap<>();
	public final List<String> inquiries = new ArrayList<>();
	public final List<String> passwordResets = new ArrayList<>();
	/** The full banner of the day, from the catalogue; null on a day without one. */
	public volatile JSONObject fullBanner;
	/** Every request as "METHOD path?query", plus " Range: ..." when one was asked. */
	public final List<String> requests = new CopyOnWriteArrayList<>(); // tests stream it while the server adds
	private final Map<String, String> mSessions = new HashMap<>();

	public CmsServer(int port) throws IOException {
		try {
			mCatalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/standin/cms-catalogue.json")),
					StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("cms-catalogue.json: " + e.getMessage(), e);
		}
		fullBanner = mCatalogue.optJSONObject("full_banner");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		CmsServer server = new CmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("CMS stand-in at " + server.baseUrl());
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** An account made the way sign-up makes one. */
	public synchronized void addUser(String email, String password) {
		users.put(email, new JSONObject(Map.of("email", email, "password", password, "name", "",
				"region", "KR", "check_age", 0)));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (range == null ? "" : " Range: " + range));
		try {
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			if (path.startsWith("/media/")) {
				media(ex, path.substring(7), range);
				return;
			}
			if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", image(path), null);
				return;
			}
			Object[] answer = answer(ex, ex.getRequestMethod(), path, q, body);
			send(ex, (Integer) answer[0], "application/json", String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8),
					null);
		} catch (JSONException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private Object[] answer(HttpExchange ex, String method, String path, Map<String, String> q, String body)
			throws JSONException {
		String base = baseUrl() + "/";
		String user = user(ex);
		// CmsClient posts JSON; NetworkManager (app version, full banner) posts a form
		JSONObject in = body.isEmpty() ? new JSONObject() : body.startsWith("{") ? new JSONObject(body)
				: new JSONObject(query(body));
		switch (method + " " + path) {
		case "POST " + API + "/auth/login": {
			JSONObject account = users.get(in.optString("email"));
			if (account == null) return reply(404, "not found");
			if (!account.getString("password").equals(in.optString("password"))) return reply(403, "wrong password");
			String session = UUID.randomUUID().toString();
			mSessions.put(session, account.getString("email"));
			ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			return reply(200, new JSONObject().put("check_age", account.getInt("check_age"))
					.put("devices", new JSONArray(devicesOf(account.getString("email")))));
		}
		case "GET " + API + "/auth/logout":
			if (user == null) return reply(401, "not logged in");
			mSessions.values().removeIf(user::equals);
			return reply(200, "");
		case "POST " + API + "/data/users": {
			String email = in.optString("email");
			if (email.isEmpty() || users.containsKey(email)) return reply(400, "e-mail already registered");
			in.put("check_age", 0);
			users.put(email, in);
			return reply(201, "");
		}
		case "POST /auth/reset":
			if (!users.containsKey(in.optString("email"))) return reply(404, "not registered");
			passwordResets.add(in.getString("email"));
			return reply(200, "");
		case "POST /inf/get_appversion.php":
			return reply(200, new JSONObject().put("result", "OK").put("errcode", "NA")
					.put("data", mCatalogue.getJSONObject("app_version")));
		case "POST " + API + "/data/getfbanner1": {
			JSONObject banner = fullBanner;
			if (banner == null) return reply(200, new JSONObject().put("result", "FAIL").put("errcode", "NODAT").put("data", JSONObject.NULL));
			return reply(200, new JSONObject().put("result", "OK").put("errcode", "NA")
					.put("data", new JSONArray().put(banner)));
		}
		case "GET /youtubelinks.json":
			return reply(200, mCatalogue.getJSONObject("youtube"));
		case "GET " + API + "/data/faqs":
			return reply(200, new JSONObject().put("faqs", mCatalogue.getJSONArray("faqs")));
		case "GET " + API + "/data/banners1":
			return reply(200, new JSONObject().put("base_url", base).put("banners", mCatalogue.getJSONArray("banners")));
		case "GET " + API + "/data/bests1":
			return reply(200, new JSONObject().put("base_url", base).put("movies", items("movies", null, null))
					.put("series", items("series", null, null)));
		case "GET " + API + "/data/contents2":
			return reply(200, page(q, "contents", items("movies", null, null)));
		case "GET " + API + "/data/series3":
			return reply(200, page(q, "series", items("series", null, null)));
		case "GET " + API + "/data/newlist1":
			return reply(200, page(q, "contents", newWorks(null, null)));
		case "GET " + API + "/data/bbclist1":
			return reply(200, page(q, "contents", newWorks("bbc", "true")));
		case "GET " + API + "/data/levellist1":
			return reply(200, page(q, "contents", newWorks("level", q.get("level"))));
		case "GET " + API + "/data/searchcontents2":
			return reply(200, page(q, "contents", newWorks("name", q.get("skey"))));
		case "GET " + API + "/data/themecontentlist1":
			return reply(200, page(q, "contents", newWorks("theme", q.get("tid"))));
		case "GET " + API + "/data/regcoupon":
			return reply(200, registerCoupon(q));
		case "GET " + API + "/data/listcoupon":
			return reply(200, couponList(q.get("user_id"), "OK", "NA"));
		case "GET " + API + "/data/usecoupon":
			return reply(200, new JSONObject().put("errcode", useCoupon(q)));
		}
		if (path.startsWith(API + "/data/contents/")) {
			JSONObject content = find(path.substring(path.lastIndexOf('/') + 1));
			return content == null ? reply(404, "no content") : reply(200, withBase(content, base));
		}
		if (path.startsWith(API + "/data/series/")) {
			JSONObject series = find(path.substring(path.lastIndexOf('/') + 1));
			return series == null ? reply(404, "no series") : reply(200, withBase(series, base));
		}
		// the rest is the signed-in user's
		if (user == null) return reply(401, "not logged in");
		JSONObject account = users.get(user);
		switch (method + " " + path) {
		case "GET " + API + "/data/users/0":
			return reply(200, publicUser(account));
		case "PUT " + API + "/data/users/0":
			for (String key : new String[] { "password", "name", "birthday", "sex", "telephone", "region" }) {
				if (in.has(key)) account.put(key, in.get(key));
			}
			return reply(200, publicUser(account));
		case "PUT " + API + "/data/checkage":
			account.put("check_age", in.getInt("check_age"));
			return reply(200, new JSONObject().put("check_age", account.getInt("check_age")));
		case "GET " + API + "/auth/unregister":
			users.remove(user);
			devices.remove(user);
			purchases.remove(user);
			mSessions.values().removeIf(user::equals);
			return reply(200, "");
		case "GET " + API + "/data/users/0/devices":
			return reply(200, new JSONObject().put("devices", new JSONArray(devicesOf(user))));
		case "PUT " + API + "/data/users/0/devices": {
			List<JSONObject> list = devicesOf(user);
			list.removeIf(d -> d.optString("device_id").equals(in.optString("unreg1", null))
					|| d.optString("device_id").equals(in.optString("unreg2", null)));
			String reg = in.optString("reg", "");
			if (!reg.isEmpty() && list.stream().noneMatch(d -> d.optString("device_id").equals(reg))) {
				if (list.size() >= 2) return reply(409, "two devices are registered already");
				// a device belongs to one account
				devices.values().forEach(other -> other.removeIf(d -> d.optString("device_id").equals(reg)));
				list.add(new JSONObject().put("device_id", reg).put("device_type", in.optString("device_type"))
						.put("registration_date", now()));
			}
			return reply(200, new JSONObject().put("devices", new JSONArray(list)));
		}
		case "GET " + API + "/data/users/0/purchases": {
			JSONArray list = new JSONArray();
			for (JSONObject p : purchases.getOrDefault(user, new ArrayList<>())) {
				list.put(purchaseView(p));
			}
			return reply(200, new JSONObject().put("base_url", base).put("purchases", list));
		}
		case "POST " + API + "/data/users/0/purchases": {
			if (productOf(in.optString("product_id")) == null) return reply(404, "no such product");
			List<JSONObject> list = purchases.computeIfAbsent(user, k -> new ArrayList<>());
			if (list.stream().anyMatch(p -> p.optString("product_id").equals(in.optString("product_id")))) {
				return reply(409, "already owned");
			}
			list.add(in);
			return reply(201, "");
		}
		case "GET " + API + "/data/attend":
			attendance.computeIfAbsent(user, k -> new TreeSet<>()).add(today("yyyy-M-d"));
			return reply(200, "{}");
		case "GET " + API + "/data/attendlistmonthly": {
			List<String> days = new ArrayList<>();
			String prefix = q.get("year") + "-" + Integer.parseInt(q.get("month")) + "-";
			for (String day : attendance.getOrDefault(user, new TreeSet<>())) {
				if (day.startsWith(prefix)) days.add(day.substring(prefix.length()));
			}
			return reply(200, new JSONObject().put("attend_list", String.join(",", days)));
		}
		case "POST " + API + "/data/inquerie":
			if (in.optString("question").isEmpty()) return reply(400, "no question");
			inquiries.add(user + ": " + in.getString("question"));
			return reply(201, "");
		}
		return reply(404, "no such endpoint: " + method + " " + path);
	}

	private static Object[] reply(int status, Object body) {
		return new Object[] { status, body };
	}

	/** The signed-in e-mail, from the session cookie that login set. */
	private String user(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";\\s*")) {
				if (part.startsWith("session=") && mSessions.containsKey(part.substring(8))) {
					return mSessions.get(part.substring(8));
				}
			}
		}
		return null;
	}

	private List<JSONObject> devicesOf(String email) {
		return devices.computeIfAbsent(email, k -> new ArrayList<>());
	}

	private static JSONObject publicUser(JSONObject account) throws JSONException {
		JSONObject user = new JSONObject(account.toString());
		user.remove("password");
		return user;
	}

	private JSONArray items(String kind, String key, String value) throws JSONException {
		JSONArray all = mCatalogue.getJSONArray(kind);
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			if (key == null || matches(item, key, value)) out.put(item);
		}
		return out;
	}

	private static boolean matches(JSONObject item, String key, String value) {
		if (value == null) return false;
		switch (key) {
		case "name":
			return (item.optString("name") + " " + item.optString("name_english")).toLowerCase(Locale.ROOT)
					.contains(value.toLowerCase(Locale.ROOT));
		case "level":
			double level = item.optDouble("level", 0);
			String grade = level >= 4 ? "HC" : level >= 3 ? "MC" : "SC";
			return value.equalsIgnoreCase(grade) || value.equals(String.valueOf((int) level));
		case "theme":
			JSONArray themes = item.optJSONArray("themes");
			for (int i = 0; themes != null && i < themes.length(); i++) {
				if (value.equals(themes.optString(i))) return true;
			}
			return false;
		default:
			return value.equals(item.optString(key));
		}
	}

	/** Movies and series as new works: ctype "M" or "S". */
	private JSONArray newWorks(String key, String value) throws JSONException {
		JSONArray out = new JSONArray();
		for (String kind : new String[] { "movies", "series" }) {
			JSONArray list = key == null ? mCatalogue.getJSONArray(kind) : items(kind, key, value);
			for (int i = 0; i < list.length(); i++) {
				out.put(new JSONObject(list.getJSONObject(i).toString()).put("ctype", kind.equals("movies") ? "M" : "S"));
			}
		}
		return out;
	}

	private JSONObject page(Map<String, String> q, String key, JSONArray all) throws JSONException {
		int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : all.length();
		JSONArray page = new JSONArray();
		for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
			page.put(all.get(i));
		}
		return new JSONObject().put("total_count", all.length()).put("offset", offset).put("limit", limit)
				.put("base_url", baseUrl() + "/").put(key, page);
	}

	/** A movie, series or episode by id, episodes inside their series. */
	private JSONObject find(String id) throws JSONException {
		for (String kind : new String[] { "movies", "series" }) {
			JSONArray list = mCatalogue.getJSONArray(kind);
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				if (item.getString("id").equals(id)) return item;
				JSONArray episodes = item.optJSONArray("episodes");
				for (int j = 0; episodes != null && j < episodes.length(); j++) {
					if (episodes.getJSONObject(j).getString("id").equals(id)) return episodes.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/** [category, item, its series] for a product id, or null. */
	private Object[] productOf(String productId) throws JSONException {
		JSONArray movies = mCatalogue.getJSONArray("movies");
		for (int i = 0; i < movies.length(); i++) {
			if (movies.getJSONObject(i).optString("product_id").equals(productId)) {
				return new Object[] { "movie", movies.getJSONObject(i), null };
			}
		}
		JSONArray series = mCatalogue.getJSONArray("series");
		for (int i = 0; i < series.length(); i++) {
			JSONObject s = series.getJSONObject(i);
			if (s.optString("product_id").equals(productId)) return new Object[] { "series", null, s };
			JSONArray episodes = s.getJSONArray("episodes");
			for (int j = 0; j < episodes.length(); j++) {
				if (episodes.getJSONObject(j).optString("product_id").equals(productId)) {
					return new Object[] { "episode", episodes.getJSONObject(j), s };
				}
			}
		}
		return null;
	}

	private JSONObject purchaseView(JSONObject p) throws JSONException {
		Object[] product = productOf(p.getString("product_id"));
		JSONObject view = new JSONObject(p.toString()).put("category", product[0]);
		view.remove("purchase_token");
		if (product[1] != null) view.put("content", product[1]);
		if (product[2] != null) view.put("serie", product[2]);
		return view;
	}

	private static JSONObject withBase(JSONObject item, String base) throws JSONException {
		JSONObject copy = new JSONObject(item.toString()).put("base_url", base);
		if (!copy.has("category")) copy.put("category", copy.has("serie_id") ? "episode" : "movie");
		JSONArray episodes = copy.optJSONArray("episodes");
		for (int i = 0; episodes != null && i < episodes.length(); i++) {
			episodes.getJSONObject(i).put("base_url", base);
		}
		return copy;
	}

	private JSONObject registerCoupon(Map<String, String> q) throws JSONException {
		String email = q.get("user_id");
		if (!users.containsKey(email)) return couponList(email, "FAIL", "NXUSR");
		JSONObject coupon = coupon(q.get("code"));
		if (coupon == null) return couponList(email, "FAIL", "EXCOD");
		if (couponRegistrations.containsKey(coupon.getString("code"))) return couponList(email, "FAIL", "CPREG");
		if (coupon.getString("end_date").compareTo(today("yyyyMMdd")) < 0) return couponList(email, "FAIL", "EXDAT");
		couponRegistrations.put(coupon.getString("code"), new JSONObject().put("email", email)
				.put("device_id", q.get("device_id")).put("status", "R").put("reg_date", today("yyyyMMdd"))
				.put("reg_time", today("HHmmss")));
		// the coupon screens read only the first entry's errcode, which the parser keeps when result is not "OK"
		return couponList(email, "NA", "NA");
	}

	private String useCoupon(Map<String, String> q) throws JSONException {
		String email = q.get("user_id");
		if (!users.containsKey(email)) return "NOUSR";
		for (Map.Entry<String, JSONObject> e : couponRegistrations.entrySet()) {
			JSONObject coupon = coupon(e.getKey());
			if (!email.equals(e.getValue().getString("email"))
					|| !String.valueOf(coupon.getInt("id")).equals(q.get("coupon_id"))) {
				continue;
			}
			if (!coupon.getString("content_id").equals(q.get("content_id"))) return "NOMAT";
			if (!"R".equals(e.getValue().getString("status"))) return "CPUSE";
			if (coupon.getString("end_date").compareTo(today("yyyyMMdd")) < 0) return "EXDAT";
			e.getValue().put("status", "U");
			JSONObject content = find(coupon.getString("content_id"));
			purchases.computeIfAbsent(email, k -> new ArrayList<>()).add(new JSONObject()
					.put("order_id", "C_" + e.getKey()).put("product_id", content.getString("product_id"))
					.put("product_type", "coupon").put("purchase_date", now()).put("price_string", "0"));
			return "NA";
		}
		return "NOCPN";
	}

	private JSONObject coupon(String code) throws JSONException {
		JSONArray coupons = mCatalogue.getJSONArray("coupons");
		for (int i = 0; i < coupons.length(); i++) {
			if (coupons.getJSONObject(i).getString("code").equals(code)) return coupons.getJSONObject(i);
		}
		return null;
	}

	private JSONObject couponList(String email, String result, String errcode) throws JSONException {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONObject> e : couponRegistrations.entrySet()) {
			if (!e.getValue().getString("email").equals(email)) continue;
			JSONObject coupon = new JSONObject(coupon(e.getKey()).toString());
			for (String key : new String[] { "device_id", "status", "reg_date", "reg_time" }) {
				coupon.put(key, e.getValue().get(key));
			}
			list.put(coupon);
		}
		return new JSONObject().put("result", result).put("errcode", errcode).put("block", "N").put("coupons", list);
	}

	/**
	 * Media files: a .smi is a SAMI script of the title's lines in the catalogue ("scripts": <id>-expressions.smi its
	 * key expressions, <id>.smi and <id>-preview.smi its script), anything else 256 KiB of bytes made from the name.
	 */
	private void media(HttpExchange ex, String name, String range) throws IOException, JSONException {
		// Only names ending in .smi get content derived from the catalogue. Every other name gets
		// the same 256 KiB of generated bytes (pattern i * 31 plus the name's length), not a
		// stored recording, so a player receives no decodable media.
		byte[] file;
		if (name.endsWith(".smi")) {
			String[] id = name.substring(0, name.length() - ".smi".length()).split("-");
			JSONObject title = mCatalogue.getJSONObject("scripts").optJSONObject(id[0]);
			JSONArray script = title == null ? new JSONArray() : title.getJSONArray("script");
			boolean expressions = title != null && id.length > 1 && id[1].equals("expressions");
			JSONArray lines = expressions ? title.getJSONArray("expressions") : script;
			// the SAMI form SubtitleParser reads: one tag a line, all en-us cues, then all ko cues; a blank cue ends
			// each line before the next starts, and a key expression starts where the script line it repeats does
			StringBuilder sami = new StringBuilder("<SAMI><BODY>\n");
			for (int lang = 0; lang < 2; lang++) {
				for (int i = 0; i < lines.length(); i++) {
					int line = i;
					for (int j = 0; expressions && j < script.length(); j++) {
						if (script.getJSONArray(j).getString(0).equals(lines.getJSONArray(i).getString(0))) line = j;
					}
					for (int blank = 0; blank < 2; blank++) {
						sami.append("<SYNC Start=").append((line + 1) * 3000 + blank * 2500).append(">\n<P Class=")
								.append(lang == 0 ? "en-us" : "ko").append('>')
								.append(blank == 0 ? lines.getJSONArray(i).getString(lang) : "&nbsp;").append("</P>\n");
					}
				}
			}
			file = sami.append("</BODY></SAMI>\n").toString().getBytes(StandardCharsets.UTF_8);
		} else {
			file = new byte[256 * 1024];
			for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31 + name.length());
		}
		int start = 0;
		// Only the start of a "bytes=" range is read. Any end after the dash is ignored, and
		// Content-Range always runs to the last byte. For example, "bytes=1000-1999" on a
		// 262144-byte file gives "bytes 1000-262143/262144" and 261144 bytes, where a server
		// keeping to RFC 7233 would return just 1000 bytes.
		if (range != null && range.startsWith("bytes=")) {
			start = Integer.parseInt(range.substring(6, range.indexOf('-')));
			ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
		}
		byte[] rest = new byte[Math.max(0, file.length - start)];
		System.arraycopy(file, Math.min(start, file.length), rest, 0, rest.length);
		// Any Range header gives 206, even one not starting with "bytes=", which gets no
		// Content-Range and the whole file. The Etag is the MD5 of the whole generated file
		// whatever part is sent.
		send(ex, range == null ? 200 : 206, "application/octet-stream", rest, md5(file));
	}

	/** Posters: a solid PNG, its colour made from the name, wide ones 16:9. */
	private static byte[] image(String name) throws IOException {
		// Posters are not stored images but a solid PNG drawn on each request: 160x90 when the
		// path contains "wide", otherwise 60x90. The colour comes from the path's hash with each
		// channel's top bit cleared.
		BufferedImage image = new BufferedImage(name.contains("wide") ? 160 : 60, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() & 0x7F7F7F));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body, String etag) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		if (etag != null) ex.getResponseHeaders().add("Etag", etag);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String today(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
