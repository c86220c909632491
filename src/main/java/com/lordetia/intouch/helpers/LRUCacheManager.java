/*
 * Caches Bitmaps by string key in one shared instance, which must be set up by initializeInstance
 * before getInstance is used.
 */
package com.lordetia.intouch.helpers;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class LRUCacheManager extends LruCache<String, Bitmap>{

	private static LRUCacheManager instance;
	
	public LRUCacheManager(int maxSize) {
		super(maxSize);
	}

	public static synchronized void initializeInstance(int maxSize) {
		if (instance == null) {
			instance = new LRUCacheManager(maxSize);
		}
	}

	public static synchronized LruCache<String, Bitmap> getInstance() {
		if (instance == null) {
			throw new IllegalStateException(LRUCacheManager.class.getSimpleName()
					+ " is not initialized, call " + "initializeInstance(..) method first.");
		}

		return instance;
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Sizes entries in bytes, so maxSize is a byte budget rather than an entry count.
		return bitmap.getByteCount();
	}	
}
