package com.velvinia.lagukumpulannostalgia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html on the host and port of the live stream URL given
 * to execute) and reports it as a DownloadResult.
 * A failure is reported with onError(url, code) and then onDownloadComplete(DownloadResult.none()),
 * so a listener always gets a result.
 */
public class HtmlFetchTask extends TrackInfoTask<String, DownloadResult> {
    /** The page could not be read. */
    public static final int ERROR_IO = -1;
    /** The page holds no valid status line. */
    public static final int ERROR_NO_STATUS = -3;

    public interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        /**
         * @param url the stream URL given to execute
         * @param code ERROR_IO, ERROR_NO_STATUS or the HTTP status of a failed request
         */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public HtmlFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    errorCode = status;
                    return null;
                }
                DownloadResult result = DownloadResult.parse(
                        read(connection.getInputStream()).replaceAll("<[^>]*>", ""));
                if (result == null) {
                    errorCode = ERROR_NO_STATUS;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
            result = DownloadResult.none();
        }
        listener.onDownloadComplete(result);
    }
}
