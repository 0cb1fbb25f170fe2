package com.fendavio.colorbookiap;

import android.graphics.Bitmap;

/**
 * These are static slots that stay null until assigned. Separate bitmap interfaces keep each
 * slot's implementation distinct.
 */
public class ProviderHolder {
	public static BitmapProviderA firstBitmapProvider;
	public static BitmapProviderB secondBitmapProvider;
	public static StringProvider titleProvider;

	public interface BitmapProviderA {
		public Bitmap getBitmap();
	}

	public interface BitmapProviderB {
		public Bitmap getBitmap();
	}

	public interface StringProvider {
		public String getString();
	}
}
