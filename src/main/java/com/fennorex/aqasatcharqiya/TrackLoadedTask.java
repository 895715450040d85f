package com.fennorex.aqasatcharqiya;

final class TrackLoadedTask implements Runnable {
	final Audio177411 outer;
	final AudioItem item;
	TrackLoadedTask(Audio177411 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Opens dialog 2 with only title and description; prepareDisplay runs before the fields are
	 * set, unlike TrackLoadedListener.
	 */
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareDisplay();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
