/*
 * Tests Playlist and AudioItem on their own, without any service: navigation under each repeat
 * mode, shuffling, the JSON file round trip, expansion from resource arrays, and an AudioItem
 * carried through a Parcel. list() builds plain playlists of numbered wav files for the navigation
 * and shuffle tests, and each test builds its own fresh playlists.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.ixlerel.dev500880.app739913.Playlist.AdvanceReason;
import com.ixlerel.dev500880.app739913.Playlist.PlaylistBuilder;
import com.ixlerel.dev500880.app739913.Playlist.PlaylistFile;
import com.ixlerel.dev500880.app739913.Playlist.PlaylistMode;
import com.ixlerel.dev500880.app739913.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds n tracks, t0.wav up to t(n-1).wav, whose titles and descriptions equal their file
     * names, passing an empty track-type array.
     */
    private static Playlist list(int n, RepeatMode repeatMode) {
        final String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
        }
        final PlaylistBuilder builder = new PlaylistBuilder("list", "List");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With OFF, next moves 0 to 1 to 2 for either reason, then returns false at the last
        // track, as previous does at the first, leaving the index unchanged.
        final Playlist off = list(3, RepeatMode.OFF);
        assertTrue(off.next(AdvanceReason.COMPLETED));
        assertTrue(off.next(AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
        final Playlist all = list(3, RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK repeats only a completed track: COMPLETED returns true but stays at 0, while
        // MANUAL still moves to 1 and previous goes back to 0.
        final Playlist one = list(3, RepeatMode.ONE_TRACK);
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.previous());
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist playlist = list(8, RepeatMode.OFF);
        // Index 5 is set before shuffling, so the shuffled order must begin with track 5, as the
        // walk back with previous confirms.
        playlist.setCurrentIndex(5);
        playlist.playlistMode = PlaylistMode.SHUFFLE;
        playlist.shuffle();
        final Set<String> played = new HashSet<>();
        played.add(playlist.getCurrentItem().uri);
        while (playlist.next(AdvanceReason.COMPLETED)) {
            // HashSet.add returns false for a uri already played, so any track repeated before
            // next returns false fails here.
            assertTrue(played.add(playlist.getCurrentItem().uri));
        }
        // Eight distinct uris and an unchanged size mean every track came exactly once.
        assertEquals(8, played.size());
        assertEquals(8, playlist.size());
        while (playlist.previous()) {
            // back along the same order
        }
        assertEquals(5, playlist.getCurrentIndex());
        assertFalse(playlist.hasSameOrder(list(8, RepeatMode.OFF)));
    }

    @Test
    public void jsonFileKeepsEveryField() throws Exception {
        final PlaylistBuilder builder = new PlaylistBuilder("id1", "Name");
        builder.folder = "sounds";
        builder.className = "Screen";
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        builder.playlistMode = PlaylistMode.SHUFFLE;
        builder.titleSource = "ts";
        builder.descriptionSource = "ds";
        builder.typeSource = "ys";
        builder.extraSource = "xs";
        builder.path = "p";
        builder.type = "t";
        builder.description = "d";
        builder.version = "v";
        builder.author = "au";
        builder.category = "ca";
        builder.artwork = "ar";
        builder.defaultArtist = "da";
        builder.defaultImage = "di";
        builder.defaultAlbum = "dl";
        builder.defaultGenre = "dg";
        // Three tracks of the types asset, url and stream, then a shuffle, a manual advance and a
        // paused state, so the order, index and player state all differ from a freshly built list.
        final Playlist saved = builder.addTracks(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "L"}, new String[] {"da", "db", "dl"},
                new String[] {"asset", "url", "stream"}).build();
        saved.shuffle();
        saved.next(AdvanceReason.MANUAL);
        saved.playerState = AudioService.PlaybackState.Paused;
        // Writes p.json into the app's files directory, the same place getFileStreamPath reads
        // below.
        new PlaylistFile(saved).write(context, "p.json");

        final PlaylistFile file = new PlaylistFile();
        file.read(context, "p.json");
        final Playlist loaded = file.toPlaylist(context);
        // Comparing the two JSON strings checks every field toJson writes in one assertion; the
        // assertions after it check values on the objects themselves.
        assertEquals(PlaylistFile.toJson(saved).toString(), PlaylistFile.toJson(loaded).toString());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
        assertTrue(loaded.hasSameOrder(saved));
        assertTrue(loaded.getItem(2).trackType.isLiveStream());
        assertArrayEquals(saved.files, loaded.files);
        // read() must record the file's modification time in lastModified.
        assertEquals(context.getFileStreamPath("p.json").lastModified(), file.lastModified);
    }

    @Test
    public void onlyTheListNamingAnM3uIsExpandedIntoItsTracks() {
        // The 1caee1be89 arrays must not be expandable while the 42b377dd65 ones must; the latter
        // expand into the three tracks checked below.
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1589476719_1caee1be89_track_types,
                R.array.Audioplayer_1589476719_1caee1be89_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1589477960_42b377dd65_track_types,
                R.array.Audioplayer_1589477960_42b377dd65_track_files));
        final Playlist expanded = new PlaylistBuilder(context).addTracks(context,
                R.array.Audioplayer_1589477960_42b377dd65_track_files, R.array.Audioplayer_1589477960_42b377dd65_track_titles,
                R.array.Audioplayer_1589477960_42b377dd65_track_descriptions, R.array.Audioplayer_1589477960_42b377dd65_track_types).build();
        assertEquals(3, expanded.size());
        // Items are zero-based: item 1 is tone_c.wav, and item 2, titled Tone E, is an asset.
        assertEquals("tone_c.wav", expanded.getItemUri(1));
        assertEquals("Tone E", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).isAsset());

        final PlaylistBuilder broken = new PlaylistBuilder("x", "x");
        // A list whose only file is a missing m3u, with null titles, descriptions and types, makes
        // build() return null instead of a playlist.
        assertNull(broken.addTracks(new String[] {"missing.m3u"}, null, null, null).build());
    }

    @Test
    public void audioItemSurvivesABundle() {
        final AudioItem item = new AudioItem("http://h/a.mp3", "A", "d", "c", "s", "cr", AudioItem.TrackType.URL);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        final Parcel parcel = Parcel.obtain();
        // Writing the Bundle into a Parcel and rewinding to position 0 before reading makes the
        // item go through real marshalling, not just a stored reference.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test class loader lets readBundle find the AudioItem class when it unparcels the
        // item.
        final Bundle read = parcel.readBundle(getClass().getClassLoader());
        final AudioItem copy = read.getParcelable("item");
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("cr", copy.creator);
        // An item of track type URL must be cacheable.
        assertTrue(copy.isCacheable());
    }
}
