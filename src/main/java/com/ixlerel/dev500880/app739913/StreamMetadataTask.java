package com.ixlerel.dev500880.app739913;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, by its URI (a URL or a file path).
 */
public class StreamMetadataTask extends BackgroundTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.fromTags(retriever);
        } catch (RuntimeException e) {
            // unreachable or not a media file
            return TrackMetadata.none();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
