package com.ixlerel.dev500880.app739913;

 /**
  * Metadata callback that shows the item's details in the outer activity.
  */
 final class Audioplayer_1589477960_42b377dd65$16 implements HtmlMetadataTask.Callback {
    final Audioplayer_1589477960_42b377dd65 outer;
    final AudioItem item;

    Audioplayer_1589477960_42b377dd65$16(final Audioplayer_1589477960_42b377dd65 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.outer.showMultiDetails(this.item, metadata);
    }

    @Override
    public final void onFailure(final String message, final int code) {
        // Only codes -3 and -1 record the message; every other failure code is ignored without any
        // feedback.
        switch (code) {
            case -3:
            case -1:
                this.outer.errorMessage = message;
                break;
        }

    }
}
