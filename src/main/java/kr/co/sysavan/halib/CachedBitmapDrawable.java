/*
 * Draws a bitmap held in a shared, reference-counted ImageCacheManager entry rather than owning
 * it. Each call to getBitmap asks the manager again: with registerListener set it goes through
 * loadAsync, which returns the cached bitmap or starts a background load and later calls
 * onBitmapLoaded, first to refresh sizes and then to invalidate; otherwise it decodes
 * synchronously through decodeBitmap. Intrinsic sizes come from the bitmap scaled to a target
 * density. A single release call gives up the entry reference, after which nothing is drawn.
 */
package kr.co.sysavan.halib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import kr.co.sysavan.sspatcher.AppLog;
import kr.co.sysavan.sspatcher.LoadTask;

public class CachedBitmapDrawable extends Drawable {

	protected ImageCacheManager manager;
	public ImageCacheManager.CacheEntry entry;
	protected boolean recycleWhenUnused = false;
	protected boolean registerListener = false;
	protected Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	protected boolean released = false;

	private int targetDensity = DisplayMetrics.DENSITY_DEFAULT;
	/**
	 * Null means the whole bitmap is used as the source.
	 */
	private Rect sourceRect = null;
	private final Rect bounds = new Rect();
	/**
	 * A value of -1 marks a size not yet known because no bitmap has been seen.
	 */
	private int bitmapWidth = -1, bitmapHeight = -1;
	private int scaledWidth = -1, scaledHeight = -1;
	private int originalWidth = -1, originalHeight = -1;
	Rect scaledRect = new Rect();

	public CachedBitmapDrawable(ImageCacheManager manager, ImageCacheManager.CacheEntry entry, boolean registerListener, boolean recycleWhenUnused) {
		this.manager = manager;
		this.entry = entry;
		this.registerListener = registerListener;
		this.recycleWhenUnused = recycleWhenUnused;
	}

	public static CachedBitmapDrawable create(final ImageCacheManager manager, final Resources resources, final int resId, boolean registerListener,
		boolean recycleWhenUnused) {
		ImageCacheManager.CacheEntry e = manager.obtainEntry("@res:" + resId, new ImageCacheManager.BitmapLoader() {

			@Override
			public Bitmap load(ImageCacheManager.CacheEntry entry, LoadTask<Long, Long, Long> loadTask) {
				AppLog.log("SSImageDrawable", "LoadFromResource " + resId);
				return BitmapFactory.decodeResource(resources, resId);
			}
		});
		CachedBitmapDrawable drawable = new CachedBitmapDrawable(manager, e, registerListener, recycleWhenUnused);
		drawable.setTargetDensity(resources.getDisplayMetrics().densityDpi);
		// With registerListener true this may only start an async load and return null, leaving
		// the sizes at -1 until the background callback calls updateSize.
		drawable.updateSize();
		return drawable;
	}

	/**
	 * Example: a bitmap of 100x50 at density 160 with a target density of 320 gives scaled sizes
	 * of 200x100; with no bitmap all four sizes drop back to -1.
	 */
	public void updateSize() {
		Bitmap b = getBitmap();
		if (b == null) {
			scaledWidth = bitmapWidth = bitmapHeight = scaledHeight = -1;
		} else {
			bitmapWidth = b.getWidth();
			bitmapHeight = b.getHeight();
			scaledWidth = b.getScaledWidth(targetDensity);
			scaledHeight = b.getScaledHeight(targetDensity);
		}
	}

	public void setTargetDensity(int densityDpi) {
		// A density of 0 falls back to the default of 160 dpi.
		this.targetDensity = densityDpi == 0 ? DisplayMetrics.DENSITY_DEFAULT : densityDpi;
		if (getBitmap() != null)
			updateSize();
	}

	/**
	 * Called with fromBackground true from the background load, which only updates sizes. Called
	 * with false from the post-execute step, which triggers the redraw.
	 */
	public void onBitmapLoaded(Bitmap bitmap, boolean fromBackground) {
		if (fromBackground) {
			updateSize();
		} else {
			AppLog.log("image", "invalidateSelf() " + entry.toString());
			invalidateSelf();
		}
	}

	public final Bitmap getBitmap() {
		if (released) {
			return null;
		}

		return this.registerListener ? manager.loadAsync(entry, this) : manager.decodeBitmap(entry, null);
	}

	/**
	 * A second call throws; detaching the callback stops invalidations reaching the view, and
	 * releaseEntry lowers the refCount, recycling the bitmap at zero only when recycleWhenUnused
	 * is set.
	 */
	public void release() {
		if (released) {
			throw new IllegalStateException("Already released");
		}
		released = true;
		setCallback(null);
		manager.releaseEntry(entry, recycleWhenUnused);
	}

	@Override
	public void draw(Canvas canvas) {
		final Bitmap bmp = getBitmap();
		if (bmp != null) {
			// Copies into a reused Rect so drawing allocates nothing.
			copyBounds(bounds);

			Rect src;

			if (originalWidth != -1 && sourceRect != null) {
				float widthScale = (float) (bitmapWidth) / (float) (originalWidth);
				float heightScale = (float) (bitmapHeight) / (float) (originalHeight);
				scaledRect.set((int) (sourceRect.left * widthScale), (int) (sourceRect.top * heightScale), (int) (sourceRect.right * widthScale),
					(int) (sourceRect.bottom * heightScale));
				src = scaledRect;
			} else {
				src = sourceRect;
			}

			// A null src draws the whole bitmap stretched to the bounds.
			canvas.drawBitmap(bmp, src, bounds, paint);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the entry if the owner never did, so its refCount still drops.
		if (!released) {
			release();
		}
		super.finalize();
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations();
	}

	@Override
	public int getIntrinsicHeight() {
		// Returns -1 until a bitmap has been measured, which Drawable treats as having no
		// intrinsic size.
		return scaledHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return scaledWidth;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
	}

	@Override
	public void setDither(boolean dither) {
		paint.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		paint.setFilterBitmap(filter);
	}

}
