/*
 * Checks ImageFetcher with its ImageCache against a local HttpServer that serves one red PNG and
 * one 404. The server counts every request, which is how the tests tell network fetches from
 * memory and disk hits. newFetcher builds a fetcher that decodes to 10x10, with a memory cache, a
 * disk cache named posters-test and fade-in off. awaitBitmap pumps the main looper until the view
 * has a drawable or about two seconds pass, then returns its bitmap or null.
 */
package com.garnodor.zendator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Atomic because the server's thread increments it while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startImageServer() throws Exception {
        // A 40x40 red image, four times the fetcher's size, so the down-scaling can be checked.
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();

        // Port 0 lets the system pick a free port; base is built from the one it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/poster.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/missing.png", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopImageServer() {
        server.stop(0);
    }

    private ImageFetcher newFetcher() {
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, "posters-test");
        params.setMemCacheSizePercent(0.1f);
        // The 10 by 10 size is what images are decoded down to, as the first test checks.
        ImageFetcher fetcher = new ImageFetcher(context, 10, 10);
        fetcher.addImageCache(params);
        fetcher.setImageFadeIn(false);
        return fetcher;
    }

    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        // Up to 200 rounds of 10 ms; a null result is what the failure tests expect.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void fetchesOnceThenServesFromMemoryAndDisk() throws Exception {
        ImageFetcher fetcher = newFetcher();
        ImageView first = new ImageView(context);
        fetcher.loadImage(base + "/poster.png", first);
        Bitmap bitmap = awaitBitmap(first);
        assertNotNull(bitmap);
        // decoded down to the fetcher's 10x10
        assertEquals(10, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(5, 5));

        ImageView second = new ImageView(context);
        fetcher.loadImage(base + "/poster.png", second);
        assertNotNull("a memory hit is set at once", second.getDrawable());

        ImageView third = new ImageView(context);
        // A second fetcher over the same cache name; across all three loads the server must still
        // see only one request.
        newFetcher().loadImage(base + "/poster.png", third);
        assertNotNull(awaitBitmap(third));
        assertEquals("memory and disk hits make no request", 1, requests.get());
    }

    @Test
    public void failedDownloadsLeaveTheViewAndCacheEmpty() throws Exception {
        ImageFetcher fetcher = newFetcher();
        ImageView view = new ImageView(context);
        // A null url is accepted and sends nothing, so the single request counted comes from the
        // missing image.
        fetcher.loadImage(null, view);
        fetcher.loadImage(base + "/missing.png", view);
        assertNull(awaitBitmap(view));
        assertEquals(1, requests.get());
        // A new ImageCache over the same name finds no disk file for the failed url, so a failure
        // is not cached.
        assertFalse(new ImageCache(new ImageCache.ImageCacheParams(context, "posters-test"))
                .getDiskCacheFile(base + "/missing.png").exists());
    }

    @Test
    public void aRecycledViewKeepsItsNewerImage() throws Exception {
        ImageFetcher fetcher = newFetcher();
        ImageView view = new ImageView(context);
        // The second load for the same view replaces the first while the poster may still be
        // downloading; both requests still reach the server.
        fetcher.loadImage(base + "/poster.png", view);
        fetcher.loadImage(base + "/missing.png", view);
        // About 400 ms of sleeps and idles, so both downloads can finish and post their results.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, requests.get());
        assertNull("the poster arrived for a view that now wants another url", view.getDrawable());
    }
}
