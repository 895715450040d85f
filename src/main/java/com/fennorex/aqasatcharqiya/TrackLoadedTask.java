/*
 * Runnable that removes dialog 3, fills outer's fields from the item's title and description, and
 * clears artist, album, year and the shoutcast field. It then marks the info as showing before
 * opening dialog 2.
 */
package com.fennorex.aqasatcharqiya;

final class TrackLoadedTask implements Runnable {
	final Audio177416 outer;
	final AudioItem item;
	TrackLoadedTask(Audio177416 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Opens dialog 2 with only title and description.
	 */
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
