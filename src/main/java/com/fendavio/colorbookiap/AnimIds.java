package com.fendavio.colorbookiap;

/**
 * Animation IDs passed to overridePendingTransition, so each must equal the generated id of the
 * anim resource of that name.
 */
public final class AnimIds {

	public static final int fade = 2130837504;
	public static final int hold = 2130837505;
}
