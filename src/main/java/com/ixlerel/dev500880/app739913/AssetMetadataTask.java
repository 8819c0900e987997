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
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.fromTags(retriever);
        } catch (RuntimeException e) {
            // not a readable media file
            return TrackMetadata.none();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The retriever keeps its own copy of the descriptor, so a failing close changes nothing.
            try {
                afd.close();
            } catch (IOException | RuntimeException e) {
            }
        }
    }
}
