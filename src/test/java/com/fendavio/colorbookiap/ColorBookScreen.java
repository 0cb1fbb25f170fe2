/*
 * Test helpers for the coloring screen. open() does what ColorBookList does before launching a
 * page: it stores PAGE_NO and fills ProviderHolder with the page's two pictures and its paint file
 * path, then starts ColorBook and runs its queued work. Drawing helpers send touch events to the
 * canvas view, the first child of layout_canvas. Checks read the merged bitmap, or the crayon
 * row's top margins to find the crayon standing raised. reset() sets the AppConfig statics the
 * screen reads, and tests call it before open().
 */
package com.fendavio.colorbookiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the coloring screen on a page as ColorBookList does, and draws on it with the finger.
 * The page pictures have a ring of lines; the row y = 470 from x = 160 to 580 is clear of them.
 */
final class ColorBookScreen {
	static final int Y = 470;

	static void reset() {
		// installerPackage is also the name of the SharedPreferences file that open() and the
		// tests read.
		AppConfig.installerPackage = "";
		AppConfig.deviceType = "PHONE";
		AppConfig.kakaoShareEnabled = false;
		AppConfig.ready = false;
		AppConfig.recommendVisible = false;
		// Pictures saved from the screen are written to this folder, which ColorBookShareTest
		// lists to find them.
		AppConfig.saveDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/ColorBook";
	}

	static ActivityController<ColorBook> open(int page) {
		Application app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		app.getSharedPreferences(AppConfig.installerPackage, 0).edit().putInt("PAGE_NO", page).commit();
		// Drawables are looked up by name, so page 3 uses phone_bg_3_full and phone_bg_3. A name
		// with no such drawable gives id 0.
		int full = res.getIdentifier("phone_bg_" + page + "_full", "drawable", app.getPackageName());
		int lines = res.getIdentifier("phone_bg_" + page, "drawable", app.getPackageName());
		// The lambdas decode afresh on every call, so each getBitmap() returns a new bitmap.
		ProviderHolder.pageBitmapProvider = () -> BitmapFactory.decodeResource(res, full);
		ProviderHolder.lineBitmapProvider = () -> BitmapFactory.decodeResource(res, lines);
		// %02d pads the page to two digits: page 3 gives temp_03.png and page 20 gives
		// temp_20.png.
		ProviderHolder.paintPathProvider = () -> app.getFilesDir() + "/" + String.format("temp_%02d.png", page);

		ActivityController<ColorBook> controller = Robolectric.buildActivity(ColorBook.class).setup();
		// The screen gets window focus and the main looper is run dry, so work posted during
		// start-up is done before the test touches the canvas.
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void leave(ActivityController<ColorBook> controller) {
		controller.pause().stop().destroy();
	}

	static ColorBookView canvas(ColorBook activity) {
		return (ColorBookView) ((ViewGroup) activity.findViewById(ViewIdResources.layout_canvas)).getChildAt(0);
	}

	static void click(ColorBook activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Puts the finger down at (fromX, y), moves it right in 10 px steps to (toX, y) and lifts it. */
	static void stroke(ColorBook activity, int fromX, int toX, int y) {
		View view = canvas(activity);
		long t = SystemClock.uptimeMillis();
		// Every event shares the down time t. For fromX 200 and toX 500, moves go to x 210 through
		// 490 and then exactly to 500, so the last move always lands on toX even when the span is
		// not a multiple of 10.
		touch(view, t, MotionEvent.ACTION_DOWN, fromX, y);
		for (int x = fromX + 10; x < toX; x += 10)
			touch(view, t, MotionEvent.ACTION_MOVE, x, y);
		touch(view, t, MotionEvent.ACTION_MOVE, toX, y);
		touch(view, t, MotionEvent.ACTION_UP, toX, y);
	}

	private static void touch(View view, long downTime, int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is returned to the pool after dispatch, so the view must not hold on to it.
		event.recycle();
	}

	/** Asserts the colour at (x, y) of the merged picture, within rounding of each channel. */
	static void assertPixel(int expected, ColorBook activity, int x, int y) {
		Bitmap merged = canvas(activity).getMergedBitmap();
		int actual = merged.getPixel(x, y);
		// Compares all four 8-bit channels, alpha included. For example, expected 0xffff0000 and
		// actual 0xfffe0101 pass, since no channel differs by more than 2.
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) > 2)
				throw new AssertionError(String.format("at (%d, %d) expected %08x but was %08x", x, y, expected, actual));
		}
	}

	/** The tag of the crayon standing higher than the others (-1 when not just one does). */
	static int raisedPen(ColorBook activity) {
		ViewGroup crayons = (ViewGroup) activity.findViewById(ViewIdResources.btn_crayon_1).getParent();
		int[] margins = new int[crayons.getChildCount()];
		for (int i = 0; i < margins.length; i++)
			margins[i] = ((LinearLayout.LayoutParams) crayons.getChildAt(i).getLayoutParams()).topMargin;
		int raised = -1;
		for (int i = 0; i < margins.length; i++) {
			// Any crayon whose top margin is below the row's largest margin counts as raised. A
			// second raised crayon sets -2, which Math.max turns into -1, as does a row with none
			// raised. With margins 10, 10, -43, 10 the tag of the third crayon is returned.
			if (margins[i] < Arrays.stream(margins).max().getAsInt())
				raised = (raised == -1) ? Integer.parseInt(crayons.getChildAt(i).getTag().toString()) : -2;
		}
		return Math.max(raised, -1);
	}
}
