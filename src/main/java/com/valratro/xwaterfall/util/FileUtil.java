/*
 * Makes sure a folder exists before files are written into it; a folder that already exists is
 * left untouched.
 */
package com.valratro.xwaterfall.util;

import java.io.File;

public class FileUtil {

    /**
     * Creates the folder, with any missing parents, when it does not exist yet.
     */
    public static void createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

}
