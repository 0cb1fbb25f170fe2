package com.fendavio.colorbookiap;

/**
 * Layout IDs passed to setContentView and inflate, so each must equal the generated id of the
 * layout of that name.
 */
public final class LayoutIds {

	public static final int colorbook = 2131361824;
	public static final int colorbook_kt = 2131361825;
	public static final int colorbookitem = 2131361826;
	public static final int colorbooklist = 2131361827;
	public static final int intro = 2131361828;
	public static final int main = 2131361829;
}
