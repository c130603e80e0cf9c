/*
 * Shows one fixed playlist of audio tracks, lets the user play them through a bound player
 * service, and keeps the row states in step with a bound cache service. onCreate builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it, and
 * that service's broadcasts later swap in the result. onStart binds both services and registers
 * four local receivers, and onStop saves the playlist and undoes each step. When the player
 * connects, the activity hands its playlist over and may start a track automatically. Player
 * broadcasts and a one-second updater drive the seek bar, time labels, title and play/pause
 * buttons. A per-track context menu covers track info, sharing, setting a sound (after
 * write-settings and then storage permission) and downloads, and CacheSyncTask reconciles cache
 * records in the background.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity acts as its own button click listener, track tap listener and track menu listener,
 * so refreshTrackList passes it to PlaylistAdapter for those roles as well as for the context.
 */
public class Audio55147 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Intent extra holding the index of a track to start on launch; onCreate reads it with a
	 * default of -1, which means no track was requested.
	 */
	static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	
	// Context menu groups
	private static final int SET_AS_RINGTONE = 1;
	/**
	 * The first three groups are also passed as permission request codes and matched again in
	 * onRequestPermissionsResult, so they share that number space with the code 50 used for the
	 * system settings screen.
	 */
	private static final int SET_AS_NOTIFICATION_SOUND = 2;
	private static final int SET_AS_ALARM = 3;
	private static final int SHARE_TRACK = 4;
	private static final int TRACK_INFO = 6;
	/**
	 * The download, play, pause, stop, reset and delete groups are offered by onCreateTrackMenu
	 * according to the track's cache state, and each has its own case in onContextItemSelected.
	 */
	private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int DOWNLOAD_TRACK = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_TRACK = 14;
	private static final int REPLAY_TRACK = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int RESET_TRACK_POSITION = 18;
	private static final int DELETE_DOWNLOAD = 19;

	// Decides whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	
	// The audio player
	private AudioService audioService;
	/**
	 * Set only inside the player connection callbacks, so it stays false between a bindService
	 * call and the moment the connection actually arrives.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called. This stops onStart from binding a second time while a
	 * connection is still pending, and it lets onStop unbind a request that has not connected yet.
	 */
	private boolean serviceStartRequested;
	
	// Receiver for broadcasts from the audio player
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is null exactly while it is unregistered. onStart registers a receiver
	 * only when its field is null, and onStop unregisters it and sets the field back to null, so
	 * the two calls stay paired.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	
	// SetRingtoneReceiver
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These four flags gate the sound and share entries both when the context menu is built and
	 * again when an entry is handled, so a menu item from a group that is not allowed does
	 * nothing.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	/**
	 * Read only by onCreateOptionsMenu, where it decides whether the share action stays in the
	 * menu or is removed.
	 */
	private boolean shareMenuVisible;
	/**
	 * Carries a sound request across the permission dialog, the system settings screen and the
	 * permission callback. The value -1 means nothing is pending, and every ending path resets
	 * both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	// Receiver for broadcasts from our service
	private PlaylistManagerReceiver playlistReceiver;
	
	// Playlist service
	private boolean playlistExpandable;
	
	// Local broadcast manager
	private LocalBroadcastManager localBroadcast;
	
	/**
	 * Assigned in onCreate and assumed present from then on; several handlers call getAdapter on
	 * it without a null check, and only refreshTrackList tests it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Auto-play options
	private boolean autoPlayOnStart;
	/**
	 * Used once. The player connection callback or refreshTrackList consumes the index and sets it
	 * back to -1, whichever of the two reaches it first.
	 */
	private int autoPlayTrack = -1;

	// True while the activity instance is retained for a configuration change
	private boolean retainingInstance;

	// Menu items
	private MenuItem refreshItem;
	
	// Progress
	private boolean refreshAnimating;
	
	// Task that gets information about a track
	TrackInfoTask trackInfoLoader;

	// Address of the most recent 7.html that we couldn't parse
	volatile String lastBadUrl;
	
	// Currently selected track (for getting track info)
	AudioItem pendingTrack;

	// Saved data from track info display
	String trackInfoTitle;
	/**
	 * The track info strings are filled by showTrackInfo, copied into the saved-state bundle and
	 * read back in onCreate, so onPrepareDialog can refill dialog 2 after the activity is
	 * recreated.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * onSaveInstanceState captures this value from the dialog's scroll view, onPrepareDialog posts
	 * a scrollTo back to it, and each new lookup result resets it to zero.
	 */
	int trackInfoScrollY;

	// Track info view
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog is confirmed or cancelled. onPrepareDialog fills
	 * the views only while it is set, and onCreate also uses it to pick a maxAge of 0 for the
	 * playlist load.
	 */
	boolean showingTrackInfo;
	
	// This tells us which action bar menu items to show
	private boolean needRefreshAction;
	
	// The playlist
	private Playlist playlist;
	
	// Task that synchronizes the AudioCacheService and Playlist objects
	private CacheSyncTask cacheTask;
	
	// Cache session, dropped when the cache service disconnects
	private BackgroundTask cacheSession;
	
	// The cache service
	private AudioCacheService cacheService;
	/**
	 * Like serviceBound, this becomes true only once the cache connection arrives. onStop unbinds
	 * only when it is true.
	 */
	private boolean cacheBound;
	
	// Seekbar
	private SeekBar seekBar;
	/**
	 * The label fields are looked up lazily by their setters. onStop clears trackTitleView and
	 * seekBar, so the next setter call or UI refresh finds them again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Play button and pause button
	private ImageButton playButton;
	/**
	 * updatePlayPauseButtons shows exactly one of the two buttons: pause while this playlist is
	 * playing, and play otherwise.
	 */
	private ImageButton pauseButton;
	
	// Toolbar background color
	private int toolbarColor;
	/**
	 * Starts at -1 and is filled in once by onCreate from AppInfo. The share paths use it to name
	 * the app when there is no track text.
	 */
	int appNameResId = -1;
	
	// Streaming mode
	private PlayerType streamMode = PlayerType.STREAM;
	
	// Replacement toast
	private Toast toast;
	
	// Text colors
	private int textColor = 0xDFFFFFFF;
	/**
	 * indicatorColor tints the shuffle and repeat icons in their off state, and textColor marks
	 * the active state and the other controls. Both start as white with an alpha of 0xDF until
	 * applyThemeColor replaces them.
	 */
	private int indicatorColor = 0xDFFFFFFF;

	// Use a handler with a blinker runnable to blink the track label
	private boolean trackLabelVisible;
	/**
	 * Created together with the activity on the main thread, so runnables posted from lookup
	 * callbacks, such as the one in showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	// Display rotation
	private int displayRotation = -1;

	// Last item title
	private String statusText;

	// Callback that notifies us when the player service is ready
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Starts the indicated track once the service is ready
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder, otherwise the cast throws. The reference it
			// yields can be null, which is why each use below first tests audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			// Refresh the player state
			refreshPlaybackUi();

			// Blink the track label if paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// A paused player gets a blinking time label as soon as the activity reconnects,
				// just as a Paused broadcast would produce.
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// Load or create the playlist
			if (playlist != null && audioService != null) {
				
				// Try to load the playlist into the service
				Playlist current = audioService.getPlaylist();
				// A service playlist that is null or empty is treated as no playlist at all. Our
				// own playlist is installed only in that case; a different, non-empty service
				// playlist is left playing untouched.
				if (current != null && current.size() != 0) {
				
					// Is it from the same activity or not?
					if (playlist.isSamePlaylist(current)) {
						
						// Same type, copy state from other playlist to ours
						playlist = current;
						
						// Reset the player
						audioService.errorCount = 0;
						// Each handover in this class resets the error count and turns auto-resume
						// off before anything else is asked of the service.
						audioService.setAutoResume(false);
						// The activity now refers to the service's playlist instance, so the
						// adapter is pointed at it too. Otherwise the rows would keep showing the
						// playlist object that was just replaced.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					
					// No playlist; set ours
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				
				// Play if a track is indicated. As in refreshTrackList, only when the service is
				// stopped, or paused on another playlist, so this playlist is never restarted.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: the launch intent requested track 2 and the service is paused on this
				// same playlist, so serviceIdle is false and nothing restarts. If it were paused
				// on another playlist, track 2 would start.
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrackAt(autoPlayTrack);
					}
					// Both auto-play flags are cleared even when the service was busy, so
					// auto-play is tried at most once for each activity creation.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					
					// Play the first track if autoplay is specified
					if (serviceIdle) {
						// Plain auto-play always starts at the first row, index 0, whatever track
						// was selected before.
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			// The indicators are redrawn from the stored modes on every connection, including when
			// there is no playlist or no service reference.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	// Callback for the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unlike the player connection, this result is used at once without a null check.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service is switched to the shared file name first, and this activity's own
			// file is merged in after that. A reconciliation then starts so the rows reflect the
			// resulting records.
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio55147_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The session belongs to the connection, so it is dropped together with the bound
			// flag.
			cacheSession = null;
		}
	};

	// Blinks the current time label
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the label between visible and invisible; Blinker decides how often
			// the run happens. Nothing changes until the label has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(trackLabelVisible ? View.VISIBLE : View.INVISIBLE);
				trackLabelVisible = !trackLabelVisible;
			}
		}
	});

	// Calls itself every second to update the seek position
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			// Sync with service state
			if (audioService != null) {
				// The updater needs both the service and the seek bar. onStop clears seekBar, so
				// an update that is still queued finds null and does nothing.
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report. The bar receives -1,
					// which SeekBar clamps to zero, and the label reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater queues itself again only while the service is playing, so
					// pausing or stopping ends the one-second loop until refreshPlaybackUi starts
					// it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Returns true if the stream info page has not yet failed to parse
	private boolean isNotLastBadUrl(String url) {
		// Example: with lastBadUrl null, the URL "x" gives true. A null url gives false, as does
		// the URL that last failed to parse.
		return (url != null && !url.equals(lastBadUrl));
	}

	// Shows a message on the screen
	private void showToast(String text) {
		// Null or empty text is ignored. A single Toast is created once and then reused, so quick
		// messages replace one another instead of queueing.
		if (text != null && text.length() > 0) {

			// Replace toast
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Returns the application's shared preferences
	private SharedPreferences getAppPreferences() {
		// This named preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys. It is separate
		// from the per-activity preferences that hold the list position.
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps016.AudioActivity", Context.MODE_PRIVATE);
	}
	
	// Returns the repeat mode
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode modeResult = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			
			// Read the repeat mode from the shared preferences
			modeResult = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The fallback is tried in order: the activity's playlist, then the service, then OFF.
		if (modeResult == null) {
			if (playlist != null) {
				modeResult = playlist.repeatMode;
			} else if (audioService != null) {
				modeResult = audioService.getRepeatMode();
			} else {
				modeResult = Playlist.RepeatMode.OFF;
			}
		}
		return modeResult;
	}
	
	// Sets new repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The new mode goes to the service, the playlist, the icon and the preferences, in that
		// order, so the next getRepeatMode call returns it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously and returns whether it worked; that result is not
				// checked.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	// Gets the shuffle mode
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode modeResult = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			
			// Read the shuffle mode from the shared preferences
			modeResult = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (modeResult == null) {
			if (playlist != null) {
				modeResult = playlist.shuffleMode;
			} else if (audioService != null) {
				modeResult = audioService.getShuffleMode();
			} else {
				modeResult = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return modeResult;
	}

	// Sets new shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The playlist is reshuffled only when shuffle is switched on. Switching to SEQUENTIAL
			// just records the mode and leaves the current order as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's playlist is shuffled on its own only when hasSameOrder says it
					// differs from ours. When it is the very same object just shuffled above, it
					// keeps that order instead of being shuffled a second time.
					if (!p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	// Updates the shuffle icon
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			// An unknown mode falls into SEQUENTIAL. Only that case resets the icon; SHUFFLE keeps
			// its current drawable and just gets the active color.
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = textColor;
				break;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// Updates the repeat icon
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			// For every mode, the final tint is the SRC_IN filter set after the switch. ONE_TRACK
			// swaps in the repeat-one icon, and ALL_TRACKS uses the plain repeat icon in the
			// active color.
			switch (repeatMode) {
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = textColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = textColor;
				break;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Handles changes to our local broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {

		// Audio playback broadcasts change the state of the control panel
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only react when this playlist is playing
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.STATE");
				// The extra must be the name of a PlaybackState constant. A null or unknown value
				// makes valueOf throw inside onReceive.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing already shows the pause button and resets the position to zero, so the
				// controls look active before any audio plays.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTrackLabel();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The bar is looked up again here because onStop clears the field and a
					// broadcast can arrive before the next refresh.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTrackLabel();
					// Example: after a stop with the title "Song", the title is cleared to empty.
					// When the title already shows the no-track text, it is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetTrackLabel();
					break;
				case Paused:
					// Paused is the only state that starts the blinker. Preparing, Stopped and
					// Playing each call resetTrackLabel, which stops it and shows the label again.
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows so the per-row playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					
					// Refresh ui
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED".equals(action)) {

				// Update seek position
				if (seekBar != null) {
					// A missing position extra counts as 0 and moves the bar and the label to the
					// start.
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps016.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				// Change the now playing text
				String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no-track string. A real text that arrives
				// while the service is stopped is blanked unless the title currently shows the
				// no-track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitleText(text);
			} else if (!"com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED".equals(action)
					&& "com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}
	
	// Receives status from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// Its records are reconciled and the rows redrawn, and an error is shown
		@Override
		public void onReceive(Context context, Intent intent) {
			// showToast ignores a null or empty message, so an error broadcast without one still
			// just triggers the reconciliation below.
			if ("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				showToast(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE"));
			}
			// Every cache broadcast in the filter, error or not, leads to a full reconciliation
			// and possibly a redraw.
			syncCache();
		}
	}

	// Starts a new reconciliation of the cache records, in place of one that may still be running
	private void syncCache() {
		// At most one reconciliation runs at a time. The old task stops at its next isCancelled
		// check, and its onPostExecute skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The owner must be set before execute, because doInBackground reads the playlist and both
		// services through it.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Handles status changes to our background playlist processing (from PlaylistManager service)
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Playlist loaded
			if ("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Is the service still playing the current tracks?
				boolean isServicePlaylist = true;
				// Example: with no service this is false. A service with a null playlist leaves it
				// true, and a service holding a different playlist makes it false.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isServicePlaylist = false;
				}

				// Save these values
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
				
				// Get the loaded playlist
				Playlist loaded = Audio55147_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					
					// Restore these values again
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;

					// Copy state
					copyServiceState(playlist);
					
					// Refresh UI for playlist changes
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save automatically
					savePlaylistToFile();
				
					// Give the playlist to the service if it was playing it
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					// Refresh UI as needed
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			
			// Playlist not loaded
			else if ("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved playlist exists, the code falls back to rebuilding the
				// playlist through the expand action, which also shows the refresh spinner.
				expandPlaylist();
			}
			
			// Playlist expanded
			else if ("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Is the service still playing the current tracks?
				boolean isServicePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isServicePlaylist = false;
				}

				// Save these values
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
				
				// Get the expanded playlist
				Playlist expanded = Audio55147_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					
					// Restore these values again
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;

					// Copy state
					copyServiceState(playlist);
					
					// Refresh UI for playlist changes
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Give the playlist to the service if it was playing it
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops whether or not an expanded playlist was returned.
				stopRefreshAnimation();
			}
			
			// Error
			else if (!"com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Get current status information
				String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; otherwise valueOf
					// throws.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Receives results from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Copies the playing state of the service into the given playlist and hands it to the service
	private void copyServiceState(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service holds no playlist,
		// the new one is handed over without copying any state.
		if (audioService != null && newPlaylist != null) {
			Playlist serverPlaylist = audioService.getPlaylist();
			if (serverPlaylist != null) {
				Playlist.ensureLoaded();
				// When the service already holds exactly our current playlist object, the index
				// search is skipped and only the player state is copied.
				if (!serverPlaylist.isIdentical(playlist)) {
					// If the service plays a different playlist, it keeps that playlist and
					// nothing is handed over.
					if (!serverPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// Find the playing track by index, then by item, then by address
					int currentTrack = serverPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(serverPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem serverTrack = audioService.getCurrentItem();
						if (serverTrack != null) {
							currentTrack = newPlaylist.indexOf(serverTrack);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serverTrack.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					
					// Select the track if the index is valid
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The player state is copied so that savePlaylistPosition later stores the real
				// state under "playerState".
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	// Returns true if the cached file exists on storage
	private boolean cachedFileExists(String fileName) {
		// A file only counts as present while the cache service is bound, the name is not empty
		// and the path exists on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	// Gets the display name of a ringtone type
	private String getTypeLabel(int ringtoneType) {
		String resultText = "";
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resultText = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resultText = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			resultText = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return resultText;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55147_activity_title);
	}

	// Type of this activity for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// The literal "material" is passed through to the checker as it stands.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	// Starts playback of the track at the given index
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The selection moves even when no service is bound, so a later tap on play starts
			// from this row.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter rather than the playlist. Playback starts only when
			// the adapter yields an item and a service reference exists.
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			// The intent targets the service's own class and play action, and carries the index in
			// the TRACK_INDEX extra.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi look the view up again and
			// rewrite the title from the service's now-playing text.
			trackTitleView = null;
			
			// Bind the activity to the service
			if (!serviceBound) {
				// With a service reference but no live binding, the same intent also binds, and
				// the return leaves the UI refresh to the connection callback.
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	// Plays the tapped track
	@Override
	public final void onTrackSelected(int position) {
		
		// Check for invalid input
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		Analytics.trackEvent("Audio", "Play", "Audio55147");
	}
	
	// Sets the track as a sound once storage permission is granted
	private void setAudioWithStoragePermission(int requestCode, int trackIndex) {

		// Save the request details
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Get permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show permission rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener () {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							// User pressed OK, get permission
							ActivityCompat.requestPermissions(Audio55147.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}}, new DialogInterface.OnCancelListener () {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}});
				return;
			}
			// The group value doubles as the request code, so the answer arrives in
			// onRequestPermissionsResult under the matching case.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission was granted, we can set the audio
		switch (requestCode) {
		case SET_AS_RINGTONE:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case SET_AS_NOTIFICATION_SOUND:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SET_AS_ALARM:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Callback that gets the permission result
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track comes from pendingTrackIndex, not from the result. An empty result, which
		// happens when the request is interrupted, or a denial does nothing. The pending fields
		// are reset on every path, including codes passed to super.
		switch (requestCode) {
		case SET_AS_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_AS_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_AS_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Sets the audio so it can be used as alarm, ringtone, notification, etc.
	private void setAsSound(int trackIndex, int ringtoneType) {
		// External storage must be mounted; otherwise only a toast naming the sound type appears.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// Create a new request
			if (playlist != null) {
				AudioItem item = null;
				// An invalid index leaves the item null and leads to the could-not-get-item toast.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					
					// Cannot set live stream as ringtone
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						
						// Cannot set ringtone if we can't call
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The work is done in SetRingtoneService, which receives the item, the
							// playlist folder and the type. Its result actions are the ones
							// SetRingtoneReceiver is registered for.
							Intent srq = new Intent(this, SetRingtoneService.class);
							srq.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_ITEM", item);
							srq.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							srq.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(srq);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// Handle the play, seek, and volume controls
	private void refreshPlaybackUi() {
		// The bar is looked up on every refresh because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or while the service plays another playlist, the controls are
			// reset: bar disabled, times at 0:00 and the no-track title.
			if (audioService == null || !isPlayingThisPlaylist()) {

				// No audio service or playing elsewhere
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetTrackLabel();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {

				// Player exists and is playing this playlist
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					
					// Get the duration
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when no view is cached, no status is known or it
					// shows the no-track text, so an error message shown earlier stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Get current position
					String text;
					int position = audioService.getCurrentPosition();
					// Example: at 65000 ms the bar moves to 65000 and the label shows the
					// TimeFormatter text; -1 shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);

					// The one-second updater is started only while playing; it then keeps itself
					// going.
					if (audioService.isPlaying()) {

						// Update the progress using the seekbar's handler
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Handle drag and drop
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// User has dragged the thumb
						if (fromUser && audioService != null) {
							// A drag seeks the service only while it holds this playlist, but the
							// label follows the thumb either way.
							if (isPlayingThisPlaylist()) {
								
								// Send new position to service
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	// Returns true if the service is playing this activity's playlist
	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Checks if the permission to write settings is granted
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	// Checks if the device has voice capabilities
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having voice capability; only PHONE_TYPE_NONE rules
		// it out.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Shows the refresh item as busy, or remembers to do so once the menu exists
	private void updateRefreshMenuItem() {
		// If the menu does not exist yet, the flag is set instead, and onCreateOptionsMenu applies
		// it later. The flag also survives recreation in the saved state under
		// "StartProgressWhenActionReady".
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	// Stops showing the "loading" icon
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	// Handles destruction of the activity
	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its callback does not arrive after the activity is gone.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	// Handles startup of the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be set here, because onStart uses it to register the receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// Set up the content view
		setToolbarTitle(R.string.Audio55147_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the inflated layout's own id instead of replacing it. If inflation gives
			// nothing, the stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up once here; updatePlayPauseButtons looks them up again only if
		// a field is still null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout manager set here is the one savePlaylistPosition and refreshTrackList later
		// use to read and restore the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getDefaultId(this);
		}
		boolean trackInfoPending;
		
		// These keys mirror onSaveInstanceState. A pending info lookup counts as showing info for
		// the maxAge choice below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Title
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Play track at specified index if specified
		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// The auto-play index is read from the launch intent even on recreation; -1 when the
			// extra is missing.
			autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play?
		autoPlayOnStart = (savedInstanceState == null && !fromNotification) ? true : false;
		 
		// Playlist tracks
		if (!Audio55147_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55147_track_types, R.array.Audio55147_track_files);
			if (playlistExpandable) {

				// Display the reload button
				needRefreshAction = true;
				
				// Start loading or expanding the playlist
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built straight from the four resource arrays with
				// the stored modes, and owned by this class name.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.path = "Audio55147/playlist_418863_57219_55147";
				Playlist.PlaylistBuilder tracks = pb.addTracks(this, R.array.Audio55147_track_files, R.array.Audio55147_track_titles, R.array.Audio55147_track_descriptions, R.array.Audio55147_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				// Besides filling the list, refreshTrackList may also start auto-play if the
				// player is already bound.
				refreshTrackList();
			}
		} else {

			// Use the service to expand the play list
			if (savedInstanceState == null) {
				// Only on a fresh start do both flags come from the resources; otherwise the
				// restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio55147_track_types, R.array.Audio55147_track_files);
			}
			if (Audio55147_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}
		
		// Ensure that pressing hardware volume controls causes media volume to be adjusted
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad
		AdHelper.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Get the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
				
		// Set colors
		applyThemeColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Track info
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog is showing. Otherwise the value stored
		// earlier, if any, is kept.
		if (showingTrackInfo && trackInfoView != null) {

			// Scroll position
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh animation state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		
		// Save menu item state
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save playlist state
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} 

	// Sets the text of the total time label
	private void setTotalTimeText(String text) {
		// The view is looked up on first use. If the layout has no such view, the text is dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	// Applies the toolbar colors to the player controls (-1 takes them from the toolbar theme)
	private void applyThemeColor(int toolbarSwatch) {
		// -1 asks for the theme color. An opaque white foreground is also -1 as an int, so it
		// takes the theme path too. When the theme attribute is missing, textColor keeps its
		// previous value.
		if (toolbarSwatch == -1) {
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = toolbarSwatch;
			}
		} else {
			textColor = toolbarSwatch;
		}
		indicatorColor = textColor;
		// The inactive color is derived from textColor using the toolbar theme; without that theme
		// it equals textColor.
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {

			// Get and apply the resource
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		
		// Status icons
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
	}
	
	// Handles creation of the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		  
		// Create menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Refresh button
		if (needRefreshAction) {
			// The refresh item is kept only for expandable playlists. A spinner requested before
			// the menu existed is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshMenuItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Pass to parent
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Checks the current shuffle and repeat modes in the menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// The checked entries come from the stored modes on each display, so they follow
				// changes made with the indicator buttons.
				MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// OFF, or any mode the switch does not list, checks the "off" entry.
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checked = subMenu.findItem(checkedId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Handles selection of an option within the menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This entry only shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:

			// Save the list position and refresh the playlist
			savePlaylistPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio55147");
			Analytics.trackEvent("Audio", "Refresh", null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Repeat entries are handled only when a playlist exists; otherwise they go to the parent.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			// The shuffle entries change the mode, and are then still passed to the parent because
			// handled is false.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.share: {

			// Get 'listening to' text
			String includeInStatus = "";

			// Use the service's now playing text
			if (audioService != null && audioService.hasTrack()) {
				String stationName = audioService.getNowPlayingText();
				if (stationName != null && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track))) {
					includeInStatus = getString(R.string.listening_to, stationName);
				}

				// Add the address of a remote track
				AudioItem ai = audioService.getCurrentItem();
				// A shareable uri is appended after a space; on its own it becomes the whole text.
				if (ai != null && ai.hasShareableUri()) {
					if (includeInStatus.length() > 0) {
						includeInStatus = includeInStatus + " ";
					}
					includeInStatus = includeInStatus + ai.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				
				// Show the current track
				includeInStatus = formatNowPlaying(playlist.getCurrentItem());
			}
			
			// With nothing to say about a track, the shared text names the app instead.
			if (includeInStatus.length() == 0) {
				includeInStatus = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}

			// Launch a send message intent
			Intent si = new Intent(Intent.ACTION_SEND);
			si.setType("text/plain");
			si.putExtra(Intent.EXTRA_TEXT, includeInStatus);
			startActivity(si);
			break;
		}

		default:
			handled = false;
			break;
		}
		
		// Pass unhandled items to the parent
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved each time the activity leaves the
		// foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as being retained for a configuration change; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	// Reloads or re-expands the playlist when coming back
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here. EXPANDED triggers a new expansion, SAVED a
		// load limited to one day, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			
			// Verify the playlist expansion
			PlaylistStatus playlistStatus = Audio55147_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	// Binds the player service and registers the receivers
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on every start so that a changed preference takes effect.
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.START", null, this,
					AudioService.class);
			// The bind intent carries the START action and a player type of 0.
			intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Registration happens only when the field is null, and onStop clears the field, so each
		// start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			// Not STATUS_CHANGE: the reconciliation changes statuses itself.
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
		// The controls are refreshed at once from whatever service reference still exists. The
		// connection callback refreshes them again later.
		refreshPlaybackUi();
	}

	// Saves the playlist, unbinds the player service and unregisters the receivers
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio55147_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		// The reconciliation is cancelled first, because it reads the cache service that is
		// unbound below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding happens after a connection or a pending request. The request flag is reset so
		// the next onStart binds again.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// Colors the player controls to match the toolbar
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the control bar's color as it is; the foreground goes to
		// applyThemeColor either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	// Loads the ad once the delayed ad load is triggered
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	// Handles leave
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// Refreshes the track list
	private void refreshTrackList() {
		
		// Populate the adapter
		if (recyclerView == null) {

			// Unable to fill the list, give up
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55147));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Set the visible list area to match the saved state
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			
			// Scroll to index if it exists
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play the requested track if specified
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same idle rule as the connection callback: start only if the service is stopped,
				// or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					// Without a requested track or auto-play, the method returns early and leaves
					// autoPlayOnStart unchanged.
					return;
				}
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}
	
	// Creates a playlist from the contained tracks
	private void expandPlaylist() {
		// A fresh, still unexpanded playlist with the stored modes is left in the manager's static
		// slot. The manager then fills it from the resource arrays passed as extras and saves it
		// afterwards.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55147_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.path = "Audio55147/playlist_418863_57219_55147";
		pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		Audio55147_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55147_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55147_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55147_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55147_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55147_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner shows now, or once the menu exists.
		updateRefreshMenuItem();
	}
	
	// Loads the saved playlist if it is not older than maxAge
	private void loadPlaylist(long maxAge) {
		// The manager reads the JSON file and accepts it only if it is within maxAge. It answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.action.LOAD", null, this, Audio55147_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55147_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Handles saving the playlist state before leaving the activity
	private void savePlaylistPosition() {

		// Save the current list index
		if (layoutManager != null) {
			// -1 means no row is fully visible, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			// Save the list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// With a playlist, its player state name and current index are stored next
						// to the row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	// Saves the playlist to its file through the playlist manager
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.action.SAVE", null, this, Audio55147_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55147_playlist.json");
		// The manager takes the playlist from its static slot, so the slot is set before the
		// service starts.
		Audio55147_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Shows a dialog that gets user input
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener onCancel) {
		// Both buttons share one callback, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(onCancel)
			.create().show();
	}
	
	// Shows or hides the play and pause buttons
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only while playing this activity's playlist; in every other
		// case the play button shows.
		boolean activePlaying = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Creates the track info and progress dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 shows the progress of a lookup; both go through
		// the activity's managed-dialog calls.
		switch (id) {
		default:
			return super.onCreateDialog(id);
		case 2:

			// Create the dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
		case 3:
			// Create a progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels the lookup and removes the dialog, so
			// the next request builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener () {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}});
			return progressDialog;
		}
	}
		
	// Displays track information and stream metadata if available
	void showTrackInfo(final AudioItem track, final TrackInfo smi) {
		// The pending fields are cleared right away. The dialog work is posted to the main thread,
		// because lookup callbacks may call this method from elsewhere.
		trackInfoLoader = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// Set data for the dialog
					String shoutcast = "";
					// TrackInfo.empty() is compared by identity. Only that exact object
					// counts as no metadata.
					if (smi != null && smi != TrackInfo.empty()) {
						String separator = System.getProperty("line.separator");
						
						// Title includes the server title if available
						trackInfoTitle = track.title;
						// Example: track "Radio" with song "Hit" gives "Radio", two line
						// separators, then "Hit".
						if (smi.getSongTitle().length() > 0) {
							trackInfoTitle = new StringBuilder()
								.append(track.title)
								.append(separator)
								.append(separator)
								.append(smi.getSongTitle())
								.toString();
						}
						StringBuilder sb = new StringBuilder();
						// A nonzero streamStatus reads as online; the listener counts and bitrate
						// follow, one per line.
						sb.append(getString(smi.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
							.append(separator)
							.append(getString(R.string.metadata_current_listeners, Integer.valueOf(smi.currentListeners), Integer.valueOf(smi.uniqueListeners)))
							.append(separator)
							.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(smi.peakListeners)))
							.append(separator)
							.append(getString(R.string.metadata_max_listeners, Integer.valueOf(smi.maxListeners)))
							.append(separator)
							.append(getString(R.string.metadata_bitrate, Integer.valueOf(smi.bitrate)));
						shoutcast = sb.toString();
					} else {
						trackInfoTitle = track.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blank from this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					
					// Default scroll position
					trackInfoScrollY = 0;
					
					// Inform onPrepareDialog
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the track's URL was the last one that
					// could not be parsed.
					Analytics.trackEvent("Audio", "Show Track Info", isNotLastBadUrl(track.uri) ? "Valid 7.html" : "Invalid 7.html");
				}});
		}
	}
	
	// Configures dialogs
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		default:
			break;
		case 2:

			// Fill in track info text
			if (showingTrackInfo && trackInfoView != null) {
				
				// Need to set text in case the dialog is reused
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty title is shown as the no-title string.
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				// Streaming information
				View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// Each section shows or hides its heading, rule and text together, depending on
				// whether the text is empty.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Album name
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Track year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Track description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						// Restore the scroll position
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3: {
			
			// Check the track type
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					
					// Perform an asynchronous request for the stream metadata
					if (isNotLastBadUrl(track.uri)) {
						pendingTrack = track;
						StreamInfoTask task = new StreamInfoTask(new Audio55147_StreamInfoCallback(this, track));
						trackInfoLoader = task;
						task.execute(track.uri);
					} else {

						// URL is cached as bad
						showTrackInfo(track, TrackInfo.empty());
					}
				} else {
	
					// Perform an asynchronous request for the track tags
					pendingTrack = track;
					MetadataCallback callback = new Audio55147_MetadataCallback(this, track);
					// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with
					// an empty folder, "a.mp3" is opened as it is.
					if (track.isAsset()) {
						
						// Get information from a local asset
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoLoader = task;
						try {
							String filename = track.uri;
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}

							// Load the ID3 tag
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							// If the asset cannot be opened, nothing stays pending and the item's
							// own fields are shown instead.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrack = null;

							// Show what the item itself says
							if (handler != null) {
								handler.post(new Audio55147_ItemInfoFallback(this, track));
							}
						}
					} else {

						// Get information from an absolute URL
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						// Anything that is not an asset goes to LocalTrackInfoTask with its uri.
						trackInfoLoader = task;
						task.execute(track.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio55147_TrackInfoErrorToast(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		}
	}

	// The lookup has answered, so nothing is pending any more
	void hideTrackInfoLoading() {
		// Clearing both fields lets a new lookup start and keeps onSaveInstanceState from storing
		// a finished one.
		trackInfoLoader = null;
		pendingTrack = null;
	}

	// A new result starts at the top of the dialog
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// An info dialog from an earlier lookup is dropped, so dialog 2 is built anew for this one
	void refreshTrackInfoDialog() {
		removeDialog(2);
	}

	// Stops the blinker and makes the time label visible again
	private void resetTrackLabel() {
		// Without the label found, the blinker keeps running.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Sets the text of the current time label
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	// Sets the text of the track title label
	private void setTrackTitleText(String text) {
		// statusText is updated even when the view is missing; it is saved across recreation and
		// consulted by the title rules above.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Shows menu items associated with a track
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and the action as its group, and
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);

				// Show description or other metadata on the track menu 
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				
				// Send to
				menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
			// A track on a server can be kept offline; the entries offered follow its cache state.
			if (track != null && cacheService != null && track.isDownloadable() && !track.type.isLiveStream()) {
				// The cache record is used without a null check. A cached track offers play, reset
				// and delete, plus pause and stop when it is the current track of this playlist. A
				// queued or downloading one offers cancel, and any other offers the two download
				// entries.
				CacheItem cached = cacheService.getItem(track.uri);
				if (cached.isCached) {
					menu.add(PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
						menu.add(PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
						menu.add(STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
					}
					menu.add(RESET_TRACK_POSITION, position, 0, R.string.audio_context_menu_reset_position);
					menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(DOWNLOAD_AND_PLAY_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	// Processes menu selections for the various tracks
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem track;
		int itemId = item.getItemId();
		// Items with id -1 go to the parent unhandled.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Dialog 3 starts the lookup, whose result later opens dialog 2.
		if (groupId == TRACK_INFO) {

			// Get the track info for the selected track
			if (playlist != null) {
				track = playlist.getItem(itemId);
				if (track != null) {
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}
		boolean playStarted = false;
		switch (groupId) {
		
		// Set the AudioItem as a ringtone, notification sound, or alarm sound
		case SET_AS_RINGTONE:
			// WRITE_SETTINGS comes first and storage permission second. A group that is not
			// allowed falls through to the final return and is consumed without action.
			if (ringtoneAllowed) {
				// WRITE_SETTINGS is checked first, then storage permission. The group is passed on
				// as the request code.
				if (canWriteSettings()) {
					setAudioWithStoragePermission(SET_AS_RINGTONE, itemId);
					return true;
				}
				requestWriteSettingsPermission(SET_AS_RINGTONE, itemId);
				return true;
			}
			break;
		case SET_AS_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setAudioWithStoragePermission(SET_AS_NOTIFICATION_SOUND, itemId);
					return true;
				}
				requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, itemId);
				return true;
			}
			break;
		case SET_AS_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setAudioWithStoragePermission(SET_AS_ALARM, itemId);
					return true;
				}
				requestWriteSettingsPermission(SET_AS_ALARM, itemId);
				return true;
			}
			break;
		case SHARE_TRACK:
			if (shareAllowed) {
				Intent shareIntent = null;
				
				// Get the name of the selected track
				if (playlist != null) {
					track = playlist.getItem(itemId);
					if (track != null) {
						String includeInStatus = formatNowPlaying(track);
						if (includeInStatus.length() == 0) {
							includeInStatus = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						}

						// Launch a send message intent
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, includeInStatus);
					} else {
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case DOWNLOAD_AND_PLAY_TRACK:
			if (playlist != null) {
				track = playlist.getItem(itemId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Separate request codes keep the play and load PendingIntents distinct.
					// PendingIntents with equal intents and the same code would otherwise be
					// reused.
					int code = RequestCodes.next();
					Playlist pl = playlist;
					String trackName = track.title;
					Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_MANAGER_PREFIX", Audio55147_PlaylistManager.getActionPrefix());
					if (trackName != null && !trackName.isEmpty()) {
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TITLE", trackName);
					}
					
					// Create an intent to load the playlist
					Intent loadIntent = Audio55147_PlaylistManager.createLoadIntent(this, "Audio55147_playlist.json");
					// The load intent travels inside the play intent, so the player service can
					// reload this playlist from its file when the download finishes.
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, code, playIntent, 0);
					
					// Download, then play using the pending intent
					if (autoPlayIntent != null) {
						// When the cache service is bound, it is called directly; otherwise the
						// same request goes out as a DOWNLOAD intent with the autoplay extras.
						if (cacheService != null) {
							cacheService.download(track.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						playStarted = true;
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		case DOWNLOAD_TRACK:
			if (playlist != null) {
				track = playlist.getItem(itemId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// A bound cache service queues the download; otherwise a DOWNLOAD intent
					// without autoplay is sent.
					if (cacheService != null) {
						cacheService.queueDownload(track.uri);
						return true;
					}
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", track.uri);
					i.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", false);
					startService(i);
					return true;
				}
			}
			break;
		case CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				track = playlist.getItem(itemId);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;
		case PLAY_TRACK:
		case REPLAY_TRACK:
			// Play and replay both restart the row through playTrackAt, which hands the whole
			// playlist to the service.
			playTrackAt(itemId);
			playStarted = true;
			break;
		case PAUSE_TRACK:
			
			// Only when the selected track of this playlist is playing
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case STOP_TRACK:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case RESET_TRACK_POSITION:
			if (audioService != null && playlist != null) {
				boolean startOver = false;
				
				// Does the media player's playlist match?
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					startOver = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemId), 0);
					startOver = true;
				}
				if (startOver) {
					
					// Refresh ui
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case DELETE_DOWNLOAD:
			if (playlist != null) {
				track = playlist.getItem(itemId);
				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteItem(track.uri);
						return true;
					}
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", track.uri);
					startService(i);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only the play paths set playStarted; every other case that reaches this point just
		// returns true.
		if (playStarted) {
			Analytics.trackEvent("Audio", "Play", "Audio55147");
		}
		return true;
	}
	
	// Formats track information for sharing
	private String formatNowPlaying(AudioItem track) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
		// followed by the uri if it is shareable. An empty title leaves only the uri. The result
		// is wrapped in the listening_to string.
		String nowPlayingInfo = "";
		if (track != null) {

			// Show 'Name (Artist, Album, Year) URL' if the name is available, otherwise just the URL
			String n = track.title;
			if (n != null && n.length() > 0) {
				String ar = track.artist;
				String al = track.album;
				String y = track.year;
				
				boolean haveArtist = (ar != null && ar.length() > 0);
				boolean haveAlbum = (al != null && al.length() > 0);
				boolean haveYear = (y != null && y.length() > 0);
				
				// Show name and artist/album/year if they exist
				if (haveArtist || haveAlbum || haveYear) {
					n += " (";
					if (haveArtist) {
						n += ar;
						if (haveAlbum) {
							n += ", " + al;
						}
						if (haveYear) {
							n += ", " + y;
						}
					} else {
						if (haveAlbum) {
							n += al;
							if (haveYear) {
								n += ", " + y;
							}
						} else {
							if (haveYear) {
								n += y;
							}
						}
					}
					n += ")";
				}
			
				// Append the address for remote tracks
				if (track.hasShareableUri()) {
					if (n.length() > 0) {
						n += " ";
					}
					n += track.uri;
				}
				nowPlayingInfo = n;
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingInfo = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingInfo);
	}

	// Asks the user to allow changing system settings
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
			
		// Save the request details
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener () {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					// User pressed OK, open the system settings screen
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// OK opens the system screen for this package's write-settings permission.
					intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps016"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}}, new DialogInterface.OnCancelListener () {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}});
	}

	// Callback from the WRITE_SETTINGS permission
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return the permission is checked again. If granted, the pending request continues to
		// the storage check; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {

				// Permission was granted, we can set the audio
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Click events for options and toolbar buttons
	@Override
	public void onClick(View v) {
		if (v != null) {
			int clickedId = v.getId();
			if (clickedId == R.id.play) {

				// Play
				if (audioService != null) {
					// Play hands the playlist to the service and sends its current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio55147");
				}
			} else if (clickedId == R.id.pause) {

				// Pause
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (clickedId == R.id.stop) {

				// Stop
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (clickedId == R.id.prev) {

				// Previous
				if (isPlayingThisPlaylist()) {
					// While the service holds this playlist, previous and next go to the service.
					// Otherwise only the local selection moves and the rows are redrawn.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (clickedId == R.id.next) {

				// Next
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// The step uses MANUAL advance mode, the same as a user skip.
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (clickedId == R.id.indicator_shuffle) {

				// Shuffle mode (click)
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new
				// state in a toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (clickedId == R.id.indicator_repeat) {

				// Repeat mode (click)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	// Specifies the class names of the parent activities
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	// Synchronizes the cache states of the playlist tracks with the files and the player
	final class CacheSyncTask extends AsyncTask {
		Audio55147 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Both preference values are read once per run and applied to every track.
				boolean storageAvailable = CachePrefs.isCachingEnabled();
				boolean networkAvailable = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, an empty item is compared instead,
					// so no track counts as current.
					AudioItem current = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled before each track, so syncCache or onStop can
					// stop it part-way.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.cacheService.hasFile(uri)) {
								CacheItem cached = activity.cacheService.getItem(uri);
								if (cached.isCached) {
									// A record marked as cached loses that mark when caching is
									// off or its file is gone from disk.
									if (!(storageAvailable && activity.cachedFileExists(cached.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is taken from the record as it was read, before the
								// updates above were made.
								CacheItem.CacheState state = cached.state;
								// Queued tracks are queued again when auto download is on, unless
								// they are live streams or not downloadable.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.queueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. In any other state the
							// record is left unchanged.
							if (isServicePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run; playback states are left as they
					// are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.hasFile(uri)) {
								CacheItem cached = activity.cacheService.getItem(uri);
								if (cached.isCached) {
									if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// Runs on the main thread and redraws only when a record changed and the task was not
			// cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
