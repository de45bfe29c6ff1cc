/*
 * Static values shared across classes; ImageLoader decodes images to imgWidth.
 */
package com.valratro.xwaterfall.util;

public class ShareValue {

    public static int imgWidth;
    public static int imgHeight;

}
