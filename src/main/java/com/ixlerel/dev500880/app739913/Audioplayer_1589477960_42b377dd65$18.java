package com.ixlerel.dev500880.app739913;

 final class Audioplayer_1589477960_42b377dd65$18 implements Runnable {
    final Audioplayer_1589477960_42b377dd65 outer;
    final AudioItem item;

    Audioplayer_1589477960_42b377dd65$18(final Audioplayer_1589477960_42b377dd65 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearDialogState();
        this.outer.saveDialogState();
        this.outer.title = this.item.title;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.comment = "";
        this.outer.path = this.item.path;
        this.outer.resetDialog();
        this.outer.infoLoaded = true;
        this.outer.showDialog(2);
    }
}
