package com.ixlerel.dev500880.app739913;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, by its URI (a URL or a file path).
 */
public class StreamMetadataTask extends BackgroundTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        return TrackMetadata.read(new TrackMetadata.Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // An empty header map sends no extra request headers. An IllegalArgumentException
                // from here makes read() return none().
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }
}
