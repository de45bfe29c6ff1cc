/*
 * Supplies helpers that let tests drive the library end to end without a real network or a real
 * finger. The picture server binds a free port, builds its PNGs up front, and counts every
 * request, so a test can tell a network fetch from a cache hit. waitForLoader polls the loader's
 * fixed pool until its counts match, then drains the main looper so posted results land before the
 * asserts. drag scripts one down, move and up sequence and then advances the main looper's clock
 * past it.
 */
package com.valratro.xwaterfall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valratro.xwaterfall.util.ExecutorUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helpers: a picture server on 127.0.0.1, touch drags, and waiting for the loader's pool. */
public class TestSupport {

    /**
     * Serves /N as a PNG of a size and colour made from N; any other path is a 404. While cutFirst is
     * set, the next answer sends half its picture, waits until that latch opens, and is cut off.
     */
    public static class PictureServer implements AutoCloseable {
        /**
         * Counts every request, including 404s and the cut answer.
         */
        public final AtomicInteger requests = new AtomicInteger();
        /**
         * Volatile because the test thread sets it while server threads read and clear it.
         */
        public volatile CountDownLatch cutFirst;
        private final HttpServer server;
        public final byte[][] pictures;

        public PictureServer(int count) throws Exception {
            pictures = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Sizes cycle with the index: picture 0 is 200x150, and picture 6 is 250x270
                // (6%5=1, 6%4=2).
                Bitmap bitmap = Bitmap.createBitmap(200 + 50 * (i % 5), 150 + 60 * (i % 4), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xff000000 | (i * 0x3f1b27));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                pictures[i] = png.toByteArray();
            }
            // Port 0 lets the system pick a free port; url() reads it back from the bound address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                byte[] body;
                try {
                    // "/3" gives index 3; a non-number or an index out of range throws a
                    // RuntimeException, which is turned into a 404.
                    body = pictures[Integer.parseInt(exchange.getRequestURI().getPath().substring(1))];
                } catch (RuntimeException e) {
                    body = null;
                }
                // Reading the latch and then clearing it makes the cut apply to one answer only;
                // later requests are served whole.
                CountDownLatch cut = cutFirst;
                cutFirst = null;
                if (cut != null) {
                    // A length of 0 sends the body chunked, so the client cannot know its size
                    // ahead and only sees it end early.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(body, 0, body.length / 2);
                    exchange.getResponseBody().flush();
                    try {
                        // Holding the answer open lets a test act while half the picture has
                        // arrived; the wait ends after at most 5 seconds.
                        cut.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    // Throwing out of the handler drops the exchange before the body is complete.
                    throw new IOException("cut off");
                }
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            // A cached pool lets a second request be served while the cut answer is still waiting
            // on its latch.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        public String url(Object name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        public String[] urls() {
            String[] urls = new String[pictures.length];
            for (int i = 0; i < urls.length; i++) urls[i] = url(i);
            return urls;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** Waits, bounded, until the loader's pool has run every task, then runs what they posted. */
    public static void waitForLoader() throws InterruptedException {
        // The cast needs the loader's fixed pool to be a ThreadPoolExecutor, whose task counts the
        // wait compares.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorUtil.getFixedExecutorService();
        // Gives up after 500 sleeps of 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            Thread.sleep(10);
        }
        assertTrue("loader still busy", pool.getCompletedTaskCount() == pool.getTaskCount());
        // Loader tasks post their results to the main thread, so the looper is drained before any
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drags the content by dy pixels (positive scrolls toward the bottom): 20 quick moves, then for a
     * slow release 10 more of one pixel each 20 ms apart (50 px/s); then lets the clock pass the
     * gesture and the waterfall's 100 ms poll.
     */
    public static void drag(View view, int dy, boolean fast) {
        long down = SystemClock.uptimeMillis(), time = down;
        // A downward scroll starts near the bottom edge, so the finger can move up by dy without
        // leaving the view.
        int x = view.getWidth() / 2, y = dy > 0 ? view.getHeight() - 10 : 10;
        // A slow drag saves the last 10 pixels, signed like dy, for the slow one-pixel moves.
        int tail = fast ? 0 : 10 * Integer.signum(dy);
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // With dy=500 and a slow release, the 20 moves cover 490 pixels, 24.5 each, 5 ms
            // apart.
            view.dispatchTouchEvent(MotionEvent.obtain(down, time += 5, MotionEvent.ACTION_MOVE, x, y - (dy - tail) * i / 20, 0));
        }
        for (int i = 1; i <= Math.abs(tail); i++) {
            // Each step moves one more pixel, so the tenth lands exactly at y - dy.
            view.dispatchTouchEvent(MotionEvent.obtain(down, time += 20, MotionEvent.ACTION_MOVE, x, y - dy + tail - Integer.signum(dy) * i, 0));
        }
        // Lifting at y - dy right after slow moves leaves little speed for a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(down, time + 5, MotionEvent.ACTION_UP, x, y - dy, 0));
        // A fast drag ends 100 ms after down, so the clock advances 400 ms; a slow drag ends at
        // 300 ms and advances 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time + 300 - down));
    }
}
