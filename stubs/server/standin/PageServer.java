package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the blog whose post lists the slide menu shows (notice board, blog notices, coming soon): /notice,
 * /blog and /comingsoon answer a small mobile post-list page; anything else is 404. Runs on 127.0.0.1. Point the app
 * at it with the system properties "notice.url", "blognotice.url" and "comingsoon.url" (page()). Run alone:
 * java standin.PageServer [port].
 */
public class PageServer {
	private static final Map<String, String> TITLES = Map.of("/notice", "Notices", "/blog", "Blog notices",
			"/comingsoon", "Coming soon");
	private final HttpServer mServer;
	/** Every request as "path?query". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public PageServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		PageServer server = new PageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("Page stand-in at " + server.page("notice"));
	}

	/** The URL of a page: notice, blog or comingsoon. */
	public String page(String name) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
	}

	/** Points the app's three page settings at this server. */
	public void pointApp() {
		System.setProperty("notice.url", page("notice"));
		System.setProperty("blognotice.url", page("blog"));
		System.setProperty("comingsoon.url", page("comingsoon"));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestURI().toString());
		String title = TITLES.get(path);
		byte[] body = (title == null ? "not found"
				: "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h1>"
						+ title + "</h1><ul><li><a href=\"" + path + "/1\">" + title + ": first post</a></li></ul></body></html>")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", title == null ? "text/plain" : "text/html; charset=utf-8");
		ex.sendResponseHeaders(title == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
