package com.fendavio.colorbookiap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of page covers in the colorbooklist layout; ColorBookAdapter fills it.
 */
public class ColorBookCoverFlow extends Gallery {
	public ColorBookCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
