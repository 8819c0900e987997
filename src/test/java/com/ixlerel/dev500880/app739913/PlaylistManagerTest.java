/*
 * Drives each playlist manager service listed in managers() under Robolectric. Intents built by
 * intent() are started on one ServiceController per test. run() then pumps the main looper until
 * the expected number of local broadcasts has arrived, and returns their short names. The receiver
 * registered in listen() fills the shared received list, which run() clears first, so status() and
 * received.get(0) refer to the latest run. The current playlist is set and read through static
 * methods called by reflection, and stored() reads the status each manager keeps in its
 * preferences.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixlerel.dev500880.app739913.Playlist.PlaylistBuilder;
import com.ixlerel.dev500880.app739913.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the five playlist managers, started by intents as the system starts them: EXPAND with
 * SAVE_AFTER_EXPANDING, SAVE of a changed list and LOAD of the saved file; then the stale and the
 * missing file and a cancelled load, which each manager handles in its own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix for every manager, while actions and broadcasts carry the
     * manager's own prefix; EXTRA + "STATUS", for example, names the status extra in all five.
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.";
    private static final String FILE = "managed.json";

    /**
     * Each row pairs a manager class with the id that forms its action and broadcast prefix; {0},
     * the class, names each parameterized run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1589477960_42b377dd65_PlaylistManager.class, "1589477960_42b377dd65"},
                {Audioplayer_1589476719_1caee1be89_PlaylistManager.class, "1589476719_1caee1be89"},
                {Audioplayer_1589477256_364ed52992_PlaylistManager.class, "1589477256_364ed52992"},
                {Audioplayer_1589478444_627c3997f7_PlaylistManager.class, "1589478444_627c3997f7"},
                {Audioplayer_1589479010_4eff6e71e8_PlaylistManager.class, "1589479010_4eff6e71e8"}});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Created by the first run() of a test and reused by later runs, so one service instance sees
     * every intent of that test; stop() destroys it.
     */
    private ServiceController<? extends Service> controller;

    public PlaylistManagerTest(Class<? extends Service> manager, String id) {
        this.manager = manager;
        // The prefix gets "action." or "broadcast." plus a name appended in intent() and listen(),
        // so each manager only hears its own actions and only sends its own broadcasts.
        this.prefix = "com.ixlerel.dev500880.app739913.Audioplayer_" + id + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        // The filter takes only this manager's five broadcast names; adding the default category
        // lets broadcasts that carry it still match, since every category of an intent must be in
        // the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // An explicit intent naming the manager class, so startCommand reaches that service; every
        // intent names the same file, managed.json.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Starts the intents on one manager and returns the names of the next n broadcasts. */
    private List<String> run(int n, Intent... intents) throws Exception {
        received.clear();
        if (controller == null) {
            controller = Robolectric.buildService(manager).create();
        }
        for (Intent intent : intents) {
            // Every intent uses flags 0 and start id 1, and the intents are started in the order
            // given.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Waits at most 500 rounds of 10 ms, about five seconds: sleeping lets work on other
        // threads move on, and idling the main looper delivers the broadcasts queued on it. If
        // fewer than n arrive, the caller's assertEquals sees a shorter list.
        for (int i = 0; i < 500 && received.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Strips prefix and "broadcast.", so prefix + "broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        return names;
    }

    private String status() {
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private Playlist current() throws Exception {
        // Invoked with a null receiver, so getCurrentPlaylist must be static; the tests change the
        // returned playlist in place.
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    @Test
    public void expandsAndSavesThenSavesAndLoads() throws Exception {
        final PlaylistBuilder base = new PlaylistBuilder(context);
        base.id = "base";
        // Seeds the manager with a playlist whose id, "base", the expansion must keep, as the
        // PLAYLIST_ID check below shows.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, base.build());
        // These resource arrays are the ones PlaylistTest expands into three tracks; the same
        // arrays serve all five managers.
        final Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_types);
        // SAVE_AFTER_EXPANDING makes one EXPAND intent give two broadcasts, expanded before saved,
        // and the file must then exist among the app's private files.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, expand));
        assertEquals("base", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, current().size());
        assertTrue(context.getFileStreamPath(FILE).isFile());

        // Changes made in place to the held playlist must reach the file through SAVE.
        current().repeatMode = RepeatMode.ALL_TRACKS;
        current().setCurrentIndex(2);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(1, intent("SAVE")));

        // Clearing the held playlist means whatever current() returns after LOAD came from the
        // file.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(1, intent("LOAD")));
        assertEquals(FILE, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        // Index 2 was saved and the third expanded track is tone_e.wav, so this checks that the
        // index survived the round trip.
        assertEquals("tone_e.wav", current().getCurrentItem().uri);
        assertEquals(RepeatMode.ALL_TRACKS, current().repeatMode);
        assertEquals("FRESH", stored());
    }

    /** The status the manager stored in its preferences. */
    private String stored() throws Exception {
        // One manager names its static status getter readStatus, the others getStatus; comparing
        // name() lets each manager's own enum type be checked against the same string.
        final String getter = manager == Audioplayer_1589479010_4eff6e71e8_PlaylistManager.class ? "readStatus" : "getStatus";
        return ((Enum<?>) manager.getDeclaredMethod(getter, ContextWrapper.class).invoke(null, context)).name();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void refusesStaleAndMissingFilesAndCancels() throws Exception {
        final PlaylistBuilder builder = new PlaylistBuilder("old", "old");
        new Playlist.PlaylistFile(builder.build()).write(context, FILE);
        // 90,000,000 ms is 25 hours, older than the 86,400,000 ms (24 hours) maximum age passed
        // next, so the file must be refused as STALE.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 90000000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(1, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        assertEquals("STALE", status());
        // A maximum age of 0 must not refuse the same 25-hour-old file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(1, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

        assertTrue(context.getFileStreamPath(FILE).delete());
        // No MAX_AGE_MILLISECS extra here; the deleted file alone must give NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(1, intent("LOAD")));
        assertEquals("NOT_FOUND", status());

        // A CANCEL started before LOAD on the same service must still stop that load: one ERROR
        // broadcast, not the NOT_LOADED with NOT_FOUND that the previous run got for the same
        // missing file.
        assertEquals(Arrays.asList("ERROR"), run(1, intent("CANCEL"), intent("LOAD")));
        assertEquals("CANCELLED_LOADING", status());
    }
}
