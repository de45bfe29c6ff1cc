/*
 * Tests the image loader's memory, disk and network sources and its failure paths against the
 * local picture server, and also the sampled file decode. Each load goes through loadImg and then
 * waitForLoader. The server's request count tells a network fetch from a cache hit. The loader's
 * private cache folder is read by reflection, so the test can inspect the file it writes, which is
 * named by the URL's hash code.
 */
package com.valratro.xwaterfall.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.valratro.xwaterfall.TestSupport;
import com.valratro.xwaterfall.TestSupport.PictureServer;
import com.valratro.xwaterfall.util.ImageUtil;
import com.valratro.xwaterfall.util.ShareValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * A started activity supplies the context the ImageViews need.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Bitmap load(String url) throws Exception {
        ImageView view = new ImageView(activity);
        ImageLoader.loadImg(url, view);
        TestSupport.waitForLoader();
        // The cast fails the test if no bitmap reached the view.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static String cacheFolder() throws Exception {
        // Reading the static field "path" by reflection ties this test to that field's name.
        Field path = ImageLoader.class.getDeclaredField("path");
        path.setAccessible(true);
        return (String) path.get(null);
    }

    @Test
    public void loadsFromTheNetworkThenMemoryThenTheDiskFile() throws Exception {
        try (PictureServer server = new PictureServer(1)) {
            String url = server.url(0);
            // Picture 0 is 200 wide: 200/2=100≥60 but 200/4=50<60, so the expected width is 100.
            ShareValue.imgWidth = 60;
            Bitmap first = load(url);
            assertEquals(1, server.requests.get());
            assertEquals(100, first.getWidth());
            String folder = cacheFolder();
            assertTrue(folder.endsWith("/xuan/") && new File(folder + url.hashCode()).isFile());

            // A second load is served from memory: it returns the same object and makes no
            // request.
            assertSame(first, load(url));
            assertSame(first, ImageLoader.getBitmap(url));
            // Only the memory copy is dropped; the disk file stays, so the next load decodes a new
            // bitmap at the same width without a request.
            ImageLoader.deleteBitmap(url);
            assertNull(ImageLoader.getBitmap(url));
            Bitmap fromDisk = load(url);
            assertNotSame(first, fromDisk);
            assertEquals(100, fromDisk.getWidth());
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void keepsNoCutDownloadAndLetsALoadDuringADownloadFetchItsOwn() throws Exception {
        try (PictureServer server = new PictureServer(1)) {
            String url = server.url(0), name = String.valueOf(url.hashCode());
            File folder = new File(cacheFolder()), file = new File(folder, name);
            folder.mkdirs();
            // The folder exists so it can be polled, and the file is removed so both loads must go
            // to the network.
            file.delete();
            CountDownLatch cut = new CountDownLatch(1);
            server.cutFirst = cut;
            ImageView first = new ImageView(activity), second = new ImageView(activity);
            ImageLoader.loadImg(url, first);
            // the first load has written half the picture when the second starts
            for (int i = 0; i < 500 && folder.list((dir, entry) -> entry.startsWith(name)).length == 0; i++) {
                Thread.sleep(10);
            }
            ImageLoader.loadImg(url, second);
            // The second load must finish on its own request while the first is still held by the
            // server.
            for (int i = 0; i < 500 && second.getDrawable() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Releasing the latch ends the first download with an error.
            cut.countDown();
            TestSupport.waitForLoader();
            assertEquals(2, server.requests.get());
            // After the cut, the cache file still holds the whole picture.
            assertEquals(server.pictures[0].length, file.length());
        }
    }

    @Test
    public void leavesTheViewAsItWasWhenTheDownloadFails() throws Exception {
        int closedPort;
        // Binding and then closing a socket gives a port that nothing listens on, so the connect
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (PictureServer server = new PictureServer(1)) {
            // One URL gets a 404 from the server; the other never connects.
            for (String url : new String[] {server.url("missing"), "http://127.0.0.1:" + closedPort + "/0"}) {
                ImageView view = new ImageView(activity);
                ColorDrawable before = new ColorDrawable(0xff00ff00);
                view.setImageDrawable(before);
                ImageLoader.loadImg(url, view);
                TestSupport.waitForLoader();
                assertSame(before, view.getDrawable());
                assertNull(ImageLoader.getBitmap(url));
            }
            // Only the 404 reached the server.
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void decodesSampledToTheWidthAndNullForAMissingFile() throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For a 400-wide image: width 100 samples by 4 (100), width 150 by 2 (200), and 0 keeps
        // the full 400.
        assertEquals(100, ImageUtil.decodeFile(file, 100).getWidth());
        assertEquals(200, ImageUtil.decodeFile(file, 150).getWidth());
        assertEquals(400, ImageUtil.decodeFile(file, 0).getWidth());
        file.delete();
        // Once deleted, the file fails isFile, so null is returned.
        assertNull(ImageUtil.decodeFile(file, 100));
    }
}
