package com.ixlerel.dev500880.app739913;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's own tags from its file descriptor, and closes the descriptor.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; a call with none throws
        // ArrayIndexOutOfBoundsException.
        final AssetFileDescriptor afd = files[0];
        try {
            return TrackMetadata.read(new TrackMetadata.Source() {
                @Override
                public void setTo(MediaMetadataRetriever retriever) {
                    // An asset's descriptor covers the whole package file, so the track is picked
                    // out by offset and length.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            });
        } finally {
            // The retriever keeps its own copy of the descriptor, so a failing close changes nothing.
            try {
                afd.close();
            } catch (IOException | RuntimeException e) {
            }
        }
    }
}
