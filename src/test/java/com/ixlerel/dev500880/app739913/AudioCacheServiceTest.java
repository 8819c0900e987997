/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. The server answers each
 * path kind in its own way: full audio, audio held back half-way, HTML, a body made of the request
 * path, or 404. setUp registers one receiver that records every cache and updater broadcast in
 * order and binds the service. Helpers send commands, pop the services it starts and run each to
 * the end. This is done by idling the IntentService's worker looper and then the main looper,
 * where LocalBroadcastManager delivers. Each test then checks the cache state, the files on disk,
 * the saved map files and the broadcasts.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService the way the system does: intents and the bound API go in, the services
 * it starts (loader, saver, downloader, updater) are run from the started-service queue, and the
 * answers are caught with LocalBroadcastManager. Tracks come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by every action and extra name the tests build.
     */
    private static final String P = "com.ixlerel.dev500880.app739913.";
    /**
     * The audio body of /ep1.mp3 and /slow.mp3; its 40000 bytes are also the expected
     * Content-Length and notification maximum.
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * Every recorded broadcast, oldest first; lastReceived searches it and some tests clear it to
     * ignore earlier ones.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the server once /slow.mp3 has flushed its first 1000 bytes.
     */
    private final CountDownLatch slowReached = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler for up to 5 seconds until a test or tearDown releases it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Volatile because the server thread writes it and the test thread reads it; it holds the
     * Accept header of the latest request.
     */
    private volatile String acceptHeader;
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // The pattern i*7, cut to a byte, varies from byte to byte, so comparing whole arrays
        // shows the file was copied complete and in order.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 7);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/page.mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // 13 is the byte length of "<html></html>", the body that follows.
                    exchange.sendResponseHeaders(200, 13);
                    out.write("<html></html>".getBytes());
                } else if (path.equals("/ep1.mp3") || path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    // The slow track stops after 1000 bytes until released, so a download can be
                    // watched and cancelled mid-way.
                    if (path.equals("/slow.mp3")) {
                        out.write(AUDIO, 0, 1000);
                        out.flush();
                        slowReached.countDown();
                        slowRelease.await(5, TimeUnit.SECONDS);
                        out.write(AUDIO, 1000, AUDIO.length - 1000);
                    } else {
                        out.write(AUDIO);
                    }
                } else if (path.endsWith("/hum.mp3") || path.endsWith("/take.wav")) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, path.length());
                    out.write(path.getBytes());
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (cancelled download)
            }
        });
        server.start();
        // FileDeleter's AsyncTask runs at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The filter lists every cache and updater action the tests assert on.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCacheUpdater.broadcast." + action);
        }
        // Adding CATEGORY_DEFAULT to the filter also lets through broadcasts that carry that
        // category; broadcasts with no category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created and bound the way a client binds it; svc is the instance the bound API calls go
        // to.
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        svc = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so its receivers are taken out.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Releasing the latch frees a /slow.mp3 handler that may still be waiting, so server.stop
        // does not hang.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the IntentService's worker has handled its queue, then delivers the broadcasts. */
    private void idle(Service service) {
        // mServiceLooper is IntentService's private worker looper; idling it runs every queued
        // onHandleIntent, and idleMain then delivers the broadcasts that posted.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        idleMain();
    }

    @SuppressWarnings("unchecked")
    private <T extends IntentService> ServiceController<T> start(Intent intent) throws Exception {
        // The service class is taken from the intent's component, so any started intent service
        // can be run; startCommand passes flags 0 and start id 1.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Runs one started intent service to the end, as the system would. */
    private Intent run(Intent intent) throws Exception {
        ServiceController<IntentService> controller = start(intent);
        idle(controller.get());
        // Destroyed after its queue is done, as the system does once the service stops itself.
        controller.destroy();
        return intent;
    }

    private Intent runNext() throws Exception {
        // Pops the oldest intent recorded by startService, null when none is left.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", intent);
        return run(intent);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Only Boolean and String values become extras; a null value sends the command bare.
        if (value instanceof Boolean) intent.putExtra(P + "extra." + extra, (Boolean) value);
        else if (value != null) intent.putExtra(P + "extra." + extra, (String) value);
        // Every command must answer START_NOT_STICKY; the main looper is then idled so its
        // broadcasts are recorded.
        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(intent, 0, 1));
        idleMain();
    }

    private Intent lastReceived(String action) {
        Intent last = null;
        for (Intent intent : received) {
            // Matching the end of the action allows short names; when an action came more than
            // once, the latest wins.
            if (intent.getAction().endsWith(action)) last = intent;
        }
        return last;
    }

    private void setCurrentFileWithoutSavedMap(String filename) throws Exception {
        // setCurrentFile starts one service for the new file; running it and checking its FILENAME
        // extra, then clearing received, leaves later lookups only the test's own broadcasts.
        svc.setCurrentFile(filename);
        assertEquals(filename, runNext().getStringExtra(P + "extra.FILENAME"));
        received.clear();
    }

    private static AudioCacheMap readMap(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A fresh map loaded from disk lets asserts see what was saved rather than what the
        // service holds in memory.
        map.load(RuntimeEnvironment.getApplication(), filename, new CancelSignal());
        return map;
    }

    @Test
    public void startOnlyCreatesTheQuietChannel() {
        command("START", null, null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // START must create the "audio_cache" channel at low importance and start no other
        // service.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("audio_cache").getImportance());
        assertNull(nextStarted());
    }

    @Test
    public void downloadFetchesTrackAndSavesMap() throws Exception {
        setCurrentFileWithoutSavedMap("dl.dat");
        String uri = url("/ep1.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The item is QUEUED as soon as the command is handled, before the downloader runs.
        assertEquals(CacheItem.CacheItemState.QUEUED, svc.getCacheItem(uri).state);
        runNext();

        assertEquals("audio/*", acceptHeader);
        String path = svc.getCachedPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(svc.isItemDownloaded(uri));
        assertEquals("ep1.mp3", svc.getCacheName(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, svc.getCacheItem(uri).state);
        Intent downloaded = lastReceived("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));

        // The last download done, the service saves the map before leaving the foreground.
        assertEquals("dl.dat", runNext().getStringExtra(P + "extra.FILENAME"));
        assertEquals("dl.dat", lastReceived("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(readMap("dl.dat").isDownloaded(uri));
        assertEquals(path, readMap("dl.dat").getPath(uri));

        // Asked again, the file is not fetched twice.
        assertTrue(svc.downloadFile(uri));
        idleMain();
        assertEquals(path, lastReceived("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheItemState.READY, svc.getCacheItem(uri).state);
        assertNull(nextStarted());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    /** DOWNLOAD as a screen's row menu sends it; runs what that starts and returns the file. */
    private File download(String path) throws Exception {
        command("DOWNLOAD", "FROM_URI", url(path));
        // Runs the downloader and everything started after it, such as the map saver, until the
        // queue is empty.
        for (Intent started; (started = nextStarted()) != null; ) {
            run(started);
        }
        return new File(svc.getCachedPath(url(path)));
    }

    @Test
    public void aFileOfTheSameNameFromAnotherUriIsLeftAlone() throws Exception {
        // The process ends between the two downloads; the unbound service kept its map in memory.
        File first = download("/music/hum.mp3");
        controller.destroy();
        // Rebuilt without bind, so the second download runs on a new, unbound instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
        File second = download("/mirror/hum.mp3");
        assertArrayEquals("/music/hum.mp3".getBytes(), Files.readAllBytes(first.toPath()));
        assertArrayEquals("/mirror/hum.mp3".getBytes(), Files.readAllBytes(second.toPath()));

        // The second is asked for while another cache file is current.
        setCurrentFileWithoutSavedMap("476719.dat");
        first = download("/x/take.wav");
        // The loader this starts sits in the queue and is run by download's loop together with the
        // downloader for /z.
        svc.setCurrentFile("477960.dat");
        second = download("/z/take.wav");
        assertArrayEquals("/x/take.wav".getBytes(), Files.readAllBytes(first.toPath()));
        assertArrayEquals("/z/take.wav".getBytes(), Files.readAllBytes(second.toPath()));
        assertTrue(svc.isItemDownloaded(url("/z/take.wav")));
    }

    @Test
    public void autoplayIntentFiresOnceWhenDownloadIsDone() throws Exception {
        Intent play = new Intent("play", null, app, AudioCacheService.class);
        // Request code 1 and FLAG_IMMUTABLE; the test checks only that its "play" intent is
        // started once after the download.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        assertTrue(svc.downloadWithState(url("/ep1.mp3"), false, true, autoplay));
        runNext();
        assertEquals("play", nextStarted().getAction());
        assertNull(nextStarted());
    }

    @Test
    public void downloadFinishedAfterSwitchIsWrittenByUpdater() throws Exception {
        setCurrentFileWithoutSavedMap("a.dat");
        String uri = url("/ep1.mp3");
        svc.downloadFile(uri);
        // The downloader's intent is kept aside, so it only runs after the switch to b.dat has
        // been saved and loaded.
        Intent download = nextStarted();
        svc.setCurrentFile("b.dat");
        runNext(); // saver of a.dat
        runNext(); // loader of b.dat, no file yet
        run(download);

        // A download that ends for a file that is no longer current is written to that file by
        // AudioCacheUpdater, not to the service's in-memory map, which hasItem shows no longer
        // holds it.
        Intent updater = runNext();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", updater.getAction());
        assertEquals("a.dat", updater.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertNotNull(lastReceived("AudioCacheUpdater.broadcast.SAVED"));
        assertEquals(uri, lastReceived("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap saved = readMap("a.dat");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertFalse(svc.hasItem(uri));
    }

    @Test
    public void runningDownloadShowsProgressAndCancels() throws Exception {
        String uri = url("/slow.mp3");
        svc.downloadFile(uri);
        // Started but not idled: the worker thread runs the download by itself while the test
        // waits for the server to send the first 1000 bytes.
        ServiceController<IntentService> downloader = start(nextStarted());
        assertTrue(slowReached.await(5, TimeUnit.SECONDS));
        // While it runs, the notification shows the file and the progress.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Polls up to 500 times at 10 ms, idling the main looper each time, until the notification
        // shows a non-zero progress maximum.
        for (int i = 0; i < 500 && shown == null; i++) {
            Thread.sleep(10);
            idleMain();
            shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
            if (shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0) shown = null;
        }
        assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("slow.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        svc.cancelDownload(uri);
        Intent cancel = nextStarted();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The CANCEL goes to the same running downloader as start id 2; releasing the server
        // afterwards lets its blocked read return, so the worker can finish.
        downloader.withIntent(cancel).startCommand(0, 2);
        slowRelease.countDown();
        idle(downloader.get());

        assertEquals(CacheItem.CacheItemState.CANCELLED, svc.getCacheItem(uri).state);
        assertEquals("CANCELLED", lastReceived("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        String path = svc.getCachedPath(uri);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its .part file may be left behind after the cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(svc.isItemDownloaded(uri));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = url("/ep1.mp3");
        svc.downloadFile(uri);
        runNext();
        String path = svc.getCachedPath(uri);
        assertTrue(new File(path).exists());

        command("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertFalse(svc.isItemDownloaded(uri));
        assertEquals(CacheItem.CacheItemState.READY, svc.getCacheItem(uri).state);
        assertEquals(path, lastReceived("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void saveOnlyWhenChangedAndLoadTheMapFile() throws Exception {
        setCurrentFileWithoutSavedMap("s.dat");
        // With nothing changed since the map was loaded, ONLY_IF_CHANGED starts no saver.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(nextStarted());

        svc.setItemState("u1", CacheItem.CacheItemState.QUEUED);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runNext();
        assertEquals("s.dat", lastReceived("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheItemState.QUEUED, readMap("s.dat").getState("u1"));
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(nextStarted());

        // A change made while the saver writes is still pending after its SAVED.
        command("SAVE_CACHE", null, null);
        ServiceController<IntentService> saver = start(nextStarted());
        // The saver's worker is idled so it has written the file, but its SAVED broadcast is not
        // delivered yet.
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        // The clock is moved on 1 ms before the change, so the change and the save do not share
        // one clock reading.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        svc.setItemState("u1", CacheItem.CacheItemState.DOWNLOADING);
        // SAVED is delivered only after the change, which must still count as unsaved.
        idleMain();
        saver.destroy();
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runNext();
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, readMap("s.dat").getState("u1"));

        // Another writer (the updater) changed the file; LOAD_CACHE reads it back into the map.
        AudioCacheMap other = readMap("s.dat");
        other.setState("u2", CacheItem.CacheItemState.DOWNLOADED);
        // Written behind the service's back, the way the updater writes.
        other.save(app, "s.dat", new CancelSignal());
        command("LOAD_CACHE", null, null);
        runNext();
        assertEquals("s.dat", lastReceived("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, svc.getCacheItem("u2").state);
        // Loading adds u2 from disk and keeps u1, which was already in memory.
        assertTrue(svc.hasItem("u1"));
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIntoCurrentOne() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setDownloaded("u1", true);
        old.save(app, "old.dat", new CancelSignal());

        // The merge is queued before the switch, so old.dat is loaded first and its items end up
        // in the map of new.dat.
        svc.mergeAndDeleteFile("old.dat");
        svc.setCurrentFile("new.dat");
        svc.setItemState("u2", CacheItem.CacheItemState.QUEUED);
        runNext(); // merge load of old.dat
        runNext(); // load of new.dat, no file yet

        assertTrue(svc.isItemDownloaded("u1"));
        assertEquals(CacheItem.CacheItemState.QUEUED, svc.getCacheItem("u2").state);
        assertEquals("old.dat", lastReceived("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // old.dat was deleted after the merge, so a second merge of it starts nothing.
        svc.mergeAndDeleteFile("old.dat");
        assertNull(nextStarted());

        // The merged map is saved under the current name.
        command("SAVE_CACHE", null, null);
        runNext();
        assertTrue(readMap("new.dat").isDownloaded("u1"));
        assertTrue(readMap("new.dat").contains("u2"));
    }

    @Test
    public void updaterSetsDownloadedReportsErrorsAndCancels() throws Exception {
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "up.dat")
                .putExtra(P + "extra.KEY", "u1");
        // A copy is run because set gains more extras below; with no PATH extra the updater
        // answers ERROR for the key and writes no file.
        run(new Intent(set));
        assertEquals("u1", lastReceived("AudioCacheUpdater.broadcast.ERROR").getStringExtra(P + "extra.KEY"));
        assertFalse(app.getFileStreamPath("up.dat").exists());

        run(set.putExtra(P + "extra.PATH", "/x/ep1.mp3"));
        assertEquals("/x/ep1.mp3", lastReceived("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.PATH"));
        AudioCacheMap saved = readMap("up.dat");
        assertTrue(saved.isDownloaded("u1"));
        assertEquals("/x/ep1.mp3", saved.getPath("u1"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, saved.getState("u1"));

        // CANCEL stops the load in progress: the map file is a pipe the test writes only after
        // the cancel, so the load is surely running when it comes.
        received.clear();
        File pipe = app.getFileStreamPath("c.dat");
        // The test needs mkfifo on the host; exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<IntentService> updater = start(set.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "c.dat"));
        Looper worker = ReflectionHelpers.getField(updater.get(), "mServiceLooper");
        // Opening a FIFO for writing blocks until a reader opens it, so this line is passed only
        // once the updater's load has the pipe open.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            updater.withIntent(new Intent(P + "AudioCacheUpdater.action.CANCEL")).startCommand(0, 2);
            // The service stopped itself, so the system destroys it while the load still runs.
            updater.destroy();
            out.write("[{\"uri\":\"u0\"}]".getBytes());
            // Deleting the pipe means a save after a missed cancel would write a plain file
            // instead of blocking.
            assertTrue(pipe.delete()); // a save after a missed cancel writes a plain file
        }
        // Waits up to 5 seconds for the worker thread to end before the broadcasts are read.
        worker.getThread().join(5000);
        idleMain();
        assertEquals("u1", lastReceived("AudioCacheUpdater.broadcast.CANCELLED").getStringExtra(P + "extra.KEY"));
        assertNull(lastReceived("AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(shadowOf(updater.get()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAnd404AreRefused() throws Exception {
        // Each case pairs a path with text the ERROR_MESSAGE extra must contain.
        String[][] cases = {{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}};
        for (String[] c : cases) {
            String uri = url(c[0]);
            svc.downloadFile(uri);
            runNext();
            assertEquals(CacheItem.CacheItemState.ERROR, svc.getCacheItem(uri).state);
            assertFalse(svc.isItemDownloaded(uri));
            assertFalse(new File(svc.getCachedPath(uri)).exists());
            // The service passes the downloader's message on in the ERROR_MESSAGE extra.
            assertTrue(lastReceived("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
        }
    }

    @Test
    public void noNetworkStartsNoDownload() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once: it starts no service, adds no item
        // and posts no foreground notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isAvailable());
        assertFalse(svc.downloadFile(url("/ep1.mp3")));
        assertNull(nextStarted());
        assertFalse(svc.hasItem(url("/ep1.mp3")));
        assertNull(shadowOf(svc).getLastForegroundNotification());

        // A connected mobile network counts as available but not as Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isAvailable());
        assertFalse(NetworkUtils.isWifiConnected());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifiConnected());
    }
}
