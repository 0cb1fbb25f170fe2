package app.moreapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * These static ids outlive any one dialog. A plain page URL records its app id, and a later scheme
 * link in modes 4 and 5 uses it for the web fallback.
 */
class StoreLinkHandler {
    private static String appStoreProductId;
    private static String samsungProductId;

    public static boolean handleStore(Context context, int mode, WebView view, String url) {
        // Unknown modes return false, so the WebView loads the URL itself.
        switch (mode) {
            case 1:
                return openTStoreLink(context, view, url);
            case 2:
                return openOzStoreLink(context, view, url);
            case 3:
                return openMarketLink(context, view, url);
            case 4:
                return openAppStoreLink(context, view, url);
            case 5:
                return openSamsungAppsLink(context, view, url);
            default:
                return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // market 를 열기 위한 처리
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean openMarketLink(final Context context, WebView view, String url) {
        // url 주소를 해석하여 market 열기 위한 부분
        final String id = extractAppId(url);

        // url 이 맞지 않을 경우 리턴
        if (id.length() <= 0)
            return false;

        // 앱 이동한다고 메시지 띄운다.
        Toast.makeText(context, context.getString(StringIds.app_jump_message), Toast.LENGTH_SHORT).show();

        // 1/2초 뒤에 스토어를 직접 호출해 본다.
        Handler handler = new Handler();
        // Returning true at once lets the dialog close before the launch runs on this thread's
        // looper half a second later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + id));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // ActivityNotFoundException means no app handles the store scheme, so a web
                    // page opens instead. A failure on this second launch is not caught.
                    String url = "http://market.android.com/details?id=" + id;
                    context.startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }, 500);

        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // - url 에서 appid 를 추출한다.
    // - 예를 들어, fendavio-dummy://api?action=open&appid=xxxxx 를 입력받아 xxxxx 를 추출한다.
    // - 추출실패 시 empty string ("") 을 리턴한다.
    /////////////////////////////////////////////////////////////////////////////////////////////
    private static String extractAppId(String url) {
        String empty = "";

        // 상정된 형식이 아니거나 appid 가 없는 경우 empty string 리턴
        if (!url.contains("fendavio-dummy://api?"))
            return empty;

        // 입력된 url 을 분석하여 data 에 저장한다.
        Uri data = Uri.parse(url);
        if (data == null)
            return empty;

        // 입력된 url 에서 params 정보를 추출한다.
        final String action = data.getQueryParameter("action");
        if (action == null) {
            return empty;
        }

        // open 액션인 경우에만 처리한다.
        if (!action.equalsIgnoreCase("open")) {
            return empty;
        }

        // appid 스트링을 추출한다.
        final String appid = data.getQueryParameter("appid");
        if (appid == null || appid.length() <= 0 ) {
            return empty;
        }

        // appid 를 리턴한다.
        return appid;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // appstore 를 열기 위한 요청 처리
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean openAppStoreLink(final Context context, WebView view, final String url) {
        // url 에서 appid 가 전달됐는지 확인한다.
        String productId;

        // appstore:// 로 넘어오면 처리한다.
        if (url.contains("appstore://")) {
            // 앱 이동한다고 메시지 띄운다.
            Toast.makeText(context, context.getString(StringIds.app_jump_message), Toast.LENGTH_SHORT).show();

            // 1/2초 뒤에 스토어를 직접 호출해 본다.
            Handler handler = new Handler();
            // Any URL containing the scheme is handed to the system as given, with or without an
            // app id.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        // The web fallback uses the id stored from an earlier page URL. With none
                        // stored, nothing opens.
                        if (appStoreProductId != null) {
                            String url = "http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=" + appStoreProductId;
                            context.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                }
            }, 500);

            return true;
        }

        // Runs only for URLs without the scheme, recording the id the fallback will need.
        if ((productId = extractAppId(url)).length() > 0) {
            appStoreProductId = productId;
        }

        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // ozstore 를 열기 위한 요청의 처리
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean openOzStoreLink(final Context context, WebView view, final String url) {
        // url 해석하여 appid 추출
        final String appid = extractAppId(url);

        // 요청된 url 로부터 appid 를 발견했을 경우 브라우저 열기
        if(appid.length() > 0) {
            // 앱 이동한다고 메시지 띄운다.
            Toast.makeText(context, context.getString(StringIds.app_jump_message), Toast.LENGTH_SHORT).show();

            // 1/2초 뒤에 스토어를 직접 호출해 본다.
            Handler handler = new Handler();
            // An app id is required here, and the scheme link is built from it rather than taken
            // from the URL.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String url = "ozstore://STORE/PID=" + appid;
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException anfe) {
                        final String url = "http://adp.uplus.co.kr:8002/web/appraisal/appraisal_main.dn?pid=" + appid;
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            }, 500);

            return true;
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //samsungApps 를 열기 위한 처리
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean openSamsungAppsLink(final Context context, WebView view, final String url) {
        // url 해석하여 appid 추출
        String appid = extractAppId(url);

        // inner web page로 이동하는지, 삼성앱스 열기 위한 url로 이동하는지를 판정한다.
        if (url.contains("samsungapps://")) {
            // 앱 이동한다고 메시지 띄운다.
            Toast.makeText(context, context.getString(StringIds.app_jump_message), Toast.LENGTH_SHORT).show();

            // 1/2초 뒤에 스토어를 직접 호출해 본다.
            Handler handler = new Handler();
            // As in mode 4, the URL is passed on unchanged if it contains the scheme anywhere.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        if (samsungProductId != null) {
                            String url = "http://www.samsungapps.com/mercury/topApps/topAppsDetail.as?productId=" + samsungProductId;
                            context.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                }
            }, 500);

            return true;
        }

        // Runs only for URLs without the scheme; the fallback above reads the stored id.
        if ((appid = extractAppId(url)).length() > 0) {
            samsungProductId = appid;
        }

        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // tstore open을 위한 처리
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean openTStoreLink(final Context context, WebView view, String url) {
        // url 에서 appid 추출
        final String appid = extractAppId(url);

        // 요청 url 에서 appid 가 발견되면 tstore 오픈, 아니면 종료
        if(appid.length() <= 0) {
            return false;
        }

        // 앱 이동한다고 메시지 띄운다.
        Toast.makeText(context, context.getString(StringIds.app_jump_message), Toast.LENGTH_SHORT).show();

        // 1/2초 후에 실행
        Handler handler = new Handler();
        // The link is built from the id, e.g. appid 123 gives PRODUCT_VIEW/123/0 after the scheme.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final String url = "tstore://PRODUCT_VIEW/" + appid + "/0";
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException anfe) {
                    final String url = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + appid;
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }, 500);

        return true;
    }

}
