package com.ixlerel.dev500880.app739913;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What a metadata lookup found out about a track: the fields of a Shoutcast status page (7.html)
 * for a live stream, or the song title and bitrate from a file's own tags.
 */
public class TrackMetadata {
    /**
     * Status 0, no counts and an empty title; read() and fromTags() return this very instance so
     * the reference test works.
     */
    private static final TrackMetadata NONE = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Stream status: 0 is offline (or unknown), anything else online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** Bitrate in kbps. */
    public final int bitrate;
    private final String songTitle;

    TrackMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is kept as "" so getSongTitle() never returns null.
        this.songTitle = (songTitle != null ? songTitle : "");
    }

    /**
     * The one "nothing found" result. Callers compare against it by reference.
     */
    public static TrackMetadata none() {
        return NONE;
    }

    /** The song title, never null ("" when unknown). */
    public String getSongTitle() {
        return songTitle;
    }

    /** Sets a retriever's data source. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever);
    }

    /**
     * Reads the tags of the source through a new retriever and releases it; none() when the
     * source is unreachable or not a media file.
     */
    static TrackMetadata read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return NONE;
        } finally {
            try {
                // release() declares IOException; a failure there is only logged and does not
                // change the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the title, artist and bitrate tags of the retriever's data source. A file that is
     * read counts as online. With neither a title nor a bitrate the result is none().
     */
    private static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // An empty title counts as missing, but any bitrate tag, even one that does not parse, is
        // enough for a result.
        if ((title == null || title.length() == 0) && bitrate == null) {
            return NONE;
        }
        String song = (title != null ? title : "");
        // Like a stream's song title: "Artist - Title"
        if (artist != null && artist.length() > 0 && song.length() > 0) {
            song = artist + " - " + song;
        }
        int kbps = 0;
        if (bitrate != null) {
            try {
                // the tag is in bits per second
                kbps = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                kbps = 0;
            }
        }
        // Status 1 marks the file as online; files have no listener counts.
        return new TrackMetadata(1, 0, 0, 0, 0, kbps, song);
    }
}
