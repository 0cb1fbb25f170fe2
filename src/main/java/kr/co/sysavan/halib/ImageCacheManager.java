/*
 * Keeps one CacheEntry per string key, with a refCount that obtainEntry raises and releaseEntry
 * lowers, and a running usedPixels total of width*height over decoded bitmaps. Bitmaps come from
 * each entry's BitmapLoader through decodeBitmap, either on the caller's thread or on the shared
 * executor through loadAsync, which then notifies the drawables registered on the entry. Before
 * decoding when over the limit, and again after a failed decode, memory is freed in stages:
 * recycleOldest, then recycleUnreferenced, then recycleAll. Where locks nest, the manager is taken
 * before an entry and an entry before its listener map.
 */
package kr.co.sysavan.halib;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.sysavan.sspatcher.AppLog;
import kr.co.sysavan.sspatcher.LoadTask;
import kr.co.sysavan.sspatcher.NamedThreadPool;

/**
 * Reference-counted bitmap cache keyed by string. maxCachePixels limits the summed width*height,
 * and eviction runs in stages when over.
 */
public class ImageCacheManager {
	/**
	 * One pool shared by every async load; the static block gives its threads priority 3.
	 */
	public final static NamedThreadPool executor = new NamedThreadPool("SSImageManager");
	/**
	 * Created lazily by the first getInstance call.
	 */
	private static ImageCacheManager instance;
	static {
		executor.setPriority(3);
	}

	public ImageCacheManager() {
		new Handler();
	}

	/**
	 * A load may return null; decodeBitmap catches any Exception or OutOfMemoryError it throws.
	 */
	public static interface BitmapLoader {
		public Bitmap load(ImageCacheManager.CacheEntry entry, LoadTask<Long, Long, Long> loadTask);
	}

	/**
	 * refCount starts at 1 because an entry is only created on behalf of its first obtainer.
	 */
	public static class CacheEntry {
		public Bitmap bitmap = null;
		public int refCount;
		public long lastAccessTime;
		public String key;
		public LoadTask<Long, Long, Long> loadTask = null;
		/**
		 * Weak keys let a drawable that is garbage-collected drop out without unregistering; the
		 * values are always null.
		 */
		public WeakHashMap<CachedBitmapDrawable, Object> listeners = new WeakHashMap<CachedBitmapDrawable, Object>();
		public BitmapLoader loader;

		public CacheEntry(String key, BitmapLoader loader) {
			this.key = key;
			this.refCount = 1;
			this.lastAccessTime = System.currentTimeMillis();
			this.loader = loader;
		}

		/**
		 * Leaves usedPixels unchanged; recycleBitmap subtracts the pixels before calling this.
		 */
		public void cancelAndRecycle() {
			synchronized (this) {
				if (this.loadTask != null && loadTask.getStatus() != LoadTask.Status.FINISHED) {
					AppLog.log("SSImageManager", "Task Canceled! " + key + " " + loadTask.getStatus());
					loadTask.cancel(true);
				}
				loadTask = null;
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
				bitmap = null;
			}
		}

		public void touch() {
			lastAccessTime = System.currentTimeMillis();
		}

