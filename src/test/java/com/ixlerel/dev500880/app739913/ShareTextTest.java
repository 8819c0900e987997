/*
 * Checks the share text built for four saved tracks, each missing more detail than the one before.
 * The test writes the saved list file and builds the host before the screen so the audio binding
 * is already answered. It starts the screen, and host.run then lets the list load into the rows.
 * share opens each row's context menu, picks Share and reads the text of the send intent the
 * screen starts.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The text a row's share sends: the title, then its collection, subtitle and creator in
 * brackets, then a web address. Screen 477960 loads these tracks from its saved list.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

    @Test
    public void shareTextIsTitleDetailsAndWebAddress() throws Exception {
        // The file name must be the one the screen reads its saved list from; mode 0 is the
        // private mode, and the write replaces any earlier file.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audioplayer_1589477960_42b377dd65_playlist.json", 0)) {
            // Rows 0 to 3 follow the tracks array: the first has collection, subtitle and creator;
            // the second has no collection; the third has only a creator; the fourth has an empty
            // title.
            out.write(("{\"id\":\"Audioplayer_1589477960_42b377dd65/playlist_2\",\"repeatMode\":\"OFF\",\"playlistMode\":\"SEQUENTIAL\",\"playerState\":\"Stopped\","
                    + "\"files\":[],\"titles\":[],\"descriptions\":[],\"trackTypes\":[],\"order\":[0,1,2,3],\"currentIndex\":0,\"tracks\":["
                    + "{\"uri\":\"http://127.0.0.1/song.mp3\",\"title\":\"Song\",\"collection\":\"Album\",\"subtitle\":\"Live\",\"creator\":\"Band\",\"trackType\":\"URL\"},"
                    + "{\"uri\":\"tone_g.wav\",\"title\":\"Tone G\",\"subtitle\":\"Live\",\"creator\":\"Band\",\"trackType\":\"ASSET\"},"
                    + "{\"uri\":\"tone_e.wav\",\"title\":\"Tone E\",\"creator\":\"Band\",\"trackType\":\"ASSET\"},"
                    + "{\"uri\":\"http://127.0.0.1/untitled.mp3\",\"title\":\"\",\"trackType\":\"URL\"}]}").getBytes("UTF-8"));
        }
        Start.Host host = new Start.Host();
        ActivityController<Audioplayer_1589477960_42b377dd65> controller = Robolectric.buildActivity(Audioplayer_1589477960_42b377dd65.class).setup();
        // Drains the loopers and any started services so the list read from the file has reached
        // the recycler before rows are looked up.
        host.run();

        // Only the URL track with a title gets its address appended; the asset rows end at the
        // closing bracket.
        assertEquals("Listening to Song (Album, Live, Band) http://127.0.0.1/song.mp3", share(controller.get(), 0));
        assertEquals("Listening to Tone G (Live, Band)", share(controller.get(), 1));
        assertEquals("Listening to Tone E (Band)", share(controller.get(), 2));
        // With an empty title and no details, the text falls back to the track's address and adds
        // no brackets.
        assertEquals("Listening to http://127.0.0.1/untitled.mp3", share(controller.get(), 3));
        controller.pause().stop().destroy();
    }

    /** Picks Share in the row's context menu and returns the text sent. */
    private static String share(Audioplayer_1589477960_42b377dd65 activity, int position) {
        // Filling a fresh menu from the row's view gives the same items a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // Group 4 marks Share; if no item matches, share stays null when it is passed on.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        // Reads the intent the screen started in response to Share; the assertion fails on any
        // other action.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
