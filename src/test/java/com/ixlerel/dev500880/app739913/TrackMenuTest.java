/*
 * Tests a row's context menu on two player screens: the track-info item and the "set as" items.
 * Before each test, the screen is opened through the test host and a local HTTP server starts
 * serving a status page. The screen is then handed a three-row list of an asset, a live stream and
 * a URL track. AsyncTask work is captured in a list and runs only when a test calls runTasks. This
 * lets a test check the progress dialog, or cancel it, before any lookup happens. The page field
 * decides whether the server answers with a body or a 404.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** On both screens: a row's track info and its "set as" items. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuTest {
    private static final String PKG = "com.ixlerel.dev500880.app739913";
    /**
     * The URL track's tags are registered under this exact string, so the playlist entry must use
     * the same text.
     */
    private static final String SONG = "http://127.0.0.1:9/song.mp3";

    /**
     * Each run is named after its screen class, so reports show which screen failed.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audioplayer_1589476719_1caee1be89"}, {"Audioplayer_1589477960_42b377dd65"}});
    }

    private final String screen;
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * Counts hits on the status page; it is atomic because the server handles requests on its own
     * thread.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it; null makes the handler answer 404 with body
     * "gone".
     */
    private volatile String page;
    private HttpServer server;
    private Start.Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackMenuTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // Lookups wait in this list until the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Port 0 lets the system pick a free port, which is read back when the stream address is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = (page != null ? page : "gone").getBytes("UTF-8");
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new Start.Host();
        // The host is built first so that AudioService's binding is already answered when the
        // screen binds during setup.
        controller = Robolectric.buildActivity(Class.forName(PKG + "." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.run();
        // The screen's manager hands it a list with an asset, a live stream and a track by URL.
        Playlist list = new Playlist.PlaylistBuilder(screen + "/playlist_7", "Tracks").addTracks(
                new String[] {"tone_a.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/live", SONG},
                new String[] {"Tone A", "Radio", "Song"}, new String[] {"", "", ""}, new String[] {"asset", "stream", "url"}).build();
        // Each screen has its own manager class, so the suffix picks which one receives the list.
        if (screen.endsWith("476719_1caee1be89")) {
            Audioplayer_1589476719_1caee1be89_PlaylistManager.setCurrentPlaylist(list);
        } else {
            Audioplayer_1589477960_42b377dd65_PlaylistManager.setCurrentPlaylist(list);
        }
        // The screen reloads its rows on this action; the following run lets the new rows appear.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PKG + "." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run();
    }

    @After
    public void close() throws Exception {
        // Tearing down the screen before host.run lets unbinds and queued work finish before the
        // server stops.
        controller.pause().stop().destroy();
        host.run();
        server.stop(0);
    }

    @Test
    public void assetTrackInfoShowsItsOwnTags() throws Exception {
        AssetFileDescriptor afd = activity.getAssets().openFd("tone_a.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        // Group 6 is track info; a progress dialog shows while the lookup waits in the task list.
        menu(0, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runTasks();
        // The expected text is the row title, a blank line, then the asset's tags as "artist -
        // title".
        assertEquals("Tone A\n\nChoir - Bell", infoText(R.id.title_text));
    }

    @Test
    public void urlTrackInfoShowsItsOwnTags() throws Exception {
        // Only a title tag is given, so no "artist - " prefix appears.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        menu(2, 6);
        runTasks();
        assertEquals("Song\n\nMorning", infoText(R.id.title_text));
    }

    @Test
    public void liveStreamTrackInfoShowsItsStatusPage() throws Exception {
        // Besides the trailing song, the fields line up with 17 current, 42 peak, 500 max, 12
        // unique listeners and bitrate 128 in the expected text.
        page = "<html><body>17,1,42,500,12,128,Band - Song</body></html>";
        menu(1, 6);
        runTasks();
        assertEquals("Radio\n\nBand - Song", infoText(R.id.title_text));
        assertEquals("Status: online\nCurrent listeners: 17 (12 unique)\nPeak listeners: 42\nMax listeners: 500\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageIsNotAskedAgain() throws Exception {
        // With no page the server answers 404, so only the row title shows and the status field is
        // hidden.
        menu(1, 6);
        runTasks();
        assertEquals("Radio", infoText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        menu(1, 6);
        runTasks();
        assertEquals("Radio", infoText(R.id.title_text));
        // The second lookup makes no new request, so the failed page is not fetched again.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        page = "<html><body>17,1,42,500,12,128,Band - Song</body></html>";
        menu(1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling before the queued task runs means no request is made and no info dialog
        // replaces the progress dialog.
        progress.cancel();
        runTasks();
        assertEquals(0, requests.get());
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setAsAsksForWriteSettingsThenStorage() throws Exception {
        // Group 1 is the ringtone item; with write settings refused, the screen first shows a
        // dialog leading to the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        menu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Settings are allowed before the result comes back, so the screen goes on to request
        // storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
        assertEquals("Tone A", ((AudioItem) service.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, service.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", -1));

        // Refused storage: nothing is set.
        menu(0, 3);
        // Group 3 is the alarm item; refused storage means no service intent is started.
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void setAsRefusals() throws Exception {
        // Settings and storage are granted so that the refusals come only from the track kind and
        // the storage state.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on the stream row asks for a notification sound, which the screen refuses for a
        // live stream.
        menu(1, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(0, 3);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        // Without a phone the menu offers no ringtone.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone there is no ringtone item, so the menu helper finds nothing and returns
        // false.
        assertFalse(menu(0, 1));
    }

    private void writeSettings(int mode) {
        // Each call also marks storage as mounted, which undoes an earlier unmount.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    private void answerStoragePermission(int result) {
        // Answers with the request code the screen used, so its result handler accepts the answer.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the group in the row's context menu; false when there is none. */
    private boolean menu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // Only the first item in the group is picked; the main looper is drained so the item's
        // work is posted.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    private void runTasks() throws Exception {
        // Drains the main looper first so that work posted by the menu item has queued its task.
        shadowOf(Looper.getMainLooper()).idle();
        // Tasks run in the order queued; any task added while these run is taken in the same loop.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        // Delivers the results that the tasks posted back to the screen, along with any started
        // services.
        host.run();
    }

    private String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was closed, for example a progress dialog that no lookup
        // replaced.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
