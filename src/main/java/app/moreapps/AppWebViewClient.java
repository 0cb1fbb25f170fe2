/*
 * Relays a WebView's page events back to the more-apps dialog. Page start and finish post messages
 * 1 and 2 to the handler given to configure, load errors show their description as a toast, and
 * each link click goes to StoreLinkHandler with the configured mode. configure must run before the
 * WebView uses this client, because the context and dialog start null.
 */
package app.moreapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class AppWebViewClient extends WebViewClient {
    private int mode = 0;
    private Handler handler = null;
    private Context context = null;
    private MoreAppsDialog dialog = null;

    public void configure(int mode, Handler handler, Context context, MoreAppsDialog dialog) {
        this.mode = mode;
        this.handler = handler;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (handler != null) {
            // Message 2 hides the progress bar in the dialog's progress handler.
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (handler != null) {
            // Message 1 shows the progress bar.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Returning true stops the WebView from loading the url itself; false lets it load
        // normally.
        boolean storeLaunched = StoreLinkHandler.handleStore(context, mode, view, url);
        if (storeLaunched) {
            dialog.dismiss();
        }

        return storeLaunched;
    }
}
