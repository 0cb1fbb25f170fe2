/*
 * An ImageView that tints its image according to its drawable state, choosing one of four slots:
 * normal, touch, disabled or selected, each of which XML can override. Whenever the state or a
 * slot changes, it applies that slot's color as an SRC_ATOP color filter, or clears the filter
 * when the color is 0.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintStateImageView extends ImageView {
	/**
	 * Slots: 0 normal, 1 pressed, 2 disabled, 3 selected; a value of 0 means no tint.
	 */
	int[] tintColors = { 0, 0x66000000, 0xAAA0A0A0, 0 };
	/**
	 * The last tint applied, so an unchanged tint skips setColorFilter.
	 */
	int appliedTint = 0;

	public TintStateImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TintStateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.SSTintState, defStyle, 0);
			// Attribute indexes are mapped to slots here; tintNormal is index 1 in StyleAttrs but
			// slot 0.
			setTintColor(0, a.getColor(StyleAttrs.SSTintState_tintNormal, getTintColor(0)));
			setTintColor(1, a.getColor(StyleAttrs.SSTintState_tintTouch, getTintColor(1)));
			setTintColor(2, a.getColor(StyleAttrs.SSTintState_tintDisabled, getTintColor(2)));
			setTintColor(3, a.getColor(StyleAttrs.SSTintState_tintSelected, getTintColor(3)));
			a.recycle();
		}
	}

	public int getTintColor(int index) {
		// Any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return tintColors[index];
	}

	public void setTintColor(int index, int tint) {
		// Reapplies at once, so a change to the current slot's color shows immediately.
		tintColors[index] = tint;
		drawableStateChanged();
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
		// Disabled overrides everything, and pressed overrides selected.
		if (!enabled) {
			colorIndex = 2;
		} else {
			colorIndex = 0;
			if (selected)
				colorIndex = 3;
			if (pressed)
				colorIndex = 1;
		}

		int newTint = getTintColor(colorIndex);
		if (appliedTint != newTint) {
			if (newTint == 0) {
				setColorFilter(null);
			} else {
				setColorFilter(newTint, PorterDuff.Mode.SRC_ATOP);
			}
		}
		appliedTint = newTint;
	}
}
