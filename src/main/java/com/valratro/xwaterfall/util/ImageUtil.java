/*
 * Decodes an image file to a bitmap only as wide as needed, reading the bounds first and then
 * choosing a sample size.
 */
package com.valratro.xwaterfall.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtil {

    /**
     * Decodes the file sampled down by the largest power of two that keeps it at least width pixels
     * wide; a width of 0 or less decodes it at full size. Returns null when the file is missing or
     * holds no image.
     */
    public static Bitmap decodeFile(File file, int width) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // An unreadable file leaves no positive outWidth after the bounds pass, which is how a
        // non-image yields null.
        if (options.outWidth <= 0) {
            return null;
        }
        int sample = 1;
        // For a 400-pixel image and width 100: 400/2=200≥100 gives 2, 400/4=100≥100 gives 4,
        // 400/8=50 stops, so the decode is 100 wide.
        while (width > 0 && options.outWidth / (sample * 2) >= width) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

}
