/*
 * Resource ids that bindViews passes to findViewById to find the dialog's buttons, spinner,
 * WebView and main layout.
 */
package app.moreapps;

public final class ViewIds {

	public static final int iv_back = 2131230871;
	public static final int iv_close = 2131230872;
	public static final int pb_spin = 2131230906;
	public static final int rl_main = 2131230923;
	public static final int rl_navigate = 2131230924;
	public static final int wv_main = 2131230991;
}
