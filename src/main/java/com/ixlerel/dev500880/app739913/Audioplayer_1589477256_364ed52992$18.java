package com.ixlerel.dev500880.app739913;

/**
 * Fallback with no lookup data: keeps title and path, blanks the other fields and opens dialog 2.
 */
final class Audioplayer_1589477256_364ed52992$18 implements Runnable {
	final Audioplayer_1589477256_364ed52992 this$0;
	final AudioItem val$item;

	Audioplayer_1589477256_364ed52992$18(Audioplayer_1589477256_364ed52992 player, AudioItem audioItem) {
		this.this$0 = player;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1589477256_364ed52992.clearTrackInfo(this$0);
		// Here the view refreshes before the fields are set, unlike the lookup callback which
		// refreshes afterwards.
		Audioplayer_1589477256_364ed52992.refreshView(this$0);
		this$0.title = this.val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.year = "";
		this$0.comment = "";
		this$0.path = this.val$item.path;
		Audioplayer_1589477256_364ed52992.loadCover(this$0);
		this$0.dirty = true;
		this$0.showDialog(2);
	}
}
