/*
 * Resource ids that getString uses for the toast messages.
 */
package app.moreapps;

public final class StringIds {

	public static final int app_jump_message = 2131492911;
	public static final int connection_failed = 2131492942;
}
