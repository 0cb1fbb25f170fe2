/*
 * A TintStateImageView with its own defaults: a light touch tint and no disabled or selected tint.
 * On each state change it first resets alpha and filter, then either lets a registered listener
 * style the view for the chosen slot or, by default, dims the disabled state and applies the
 * slot's tint to the others.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

public class TintStateImageView2 extends TintStateImageView {
	OnDrawableStateChangedListener drawableStateListener;

	public TintStateImageView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TintStateImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// This runs after the parent constructor, so it replaces any values XML gave for these
		// three slots.
		setTintColor(1, 0x66ffffff);	// touch
		setTintColor(2, 0);	// disabled
		setTintColor(3, 0);	// selected
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		int[] states = getDrawableState();
		boolean enabled = false;
		boolean pressed = false;
		boolean selected = false;
		for (int s : states) {
			if (s == android.R.attr.state_enabled)
				enabled = true;
			else if (s == android.R.attr.state_pressed)
				pressed = true;
			else if (s == android.R.attr.state_selected)
				selected = true;
		}

		int colorIndex;
		if (!enabled) {
			colorIndex = 2;
		} else {
			colorIndex = 0;
			if (selected)
				colorIndex = 3;
			if (pressed)
				colorIndex = 1;
		}

		// This resets whatever the parent applied, so the listener always starts from an untinted,
		// opaque view.
		setAlpha(0xff);
		setColorFilter(null);

		// A listener returning true skips the default styling below.
		boolean handled = drawableStateListener != null && drawableStateListener.onStateChanged(this, colorIndex);

		if (!handled) {
			final int tint = getTintColor(colorIndex);

			if (colorIndex == 2) {
				// 76 of 255 is about 30% opacity.
				setAlpha(76);
				setColorFilter(null);
			} else {
				setAlpha(0xff);
				if (tint != 0) {
					setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
				} else {
					setColorFilter(null);
				}
			}
		}
	}

	public void setOnDrawableStateChangedListener(OnDrawableStateChangedListener l) {
		this.drawableStateListener = l;
	}

	public static interface OnDrawableStateChangedListener {
		/**
		 * tintIndex uses the same slot numbers, 0 to 3, as the tint colors.
		 */
		public boolean onStateChanged(TintStateImageView2 imageView, int tintIndex);
	}
}
