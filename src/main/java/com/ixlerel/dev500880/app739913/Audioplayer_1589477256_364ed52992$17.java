package com.ixlerel.dev500880.app739913;

/**
 * Fills the player's track fields from lookup data, falling back to empty strings, and swaps
 * dialog 3 for dialog 2.
 */
final class Audioplayer_1589477256_364ed52992$17 implements ResultListener {
	final Audioplayer_1589477256_364ed52992 this$0;
	final AudioItem val$item;

	Audioplayer_1589477256_364ed52992$17(Audioplayer_1589477256_364ed52992 player, AudioItem audioItem) {
		this.this$0 = player;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo navItem) {
		this$0.removeDialog(3);
		Audioplayer_1589477256_364ed52992.clearTrackInfo(this$0);
		this$0.title = this.val$item.title;
		if (navItem != null) {
			this$0.artist = navItem.artist;
			this$0.album = navItem.album;
			this$0.year = navItem.year;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.year = "";
		}
		// The comment is always cleared since lookup data carries none.
		this$0.comment = "";
		this$0.path = this.val$item.path;
		Audioplayer_1589477256_364ed52992.loadCover(this$0);
		// Marked dirty so the edited fields are later treated as changed.
		this$0.dirty = true;
		Audioplayer_1589477256_364ed52992.refreshView(this$0);
		this$0.showDialog(2);
	}
}
