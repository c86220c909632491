package com.galdaro.nmcorekit.libs.network;

/**
 * Process-wide downloader singleton, set up once by initializeInstance (the app calls nothing
 * else on it).
 */
public class NMImageDownloader {
    private static NMImageDownloader instance = null;

    /**
     * Only the first call creates the instance.
     */
    public static synchronized void initializeInstance() {
        if (instance == null) {
            instance = new NMImageDownloader();
        }
    }
}
