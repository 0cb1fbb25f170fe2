/*
 * Draws a horizontal progress bar from up to six bitmaps read from styled attributes: left cap,
 * stretched middle and right cap for the track, and the same three for the fill. The caps are
 * scaled to the view height keeping their aspect ratio, and the fill is drawn across the full
 * width, then clipped to progress/max of it. setMax and setProgress store the value and
 * invalidate.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class SSImgProgressBar extends View {

	BitmapDrawable backLeftDrawable;
	BitmapDrawable backMiddleDrawable;
	BitmapDrawable backRightDrawable;
	BitmapDrawable fillLeftDrawable;
	BitmapDrawable fillMiddleDrawable;
	BitmapDrawable fillRightDrawable;
	int max = 1;
	int progress = 0;
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

	public SSImgProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SSImgProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Each drawable is cast to BitmapDrawable, so any other drawable type throws
		// ClassCastException; a missing attribute gives null, and that piece is skipped when
		// drawing.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.SSImgProgressBar, defStyle, 0);

		backLeftDrawable = (BitmapDrawable) a.getDrawable(StyleAttrs.SSImgProgressBar_progressDrawable_el);
		backMiddleDrawable = (BitmapDrawable) a.getDrawable(StyleAttrs.SSImgProgressBar_progressDrawable_em);
		backRightDrawable = (BitmapDrawable) a.getDrawable(StyleAttrs.SSImgProgressBar_progressDrawable_er);
		fillLeftDrawable = (BitmapDrawable) a.getDrawable(StyleAttrs.SSImgProgressBar_progressDrawable_fl);
		fillMiddleDrawable = (BitmapDrawable) a.getDrawable(StyleAttrs.SSImgProgressBar_progressDrawable_fm);
		fillRightDrawable = (BitmapDrawable) a.getDrawable(StyleAttrs.SSImgProgressBar_progressDrawable_fr);

		// Without attributes max is 1 and progress 0.
		max = a.getInt(StyleAttrs.SSImgProgressBar_android_max, 1);
		progress = a.getInt(StyleAttrs.SSImgProgressBar_android_progress, 0);

		a.recycle();
	}

	/**
	 * Keeps the bitmap's aspect ratio at the view height; for example a height of 40 with a 30x60
	 * bitmap gives 20. A null drawable takes no width.
	 */
	protected int scaledWidth(BitmapDrawable d) {
		if (d == null)
			return 0;
		return getHeight() * d.getBitmap().getWidth() / d.getBitmap().getHeight();
	}

	public int getMax() {
		return max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth(), h = getHeight();
		int el = scaledWidth(backLeftDrawable);
		int er = scaledWidth(backRightDrawable);
		int fl = scaledWidth(fillLeftDrawable);
		int fr = scaledWidth(fillRightDrawable);

		if (backLeftDrawable != null) {
			// A null source rect draws the whole bitmap into the target rect.
			canvas.drawBitmap(backLeftDrawable.getBitmap(), null, new Rect(0, 0, el, h), paint);
		}
		if (backMiddleDrawable != null) {
			// The middle stretches between the two caps.
			canvas.drawBitmap(backMiddleDrawable.getBitmap(), null, new Rect(el, 0, w - er, h), paint);
		}
		if (backRightDrawable != null) {
			canvas.drawBitmap(backRightDrawable.getBitmap(), null, new Rect(w - er, 0, w, h), paint);
		}

		// save and restore keep the clip to the fill pass only.
		canvas.save();
		// Multiplying before dividing keeps integer precision: w 300, progress 25 and max 100 give
		// a 75-pixel clip; a max of 0 or less shows no fill.
		canvas.clipRect(new Rect(0, 0, max > 0 ? w * progress / max : 0, h));

		if (fillLeftDrawable != null) {
			canvas.drawBitmap(fillLeftDrawable.getBitmap(), null, new Rect(0, 0, fl, h), paint);
		}
		if (fillMiddleDrawable != null) {
			canvas.drawBitmap(fillMiddleDrawable.getBitmap(), null, new Rect(fl, 0, w - fr, h), paint);
		}
		if (fillRightDrawable != null) {
			canvas.drawBitmap(fillRightDrawable.getBitmap(), null, new Rect(w - fr, 0, w, h), paint);
		}

		canvas.restore();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
}
