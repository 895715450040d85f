package com.fennorex.aqasatcharqiya;

final class Audio177416ExpandCallback implements TrackLoader.TrackListener {
	final Audio177416 outer;
	final AudioItem item;
	Audio177416ExpandCallback(Audio177416 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(IcecastMetadata track) {
		outer.showTrackInfo(item, track);
	}
	
	@Override
	public final void onError(String details, int code) {
		// Only codes -3 and -1 keep the details in lastBadHtml; any other code is dropped
		// silently.
		switch (code)
		{
		case -3:
		case -1:
			outer.lastBadHtml = details;
			break;
		}
	}
}
