/*
 * Shows one fixed list of audio tracks, plays them through a bound AudioService, and keeps the
 * on-screen controls, seek bar, title and shuffle/repeat indicators in step with that service's
 * broadcasts. The playlist is either built straight from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded, expanded and saved as a JSON file by
 * Audio177416_PlaylistManager. That manager hands results back through a static slot plus
 * broadcasts that PlaylistManagerReceiver handles. Both services are bound asynchronously from
 * onStart and released in onStop, so nearly every method tolerates a null audioService or
 * audioCacheService. Track details use two managed dialogs: id 3 shows progress and starts a load
 * task, whose callback closes it and opens id 2 with the results.
 */
package com.fennorex.aqasatcharqiya;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio177416 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether up-navigation
	 * has a target.
	 */
	private static AndromoActivity.NavHelper parentNavigator = new AndromoActivity.NavHelper();
	/**
	 * The constructor sets all of these feature switches to true. The first four decide which
	 * entries onCreateTrackContextMenu adds and whether onContextItemSelected acts on them.
	 * shareEnabled keeps or removes the share item in the options menu.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareTrackEnabled;
	private boolean shareEnabled;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and it stays null when that item is
	 * removed. While it is null, startRefreshProgress falls back to the
	 * startProgressWhenActionReady flag.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once the refresh item is found. It is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the refresh item survives onCreateOptionsMenu; onCreate sets it for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment dialog 2 is requested until its OK button or cancel clears it. onCreate
	 * uses it to choose the playlist load age, and onSaveInstanceState uses it to decide whether
	 * to save the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * A uri equal to this value makes hasNewHtml false, which skips the remote metadata lookup for
	 * a live stream. The value is carried through the saved state bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * The list this activity shows. onServiceConnected may replace it with the service's own
	 * instance, and PlaylistManagerReceiver may replace it with the manager's result.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	private PlayerType playerType;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast statusToast;
	/**
	 * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
	 * bind while the first is still connecting.
	 */
	private boolean bindingService;
	private View trackInfoView;
	/**
	 * Whether the track arrays need the playlist manager; onRestart and onStop talk to the manager
	 * only when this is true.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 once both the playlist and the
	 * service are ready, then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Holds pending ringtone work while permissions are requested: action 1, 2 or 3 maps to
	 * ringtone, notification sound and alarm sound, and -1 in either field means nothing is
	 * pending. The action code doubles as the runtime permission request code.
	 */
	private int pendingAction;
	private int pendingItemIndex;
	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
	 * survives recreation through the bundle.
	 */
	private String statusText;
	/**
	 * Both start with the constructor's value and are recomputed by applyToolbarColors. Active
	 * indicators use controlColor, inactive ones inactiveColor.
	 */
	private int controlColor;
	private int inactiveColor;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private boolean bindingCacheService;
	private AudioCacheService audioCacheService;
	private boolean serviceBound;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Drives the blink of the current time while paused; the runnable built in the constructor
	 * flips blinkShown on each tick.
	 */
	private BlinkTimer blinkTimer;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStatusTask cacheStatusTask;
	private boolean blinkShown;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructs the
	 * activity. Track-info results are routed through it before they touch dialogs.
	 */
	private final Handler handler;
	/**
	 * Polls the service position once a second while playing; the runnable is built in the
	 * constructor.
	 */
	private Runnable progressUpdater;
	private int defaultColor;
	/**
	 * -1 until onCreate fills it from AppLabel; used for the fallback share text.
	 */
	int appNameId;
	/**
	 * The trackInfo fields hold what dialog 2 displays. Callbacks fill them, onPrepareDialog
	 * renders them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. A non-null value lets onPrepareDialog(3) start a
	 * load, and it is saved as GettingTrackInfo so a restored progress dialog can restart the
	 * load.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoLoadTask trackInfoTask;
	private boolean retainingInstance;
	private int displayRotation;

	/**
	 * Reads the stored repeat choice, defaulting to OFF when the key is absent. Enum valueOf
	 * either returns a constant or throws, so the fallbacks (the playlist, then the service, then
	 * OFF) run only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatmode = null;
		SharedPreferences sharedpreferences = getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity", MODE_PRIVATE);
		if(sharedpreferences != null)
			repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if(repeatmode == null)
			if(playlist != null)
				repeatmode = playlist.repeatMode;
			else if(audioService != null)
				repeatmode = audioService.getRepeatMode();
			else
				repeatmode = Playlist.RepeatMode.OFF;
		return repeatmode;
	}

	/**
	 * Same lookup as getRepeatMode, but for the PLAYLIST_MODE key, with SEQUENTIAL as both the
	 * default and the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shufflemode = null;
		SharedPreferences sharedpreferences = getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity", MODE_PRIVATE);
		if(sharedpreferences != null)
			shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(shufflemode == null)
			if(playlist != null)
				shufflemode = playlist.shuffleMode;
			else if(audioService != null)
				shufflemode = audioService.getShuffleMode();
			else
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
		return shufflemode;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
	 * it to the JSON file afterwards. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast to PlaylistManagerReceiver, which stops the refresh spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177416_PlaylistManager.class);
		// An empty playlist carrying only the id, ordering modes and owner class is staged in the
		// manager's static slot before the service starts. The manager receives the tracks only as
		// resource ids in the extras.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio177416/playlist_651986_550641_177416";
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio177416_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177416_track_files);
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177416_track_titles);
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177416_track_descriptions);
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177416_track_types);
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME", "Audio177416_playlist.json");
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Returns true when the device reports any phone type, and also when no TelephonyManager is
	 * available; only PHONE_TYPE_NONE gives false. On false, callers hide or refuse the ringtone
	 * option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts playback of a list row. The index is used both as the playlist's current index and to
	 * fetch the item from the adapter. Nothing is sent unless that item exists and the service is
	 * already connected.
	 */
	private void playTrackAt(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioitem = null;
		if(adapter != null)
			audioitem = ((PlaylistAdapter) adapter).getItem(trackIndex);
		if(audioitem != null && audioService != null)
		{
			// The service is given this playlist with its resume position and auto-play reset, so
			// the play intent's TRACK_INDEX selects from it.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennorex.aqasatcharqiya.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar call setTrackTitle,
			// which looks the view up again and shows the service's now-playing text.
			trackTitleView = null;
			// If the connection dropped, the play intent is also used to rebind, and
			// onServiceConnected later refreshes the seek bar in place of the else branch.
			if(!serviceBound)
			{
				bindingService = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Shows the current playlist: the adapter is created on first use, and afterwards it is only
	 * given the new playlist. The scroll position that savePlaybackState stored under listIndex in
	 * this activity's preferences is then restored, defaulting to row 0.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177416));
			else
			{
				PlaylistAdapter playlistadapter = (PlaylistAdapter)adapter;
				if(playlistadapter != null)
					playlistadapter.setPlaylist(playlist);
			}
			SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
			if(sharedpreferences != null)
			{
				int index = sharedpreferences.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			// A pending auto-play starts row 0 only if the service is stopped, or paused on a
			// different playlist. If the service is playing, or paused on this playlist, nothing
			// is restarted. The flag is cleared either way, so it fires at most once.
			if(autoPlayPending && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Gate for every UI update driven by the service: true only when both the service and the
	 * playlist exist and the service's playlist isSameAs this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row and, if there is a playlist, its player state and current
	 * index in this activity's preferences. commit writes before returning.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is fully visible, for example with an empty list. It
			// is stored as 0 so refreshList never scrolls to -1.
			if(position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
			if(sharedpreferences != null)
			{
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button already has and only tints it with controlColor.
	 * SEQUENTIAL and any other value reset the shuffle drawable and dim it with inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
	{
		ImageButton imagebutton = findViewById(R.id.indicator_shuffle);
		if(imagebutton != null)
			switch(shufflemode)
			{
				case SEQUENTIAL:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imagebutton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, updates the
	 * icon and stores the mode under PLAYLIST_MODE. It shows a toast only for a non-empty message,
	 * so the options-menu path, which passes null, is silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shufflemode;
			if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shufflemode;
			// Without a local playlist the service copy is always shuffled. With one, it is
			// shuffled only when hasSameOrder reports an order different from the local playlist
			// just shuffled above.
			if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean reshuffle = true;
				if(playlist != null)
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				if(reshuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shufflemode);
		SharedPreferences sharedpreferences = getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity", MODE_PRIVATE);
		if(sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and unknown values use the plain drawable
	 * dimmed, and ALL_TRACKS uses the plain drawable lit.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
	{
		ImageView imageview = findViewById(R.id.indicator_repeat);
		if(imageview != null)
			switch(repeatmode)
			{
				case OFF:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * The service receives the mode whether or not it holds this playlist. The local playlist, the
	 * icon and the stored REPEAT_MODE follow, and a toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatmode);
		if(playlist != null)
			playlist.repeatMode = repeatmode;
		updateRepeatIcon(repeatmode);
		SharedPreferences sharedpreferences = getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity", MODE_PRIVATE);
		if(sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument. Back or an
	 * outside touch goes to the cancel listener instead, so callers clear pending state in both
	 * places.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The title view is looked up lazily and cached. onStop and playTrackAt clear the cached
	 * reference, which is also how updateSeekBar knows to refresh the title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Stages the current playlist in the manager's static slot and starts the SAVE action for the
	 * JSON file. The PLAYLIST_SAVED broadcast that follows matches no branch in
	 * PlaylistManagerReceiver.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.SAVE", null, this, Audio177416_PlaylistManager.class);
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME", "Audio177416_playlist.json");
		Audio177416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks up and caches the view lazily, and skips the update if the layout lacks it;
	 * setTotalTimeText below does the same for the total time.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * From API 23 on, changing system sounds needs the write-settings grant, which
	 * Settings.System.canWrite checks; older releases report true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, a non-null item, not
	 * a live stream, and telephony when the type is a ringtone. Each failure ends in a long toast.
	 * On success, the item, the playlist folder and the ringtone type go to SetRingtoneService,
	 * whose result broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioitem = null;
				if(playlist.isValidIndex(itemIndex))
					audioitem = playlist.getItem(itemIndex);
				if(audioitem != null)
				{
					if(audioitem.source.isLiveStream())
					{
						// getRingtoneTypeName throws for anything but the three RingtoneManager
						// types, so only those may reach this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else
					if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the target first, because the rationale dialog and onRequestPermissionsResult read
	 * it later. Example: a notification-sound request on row 5 stores 2 and 5. If the permission
	 * is already granted, setAsRingtone(5, TYPE_NOTIFICATION) runs at once and both fields reset
	 * to -1. Otherwise 2 becomes the request code, which onRequestPermissionsResult maps back.
	 */
	private void requestStoragePermissionFor(int targetAction, int itemIndex)
	{
		pendingAction = targetAction;
		pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the user declined earlier, an explanation is shown first. Only OK requests the
			// permission; Cancel, back or an outside touch drop the pending work.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio177416.this, new String[] {
										"android.permission.WRITE_EXTERNAL_STORAGE"
								}, Audio177416.this.pendingAction);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio177416.this.pendingAction = -1;
								Audio177416.this.pendingItemIndex = -1;
								break;
						}
					}

				}
				, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogi)
					{
						Audio177416.this.pendingAction = -1;
						Audio177416.this.pendingItemIndex = -1;
					}

				}
				);
			else
				ActivityCompat.requestPermissions(this, new String[] {
						"android.permission.WRITE_EXTERNAL_STORAGE"
				}, targetAction);
		} else
		{
			// Actions outside 1 to 3 do nothing here but still clear the pending pair.
			switch(targetAction)
			{
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingAction = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult rechecks the grant and, if it is now allowed, continues with the storage
	 * permission step using the stored pair.
	 */
	private void requestWriteSettingsPermission(int targetAction, int itemIndex)
	{
		pendingAction = targetAction;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fennorex.aqasatcharqiya"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingAction = -1;
						pendingItemIndex = -1;
						break;
				}
			}

		}
		, new DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialog)
			{
				pendingAction = -1;
				pendingItemIndex = -1;
			}

		}
		);
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view. If the menu is not built yet,
	 * the request is parked in startProgressWhenActionReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else
		{
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any parked request. onStop calls it, so after a
	 * restart no spinner shows until expandPlaylist starts one again.
	 */
	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenActionReady = false;
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing the maximum age the file may have.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the receiver
	 * fall back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.LOAD", null, this, Audio177416_PlaylistManager.class);
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME", "Audio177416_playlist.json");
		intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields for an item. Real metadata is detected by a reference comparison
	 * with IcecastMetadata.empty(). With it, an item title "News" and stream title "Live" give
	 * "News", two line separators, then "Live"; an empty stream title leaves just "News". Artist,
	 * album and year are always blanked, so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem audioitem, IcecastMetadata metadata)
	{
		if(metadata != null && metadata != IcecastMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			if(metadata.getStreamTitle().length() > 0)
				trackInfoTitle = audioitem.title + separator + separator + metadata.getStreamTitle();
			else
				trackInfoTitle = audioitem.title;
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else
		{
			trackInfoTitle = audioitem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.description;
	}

	/**
	 * Entry point for the remote metadata callback. The task and item are cleared first so that a
	 * later onPrepareDialog(3) or onSaveInstanceState does not restart the lookup. The dialog work
	 * is posted to the handler: it closes the progress dialog before filling the fields and
	 * showing dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioitem, final IcecastMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
			handler.post(new Runnable() {

				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(audioitem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioitem.uri);
				}
			});
	}

	// Carries the service's current track and player state over to a newly loaded playlist.
	private void mergePlaylistStates(Playlist newPlaylist)
	{
		// If the service's playlist is identical to the old one, only the player state is copied
		// before the swap. If it is not isSameAs the new one, the method returns and the service
		// is left untouched. Otherwise the index is kept if it still points at the service's
		// current item, or found again by item and then by uri. Example: index -1 with current
		// item X, and X at row 5 of the new playlist, gives current index 5. A service with no
		// playlist simply receives the new one.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				if(!servicePlaylist.isIdenticalTo(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * False without a bound cache service or a non-empty uri; otherwise it checks whether the file
	 * the cache service maps the uri to exists.
	 */
	private boolean isCacheFilePresent(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml. onPrepareDialog uses it to decide whether
	 * a live stream gets a remote metadata lookup.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Inflates the control bar, wires its buttons to onClick, restores saved track-info and menu
	 * state, then either starts the playlist manager or builds the playlist directly. Every view
	 * is treated as optional except the RecyclerView, which is used without a null check.
	 */
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio177416_activity_title);
		ViewStub viewstub = findViewById(R.id.music_controls);
		if(viewstub != null)
		{
			viewstub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking the stub's.
			viewstub.setInflatedId(ViewStub.NO_ID);
			if(viewstub.inflate() == null)
				viewstub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameId == -1)
			appNameId = AppLabel.getDefaultId(this);
		boolean restoringTrackInfo;
		if(bundle != null)
		{
			boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a load was in progress (an item was saved)
			// or the result dialog was showing.
			restoringTrackInfo = trackInfoItem != null ? true : showing;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoringTrackInfo = false;
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is made, since its
		// broadcast will deliver the playlist. Without a bundle, the flags are recomputed here,
		// and a running expansion gets its spinner back.
		if(!Audio177416_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio177416_track_types, R.array.Audio177416_track_files);
			if(playlistIsExpandable)
			{
				needRefreshAction = true;
				// Normally a saved file up to one day old may be used. While track info is showing
				// or being restored, the age passed is 0.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else
			{
				// Non-expandable tracks are built synchronously from the resource arrays with the
				// stored modes and shown at once, so no manager broadcast follows.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio177416/playlist_651986_550641_177416";
				Playlist.Builder trackBuilder = builder.loadTracks(this, R.array.Audio177416_track_files,
						R.array.Audio177416_track_titles, R.array.Audio177416_track_descriptions,
						R.array.Audio177416_track_types);
				trackBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else
		{
			if(bundle == null)
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio177416_track_types, R.array.Audio177416_track_files);
			if(Audio177416_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
		// The rotation is stored at creation. It starts at -1 from the constructor and stays -1 if
		// no display is returned.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		// -1 selects the toolbar theme's text color; onToolbarSwatchReady later repeats this with
		// a real color.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Dialog 2 shows the details and clears showingTrackInfo on OK
	 * or cancel. Dialog 3 is an indeterminate progress dialog; when a loader exists, its cancel
	 * stops the loader and removes the dialog, so the next showDialog(3) creates and prepares a
	 * fresh one.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case 2:
			{
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}

				}
				).create();
				break;
			}

			case 3:
			{
				ProgressDialog progressdialog = new ProgressDialog(this);
				dialog = progressdialog;
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}

				}
				);
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each detail section (artist, album, year, stream status, description) shows its heading,
		// divider and text only for a non-empty value, and hides all three otherwise; missing
		// views are skipped. An empty title is replaced by the no-title string.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out. It
						// restores trackInfoScrollY: 0 for a fresh dialog, or the saved offset
						// after recreation.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
							scrollView.post(new Runnable() {

								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
							);
					}
				} else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else
		if(id == 3)
		{
			// Preparing dialog 3 starts the load that matches the item kind. A live stream with a
			// new uri gets a remote metadata task; other live streams are shown without a lookup.
			// Asset items read a file descriptor from the app's assets, and anything else uses a
			// local task on the uri. With no item, a TrackErrorTask is posted.
			AudioItem audioitem = trackInfoItem;
			if(audioitem != null)
			{
				if(audioitem.source.isLiveStream())
				{
					if(hasNewHtml(audioitem.uri))
					{
						trackInfoItem = audioitem;
						RemoteTrackInfoCallback metadataCallback = new RemoteTrackInfoCallback(this, audioitem);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(audioitem.uri);
					} else
					{
						showTrackInfo(audioitem, IcecastMetadata.empty());
					}
				} else
				{
					trackInfoItem = audioitem;
					TrackLoadedListener infoCallback = new TrackLoadedListener(this, audioitem);
					if(audioitem.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
						trackInfoTask = assetTask;
						try
						{
							// With a playlist folder "audio" and uri "a.mp3", the asset opened is
							// "audio/a.mp3"; a null or empty folder leaves the uri as it is.
							String assetPath = audioitem.uri;
							// A restored dialog can be prepared before the playlist is loaded.
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							assetTask.execute(getAssets().openFd(assetPath));
						}
						catch(IOException ioexception)
						{
							// If the asset cannot be opened, the task is dropped and the failure
							// runnable is posted, which closes the progress dialog and shows a
							// toast.
							ioexception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null)
								handler.post(new TrackLoadedTask(this, audioitem));
						}
					} else
					{
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(infoCallback);
						trackInfoTask = localTask;
						localTask.execute(audioitem.uri);
					}
				}
			} else
			if(handler != null)
				handler.post(new TrackErrorTask(this));
		}
	}

	/**
	 * Refreshes the bottom bar from the service. The seek bar is enabled only while the service
	 * plays this playlist, and its maximum is the track duration. A position of -1 shows as 0 and
	 * "0:00", and while playing, a position poll is scheduled one second ahead. The change
	 * listener is installed anew on each call.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears the reference.
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null)
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int i = audioService.getPosition();
					if(i != -1)
					{
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormat.format(i));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					i = audioService.getDuration();
					if(i != -1)
						setTotalTimeText(TimeFormat.format(i));
					else
						setTotalTimeText("0:00");
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					// With no track loaded, the bar is reset but stays enabled, and the time
					// labels keep their previous text.
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only within this playlist; programmatic
						// setProgress calls pass fromUser false.
						if(fromUser && audioService != null)
						{
							// The time label follows the drag even when the service is on another
							// playlist, but only a drag within the current playlist seeks.
							if(isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					public final void onStopTrackingTouch(SeekBar seekbar)
					{
					}

				}
				);
				updatePlayButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
			}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * playlist, play otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean showPause = false;
		if(isPlaying && isPlayingCurrentPlaylist())
			showPause = true;
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Builds the share text for an item. Example: title "T", artist "A", no album and year "2001"
	 * give "T (A, 2001)"; title "T" with only album "B" gives "T (B)". Remote items get a space
	 * and their uri appended. Without a title, the uri alone is used, or an empty string. The
	 * result is always formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioitem)
	{
		String text = "";
		if(audioitem != null)
		{
			text = audioitem.title;
			if(text != null && text.length() > 0)
			{
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean hasArtist = true;
				if(artist == null || artist.length() <= 0)
					hasArtist = false;
				boolean hasAlbum = true;
				if(album == null || album.length() <= 0)
					hasAlbum = false;
				boolean hasYear = true;
				if(year == null || year.length() <= 0)
					hasYear = false;
				if(hasArtist || hasAlbum || hasYear)
				{
					String line = text + " (";
					if(hasArtist)
					{
						line = line + artist;
						if(hasAlbum)
							line = line + ", " + album;
						if(hasYear)
							line = line + ", " + year;
					} else
					if(hasAlbum)
					{
						line = line + album;
						if(hasYear)
							line = line + ", " + year;
					} else
					if(hasYear)
						line = line + year;
					text = line + ")";
				}
				if(audioitem.isRemote())
				{
					if(text.length() > 0)
						text = text + " ";
					text = text + audioitem.uri;
				}
			} else
			{
				text = audioitem.uri;
				if(text == null || text.length() <= 0)
					text = "";
				else
					text = audioitem.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.fennorex.aqasatcharqiya.SetRingtoneService.ERROR".equals(action);
		}

		public SetRingtoneReceiver()
		{
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
	 * playlist, merge the service's playback state into it and redraw. NOT_LOADED falls back to
	 * expansion, SAVED is ignored, and ERROR stops the spinner only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			boolean wasPlayingPlaylist = true;
			String action = intent.getAction();
			if("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// wasPlayingPlaylist ends up true only when the service is bound and holds either no
				// playlist or one equivalent to the old playlist. Only then is the reloaded playlist
				// pushed to the service below.
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					wasPlayingPlaylist = false;
				// The stored modes are read before the playlist is swapped, and they override
				// whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatmode = getRepeatMode();
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loadedPlaylist = Audio177416_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// Merging comes before refreshList so the adapter already sees the service's
					// current index and player state.
					mergePlaylistStates(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back after the merge. The expanded branch below
					// skips this, because the expansion request already asked for saving.
					savePlaylist();
					if(wasPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the time label starts blinking.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						if(blinkTimer != null)
							blinkTimer.start();
				}
			} else
			if("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			} else
			if("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same ownership test as for LOADED.
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					wasPlayingPlaylist = false;
				Playlist.RepeatMode repeatmode = getRepeatMode();
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loadedPlaylist = Audio177416_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					mergePlaylistStates(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(wasPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when the manager provided no playlist.
				stopRefreshProgress();
			} else
			if(!"com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect; other statuses leave the spinner as it is.
				String statusString = intent.getStringExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch(status)
					{
						default:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}

		public PlaylistManagerReceiver()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
		}

		public AudioCacheServiceReceiver()
		{
		}
	}

	/**
	 * Handles the transport and indicator buttons. Play hands this playlist to the service and
	 * starts its current index; pause and stop only send the action. Previous and next move the
	 * service when it plays this playlist; otherwise they move only the local cursor and redraw
	 * the list, without starting playback. Shuffle toggles between its two modes, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					// Without a playlist, the service is asked for index 0.
					if(playlist != null)
						index = playlist.getCurrentIndex();
					intent.putExtra("com.fennorex.aqasatcharqiya.extra.TRACK_INDEX", index);
					intent.putExtra("com.fennorex.aqasatcharqiya.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else
			if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if(id == R.id.prev)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if(id == R.id.indicator_shuffle)
			{
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else
			if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatmode = getRepeatMode();
				switch(repeatmode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	public final void onTrackClick(int listIndex)
	{
		if(listIndex >= 0)
			playTrackAt(listIndex);
	}

	/**
	 * Each entry stores the row index as its item id and the action as its group id, which is how
	 * onContextItemSelected recovers both. The ringtone entry needs telephony, and invalid rows
	 * get no entries at all.
	 */
	public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i)
	{
		if(playlist != null && playlist.isValidIndex(i))
		{
			AudioItem audioitem = playlist.getItem(i);
			if(audioitem != null)
			{
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else
			{
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
				contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if(notificationSoundEnabled)
				contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if(alarmSoundEnabled)
				contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if(shareTrackEnabled)
				contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the row index; item id -1 goes straight to
	 * the superclass. Groups 1 to 3 need the write-settings grant first, then storage permission.
	 * Group 4 shares, 6 opens track info, 11 and 12 download with or without auto-play, 13
	 * cancels, 19 deletes, and 14 and 15 play. Groups 16 and 17 pause or stop only the row that is
	 * current in the service, and 18 restarts it.
	 */
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		int i = menuitem.getItemId();
		boolean flag = false;
		if(i == -1)
			flag = super.onContextItemSelected(menuitem);
		else
		switch(menuitem.getGroupId())
		{
			case 1:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionFor(1, i);
					else
						requestWriteSettingsPermission(1, i);
				}
				flag = true;
				break;

			case 2:
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionFor(2, i);
					else
						requestWriteSettingsPermission(2, i);
				}
				flag = true;
				break;

			case 3:
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionFor(3, i);
					else
						requestWriteSettingsPermission(3, i);
				}
				flag = true;
				break;

			case 4:
				if(shareTrackEnabled)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem audioitem = playlist.getItem(i);
						if(audioitem != null)
						{
							// A zero-length result falls back to the app name, wrapped in the same
							// listening_to string.
							String text = buildNowPlayingText(audioitem);
							if(text.length() == 0)
								text = getString(R.string.listening_to, AppLabel.getText(this, appNameId));
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
						startActivity(intent);
				}
				flag = true;
				break;

			case 6:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(i);
					if(audioitem != null)
					{
						audioitem.source.isLiveStream();
						// The item is stored before showDialog(3), because that dialog's
						// preparation reads it to choose and start the loader.
						trackInfoItem = audioitem;
						showDialog(3);
					}
				}
				flag = true;
				break;

			case 11:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(i);
					// Downloads skip live streams and items that are not downloadable. A bound
					// cache service is called directly; otherwise the service is started with the
					// uri and the auto-play flag as extras.
					if(audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLiveStream())
						if(audioCacheService != null)
						{
							audioCacheService.download(audioitem.uri, false, true);
						} else
						{
							Intent intent = new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", audioitem.uri);
							intent.putExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", true);
							startService(intent);
						}
				}
				flag = true;
				break;

			case 12:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(i);
					if(audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLiveStream())
						if(audioCacheService != null)
						{
							audioCacheService.download(audioitem.uri, false, false);
						} else
						{
							Intent intent = new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", audioitem.uri);
							intent.putExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", false);
							startService(intent);
						}
				}
				flag = true;
				break;

			case 13:
				// Cancelling needs a bound cache service; without one nothing is done.
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioitem = playlist.getItem(i);
					if(audioitem != null)
						audioCacheService.cancelDownload(audioitem.uri);
				}
				flag = true;
				break;

			case 19:
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(i);
					if(audioitem != null)
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(audioitem.uri);
						} else
						{
							Intent intent = new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", audioitem.uri);
							startService(intent);
						}
				}
				flag = true;
				break;

			case 14:
				playTrackAt(i);
				flag = true;
				break;

			case 15:
				playTrackAt(i);
				flag = true;
				break;

			case 16:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				flag = true;
				break;

			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				flag = true;
				break;

			case 18:
				if(audioService != null && playlist != null)
				{
					boolean flag1 = true;
					// Restarting the current row seeks the service to 0. In both branches the
					// cached size is reset to 0 when a cache service is bound. A non-current row
					// with no cache service changes nothing, and the list is not redrawn.
					if((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(i))
					{
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(i), 0);
					} else
					if(audioCacheService != null)
						audioCacheService.setItemSize(playlist.getUri(i), 0);
					else
						flag1 = false;
					if(flag1)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				flag = true;
				break;

			default:
				flag = super.onContextItemSelected(menuitem);
				break;
		}
		return flag;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. The result code is not used,
	 * because the grant is rechecked directly. If the grant is now present and work is pending,
	 * the flow continues to the storage permission step; otherwise the pending pair is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingAction != -1 && pendingItemIndex != -1)
					requestStoragePermissionFor(pendingAction, pendingItemIndex);
			} else
			{
				pendingAction = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * On return to an expandable playlist, an EXPANDED status triggers a new expansion, and SAVED
	 * triggers a load that accepts a file up to a day old. Other statuses change nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if(playlistIsExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistManagerStatus status = Audio177416_PlaylistManager.getStatus(this);
			if(status == PlaylistManagerStatus.EXPANDED)
				expandPlaylist();
			else
			if(status == PlaylistManagerStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll and player state on every pause, so refreshList can scroll back after
	 * recreation.
	 */
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a recreation for a configuration change is underway; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sets defaults and builds, once per instance, the two service connections, the blink timer
	 * and the progress poller, so they exist before any lifecycle callback uses them.
	 */
	public Audio177416()
	{
		appNameId = -1;
		pendingAction = -1;
		pendingItemIndex = -1;
		playerType = PlayerType.STREAM;
		statusToast = null;
		// Initial colors; applyToolbarColors, called from onCreate, replaces both.
		controlColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;
		audioService = null;
		cacheServiceBound = false;
		serviceBound = false;
		bindingService = false;
		ringtoneEnabled = true;
		notificationSoundEnabled = true;
		alarmSoundEnabled = true;
		shareTrackEnabled = true;
		shareEnabled = true;
		audioServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
			{
				// The service object comes from the binder's serviceRef. The seek bar and blink
				// state are refreshed first, then the playlists are reconciled.
				audioService = (AudioService)((ServiceBinder) ibinder).serviceRef.get();
				serviceBound = true;
				updateSeekBar();
				if(audioService.getState() == AudioService.PlaybackState.Paused)
					if(blinkTimer != null)
						blinkTimer.start();
				if(playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this activity's playlist.
					// If the service holds an equivalent playlist, that instance is adopted
					// instead and the adapter is switched to it, so both share one current index
					// and state. A different playlist is left playing undisturbed.
					if(servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
					} else
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(playlistadapter != null)
							playlistadapter.setPlaylist(servicePlaylist);
					}
					if(autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname)
			{
				// Only the bound flag is dropped; audioService keeps its last value.
				serviceBound = false;
			}

		}
		;
		cacheServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
				cacheServiceBound = true;
				// After the cache file is requested, a CacheStatusTask reconciles cache entries
				// with the playlist and current playback in the background.
				audioCacheService.requestCache("Audio177416_cache.dat");
				cacheStatusTask = new CacheStatusTask();
				cacheStatusTask.activity = Audio177416.this;
				cacheStatusTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname)
			{
				cacheServiceBound = false;
				// cacheStore is cleared, while audioCacheService keeps its last value.
				cacheStore = null;
			}

		}
		;
		blinkTimer = new BlinkTimer(new Runnable() {

			@Override
			public final void run()
			{
				// blinkShown starts false, so the first tick hides the time and the next shows it
				// again.
				if(currentTimeView != null)
				{
					if(blinkShown)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkShown = !blinkShown;
				}
			}

		}
		);
		blinkShown = false;
		handler = new Handler();
		playlistManagerReceiver = null;
		progressUpdater = new Runnable() {

			@Override
			public final void run()
			{
				// Reschedules itself one second ahead only while the service reports playing, so
				// polling stops on its own after a pause or stop. A position of -1 shows as
				// "0:00".
				if(audioService != null)
					if(seekBar != null)
					{
						int i = audioService.getPosition();
						if(i != -1)
						{
							seekBar.setProgress(i);
							setCurrentTimeText(TimeFormat.format(i));
						} else
						{
							seekBar.setProgress(i);
							setCurrentTimeText("0:00");
						}
						if(audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000L);
					}
			}

		}
		;
		displayRotation = -1;
		retainingInstance = false;
	}

	/**
	 * A single Toast instance is reused, so a new message replaces the visible one instead of
	 * queueing behind it.
	 */
	@SuppressWarnings("all")
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Inflates the options menu. Share is kept as an always-visible action only when shareEnabled
	 * is set, and refresh is kept only when needRefreshAction is set. A progress request parked
	 * before the menu existed is started once refreshMenuItem is found.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareEnabled)
		{
			MenuItem menuitem = menu.findItem(R.id.share);
			if(menuitem != null)
			{
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenActionReady)
				startRefreshProgress();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	/**
	 * Handles options items; any item left with flag false, including both shuffle items, is also
	 * passed to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		boolean flag;
		switch(menuitem.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				// Share text prefers the service's now-playing text unless it is the no_track
				// string, and appends the uri for remote items. Without a track in the service, it
				// uses the playlist's current item, and with nothing at all, the app name.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				} else
				if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(text.length() == 0)
					text = getString(R.string.listening_to, AppLabel.getText(this, appNameId));
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				flag = true;
				break;
			}
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				flag = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expansion, so refreshList can restore it
				// when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				flag = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				flag = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				flag = false;
				break;

			case R.id.repeat_mode_all:
				// Repeat items need a playlist; without one they fall through to the superclass.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					flag = true;
				} else
				{
					flag = false;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					flag = true;
				} else
				{
					flag = false;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					flag = true;
				} else
				{
					flag = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				flag = true;
				break;

			default:
				flag = false;
				break;
		}
		if(!flag)
			flag = super.onOptionsItemSelected(menuitem);
		return flag;
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes. Unknown modes mark shuffle on and repeat off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if(menuitem != null)
		{
			SubMenu submenu = menuitem.getSubMenu();
			if(submenu != null)
			{
				MenuItem menuitem1 = null;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				switch(shuffle)
				{
					case SEQUENTIAL:
						menuitem1 = submenu.findItem(R.id.shuffle_mode_off);
						break;

					case SHUFFLE:
						menuitem1 = submenu.findItem(R.id.shuffle_mode_on);
						break;

					default:
						menuitem1 = submenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if(menuitem1 != null)
					menuitem1.setChecked(true);
			}
		}
		MenuItem menuitem2 = menu.findItem(R.id.repeat_mode);
		if(menuitem2 != null)
		{
			SubMenu submenu1 = menuitem2.getSubMenu();
			if(submenu1 != null)
			{
				MenuItem menuitem4 = null;
				Playlist.RepeatMode repeatmode = getRepeatMode();
				switch(repeatmode)
				{
					case OFF:
						menuitem4 = submenu1.findItem(R.id.repeat_mode_off);
						break;

					case ONE_TRACK:
						menuitem4 = submenu1.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						menuitem4 = submenu1.findItem(R.id.repeat_mode_all);
						break;

					default:
						menuitem4 = submenu1.findItem(R.id.repeat_mode_off);
						break;
				}
				if(menuitem4 != null)
					menuitem4.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending action codes set by requestStoragePermissionFor, mapped
	 * to ringtone, notification and alarm, and the pending item index supplies the row. An empty
	 * or denied result does nothing, and the pending pair is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingAction = -1;
		pendingItemIndex = -1;
	}

	/**
	 * These keys must match those read in onCreate. The dialog scroll offset is written only while
	 * dialog 2 is showing; otherwise the key is absent and onCreate falls back to 0.
	 */
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if(trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is pending, and binds the cache service
	 * unless it is bound. It registers the three receivers whose fields onStop sets to null, so
	 * each start pairs with one stop. updateSeekBar runs now and again from onServiceConnected.
	 */
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindingService)
		{
			bindingService = true;
			Intent intent = new Intent("com.fennorex.aqasatcharqiya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennorex.aqasatcharqiya.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound)
		{
			bindingCacheService = true;
			bindService(new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.fennorex.aqasatcharqiya.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.fennorex.aqasatcharqiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.fennorex.aqasatcharqiya.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.fennorex.aqasatcharqiya.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.fennorex.aqasatcharqiya.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentfilter);
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentfilter1 = new IntentFilter("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.fennorex.aqasatcharqiya.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentfilter1);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentfilter2 = new IntentFilter("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentfilter2);
		}
		updateSeekBar();
	}

	protected void onStop()
	{
		super.onStop();
		// The playlist is written back on stop unless the manager is already saving or expanding.
		if(playlistIsExpandable && !Audio177416_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// The reconciliation task is cancelled, so its loop stops early and onPostExecute skips
		// the redraw.
		if(cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// The receivers registered in onStart are unregistered here, and their fields are nulled
		// so onStart registers them again.
		// Binds still waiting for their connection, or dropped by the service, are released too,
		// so onStart binds again.
		if(serviceBound || bindingService)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingService = false;
		}
		if(cacheServiceBound || bindingCacheService)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			bindingCacheService = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so the next start looks them up again, and the spinner is
		// reset.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels any running info loader and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	protected void onUserLeaveHint()
	{
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable()
	{
		return parentNavigator.canNavigateUp(this, "material");
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A swatch of -1 means none was found, and the control bar background is left unchanged; the
	 * toolbar color is applied either way.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int toolbarBackColor)
	{
		if(swatchColor != -1)
		{
			defaultColor = swatchColor;
			LinearLayout linearlayout = findViewById(R.id.music_controls);
			if(linearlayout != null)
				linearlayout.setBackgroundColor(defaultColor);
		}
		applyToolbarColors(toolbarBackColor);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Derives the bar colors. -1 takes the toolbar theme's text color, and any other value is used
	 * as it is. inactiveColor is a dimmed version when the theme exists, otherwise equal to
	 * controlColor. Shuffle and repeat start dimmed until updateShuffleIcon and updateRepeatIcon
	 * light the active ones.
	 */
	private void applyToolbarColors(int toolbarBackColor)
	{
		if(toolbarBackColor == -1)
		{
			int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(i != 0)
				controlColor = ThemeUtils.textColor(ThemeUtils.themedContext(this, i));
		} else
		{
			controlColor = toolbarBackColor;
		}
		inactiveColor = controlColor;
		int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(i != 0)
			inactiveColor = ThemeUtils.dimmedColor(ThemeUtils.themedContext(this, i), controlColor);
		ImageView imageview = findViewById(R.id.play);
		if(imageview != null)
			imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview2 = findViewById(R.id.pause);
		if(imageview2 != null)
			imageview2.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView textview = findViewById(R.id.track_title);
		if(textview != null)
			textview.setTextColor(controlColor);
		TextView textview2 = findViewById(R.id.time_current);
		if(textview2 != null)
			textview2.setTextColor(controlColor);
		ImageView imageview3 = findViewById(R.id.prev);
		if(imageview3 != null)
			imageview3.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview4 = findViewById(R.id.next);
		if(imageview4 != null)
			imageview4.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview5 = findViewById(R.id.indicator_shuffle);
		if(imageview5 != null)
			imageview5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview6 = findViewById(R.id.indicator_repeat);
		if(imageview6 != null)
			imageview6.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView textview3 = findViewById(R.id.time_total);
		if(textview3 != null)
			textview3.setTextColor(controlColor);
	}

	/**
	 * Mirrors AudioService broadcasts in the bar, but only while the service plays this activity's
	 * playlist; broadcasts about another playlist are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if(isPlayingCurrentPlaylist())
			{
				if("com.fennorex.aqasatcharqiya.broadcast.STATE_CHANGED".equals(intentAction))
				{
					String state = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.STATE");
					intent.getIntExtra("com.fennorex.aqasatcharqiya.extra.PLAYER_TYPE", 0);
					switch(AudioService.PlaybackState.valueOf(state))
					{
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the position.
						case Preparing:
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayButtons(true);
							if(blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						// Stopped resets the bar and clears the title unless it already shows the
						// no_track text.
						case Stopped:
							if(seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if(blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						case Playing:
							// updateSeekBar restarts the once-a-second position poll.
							updateSeekBar();
							updatePlayButtons(true);
							if(blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayButtons(false);
							if(blinkTimer != null)
								blinkTimer.start();
							break;

						default:
							break;
					}
					// Every state change redraws the list, so per-row playback indicators follow.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
				if("com.fennorex.aqasatcharqiya.broadcast.POSITION_CHANGED".equals(intentAction))
				{
					if(seekBar != null)
					{
						int newPosition = intent.getIntExtra("com.fennorex.aqasatcharqiya.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormat.format(newPosition));
					}
				} else
				if("com.fennorex.aqasatcharqiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
				{
					String nowPlayingText = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped and the title is
					// not already no_track, the incoming text is replaced by an empty string.
					if(nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
					setTrackTitle(nowPlayingText);
				} else
				if(!"com.fennorex.aqasatcharqiya.broadcast.TRACK_CHANGED".equals(intentAction) && "com.fennorex.aqasatcharqiya.broadcast.ERROR".equals(intentAction))
				{
					// Error messages replace the title; TRACK_CHANGED matches no branch.
					String errorMessage = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE");
					if(errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Callback for the asset and local info loaders: on success it fills dialog 2, and on failure
	 * it posts the failure runnable.
	 */
	private class TrackLoadedListener extends BaseTrackInfoLoadCallback
	{

		public final void onLoadFailed()
		{
			// Failure clears the loader state and posts a toast for trackItem, which the base
			// callback holds.
			trackInfoTask = null;
			trackInfoItem = null;
			if(handler != null)
				handler.post(new TrackLoadedTask(Audio177416.this, trackItem));
		}

		public final void onTrackInfoLoaded(AudioItem audioitem, String title, String album, String artist, String year, String description)
		{
			// Success closes the progress dialog, copies the tags into the dialog 2 fields with
			// the stream section blanked, and opens the dialog scrolled to the top.
			removeDialog(3);
			trackInfoTask = null;
			trackInfoItem = null;
			trackInfoTitle = title;
			trackInfoAlbum = album;
			trackInfoArtist = artist;
			trackInfoYear = year;
			trackInfoShoutcast = "";
			trackInfoDescription = description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
			if(description != null && description.length() > 0)
				hasNewHtml(audioitem.uri);
		}

		public TrackLoadedListener(Audio177416 activity, AudioItem audioitem)
		{
			super(activity, audioitem);
		}
	}

	/**
	 * Posted when a load fails; it closes the progress dialog and shows a long toast.
	 */
	private class TrackLoadedTask
			implements Runnable
	{

		public void run()
		{
			if(activity != null)
			{
				activity.removeDialog(3);
				Toast.makeText(activity, R.string.failed_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}

		private Audio177416 activity;
		private AudioItem item;

		public TrackLoadedTask(Audio177416 activity, AudioItem audioitem)
		{
			this.activity = activity;
			item = audioitem;
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and current playback on a worker
	 * thread. It returns whether any record changed, so onPostExecute redraws the list only then.
	 */
	final class CacheStatusTask extends AsyncTask
	{

		Audio177416 activity;

		protected final Object doInBackground(Object[] aobj)
		{
			boolean bitemstatuschanged;
			// Needs both a playlist and a bound cache service; otherwise nothing changes.
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				boolean completeentiretrack = CachePreferences.verifyCompleteFiles();
				boolean startqueueddownloads = CachePreferences.resumeQueuedDownloads();
				if(activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioitem;
					if(isCurrentPlaylist)
						audioitem = activity.audioService.getCurrentItem();
					else
						audioitem = AudioItem.empty();
					int i = activity.playlist.size();
					bitemstatuschanged = false;
					// Each iteration checks isCancelled, so cancellation from onStop ends the loop
					// early.
					for(int j = 0; j < i && !isCancelled(); j++)
					{
						AudioItem audioitem1 = activity.playlist.getItem(j);
						if(audioitem1 != null)
						{
							String s = audioitem1.uri;
							boolean isCurrentItem = audioitem1.isSameTrack(audioitem);
							if(activity.audioCacheService.contains(s))
							{
								CacheItem cacheitem = activity.audioCacheService.getItem(s);
								// A complete record keeps that mark only when verifyCompleteFiles
								// is true and isCacheFilePresent finds its file; otherwise it is
								// marked incomplete.
								if(cacheitem.complete && !(completeentiretrack && activity.isCacheFilePresent(s)))
								{
									activity.audioCacheService.setItemComplete(s, false);
									bitemstatuschanged = true;
								}
								CacheItem.State status = cacheitem.status;
								// With resumeQueuedDownloads, QUEUED entries are downloaded again
								// unless they are live or not downloadable. PLAYING or STREAMING
								// records for anything other than the service's current item
								// become STOPPED.
								if(startqueueddownloads && status == CacheItem.State.QUEUED)
								{
									if(audioitem1.isDownloadable() && !audioitem1.source.isLiveStream())
										activity.audioCacheService.download(audioitem1.uri, false, false);
								} else
								if((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setStatus(s, CacheItem.State.STOPPED);
									bitemstatuschanged = true;
								}
							}
							// The service's current item then gets STREAMING, PLAYING or PAUSED
							// from the live player state. Example: the service is streaming row 1
							// while the cache still lists row 0 as STREAMING. Row 0 becomes
							// STOPPED, row 1 becomes STREAMING, and the result is true.
							if(isCurrentPlaylist && isCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(s, CacheItem.State.STREAMING);
										bitemstatuschanged = true;
									} else
									{
										activity.audioCacheService.setStatus(s, CacheItem.State.PLAYING);
										bitemstatuschanged = true;
									}
								} else
								if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(s, CacheItem.State.PAUSED);
									bitemstatuschanged = true;
								}
							}
						}
					}
				} else
				{
					// Without an audio service, only the completeness check runs.
					int l = activity.playlist.size();
					bitemstatuschanged = false;
					for(int k = 0; k < l && !isCancelled(); k++)
					{
						AudioItem audioitem2 = activity.playlist.getItem(k);
						if(audioitem2 != null)
						{
							String s1 = audioitem2.uri;
							if(activity.audioCacheService.contains(s1) && activity.audioCacheService.getItem(s1).complete && !(completeentiretrack && activity.isCacheFilePresent(s1)))
							{
								activity.audioCacheService.setItemComplete(s1, false);
								bitemstatuschanged = true;
							}
						}
					}
				}
			} else
			{
				bitemstatuschanged = false;
			}
			return bitemstatuschanged;
		}

		protected final void onCancelled()
		{
		}

		protected final void onPostExecute(Object obj)
		{
			// Redraws only for a run that was not cancelled and changed something.
			if(!isCancelled() && (Boolean) obj && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
