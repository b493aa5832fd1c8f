/*
 * onStartCommand runs on the main thread for each intent as it arrives and records cancel times at
 * once, while onHandleIntent handles the queued requests one by one on the worker thread. A
 * request counts as cancelled when its URI has a cancel time at or after the request's TIMESTAMP;
 * this is checked before connecting and again before each chunk is written. The finally block
 * disconnects and deletes the target file unless the download completed.
 */
package com.velvinia.lagukumpulannostalgia;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to exactly TO_PATH, one request after the other, and reports through local
 * broadcasts "FileDownloader.broadcast." DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR,
 * each carrying the request's extras. A CANCEL intent stops the running download of its URI
 * and every queued request of that URI made before it. No partial file is left.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.velvinia.lagukumpulannostalgia.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    // time of the latest cancel request of each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancels take effect at once rather than behind the running download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it cancels every earlier
            // request of the URI.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // super still queues the cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent request, final String from_uri) {
        Long cancelTime = cancelTimes.get(from_uri);
        // A request without TIMESTAMP counts as 0 and is cancelled by any cancel of its URI; with
        // a cancel at 1000, a request at 900 is cancelled but one at 1100 is not.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String from_uri = request.getStringExtra(EXTRA + "FROM_URI");
        String to_path = request.getStringExtra(EXTRA + "TO_PATH");
        if (isCancelled(request, from_uri)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File file = new File(to_path);
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            // Connecting may take up to 15 seconds, and each read may wait up to 30 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps only the class: 404 gives 4 and is reported as an error,
            // while 206 gives 2 and passes.
            if (code / 100 != 2) {
                broadcast(request, "ERROR", getString(R.string.download_failed_status, code,
                        connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Parameters are dropped and the case is lowered, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before the list is checked.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable.contains(type)) {
                broadcast(request, "ERROR", getString(R.string.download_unacceptable_type, type));
                return;
            }
            // An unknown length (-1) becomes 0, which receivers get as TOTAL_BYTES.
            long total = Math.max(connection.getContentLength(), 0);
            broadcast(request, "DOWNLOADING", null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgress = 0;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Returning here still runs the finally blocks, which close the streams and
                    // delete the partial file.
                    if (isCancelled(request, from_uri)) {
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out at most every 250 ms; since lastProgress starts at 0, the
                    // first chunk normally reports at once.
                    if (SystemClock.uptimeMillis() - lastProgress >= 250) {
                        lastProgress = SystemClock.uptimeMillis();
                        broadcastProgress(request, done, total);
                    }
                }
                // One last report after the loop, so the final byte count is always sent.
                broadcastProgress(request, done, total);
            } finally {
                out.close();
                in.close();
            }
            // Set only after both streams have closed without error, so a failure while closing
            // still deletes the file.
            complete = true;
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            // A null exception message is sent as the text "null".
            broadcast(request, "ERROR", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                // Runs on every failed path; if the file was never created, the delete has nothing
                // to remove.
                file.delete();
            }
        }
    }

    private void broadcastProgress(final Intent request, final long done, final long total) {
        Intent intent = new Intent(BROADCAST + "PROGRESS");
        // The request's extras are copied, so receivers can match a report to its FROM_URI and
        // TO_PATH.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(final Intent request, final String what, final String error_message) {
        Intent intent = new Intent(BROADCAST + what);
        intent.putExtras(request);
        if (error_message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error_message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
