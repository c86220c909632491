package com.lordetia.intouch.defines;

/**
 * File extensions (lower case, without the dot) taken as images or videos.
 */
public final class MxTDefine {

    public static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp"};

    public static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "mov"};

    private MxTDefine() {
    }
}
