package com.fendavio.colorbookiap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kr.co.sysavan.halib.CachedBitmapDrawable;

/**
 * Lets go of the images of a finished screen: walks the view tree, releases each ImageView's
 * CachedBitmapDrawable and clears backgrounds.
 */
public class ViewCleaner {
	public static void releaseViews(View view) {
		clean(view);
	}

	public static void clean(View view) {
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			// The drawable is taken off the view as it is released, so a second walk cannot
			// release it again.
			if (drawable instanceof CachedBitmapDrawable) {
				imageView.setImageDrawable(null);
				((CachedBitmapDrawable) drawable).release();
			}
		}
		view.setBackground(null);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				clean(group.getChildAt(i));
		}
	}
}