		@Override
		protected void finalize() throws Throwable {
			synchronized (this) {
				cancelAndRecycle();
			}
			super.finalize();
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "[%s] ref:%d", key, refCount);
		}
	}

	/**
	 * 5,242,880 pixels, for example five 1024x1024 bitmaps.
	 */
	int maxCachePixels = 1024 * 1024 * 5;
	/**
	 * When this cache began; recycleOldest measures the access times from here.
	 */
	final long startTime = System.currentTimeMillis();
	/**
	 * Atomic because it is updated while holding different entry locks rather than one shared
	 * lock.
	 */
	AtomicInteger usedPixels = new AtomicInteger(0);
	HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

	public static ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	/**
	 * Recycles every live bitmap whatever its refCount, but removes from the map only entries with
	 * refCount 0, so holders of referenced entries can still reload them.
	 */
	public int recycleAll() {
		ArrayList<String> toRemove = new ArrayList<String>();
		int recycleCnt = 0;
		synchronized (this) {
			for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
				CacheEntry e = entry.getValue();
				synchronized (e) {
					if (e.bitmap != null && !e.bitmap.isRecycled()) {
						recycleBitmap(e);
						recycleCnt++;
					}
					if (e.refCount == 0)
						toRemove.add(entry.getKey());
				}
			}
			for (String key : toRemove) {
				entries.remove(key);
			}
		}
		AppLog.log("SSImageManager", "recycleAll() - recycled cnt =" + recycleCnt + " usedPixel=" + usedPixels);
		return recycleCnt;
	}

	/**
	 * A live bitmap is returned at once; otherwise the client is registered, at most one load task
	 * is started per entry, and null is returned until a callback reports the result.
	 */
	public Bitmap loadAsync(final CacheEntry entry, CachedBitmapDrawable client) {
		Bitmap b;

		synchronized (entry) {
			if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
				entry.touch();
				return entry.bitmap;
			}
			b = entry.bitmap;

			if (client != null) {
				synchronized (entry.listeners) {
					entry.listeners.put(client, null);
				}
			}

			if (b == null || b.isRecycled()) {
				if (entry.loadTask == null) {
					entry.loadTask = new LoadTask<Long, Long, Long>() {

						@Override
						protected Long doInBackground(Long... arg0) {
							Bitmap b;
							AppLog.log("SSImageManager", "loadBitmap key=" + entry.key + " is loading on thread");
							b = decodeBitmap(entry, this);
							Set<CachedBitmapDrawable> clients;
							synchronized (entry.listeners) {
								clients = new HashSet<CachedBitmapDrawable>(entry.listeners.keySet());
							}

							for (CachedBitmapDrawable c : clients) {
								c.onBitmapLoaded(b, true);
							}
							clients.clear();
							return null;
						}

						@Override
						protected void onPostExecute(Long result) {

							super.onPostExecute(result);

							synchronized (entry) {
								entry.loadTask = null;

								Set<CachedBitmapDrawable> clients;
								synchronized (entry.listeners) {
									clients = new HashSet<CachedBitmapDrawable>(entry.listeners.keySet());
								}
								for (CachedBitmapDrawable c : clients) {
									AppLog.log("SSImageManager", "onloadedBitmap " + entry.key);
									c.onBitmapLoaded(entry.bitmap, false);
								}
								clients.clear();
							}
						}

					};
					entry.loadTask.executeOnExecutor(executor);
				}
				b = null;
			}
		}
		return b;
	}

	public Bitmap decodeBitmap(CacheEntry entry, LoadTask<Long, Long, Long> loadTask) {
		// recycleAll runs only if recycleOldest freed nothing or left usage at or over the limit,
		// and the same holds after recycleUnreferenced.
		if (usedPixels.get() >= maxCachePixels) {
			synchronized (this) {
				// free memory step by step: old entries, then unreferenced ones, then everything
				if ((recycleOldest() == 0 || usedPixels.get() >= maxCachePixels)
					&& (recycleUnreferenced() == 0 || usedPixels.get() >= maxCachePixels)) {
					recycleAll();
				}
			}
		}

		Bitmap b = null;
		// At most two attempts; the second happens only after a failed load and a round of freeing
		// memory.
		for (int retry = 0; retry < 2; retry++) {
			synchronized (entry) {
				b = entry.bitmap;
				entry.touch();
				if (b != null && !b.isRecycled()) {
					return b;
				}
				// A released entry is never decoded.
				if (entry.refCount == 0) {
					return null;
				}
			}

			boolean success = true;
			String errorMsg = "Unknown error";
			Throwable error = null;
			try {
				b = null;
				// The loader runs without the entry lock, so other threads touching this entry are
				// not blocked while it decodes.
				b = entry.loader.load(entry, loadTask);
			} catch (OutOfMemoryError e) {
				error = e;
				errorMsg = "OutofMemory";
				success = false;
			} catch (Exception e) {
				error = e;
				success = false;
			}

			if (!success) {
				AppLog.log("SSImageManager", errorMsg, error);
				b = null;
			}

			synchronized (entry) {
				entry.bitmap = b;

				// For example, a 200x100 bitmap adds 20000 to usedPixels.
				if (entry.bitmap != null)
					usedPixels.addAndGet(entry.bitmap.getWidth() * entry.bitmap.getHeight());

				// If the last reference was released during decoding, the new bitmap is recycled
				// at once and not handed out.
				if (entry.refCount == 0 && b != null) {
					recycleBitmap(entry);
					return null;
				}
			}

			if (!success) {
				synchronized (this) {
					if (recycleOldest() == 0) {
						if (recycleUnreferenced() == 0) {
							recycleAll();
						}
					}
				}
			} else
				break;
		}
		return b;
	}

	/**
	 * An existing entry gains one reference and takes the newer loader; a new one starts with
	 * refCount 1.
	 */
	public CacheEntry obtainEntry(String cacheKey, BitmapLoader loader) {
		CacheEntry entry = null;
		synchronized (this) {
			entry = entries.get(cacheKey);
			if (entry != null) {
				synchronized (entry) {
					entry.refCount += 1;
					entry.touch();
					entry.loader = loader;
				}
			} else {
				AppLog.log("SSBitmapCacheManager", "Alloc :" + cacheKey);
				entry = new CacheEntry(cacheKey, loader);
				entries.put(cacheKey, entry);
			}
			return entry;
		}
	}

	/**
	 * The not-recycled check makes the pixels come off usedPixels only once; the entry stays in
	 * the map with a null bitmap.
	 */
	protected void recycleBitmap(CacheEntry entry) {
		synchronized (entry) {
			if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
				usedPixels.addAndGet(-entry.bitmap.getWidth() * entry.bitmap.getHeight());
				entry.bitmap.recycle();
			}
			entry.cancelAndRecycle();
		}
	}

	/**
	 * Without tryRecycle an entry reaching zero keeps its bitmap until recycleUnreferenced or
	 * recycleAll frees it; the entry is never removed from the map here.
	 */
	public void releaseEntry(CacheEntry entry, boolean tryRecycle) {
		synchronized (entry) {
			entry.refCount -= 1;
			if (tryRecycle && entry.refCount == 0) {
				recycleBitmap(entry);
				return;
			}
		}
	}

	/**
	 * Removes refCount-0 entries that still hold a bitmap object, counting only those whose bitmap
	 * was still live; refCount-0 entries whose bitmap is already null stay in the map.
	 */
	public int recycleUnreferenced() {
		ArrayList<String> toRemove = new ArrayList<String>();
		int recycleCnt = 0;
		synchronized (this) {
			for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
				CacheEntry e = entry.getValue();
				synchronized (e) {
					if (e.bitmap != null && e.refCount == 0) {
						if (!e.bitmap.isRecycled()) {
							recycleBitmap(e);
							recycleCnt++;
						}
						toRemove.add(entry.getKey());
					}
				}
			}

			for (String key : toRemove) {
				entries.remove(key);
			}
		}
		AppLog.log("SSImageManager", "recycleNonRef() - recycled cnt =" + recycleCnt + " usedPixel=" + usedPixels);
		return recycleCnt;
	}

	/**
	 * The threshold is 80% of the mean last access time, counted from startTime and weighted by
	 * refCount, over live referenced entries. Example: accesses 1000 ms (ref 1) and 2000 ms (ref 3)
	 * after the start give 7000/4*80/100 = 1400 ms, so the first is recycled. Entries stay in the
	 * map.
	 */
	public int recycleOldest() {
		int recycleCnt = 0;

		synchronized (this) {
			long timeSum = 0, refSum = 0;

			for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
				CacheEntry e = entry.getValue();
				synchronized (e) {
					if (e.bitmap == null || e.refCount <= 0 || e.bitmap.isRecycled())
						continue;

					timeSum += (e.lastAccessTime - startTime) * e.refCount;
					refSum += e.refCount;
				}
			}

			if (refSum > 0) {
				// The refSum check guards the division; the second pass tests every entry against
				// the threshold, and recycleCnt counts each one below it, including entries with
				// no live bitmap.
				long recycleBefore = startTime + timeSum / refSum * 80 / 100;
				for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
					CacheEntry e = entry.getValue();
					synchronized (e) {
						if (e.lastAccessTime < recycleBefore) {
							recycleBitmap(e);
							recycleCnt++;
						}
					}
				}
			}
		}

		AppLog.log("SSImageManager", "recycleOlds() - recycled cnt =" + recycleCnt + " usedPixel=" + usedPixels);
		return recycleCnt;
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees every live bitmap when the manager itself is collected.
		recycleAll();
		super.finalize();
	}

}
