/*
 * Tests ImageCacheManager and CachedBitmapDrawable together. Drawables that ask for the same image
 * share one counted entry, and the last release recycles the bitmap unless the drawable was made
 * to keep it. Eviction is steered by writing lastAccessTime and maxCachePixels directly, with
 * small 10×10 bitmaps so each entry costs 100 pixels. The asynchronous test polls the main looper
 * until every drawable registered on a loading entry has been invalidated.
 */
package kr.co.sysavan.halib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.fendavio.colorbookiap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * ImageCacheManager and CachedBitmapDrawable: one counted entry per image, release and recycling,
 * eviction when the cache is full, and loads that reach their drawables asynchronously.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ImageCacheTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * Each bitmap it makes is 10×10, or 100 pixels, so a limit of 300 holds exactly three entries.
     */
    private final ImageCacheManager.BitmapLoader small = (entry, task) -> Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

    private CachedBitmapDrawable load(ImageCacheManager m, String key) {
        // The assertion requires the bitmap to be present as soon as the drawable exists, that is,
        // loaded without waiting.
        CachedBitmapDrawable d = new CachedBitmapDrawable(m, m.obtainEntry(key, small), false, false);
        assertNotNull(d.getBitmap());
        return d;
    }

    @Test
    public void sharedEntryIsCountedAndRecycledWithItsLastDrawable() {
        ImageCacheManager m = new ImageCacheManager();
        CachedBitmapDrawable first = CachedBitmapDrawable.create(m, res, R.drawable.btn_back, false, true);
        CachedBitmapDrawable second = CachedBitmapDrawable.create(m, res, R.drawable.btn_back, false, true);
        // The same resource id leads to the same entry, so two drawables mean a count of 2 and one
        // shared bitmap.
        assertSame(first.entry, second.entry);
        assertEquals(2, first.entry.refCount);
        Bitmap bitmap = first.getBitmap();
        assertSame(bitmap, second.getBitmap());

        // Drawing at the bitmap's own size should copy it unchanged, so the centre pixel on the
        // canvas must equal the bitmap's.
        Bitmap screen = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        first.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        first.draw(new Canvas(screen));
        int x = bitmap.getWidth() / 2, y = bitmap.getHeight() / 2;
        assertEquals(bitmap.getPixel(x, y), screen.getPixel(x, y));

        // Releasing one of two holders leaves this drawable without a bitmap, while the bitmap
        // survives for the other holder.
        first.release();
        assertNull(first.getBitmap());
        assertFalse(bitmap.isRecycled());
        second.release();
        // The last release recycles the bitmap and brings the cache's pixel count back to 0.
        assertTrue(bitmap.isRecycled());
        assertEquals(0, m.usedPixels.get());
        // Releasing an already released drawable must fail with IllegalStateException rather than
        // lower the count again.
        try {
            second.release();
            fail();
        } catch (IllegalStateException expected) {
        }

        // Made with false as its last argument, this drawable leaves its bitmap unrecycled on
        // release, and a later create of the same resource gets that same bitmap back.
        CachedBitmapDrawable kept = CachedBitmapDrawable.create(m, res, R.drawable.btn_new, false, false);
        Bitmap keptBitmap = kept.getBitmap();
        kept.release();
        assertFalse(keptBitmap.isRecycled());
        assertSame(keptBitmap, CachedBitmapDrawable.create(m, res, R.drawable.btn_new, false, false).getBitmap());
    }

    @Test
    public void fullCacheEvictsOldestThenUnreferencedThenAll() {
        ImageCacheManager m = new ImageCacheManager();
        CachedBitmapDrawable old = load(m, "old"), recent = load(m, "recent"), unreferenced = load(m, "unreferenced");
        Bitmap[] shown = { old.getBitmap(), recent.getBitmap(), unreferenced.getBitmap() };
        // The cache is full at 300 pixels. old is stamped earliest (+1000); recent and the
        // released unreferenced share +2000. Loading "new" needs 100 more pixels, and only old,
        // the oldest although still referenced, is expected to go.
        unreferenced.release();
        old.entry.lastAccessTime = m.startTime + 1000;
        recent.entry.lastAccessTime = unreferenced.entry.lastAccessTime = m.startTime + 2000;
        m.maxCachePixels = 300;
        load(m, "new");
        assertRecycled(shown, true, false, false);

        m = new ImageCacheManager();
        CachedBitmapDrawable a = load(m, "a"), b = load(m, "b"), u = load(m, "u");
        shown = new Bitmap[] { a.getBitmap(), b.getBitmap(), u.getBitmap() };
        u.release();
        // In this case a and b are stamped exactly at startTime, and u keeps its later load time
        // but is released; the new load is expected to evict only u.
        a.entry.lastAccessTime = b.entry.lastAccessTime = m.startTime;
        m.maxCachePixels = 300;
        CachedBitmapDrawable n = load(m, "new");
        assertRecycled(shown, false, false, true);

        // Now all three live entries are referenced and stamped at startTime, so loading "last" is
        // expected to recycle a and b as well.
        a.entry.lastAccessTime = b.entry.lastAccessTime = n.entry.lastAccessTime = m.startTime;
        load(m, "last");
        assertRecycled(shown, true, true, true);
        // A drawable whose entry was evicted gets a new, unrecycled bitmap when it asks again.
        Bitmap reloaded = a.getBitmap();
        assertNotSame(shown[0], reloaded);
        assertFalse(reloaded.isRecycled());
    }

    /**
     * Compares each bitmap's recycled state with the flag at the same index.
     */
    private static void assertRecycled(Bitmap[] bitmaps, boolean... recycled) {
        for (int i = 0; i < bitmaps.length; i++) {
            assertEquals("bitmap " + i, recycled[i], bitmaps[i].isRecycled());
        }
    }

    @Test
    public void asyncLoadReachesEveryRegisteredDrawable() throws InterruptedException {
        ImageCacheManager m = new ImageCacheManager();
        int[] invalidated = new int[2];
        CachedBitmapDrawable first = CachedBitmapDrawable.create(m, res, R.drawable.btn_back, true, true);
        CachedBitmapDrawable second = CachedBitmapDrawable.create(m, res, R.drawable.btn_back, true, true);
        Drawable.Callback firstView = callback(invalidated, 0);
        Drawable.Callback secondView = callback(invalidated, 1);
        first.setCallback(firstView);
        second.setCallback(secondView);
        // No drawable has been invalidated yet, because the bitmap is still loading when the
        // callbacks are set.
        assertEquals(0, invalidated[0] + invalidated[1]);

        long end = System.currentTimeMillis() + 10000;
        // The load finishes on another thread and reaches the drawables through the main looper,
        // so the looper is idled repeatedly for up to 10 s of real time.
        while ((invalidated[0] == 0 || invalidated[1] == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Each registered drawable is invalidated exactly once when the shared load completes.
        assertEquals(1, invalidated[0]);
        assertEquals(1, invalidated[1]);
        Bitmap bitmap = first.getBitmap();
        assertNotNull(bitmap);
        assertSame(bitmap, second.getBitmap());
        // The intrinsic width is the bitmap scaled to the display's density, not its raw pixel
        // width.
        assertEquals(bitmap.getScaledWidth(res.getDisplayMetrics().densityDpi), first.getIntrinsicWidth());
        // The finished load task is cleared from the entry, while each drawable keeps its own
        // callback.
        assertNull(first.entry.loadTask);
        assertSame(firstView, first.getCallback());
        assertSame(secondView, second.getCallback());
    }

    /**
     * Only invalidations are counted; scheduling is not used by these tests.
     */
    private static Drawable.Callback callback(int[] counts, int index) {
        return new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                counts[index]++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        };
    }
}
