/*
 * Checks what HtmlFetchTask reports to its DownloadListener when it reads a status page from a
 * local MediaHost started on a free port. Every callback is appended to one list, so a test can
 * check both the order and the number of calls. fetch runs the task, blocks until it finishes,
 * then idles the main looper so that listener calls queued there have run before any assertion. A
 * live stream with one connected client gives a single result. A page without a status line, or a
 * stopped host, gives the URL and an error code, followed by DownloadResult.none().
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    /**
     * Port 0 lets the host pick a free port; the host is stopped after each test.
     */
    private final MediaHost host = MediaHost.start(0);
    // onError codes and onDownloadComplete results, in order
    private final List<Object> calls = new ArrayList<>();

    @After
    public void tearDown() {
        host.stop();
    }

    private void fetch(String url) throws Exception {
        new HtmlFetchTask(new HtmlFetchTask.DownloadListener() {
            @Override
            public void onDownloadComplete(DownloadResult r) {
                calls.add(r);
            }

            @Override
            public void onError(String errorUrl, int code) {
                calls.add(errorUrl);
                calls.add(code);
            }
        }).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusOfTheLiveStreamWhileAClientListens() throws Exception {
        InputStream listener = new URL(host.url("/live")).openStream();
        try {
            // Reading one byte makes sure the host has accepted and begun serving this client, so
            // the status page counts it as a listener.
            listener.read();
            fetch(host.url("/live"));
        } finally {
            // Closed in finally so that a failing fetch does not leave the client connected.
            listener.close();
        }
        DownloadResult result = (DownloadResult) calls.get(0);
        // Exactly one callback: a result and no error.
        assertEquals(1, calls.size());
        assertEquals(1, result.streamStatus);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(1, result.peakListeners);
        assertEquals(MediaHost.MAX_LISTENERS, result.maxListeners);
        assertEquals(8, result.bitrate);
        assertEquals("Radio Loop", result.getSongTitle());
    }

    @Test
    public void aPageWithoutStatusLineGivesErrorThenNone() throws Exception {
        host.setStatusPage(false);
        fetch(host.url("/live"));
        // -3 is the code for a page the task cannot find a status line in; the task still delivers
        // none() afterwards.
        assertEquals(Arrays.<Object>asList(host.url("/live"), -3, DownloadResult.none()), calls);
    }

    @Test
    public void anUnreachableServerGivesIoErrorThenNone() throws Exception {
        // Stopping the host first makes the URL refuse connections, which the task reports as -1.
        host.stop();
        fetch(host.url("/live"));
        assertEquals(Arrays.<Object>asList(host.url("/live"), -1, DownloadResult.none()), calls);
    }
}
