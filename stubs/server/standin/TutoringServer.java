package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the tutoring web server on 127.0.0.1: its pages (each answered with a small page that names it), its
 * web API under /api/ (push-click log, crash log, profile and chat photo uploads, recording upload) and its file host
 * (/files/, the offline videos' files). It keeps what it receives: the form fields of each API call and the uploaded
 * files, served back under /uploads/. Point the app at it with the system property "tutoring.server.url".
 * Run alone: java standin.TutoringServer [port].
 */
public class TutoringServer {
    private final HttpServer server;
    /** Every request as "METHOD path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** API name -> the form fields of each call, in order. */
    public final Map<String, List<Map<String, String>>> calls = new ConcurrentHashMap<>();
    /** Uploaded files by the name they are served under (/uploads/name). */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Files served under /files/name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public TutoringServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TutoringServer tutoring = new TutoringServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("tutoring web server stand-in at " + tutoring.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The form fields of the calls of an API so far. */
    public List<Map<String, String>> callsOf(String apiName) {
        return calls.getOrDefault(apiName, Collections.emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("/files/") || path.startsWith("/uploads/")) {
            byte[] file = (path.startsWith("/files/") ? files : uploads).get(path.substring(path.indexOf('/', 1) + 1));
            if (file == null) send(exchange, 404, "text/plain", "no such file");
            else send(exchange, 200, "application/octet-stream", file);
        } else if (path.startsWith("/api/") && exchange.getRequestMethod().equals("POST")) {
            String api = path.substring("/api/".length());
            Map<String, String> fields = new LinkedHashMap<>();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields, api);
            } else {
                form(new String(body, StandardCharsets.UTF_8), fields);
            }
            calls.computeIfAbsent(api, k -> Collections.synchronizedList(new ArrayList<>())).add(fields);
            String answer = answer(api, fields);
            if (answer == null) send(exchange, 404, "application/json", "{\"result\":0}");
            else send(exchange, 200, "application/json", answer);
        } else if (path.startsWith("/web/") || path.equals("/app")) {
            send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + path
                    + "</title></head><body><h1>Tutoring</h1><p>" + path + "</p></body></html>");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The reply to an API call, made from what it sent; null for an API this server doesn't have. */
    private String answer(String api, Map<String, String> fields) {
        switch (api) {
            case "open/setPushClick":
            case "send_crash_log":
            case "upload_recording":
                return "{\"result\":1}";
            case "upload_prof_img":
                return "{\"result\":1,\"url\":\"" + baseUrl() + "uploads/" + fields.get("file") + "\"}";
            case "upload_chat_img_msg":
                return "{\"cs_idx\":" + Integer.parseInt(fields.get("cs_idx")) + ",\"msg\":\"" + baseUrl() + "uploads/" + fields.get("file") + "\"}";
            default:
                return null;
        }
    }

    private static void form(String text, Map<String, String> fields) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Reads the parts: a field's value goes into fields; a file is kept under uploads and its stored name goes into fields. */
    private void multipart(byte[] body, String boundary, Map<String, String> fields, String api) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                String stored = api + "-" + (uploads.size() + 1) + "-" + fileName;
                uploads.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
                fields.put(name, stored);
            }
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
