package app.moreapps;

/**
 * Inflated by show, so it must equal the generated id of the more_apps layout.
 */
public final class LayoutIds {

	public static final int more_apps = 2131361833;
}
