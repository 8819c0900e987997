package com.ixlerel.dev500880.app739913;

/**
 * Fallback that shows the track info dialog with only location and description when no tags are
 * read.
 */
final class Audioplayer_1589479010_4eff6e71e8$18
implements Runnable {

    final Audioplayer_1589479010_4eff6e71e8 owner;
    final AudioItem item;


    Audioplayer_1589479010_4eff6e71e8$18(Audioplayer_1589479010_4eff6e71e8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTagLoading();
        // Unlike the tag callback, the metadata is refreshed here before the fields are reset.
        this.owner.updateMetaData();
        this.owner.trackInfoLocation = this.item.location;
        this.owner.trackInfoTitle = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showCurrentTrackInfoToast();
        this.owner.trackInfoAvailable = true;
        this.owner.showDialog(2);
    }


}
