package com.fennorex.aqasatcharqiya;

final class Audio177416TrackLoadedListener implements TrackInfoCallback {
	final Audio177416 outer;
	final AudioItem item;
	Audio177416TrackLoadedListener(Audio177416 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left as empty strings.
		if (info != null)
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.prepareDisplay();
		outer.showDialog(2);
	}
}
