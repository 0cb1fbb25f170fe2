/*
 * Tests the coloring screen end to end through the ColorBookScreen helpers: each test opens a
 * page, picks a crayon, eraser or stamp by clicking its button, draws with simulated touches, then
 * checks pixels of the merged picture or which crayon stands raised. The SharedPreferences file
 * named by AppConfig.installerPackage is shared between the screen and the tests. The screen keeps
 * the page number and each page's pen there, so setUp resets AppConfig before clearing that file.
 * Leaving a page through pause, stop and destroy is what writes its painting, and reopening the
 * page reads it back.
 */
package com.fendavio.colorbookiap;

import static com.fendavio.colorbookiap.ColorBookScreen.Y;
import static com.fendavio.colorbookiap.ColorBookScreen.assertPixel;
import static com.fendavio.colorbookiap.ColorBookScreen.click;
import static com.fendavio.colorbookiap.ColorBookScreen.leave;
import static com.fendavio.colorbookiap.ColorBookScreen.open;
import static com.fendavio.colorbookiap.ColorBookScreen.raisedPen;
import static com.fendavio.colorbookiap.ColorBookScreen.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The coloring screen (issue 5): drawing with crayons, eraser and stamps, undo, redo, new page,
 * the painting kept in files/temp_NN.png, the pen kept per page, and the ad frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ColorBookDrawTest {
	/**
	 * Button btn_crayon_N draws with paletteColors[N - 1], so these are the colours of
	 * btn_crayon_2 and btn_crayon_8, as the strokes below confirm.
	 */
	private static final int RED = ColorBook.paletteColors[1];
	private static final int BLUE = ColorBook.paletteColors[7];

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Must run before the preferences are fetched, because reset sets
		// AppConfig.installerPackage, the name of the file that open() and the screen both use.
		ColorBookScreen.reset();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.installerPackage, 0);
		// commit writes synchronously, so no PAGE_NO or PEN_INFO value from an earlier test is
		// still there when a page opens.
		prefs.edit().clear().commit();
	}

	@Test
	public void strokeIsPaintedAndKeptAfterLeaving() {
		ActivityController<ColorBook> controller = open(3);
		ColorBook book = controller.get();
		click(book, ViewIdResources.btn_crayon_2);
		// The stroke covers x 200 to 500 on row Y: x 300 lies on it, and the spot 60 px above must
		// stay white, which bounds the line's thickness.
		stroke(book, 200, 500, Y);

		assertPixel(RED, book, 300, Y);
		assertPixel(Color.WHITE, book, 300, Y - 60);

		// Back starts the list and finishes this screen, but temp_03.png is only checked after
		// leave has driven pause, stop and destroy.
		click(book, ViewIdResources.btn_back);
		assertEquals(ColorBookList.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		assertTrue(book.isFinishing());
		leave(controller);
		assertTrue(new File(book.getFilesDir(), "temp_03.png").isFile());

		// A fresh activity for page 3 must show the red line again, read back from temp_03.png
		// through the paint path provider.
		book = open(3).get();
		assertPixel(RED, book, 300, Y);
		assertPixel(Color.WHITE, book, 300, Y - 60);
	}

	@Test
	public void undoRedoAndNewPage() {
		ColorBook book = open(3).get();
		click(book, ViewIdResources.btn_crayon_2);
		stroke(book, 200, 500, Y - 30);
		click(book, ViewIdResources.btn_crayon_8);
		stroke(book, 200, 500, Y + 30);

		// Two strokes are undone newest first: the first undo removes only the blue line at Y +
		// 30, the second removes the red one, and two redos restore both.
		click(book, ViewIdResources.btn_undo);
		assertPixel(RED, book, 300, Y - 30);
		assertPixel(Color.WHITE, book, 300, Y + 30);
		click(book, ViewIdResources.btn_undo);
		assertPixel(Color.WHITE, book, 300, Y - 30);
		click(book, ViewIdResources.btn_redo);
		click(book, ViewIdResources.btn_redo);
		assertPixel(RED, book, 300, Y - 30);
		assertPixel(BLUE, book, 300, Y + 30);

		// Clearing the page is itself an undoable step, so one undo brings back both lines,
		// checked here on the blue one.
		click(book, ViewIdResources.btn_new);
		assertPixel(Color.WHITE, book, 300, Y - 30);
		assertPixel(Color.WHITE, book, 300, Y + 30);
		click(book, ViewIdResources.btn_undo);
		assertPixel(BLUE, book, 300, Y + 30);

		// This undo leaves only the red line. The pen is still btn_crayon_8's, so the new stroke
		// paints blue over red at Y - 30. That stroke also empties the redo history, so the redo
		// that follows does nothing and Y + 30 stays white.
		click(book, ViewIdResources.btn_undo);
		stroke(book, 200, 500, Y - 30);
		click(book, ViewIdResources.btn_redo);
		assertPixel(BLUE, book, 300, Y - 30);
		assertPixel(Color.WHITE, book, 300, Y + 30);
	}

	@Test
	public void eraserPaintsWhiteOverColour() {
		ColorBook book = open(3).get();
		click(book, ViewIdResources.btn_crayon_2);
		stroke(book, 200, 500, Y);
		click(book, ViewIdResources.btn_eraser);
		// The eraser covers x 200 to 350 only, so x 300 turns white while x 450 keeps the red.
		stroke(book, 200, 350, Y);

		assertPixel(Color.WHITE, book, 300, Y);
		assertPixel(RED, book, 450, Y);
		// The eraser button's tag is 13.
		assertEquals(13, raisedPen(book));
	}

	@Test
	public void heartStampsWhereTouchedAndStarFollowsTheStroke() {
		ColorBook book = open(3).get();
		int heart = 0xffe91e63;
		int star = 0xffffc107;

		click(book, ViewIdResources.btn_heart);
		// The heart is drawn only where the finger went down: x 250 gets its colour, while x 450,
		// where the stroke ended, stays white.
		stroke(book, 250, 450, Y);
		assertPixel(heart, book, 250, Y);
		assertPixel(Color.WHITE, book, 450, Y);

		click(book, ViewIdResources.btn_star);
		// The star is repeated along the path, so the start, the middle and the end of the 170 to
		// 570 stroke all carry its colour.
		stroke(book, 170, 570, Y + 60);
		assertPixel(star, book, 170, Y + 60);
		assertPixel(star, book, 370, Y + 60);
		assertPixel(star, book, 570, Y + 60);
	}

	@Test
	public void crayonsComeBackInLineAfterStamps() {
		ColorBook book = open(3).get();
		// Crayons and stamps are picked in turn, ending on btn_crayon_8, so only that crayon,
		// tagged "7", may stand raised afterwards.
		for (int id : new int[] { ViewIdResources.btn_crayon_8, ViewIdResources.btn_heart, ViewIdResources.btn_crayon_2,
				ViewIdResources.btn_star, ViewIdResources.btn_crayon_8, ViewIdResources.btn_star, ViewIdResources.btn_crayon_8 })
			click(book, id);

		ViewGroup crayons = (ViewGroup) book.findViewById(ViewIdResources.btn_crayon_1).getParent();
		// Child 0 is taken as the lowered baseline, which holds as long as it is not the crayon
		// tagged "7".
		int inLine = ((LinearLayout.LayoutParams) crayons.getChildAt(0).getLayoutParams()).topMargin;
		for (int i = 0; i < crayons.getChildCount(); i++) {
			View crayon = crayons.getChildAt(i);
			// The chosen crayon sits 53 units higher, scaled by AppHelper.getHeightScale(). The
			// delta of 1 allows for the margin being rounded to whole pixels.
			float expected = "7".equals(crayon.getTag()) ? inLine - 53 * AppHelper.getHeightScale() : inLine;
			assertEquals("crayon " + crayon.getTag(), expected, ((LinearLayout.LayoutParams) crayon.getLayoutParams()).topMargin, 1);
		}
	}

	@Test
	public void eachPageKeepsItsPenAndPage20NeverStartsOnPen0() {
		ActivityController<ColorBook> controller = open(3);
		click(controller.get(), ViewIdResources.btn_crayon_8);
		// The pen is stored when page 3 is left; page 4 has no stored pen and starts with pen 0
		// raised.
		leave(controller);
		assertEquals(0, raisedPen(open(4).get()));
		ColorBook book = open(3).get();
		// Page 3 gets back its own pen 7, and a stroke drawn without picking a crayon comes out in
		// btn_crayon_8's colour.
		assertEquals(7, raisedPen(book));
		stroke(book, 200, 500, Y);
		assertPixel(BLUE, book, 300, Y);
		// A point that is black in page 3's line picture and white in page 20's.
		int lineX = 360, lineY = 122;
		assertPixel(Color.BLACK, book, lineX, lineY);

		book = open(20).get();
		// Page 20 hides btn_crayon_1, raises pen 1 instead and stores that choice under PEN_INFO20
		// at once. The key is "PEN_INFO" plus the page number without padding.
		assertEquals(View.GONE, book.findViewById(ViewIdResources.btn_crayon_1).getVisibility());
		assertEquals(1, raisedPen(book));
		assertEquals(1, prefs.getInt("PEN_INFO20", -1));
		assertPixel(Color.WHITE, book, lineX, lineY);
		stroke(book, 200, 500, Y);
		assertPixel(RED, book, 300, Y);

		// A stored pen of 14 is not used. Page 20 falls back to pen 1, and page 5 falls back to
		// pen 0, which is written back to PEN_INFO5.
		prefs.edit().putInt("PEN_INFO20", 14).putInt("PEN_INFO5", 14).commit();
		assertEquals(1, raisedPen(open(20).get()));
		book = open(5).get();
		assertEquals(View.VISIBLE, book.findViewById(ViewIdResources.btn_crayon_1).getVisibility());
		assertEquals(0, raisedPen(book));
		assertEquals(0, prefs.getInt("PEN_INFO5", -1));
	}

	@Test
	public void adFrameShowsOnlyWhenAdsAreReady() {
		// While AppConfig.ready is false the frame is GONE. Once it is true, a newly opened page
		// shows the frame, whose first child is a TextView reading "AD".
		assertEquals(View.GONE, open(3).get().findViewById(ViewIdResources.frame_cpc).getVisibility());

		AppConfig.ready = true;
		ViewGroup frame = open(3).get().findViewById(ViewIdResources.frame_cpc);
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals("AD", ((TextView) frame.getChildAt(0)).getText().toString());
	}
}
