package com.ixlerel.dev500880.app739913;

 final class Audioplayer_1589477960_42b377dd65$17 implements TagCallback {
    final Audioplayer_1589477960_42b377dd65 outer;
    final AudioItem item;

    Audioplayer_1589477960_42b377dd65$17(final Audioplayer_1589477960_42b377dd65 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * The info dialog is filled from the tags; when tags are null, artist, album and genre are
     * shown empty instead of keeping the old values.
     */
    @Override
    public final void onTags(final TrackTags tags) {
        this.outer.removeDialog(3);
        this.outer.clearDialogState();
        this.outer.title = this.item.title;
        if (tags != null) {
            this.outer.artist = tags.artist;
            this.outer.album = tags.album;
            this.outer.genre = tags.genre;
        } else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        this.outer.comment = "";
        this.outer.path = this.item.path;
        this.outer.resetDialog();
        this.outer.infoLoaded = true;
        // The state is saved after infoLoaded is set, so a restored dialog does not fetch the tags
        // again.
        this.outer.saveDialogState();
        this.outer.showDialog(2);
    }
}
