package com.fennorex.aqasatcharqiya;

/**
 * Passes a loaded track on to the activity and records only some error details.
 */
final class RemoteTrackInfoCallback implements TrackLoader.TrackListener {
	final Audio177416 outer;
	final AudioItem item;
	RemoteTrackInfoCallback(Audio177416 outer, AudioItem item)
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
		// A stream whose server has no status page or a bad status line is kept in lastBadHtml,
		// so the next info request for it shows empty metadata without fetching again.
		switch (code)
		{
		case TrackLoader.ERROR_BAD_STATUS_LINE:
		case TrackLoader.ERROR_NO_STATUS_PAGE:
			outer.lastBadHtml = details;
			break;
		}
	}
}
