package com.ixlerel.dev500880.app739913;

/**
 * Fills in the track info fields from the loaded tags and then shows dialog 2.
 */
final class Audioplayer_1589479010_4eff6e71e8$17
implements TagCallback {
    final Audioplayer_1589479010_4eff6e71e8 owner;
    final AudioItem item;

    Audioplayer_1589479010_4eff6e71e8$17(Audioplayer_1589479010_4eff6e71e8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags trackTags) {
        // The progress dialog is removed and tag loading stopped before the fields are filled, so
        // no later tag result overwrites them.
        this.owner.removeDialog(3);
        this.owner.cancelTagLoading();
        this.owner.trackInfoLocation = this.item.location;
        if (trackTags != null) {
            this.owner.trackInfoTitle = trackTags.title;
            this.owner.trackInfoArtist = trackTags.artist;
            this.owner.trackInfoAlbum = trackTags.album;
        } else {
            this.owner.trackInfoTitle = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showCurrentTrackInfoToast();
        // Set after the toast and before the dialog, so the dialog reads fields that are already
        // complete.
        this.owner.trackInfoAvailable = true;
        this.owner.updateMetaData();
        this.owner.showDialog(2);
    }


}
