/*
 * Builds the external storage root path with a trailing slash, so callers can append a file name
 * directly.
 */
package com.valratro.xwaterfall.util;

import android.os.Environment;

public class EnvironmentUtil {

    /**
     * The root folder of the library's files on external storage, ending in "/".
     */
    public static String getRootFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

}
