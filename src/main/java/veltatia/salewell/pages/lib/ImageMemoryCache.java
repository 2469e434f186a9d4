package veltatia.salewell.pages.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by url, kept in an eighth of the app's memory class and dropped least recently used
 * first.
 */
public class ImageMemoryCache {
	private LruCache<String, Bitmap> mCache;

	public ImageMemoryCache(Context ctx) {
		int memory = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		mCache = new LruCache<String, Bitmap>(memory * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/** Null for a null url or one not cached. */
	public Bitmap getBitmapFromCache(String url) {
		return url == null ? null : mCache.get(url);
	}

	/** A null url or bitmap is not kept. */
	public void addBitmapToCache(String url, Bitmap bmp) {
		if (url != null && bmp != null) {
			mCache.put(url, bmp);
		}
	}

	public void clearCache() {
		mCache.evictAll();
	}
}
