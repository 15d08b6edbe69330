package tutoring.framework.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Plain JUnit tests without Robolectric for TypeTool, BitTool and HttpTool; the HTTP test runs the
 * JDK's built-in server on a local port.
 */
public class ToolsTest {

    @Test
    public void toIntReadsQueryValuesAndFallsBackToZero() {
        assertEquals(42, TypeTool.toInt("42"));
        // Surrounding spaces are trimmed before parsing, and null or non-numeric text gives 0
        // instead of throwing.
        assertEquals(-7, TypeTool.toInt(" -7 "));
        assertEquals(0, TypeTool.toInt(null));
        assertEquals(0, TypeTool.toInt("abc"));
    }

    @Test
    public void isIncludedTestsTheFlagBitOfARequestCode() {
        // CameraCropTool: crop result = CROP (1<<12) + pick code (1<<11) + request
        assertTrue(BitTool.isIncluded((1 << 12) + (1 << 11) + 1, 1 << 12));
        assertTrue(BitTool.isIncluded((1 << 12) + (1 << 11) + 1, 1 << 11));
        // 1025 has bit 11 clear: 1025 & 2048 = 0, so the check is false.
        assertFalse(BitTool.isIncluded((1 << 10) + 1, 1 << 11));
    }

    @Test
    public void postSendsTheFormAndUploadsSendFieldsAndFile() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request's Content-Type and body on separate lines so the asserts can see how
        // HttpTool encoded the request.
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String reply = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(body, StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 sends no body, and post answers this 500 with null.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            String posted = HttpTool.post(base + "/echo", "a=1&b=x y");
            // The form body is sent exactly as given, space included, under a UTF-8 url-encoded
            // content type.
            assertEquals("application/x-www-form-urlencoded; charset=UTF-8\na=1&b=x y", posted);

            // The url-encoded field k%261 arrives decoded as k&1 in its own multipart part, and
            // the stream becomes a file part named image.jpg.
            String uploaded = HttpTool.uploadByInputStream(base + "/echo", "guest_key=k%261",
                    new ByteArrayInputStream("JPEGDATA".getBytes(StandardCharsets.UTF_8)));
            assertTrue(uploaded.startsWith("multipart/form-data; boundary="));
            assertTrue(uploaded.contains("name=\"guest_key\"\r\n\r\nk&1\r\n"));
            assertTrue(uploaded.contains("name=\"file\"; filename=\"image.jpg\""));
            assertTrue(uploaded.contains("\r\n\r\nJPEGDATA\r\n"));

            assertNull(HttpTool.post(base + "/fail", "a=1"));
        } finally {
            // stop(0) shuts the server down at once, even when an assertion above fails.
            server.stop(0);
        }
    }
}
