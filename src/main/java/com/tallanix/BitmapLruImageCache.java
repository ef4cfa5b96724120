/*
 * Keeps decoded bitmaps keyed by URL for Volley's ImageLoader. Because sizeOf counts each bitmap's
 * bytes, maxBytes caps total pixel memory, and the least recently used entries are evicted first.
 */
package com.tallanix;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache of bitmaps, sized in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	public Bitmap getBitmap(String url) {
		return get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
