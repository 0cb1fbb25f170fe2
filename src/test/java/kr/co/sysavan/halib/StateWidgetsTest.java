/*
 * Tests the halib widgets as a layout would build them, from attribute sets made by Robolectric.
 * render measures and lays out a view at an exact size and draws it into a bitmap. Colours are
 * then read at the centre pixel of 10×10 images of a single colour, or along a row of the progress
 * bar.
 */
package kr.co.sysavan.halib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.fendavio.colorbookiap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The halib widgets as a layout declares them: TintStateImageView's and TintStateImageView2's tint per
 * state from XML attributes, and SSImgProgressBar's filled width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class StateWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Exact measure specs force the view to w×h whatever it asks for, so the bitmap's pixels map
     * one to one onto the view.
     */
    private static Bitmap render(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    /**
     * The centre of a 10×10 render, at (5, 5), away from any edge effects.
     */
    private static int centre(ImageView view) {
        return render(view, 10, 10).getPixel(5, 5);
    }

    private static Bitmap image(int color) {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void tintFollowsStateFromXmlColours() {
        TintStateImageView view = new TintStateImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.tintTouch, "#ffff0000")
            .addAttribute(R.attr.tintSelected, "#ff00ff00")
            .addAttribute(R.attr.tintDisabled, "@android:color/holo_blue_dark")
            .build());
        view.setImageBitmap(image(0xffffffff));
        // No state is set, so the white image is drawn untinted.
        assertEquals(0xffffffff, centre(view));
        view.setSelected(true);
        // The expected pixels show pressed tint winning over selected, and disabled tint winning
        // over both.
        assertEquals(0xff00ff00, centre(view));
        view.setPressed(true);
        assertEquals(0xffff0000, centre(view));
        view.setEnabled(false);
        // A colour given as a resource reference is resolved, and disabled wins even while the
        // view is still pressed and selected.
        assertEquals(context.getColor(android.R.color.holo_blue_dark), centre(view));

        // Only tintSelected is given, so pressing is expected to use the widget's own pressed
        // colour rather than no tint at all.
        TintStateImageView preset = new TintStateImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.tintSelected, "#ff00ff00").build());
        preset.setImageBitmap(image(0xffffffff));
        preset.setPressed(true);
        assertEquals(0xff999999, centre(preset));
    }

    @Test
    public void tintStateImageView2KeepsXmlNormalTintAndItsOwnStateStyles() {
        TintStateImageView2 view = new TintStateImageView2(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.tintNormal, "#ff0000ff")
            .addAttribute(R.attr.tintTouch, "#ffff0000")
            .build());
        view.setImageBitmap(image(0xff000000));
        // The XML normal tint turns the black image blue when no state is set.
        assertEquals(0xff0000ff, centre(view));
        view.setPressed(true);
        // Pressed is expected to give the widget's own colour, not the XML tintTouch red.
        assertEquals(0xff666666, centre(view));
        view.setPressed(false);
        view.setSelected(true);
        // Selected leaves the black image untinted.
        assertEquals(0xff000000, centre(view));
        view.setEnabled(false);
        // The shift by 24 reads the alpha byte, which is expected to be 76 when the view is
        // disabled.
        assertEquals(76, centre(view) >>> 24);

        int[] given = { -1 };
        // The listener takes over the state changes; once it returns true, pressing (index 1)
        // leaves the image untinted black.
        view.setOnDrawableStateChangedListener((v, index) -> {
            given[0] = index;
            return true;
        });
        view.setEnabled(true);
        view.setSelected(false);
        view.setPressed(true);
        assertEquals(1, given[0]);
        assertEquals(0xff000000, centre(view));
    }

    @Test
    public void progressBarFillsItsShareOfTheWidth() {
        SSImgProgressBar bar = new SSImgProgressBar(context, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.max, "4")
            .addAttribute(android.R.attr.progress, "3")
            .addAttribute(R.attr.progressDrawable_fm, "@drawable/intro_still_640x360")
            .build());
        // Max 4 and progress 3 fill 3/4 of 200 = 150 pixels, so columns 0 to 149 are opaque and
        // column 150 is transparent.
        Bitmap screen = render(bar, 200, 20);
        assertEquals(255, screen.getPixel(0, 10) >>> 24);
        assertEquals(255, screen.getPixel(149, 10) >>> 24);
        assertEquals(0, screen.getPixel(150, 10) >>> 24);

        // With a max of 0 the bar is expected to draw nothing at all, leaving a fully transparent
        // pixel.
        bar.setMax(0);
        assertEquals(0, render(bar, 200, 20).getPixel(0, 10));
    }
}
