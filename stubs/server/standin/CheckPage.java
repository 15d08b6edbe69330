package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the identity check service whose page the age check (WebViewDialog) shows: a form asks for the
 * birthday, and its answer sends the browser to "check:success:YYYYMMDD", or to "check:fail:<code>" for a birthday
 * that is no real past date, as the service's page ends. Runs on 127.0.0.1; the app reaches it through the system
 * property "checkplus.url". Run alone: java standin.CheckPage [port].
 */
public class CheckPage {
	public static final String PAGE = "/checkplus_main.jsp";
	public static final String RESULT = "/checkplus_result.jsp";
	/** The service's code for a birthday it can't confirm. */
	public static final String NOT_CONFIRMED = "0001";

	private final HttpServer mServer;

	public CheckPage(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		CheckPage page = new CheckPage(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("identity check stand-in at " + page.url());
	}

	/** The check page's address. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PAGE;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		if (PAGE.equals(path)) {
			byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
					+ "<form action=\"" + RESULT + "\" method=\"get\"><p>Birthday (YYYYMMDD)</p>"
					+ "<input name=\"birthday\" inputmode=\"numeric\" maxlength=\"8\"><button>Confirm</button></form>"
					+ "</body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
			return;
		}
		if (RESULT.equals(path)) {
			String birthday = query != null && query.startsWith("birthday=") ? query.substring(9) : "";
			ex.getResponseHeaders().add("Location",
					isPastDate(birthday) ? "check:success:" + birthday : "check:fail:" + NOT_CONFIRMED);
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(404, -1);
		ex.close();
	}

	private static boolean isPastDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
		format.setLenient(false);
		try {
			return text.matches("\\d{8}") && format.parse(text).before(new Date());
		} catch (ParseException e) {
			return false;
		}
	}
}
