/*
 * Fetches images by URL on a shared thread pool and shows them in an ImageView. Decoded bitmaps
 * are kept in a memory map keyed by URL, and raw bytes in a file cache. loadImg queues a
 * PhotosLoader, which tries memory, then disk, then the network. It decodes to
 * ShareValue.imgWidth, stores the result, and posts a BitmapDisplayer to the Activity's UI thread.
 */
package com.valratro.xwaterfall.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.valratro.xwaterfall.util.EnvironmentUtil;
import com.valratro.xwaterfall.util.ExecutorUtil;
import com.valratro.xwaterfall.util.FileUtil;
import com.valratro.xwaterfall.util.ImageUtil;
import com.valratro.xwaterfall.util.ShareValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

    private static String path = EnvironmentUtil.getRootFilePath()+"xuan/";

    /**
     * Several pool threads read and write at once, hence the concurrent map. The 50 is only an
     * initial capacity, and entries leave only through deleteBitmap.
     */
    private static Map<String,Bitmap> map = new ConcurrentHashMap<String,Bitmap>(50);

    /**
     * Drops only the memory entry; the cached file stays, so the next load decodes it again
     * without downloading.
     */
    public static void deleteBitmap(String url) {
        map.remove(url);
    }

    public static Bitmap getBitmap(String url) {
        return map.get(url);
    }

    /**
     * Returns at once; the lookup, download and decode run on a pool thread.
     */
    public static void loadImg(String url, ImageView iv) {
        PhotosLoader pl = new PhotosLoader(url,iv);
        ExecutorUtil.getFixedExecutorService().submit(pl);
    }

    static class PhotosLoader implements Runnable {

        String url;
        ImageView iv;

        public PhotosLoader(String url, ImageView iv) {
            this.url = url;
            this.iv = iv;
        }

        @Override
        public void run() {

            Bitmap bitmap = map.get(url);

            if (bitmap == null) {

                FileUtil.createDirectory(path);

                // The name is url.hashCode(), which can be negative (e.g. "-1234"). URLs with
                // equal hash codes share one file.
                File file = new File(path + url.hashCode());
                if (!file.exists()) {

                    // The download goes to a file of its own, which takes the cache name only when
                    // complete, so a load meanwhile never reads it half written.
                    File part = new File(file.getPath() + "." + Thread.currentThread().getId());
                    try {
                        URL imgUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(true);
                        // On a non-200 reply nothing is cached or posted, so the view keeps
                        // whatever it showed.
                        if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                            conn.disconnect();
                            return;
                        }
                        InputStream is = conn.getInputStream();
                        OutputStream os = new FileOutputStream(part);
                        CopyStream(is, os);
                        os.close();
                        conn.disconnect();
                        // Only a complete copy reaches this point, because CopyStream throws on a
                        // read or write error.
                        part.renameTo(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed download leaves nothing to reuse.
                        part.delete();
                    }

                }

                // Reached even after a failed download; the width comes from ShareValue and must
                // be set beforehand.
                bitmap = ImageUtil.decodeFile(file, ShareValue.imgWidth);
                // ConcurrentHashMap rejects null values
                if (bitmap != null) {
                    map.put(url, bitmap);
                }

            }

            // The view's context must be an Activity, or this cast throws; views may only be
            // changed on its UI thread.
            Activity activity = (Activity)iv.getContext();
            activity.runOnUiThread(new BitmapDisplayer(bitmap, iv));

        }
    }

    static class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        ImageView iv;

        public BitmapDisplayer(Bitmap bitmap, ImageView iv) {
            this.bitmap = bitmap;
            this.iv = iv;
        }

        @Override
        public void run() {
            // A null bitmap leaves the view's current image in place.
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here. An error is
     * logged and thrown on, so that the caller can drop what was copied.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            while(true)
            {
                // A read may return fewer than 1024 bytes, so only count bytes are written. For
                // 2500 bytes that is 1024, 1024, 452, then -1 ends the loop.
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                {
                    break;
                }
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){
            Log.e("CopyStream", "CopyStream catch Exception...");
            throw new RuntimeException(ex);
        }
    }

}
