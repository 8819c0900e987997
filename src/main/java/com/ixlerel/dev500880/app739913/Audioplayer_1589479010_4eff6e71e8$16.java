package com.ixlerel.dev500880.app739913;

/**
 * Receives the asynchronous metadata result for one audio item and passes it on to its owner.
 */
final class Audioplayer_1589479010_4eff6e71e8$16
implements HtmlMetadataTask.Callback {
    final Audioplayer_1589479010_4eff6e71e8 owner;
    final AudioItem item;

    Audioplayer_1589479010_4eff6e71e8$16(Audioplayer_1589479010_4eff6e71e8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.owner.setShoutcastMetadata(this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int type) {

        // Only error types -3 and -1 store a message; other types are dropped without any change.
        if (type == -3 || type == -1) {
            this.owner.metadataError = message;
        }
    }


}
