package kr.co.sysavan.sspatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one URL into memory with the shared OkHttp client, trying again up to the retry count
 * when the request fails, the answer is not successful or the body is cut short. The listener
 * hears the result on the main thread (onPostExecute).
 */
public class FileDownloader extends LoadTask<Long, Long, Long> {
    private static final String TAG = "sspatcher";

    public interface DownloadListener {
        /**
         * status is the HTTP code (0 when no response came); bodyValid is true when the whole body
         * of a successful (2xx) answer was read; bodyTruncated is true when the body ended before
         * its Content-Length or the connection broke while it was read.
         */
        void onDownloaded(int status, Boolean bodyValid, Boolean bodyTruncated);
    }

    private final String url;
    private DownloadListener listener;
    private int retryCount = 0;

    private int status;
    private boolean bodyValid;
    private boolean bodyTruncated;
    private byte[] bytes;

    public FileDownloader(String url) {
        this.url = url;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * How many more times a failed download is tried; 0, the default, tries once.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * The bytes read, which may be only part of the body when it was cut short; null when no body
     * was read.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The bytes read as UTF-8 text, or null.
     */
    public String getBody() {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    protected Long doInBackground(Long... params) {
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            if (download()) {
                break;
            }
            AppLog.d(TAG, String.format("download failed (%s) try %d", url, attempt + 1));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long result) {
        listener.onDownloaded(status, bodyValid, bodyTruncated);
    }

    /**
     * One try. Returns true when the whole body of a successful answer was read.
     */
    private boolean download() {
        status = 0;
        bodyValid = false;
        bodyTruncated = false;
        bytes = null;

        try {
            Request request = new Request.Builder().url(url).build();
            try (Response response = HttpClientFactory.getClient().newCall(request).execute()) {
                status = response.code();
                ResponseBody body = response.body();
                long contentLength = body.contentLength();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    InputStream in = body.byteStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    AppLog.d(TAG, "body cut short: " + url, e);
                    bodyTruncated = true;
                }

                bytes = out.toByteArray();
                if (contentLength != -1 && bytes.length < contentLength) {
                    bodyTruncated = true;
                }
                bodyValid = !bodyTruncated && response.isSuccessful();
                return bodyValid;
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the URL is not an http(s) URL.
            AppLog.d(TAG, "download error: " + url, e);
            return false;
        }
    }
}
