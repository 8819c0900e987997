package com.ixlerel.dev500880.app739913;

/**
 * Forwards lookup results to the player; only errors -3 and -1 keep a message for display.
 */
final class Audioplayer_1589477256_364ed52992$16 implements TrackLookup.Callback {
	final Audioplayer_1589477256_364ed52992 this$0;
	final AudioItem val$item;

	Audioplayer_1589477256_364ed52992$16(Audioplayer_1589477256_364ed52992 player, AudioItem audioItem) {
		this.this$0 = player;
		this.val$item = audioItem;
	}

	@Override
	public final void onMetadata(LookupResult result) {
		Audioplayer_1589477256_364ed52992.onTrackLookup(this$0, this.val$item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Other error codes are ignored and leave the previous message.
		if (errorCode == -3 || errorCode == -1) {
			this$0.errorMessage = message;
		}
	}
}
