/*
 * Runs each of two player screens as its real activity, with the service and playlist managers
 * reached through Start.Host, and checks the screen and the service after taps, menu picks,
 * rotation and stop. Each parameter row gives the activity's simple class name, the expected first
 * row title and whether the list comes from a playlist manager. open() makes AsyncTasks run
 * inline, builds the activity by name and calls host.run(). Every helper that acts on the screen
 * calls host.run() again before the caller asserts, and close() tears the activity down. Other
 * helpers build context and options menus by hand and read row texts, preferences and share
 * intents.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Both player screens, each through its real activity with the real AudioService and playlist
 * managers run by the start's host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * The pattern names each run after its screen, the first element of the row.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1589476719_1caee1be89", "Tone A", false },
                { "Audioplayer_1589477960_42b377dd65", "Tone G", true } });
    }

    private final String screen;
    private final String firstTitle;
    private final boolean expandable;
    /**
     * Replaced in open(), which a test may call again after close() to stand in for the next
     * screen.
     */
    private Start.Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreenTest(String screen, String firstTitle, boolean expandable) {
        this.screen = screen;
        this.firstTitle = firstTitle;
        this.expandable = expandable;
    }

    @Before
    public void open() throws Exception {
        // The metadata lookup runs at once, so the track info dialog follows without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Start.Host();
        // Looked up in this test's package by the screen name, so each first parameter must be the
        // simple name of an Activity subclass there; setup() takes it through create, start and
        // resume.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void close() throws Exception {
        // Unregisters the screen's receivers from the process-wide LocalBroadcastManager.
        controller.pause().stop().destroy();
        host.run();
    }

    @Test
    public void opensWithItsTrackList() {
        assertEquals(Arrays.asList(firstTitle, "Tone C", "Tone E"), rowTexts(R.id.row_title));
        // 476719's list is built from its arrays; 477960's comes from its manager, which expands
        // the m3u entry into two tracks.
        assertEquals(expandable, host.services.containsKey(activity.getClass().getName() + "_PlaylistManager"));
        // Before any tap no track is shown, the seek bar is disabled, and play rather than pause
        // is visible.
        assertEquals("No track", text(R.id.track_title));
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertPlayButtonShown(true);
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        tapRow(1);
        assertEquals("Tone C", host.audioService().getCurrentItem().title);
        assertTrue(host.audioService().isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(500, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertPlayButtonShown(false);
        // Only the playing row shows its state label; rowTexts reads hidden labels as empty
        // strings.
        assertEquals(Arrays.asList("", "▶ playing", ""), rowTexts(R.id.row_state));
    }

    @Test
    public void pauseAndPlayButtonsDriveTheService() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertTrue(host.audioService().isPaused());
        assertPlayButtonShown(true);
        assertEquals(Arrays.asList("❚❚ paused", "", ""), rowTexts(R.id.row_state));
        // The paused time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 500 ms of looper time puts the current time in its hidden phase; play makes it visible
        // again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audioService().isPlaying());
        assertPlayButtonShown(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousButtonsChangeTheTrack() throws Exception {
        tapRow(1);
        click(R.id.next);
        assertEquals("Tone E", host.audioService().getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        // Prev from Tone E goes back to Tone C, and the state marker follows to row 1.
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(Arrays.asList("", "▶ playing", ""), rowTexts(R.id.row_state));
    }

    @Test
    public void seekBarSeeksAndFollowsThePosition() throws Exception {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag would be; after host.run the service and the bar
        // both sit at 250 ms, which shows as 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 250, true);
        host.run();
        assertEquals(250, host.audioService().getCurrentPosition());
        assertEquals(250, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeAndRememberIt() throws Exception {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService().getPlaylistMode());
        // The mode is saved under PLAYLIST_MODE as the enum's name.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audioService().getPlaylistMode());

        // The menu item sets the same mode and preference as the indicator button.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        host.run();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService().getPlaylistMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shufflePreferenceIsReadBackByTheNextScreen() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // close and open replace the activity and host, so the checked item and the toast that
        // turns shuffle off both come from the saved preference.
        close();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesOffOneAllAndMenuSetsIt() throws Exception {
        tapRow(0);
        ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
        // Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The arrays hold the
        // toast, mode and icon expected after each of the three clicks, and the last two share one
        // icon.
        String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService().getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
        // The menu rebuilt through onPrepareOptionsMenu checks the item of the current mode.
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareTextNamesThePlayingOrCurrentTrack() throws Exception {
        // Nothing plays: the list's current track.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + firstTitle, sharedText());
        // The service's track.
        tapRow(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone C", sharedText());
        // A row's context menu shares that row.
        contextMenuItem(2, 4);
        assertEquals("Listening to Tone E", sharedText());
    }

    @Test
    public void optionsMenuStopsRefreshesAndHasNoCurrentTrackToGoTo() throws Exception {
        tapRow(1);
        // After stop the title text is empty rather than No track, and goto_current_track finds
        // nothing to go to.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService().isStopped());
        assertPlayButtonShown(true);
        assertEquals("", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Only an expandable list can be refreshed: its manager expands it again.
        assertEquals(expandable, optionsMenu().findItem(R.id.refresh) != null);
        if (expandable) {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // Refresh starts the manager with its EXPAND action; after host.run the list shows the
            // same three titles again.
            assertTrue(shadowOf(activity).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
            host.run();
            assertEquals(Arrays.asList(firstTitle, "Tone C", "Tone E"), rowTexts(R.id.row_title));
        }
    }

    @Test
    public void rotationBringsBackThePositionAndTheTrackInfo() throws Exception {
        tapRow(0);
        click(R.id.pause);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        // The context menu item picked here opens the track info dialog that assertTrackInfoShows
        // checks.
        contextMenuItem(0, 6);
        host.run();
        assertTrackInfoShows(firstTitle);

        // recreate builds a new activity, so the field is refreshed. The dialog, the title, the
        // position of 300 and the play button must all come back.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertTrackInfoShows(firstTitle);
        assertEquals(firstTitle, text(R.id.track_title));
        assertEquals(300, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertPlayButtonShown(true);
    }

    @Test
    public void stopSavesAnExpandableList() throws Exception {
        // Deleted first so that its existence afterwards reflects only this stop, which writes the
        // file only for the expandable screen.
        File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
        saved.delete();
        controller.pause().stop();
        host.run();
        assertEquals(expandable, saved.exists());
        // Started and resumed again so close() can pause it.
        controller.start().resume();
    }

    @Test
    public void stopBeforeThePlayerConnectsLetsTheBindGo() throws Exception {
        controller.pause().stop();
        host.run();
        // started and stopped again before the bind connects
        controller.restart().stop();
        // A stop that came before the bind connected leaves no connection; a later start and
        // resume binds exactly once, and a row tap then works.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        host.run();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        tapRow(1);
        assertEquals("Tone C", text(R.id.track_title));
    }

    /**
     * Expects the latest dialog to be showing, with the given title and the artist heading gone.
     */
    private void assertTrackInfoShows(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    /**
     * Expects exactly one of play and pause to be VISIBLE and the other GONE.
     */
    private void assertPlayButtonShown(boolean play) {
        assertEquals(play ? View.VISIBLE : View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(play ? View.GONE : View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int position) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Clicks the row's item view as a tap would, then lets the host run.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    /** Builds a row's context menu and picks the item of the group. */
    private void contextMenuItem(int position, int group) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Builds the menu from the row view and passes each item of the group to
        // onContextItemSelected, as if the user had picked it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();
    }

    private Menu optionsMenu() {
        // The PopupMenu only supplies an empty Menu to fill; onPrepareOptionsMenu then sets
        // visibility and checked states as the screen would on opening.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call reads the share
        // started since the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private android.content.SharedPreferences prefs() {
        // Both screens are read through this one preferences file, named after AudioActivity.
        return activity.getSharedPreferences("com.ixlerel.dev500880.app739913.AudioActivity", 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> rowTexts(int id) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            TextView view = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            // A hidden view counts as an empty string.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }
}
