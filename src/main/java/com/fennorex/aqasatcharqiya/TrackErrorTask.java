/*
 * Runnable that removes dialog 3 from outer and shows a long toast reporting that track
 * information is unavailable.
 */
package com.fennorex.aqasatcharqiya;

import android.widget.Toast;

final class TrackErrorTask implements Runnable {
	final Audio177416 outer;
	TrackErrorTask(Audio177416 outer)
	{
		this.outer = outer;
	}
	
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
