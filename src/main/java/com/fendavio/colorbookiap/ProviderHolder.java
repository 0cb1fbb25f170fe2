package com.fendavio.colorbookiap;

import android.graphics.Bitmap;

/**
 * These are static slots that stay null until assigned: the page's picture, its line layer and
 * the path of its saved painting, which ColorBookList sets for ColorBook.
 */
public class ProviderHolder {
	public static PageBitmapProvider pageBitmapProvider;
	public static LineBitmapProvider lineBitmapProvider;
	public static StringProvider paintPathProvider;

	public interface PageBitmapProvider {
		public Bitmap getBitmap();
	}

	public interface LineBitmapProvider {
		public Bitmap getBitmap();
	}

	public interface StringProvider {
		public String getString();
	}
}
