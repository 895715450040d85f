/*
 * Callback that closes dialog 3 and then copies the item's title and description, plus artist,
 * album and year from the received info into outer's fields. A null info blanks those three fields
 * before dialog 2 opens.
 */
package com.fennorex.aqasatcharqiya;

final class TrackLoadedListener implements TrackInfoCallback {
	final Audio177416 outer;
	final AudioItem item;
	TrackLoadedListener(Audio177416 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
