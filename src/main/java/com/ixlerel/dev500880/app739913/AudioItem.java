package com.ixlerel.dev500880.app739913;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: where it is played from, what is shown for it and how it is played.
 * Parcelable so screens can keep it in a Bundle or hand it on in an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played. The values are the names used in the track types arrays, in any
     * case: an asset of the app, a file on the web, a live stream, or an m3u list that the
     * playlist manager expands into its tracks.
     */
    public enum TrackType {
        ASSET, URL, STREAM, M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == M3U;
        }

        /**
         * Reads a track types array value; an empty one is told from the uri: ".m3u" is a list, a
         * web address a file on the web, anything else an asset.
         */
        static TrackType parse(String type, String uri) {
            if (type != null && type.trim().length() > 0) {
                // Case and spaces do not matter: " stream " gives STREAM. An unknown name throws
                // IllegalArgumentException.
                return valueOf(type.trim().toUpperCase(Locale.US));
            }
            // Lowercased first, so "list.M3U" is a list too.
            if (uri != null && uri.toLowerCase(Locale.US).endsWith(".m3u")) {
                return M3U;
            }
            // A null uri ends up as ASSET.
            return isWebUri(uri) ? URL : ASSET;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String collection;
    public final String subtitle;
    public final String creator;
    public final TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this(uri, title, description, null, null, null, trackType);
    }

    public AudioItem(String uri, String title, String description, String collection,
            String subtitle, String creator, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.collection = collection;
        this.subtitle = subtitle;
        this.creator = creator;
        // trackType is never null after this, which writeToParcel relies on.
        this.trackType = trackType != null ? trackType : TrackType.parse(null, uri);
    }

    /**
     * An item with nothing in it, for comparisons where no track is playing.
     */
    public static AudioItem empty() {
        // Empty strings rather than nulls. isSameItem matches it only with another item whose uri,
        // title and description are all "".
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Played from the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Its uri is an http or https address. */
    public boolean isWebUrl() {
        return isWebUri(uri);
    }

    /** Only tracks fetched from the web can be kept in the audio cache. */
    public boolean isCacheable() {
        return isWebUrl();
    }

    /** Same uri, title and description: the same track, even from another copy of a list. */
    public boolean isSameItem(AudioItem other) {
        // collection, subtitle, creator and trackType are not compared.
        return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.isSameItem(b));
    }

    /** The asset path of a uri under a folder; no folder (null or empty) is the top of the assets. */
    static String assetPath(String folder, String uri) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    static boolean isWebUri(String uri) {
        // A null uri is not a web address.
        final String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(collection);
        dest.writeString(subtitle);
        dest.writeString(creator);
        // Written as the enum name and read back with valueOf. The reads in CREATOR must keep this
        // order.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order above.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
