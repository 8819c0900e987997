/*
 * Runs JsoupMetadataTask and AssetMetadataTask to completion and checks the TrackMetadata each
 * hands its listener. A local HttpServer on a free port stands in for a stream host. It answers
 * 200 only for /7.html while a page is set: a browser-like User-Agent gets the page's HTML, any
 * other client a short audio body. The status-page test therefore passes only when the task asks
 * for that path as a browser. finish() waits on the task and then runs the main looper, so the
 * listener has stored its result before it is read.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    private volatile String page;
    private TrackMetadata result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; streamUri reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body;
            // Any other path, and every request while page is null, gets 404.
            if (!exchange.getRequestURI().getPath().equals("/7.html") || page == null) {
                body = "not found".getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
            } else if (agent == null || !agent.contains("Mozilla")) {
                // like Shoutcast: a client that is not a browser gets the audio
                body = new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0};
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
            } else {
                body = page.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
            }
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TrackMetadata finish(AsyncTask<?, ?, TrackMetadata> task) throws Exception {
        // Waits up to 10 s for the background result, then runs the main looper so the listener's
        // callback has set result before it is returned.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private final BackgroundTask.Listener listener = metadata -> result = metadata;

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
    }

    @Test
    public void liveStreamStatusPageIsRead() throws Exception {
        // The fields are read in order: 17 current listeners, 1 status, 42 peak, 500 max, 12
        // unique and 128 bitrate. Everything after them, commas included, is the song title.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "17,1,42,500,12,128,Some Artist - Song, Part 2</body></html>";
        TrackMetadata m = finish(new JsoupMetadataTask(listener).execute(streamUri()));
        assertEquals(1, m.status);
        assertEquals(17, m.currentListeners);
        assertEquals(12, m.uniqueListeners);
        assertEquals(42, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Some Artist - Song, Part 2", m.getSongTitle());
    }

    @Test
    public void failedOrBadStatusPageGivesNone() throws Exception {
        page = null;
        // A 404 and a page without the comma list both give the shared none() instance, as
        // assertSame requires.
        assertSame(TrackMetadata.none(), finish(new JsoupMetadataTask(listener).execute(streamUri())));
        page = "<html><body>Server is down</body></html>";
        assertSame(TrackMetadata.none(), finish(new JsoupMetadataTask(listener).execute(streamUri())));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        // Metadata is registered under a DataSource built from the same descriptor, offset and
        // length the task passes on, so the shadow retriever finds it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        TrackMetadata m = finish(new AssetMetadataTask(listener).execute(afd));
        assertEquals("Choir - Bell", m.getSongTitle());
        // Artist and title are joined as artist - title, and 192000 comes back as 192.
        assertEquals(192, m.bitrate);
    }
}
