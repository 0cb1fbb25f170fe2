package kr.co.sysavan.sspatcher;

import okhttp3.OkHttpClient;

/**
 * The OkHttp clients of the maker's libraries.
 */
public class HttpClientFactory {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The client shared by the patcher's downloads and logs.
     */
    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * A client of its own, with its own connections.
     */
    public static OkHttpClient create() {
        return new OkHttpClient();
    }
}
