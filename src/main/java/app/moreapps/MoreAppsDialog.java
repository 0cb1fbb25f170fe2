/*
 * Shows a full-screen dialog whose WebView lists apps, and sends link clicks on to store apps.
 * show records the mode and a language-tagged URL, inflates the layout, binds views, builds the
 * progress handler and loads the page, then opens the Dialog and sizes the main layout by
 * orientation. The order matters: bindViews must come first because the handler and loadPage use
 * progressBar and webView, and initProgressHandler must precede loadPage, which hands
 * progressHandler to the web client. Every dismissal, whether by the close button, a store launch
 * or dismiss(), sends message 0 to the close handler if one is set.
 */
package app.moreapps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Locale;

public class MoreAppsDialog {
    Context context = null;

    Dialog dialog = null;
    int mode = 0;
    String url = "";
    Handler progressHandler = null;
    Handler closeHandler = null;

    ImageView closeButton = null;
    ImageView backButton = null;
    ProgressBar progressBar = null;
    WebView webView = null;
    RelativeLayout mainLayout = null;

    // Constructor, save context for later
    public MoreAppsDialog(Context context, RelativeLayout mainLayout) {
        // The mainLayout argument is not kept; the field is filled later by bindViews from the
        // inflated view.
        this.context = context;
    }

    /**
     * Looks up the views by id in the inflated layout and wires the two buttons; the back button
     * stays hidden, so its handler only acts if something makes it visible.
     */
    private void bindViews(View dialogView) {
        closeButton = (ImageView) dialogView.findViewById(ViewIds.iv_close);
        progressBar = (ProgressBar) dialogView.findViewById(ViewIds.pb_spin);
        webView = (WebView) dialogView.findViewById(ViewIds.wv_main);
        backButton = (ImageView) dialogView.findViewById(ViewIds.iv_back);
        mainLayout = (RelativeLayout) dialogView.findViewById(ViewIds.rl_main);

        // 뒤로가기 버튼을 숨긴다.
        backButton.setVisibility(View.GONE);


        // 닫기 버튼 이벤트 핸들러
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialog is created in show after bindViews, so it is only checked at click
                    // time.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        // 뒤로가기 버튼 이벤트 핸들러
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // canGoBack guards against going back past the first loaded page.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }

        // 뒤로가기 버튼 숨김
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 웹뷰 로딩 시작될 때 progress bar 를 보여주는 핸들러 구성
    /////////////////////////////////////////////////////////////////////////////////////////////
    private void initProgressHandler() {
        // A Handler built with no Looper binds to the calling thread's Looper, so show must run on
        // a thread that has one, normally the UI thread.
        progressHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (msg.what == 2) {
                    progressBar.setVisibility(View.GONE);
                }

                super.handleMessage(msg);
            }
        };
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 다이얼로그 모드 설정. 1 - tstore, 2 - ozstore, 3 - market, 4 - appstore, 5 - samsungapps
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void setMode(int mode) {
        // Values 1 to 5 pick a branch in StoreLinkHandler.handleStore; any other value makes it
        // return false, and 0 makes show return early.
        this.mode = mode;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 더보기 단말의 방향에 따라, 가로모드 (=2), 세로모드(=1) 설정
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void show(int storeMode, String pageUrl, int orientation) {
        // pageUrl must not be null, since setUrl calls contains on it.
        setMode(storeMode);
        setUrl(pageUrl);

        // Mode 0 means no store was chosen, so no dialog is created.
        if (url.length() == 0 || mode == 0) {
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Inflated with a null parent, so the layout's root parameters apply once setContentView
        // attaches it.
        View dialogView = View.inflate(context, LayoutIds.more_apps, null);

        bindViews(dialogView);
        initProgressHandler();

        // The page starts loading before the Dialog exists; if offline, the dialog still opens
        // with an empty WebView.
        loadPage();

        dialog = new Dialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 다이얼로그가 종료됐음을 알리는 핸들러 호출
                if (closeHandler != null) {
                    closeHandler.sendEmptyMessage(0);
                }
            }
        });

        // requestWindowFeature has to be called before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(dialogView);
        dialog.show();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        // 가로 모드
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Worked example for a 1080x1920 display: the shorter side is 1080, the height becomes
            // 972 and the width (int)(0.75 * 972) = 729. Orientation values other than landscape
            // or portrait leave the parameters as inflated.
            lp.width = (int) (0.75f * ((float) Math.min(dm.widthPixels, dm.heightPixels) * 0.9f));
            lp.height = (int) ((float) Math.min(dm.widthPixels, dm.heightPixels) * 0.9f);
        // 세로 모드
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        mainLayout.setLayoutParams(lp);
    }

    public void setCloseHandler(Handler handler) {
        this.closeHandler = handler;
    }

    /**
     * Appends the device language as a query parameter, for example "list" becomes
     * "list?language=en", "list?a=1" becomes "list?a=1&language=en", and a URL that already has
     * "?" and "language=" is kept unchanged.
     */
    public void setUrl(String url) {
        final String language = Locale.getDefault().getLanguage();

        if (url.contains("?")) {
            if (!url.contains("language=")) {
                url += "&language=" + language;
            }
        } else {
            url += "?language=" + language;
        }

        this.url = url;
    }

    public boolean isNetworkAvailable() {
        // Test to see if this phone can access the Internet
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the system gives no connectivity service or no active network.
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        return info.isConnected();
    }

    public void dismiss() {
        // Dismissing fires the listener set in show, which notifies the close handler.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void loadPage() {
        // When offline, only a toast appears; show still opens the dialog with an empty WebView.
        if (!isNetworkAvailable()) {
            Toast.makeText(context, context.getString(StringIds.connection_failed), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // webview 설정
            AppWebViewClient webviewClient = new AppWebViewClient();
            // A new client is built on each call, so it takes whatever mode and progress handler
            // are current at that moment.
            webviewClient.configure(this.mode, this.progressHandler, this.context, this);

            webView.setWebViewClient(webviewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // LOAD_NO_CACHE makes every load fetch the list from the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl(this.url);

        } catch (Exception ex) {
            // Any exception during WebView setup shows the same message as the offline case.
            Toast.makeText(this.context, this.context.getString(StringIds.connection_failed), Toast.LENGTH_LONG).show();
        }
    }
}
