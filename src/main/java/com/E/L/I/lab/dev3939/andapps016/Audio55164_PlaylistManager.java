package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist actions
 * in a service on a separate handler thread.
 */
 public class Audio55164_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. Load and expand replace it only on
	 * success, and expand and save read it.
	 */
	private static Playlist	currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread. It mirrors the status written to preferences.
	 */
	private volatile PlaylistStatus				status								= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for every later request
	 * handled by this instance.
	 */
	private volatile boolean					cancelled;

	private android.support.v4.content.LocalBroadcastManager	broadcaster;
	/**
	 * Kept in a field for loads and saves alike, so cancel and onDestroy can reach the running
	 * reader or writer.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Creates an instance.
	 */
	public Audio55164_PlaylistManager() {
		super("Audio55164_PlaylistManager");
	}

	/**
	 * Creates an intent for asynchronously loading a playlist.
	 * 
	 * @param context
	 *            A context for building the intent
	 * @param filename
	 *            The full path and filename under which the playlist is saved
	 * @return The Intent object to be passed to {@code Context.startService()}
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio55164_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off; an intent without this extra gets DEF_MAX_AGE_MILLISECS, one
		// day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist synchronously.
	 * 
	 * @param filename
	 *            The full path and filename under which the playlist is saved
	 * @param maxAgeMillisecs
	 *            The maximum age the playlist file may have to be considered fresh, or 0
	 *            for no max age;
	 *            if the file exceeds this age, it will not be loaded
	 * @return The Playlist object initialized from the file if successful, null otherwise
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist aplaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				// On cancel this method returns null without changing the status, leaving
				// whatever the caller set; a failure sets ERROR_LOADING.
				loader.load(this, filename);

				// stop if the load was cancelled or failed
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return null;

				// Check if file is not too old
				final long age = start - loader.timestamp;
				// A timestamp later than start gives a negative age, which also counts as stale.
				// With a max age of 86400000, a file written 90000000 ms before start is STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// newly loaded playlists are fresh
				aplaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// hand the loaded playlist to the AudioService
				AudioService.onPlaylistLoaded(aplaylist);
			} catch (final FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return aplaylist;
	}

	/**
	 * Getter method.
	 * 
	 * @param ctx
	 *            Context reference for getting the preferences
	 * @return The current status from the shared preferences
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs;
		// Status lives in preferences so other components can read it through these static helpers
		// without a service instance.
		prefs = ctx.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws if the stored text is not a current constant name, so renaming a
		// PlaylistStatus constant breaks reading values saved under the old name.
		if (prefs != null && prefs.contains(PLAYLIST_PREFS_KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Getter for the prefix of Intent action strings
	 * 
	 * @return The prefix used by the action names
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Setter method.
	 * 
	 * @param playlist
	 *            The new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist synchronously.
	 * <p>
	 * It does not throw exceptions, but broadcasts an error instead.
	 * 
	 * @param playlist
	 *            The list to save
	 * @param filename
	 *            The full path and filename under which the playlist is saved
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and the
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send broadcast
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on rejected input or after an IOException; the successful path returned above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs;
		prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast or return.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the last status set, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Getter method.
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Status inquiry.
	 * 
	 * @param ctx
	 *            Context reference for getting the preferences
	 * @return {@code true} if the expand status is {@code EXPANDING},
	 *         {@code false} otherwise
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status inquiry.
	 * 
	 * @param ctx
	 *            Context reference for getting the preferences
	 * @return {@code true} if the load status is {@code LOADING} or
	 *         {@code EXPANDING},
	 *         {@code false} otherwise
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status inquiry.
	 * 
	 * @param ctx
	 *            Context reference for getting the preferences
	 * @return {@code true} if the save status is {@code SAVING} or
	 *         {@code EXPANDING},
	 *         {@code false} otherwise
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets a reference to the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any load in progress if the status is not {@code SAVING},
	 * and any expansion in progress.
	 */
	@Override
	public void onDestroy() {
		// A write under SAVING is left running; any other read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles a request by starting a service through {@code Context.startService(Intent)}.
	 * <p>
	 * Multiple requests are queued in order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day; createLoadIntent sends 0 to turn the
				// check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a cancelled load gives an error
				// broadcast, not PLAYLIST_NOT_LOADED.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					// Not found, stale or couldn't be loaded
					final Intent intentX = new Intent();
					intentX.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentX.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries NOT_FOUND, STALE or ERROR_LOADING.
					intentX.putExtra(EXTRA_STATUS, status.name());
					intentX.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentX);
					return;
				}

				if (playlist != null) {
					// Send broadcast
					final Intent intentX = new Intent();
					intentX.setAction(BROADCAST_PLAYLIST_LOADED);
					intentX.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only when a playlist was loaded.
					currentPlaylist = playlist;
					intentX.putExtra(EXTRA_FILENAME, filename);
					intentX.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intentX);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the current playlist; with none set,
				// ERROR_EXPANDING is broadcast without an id.
				final Playlist shortPlaylist = currentPlaylist;

				Playlist playlist = null;
				if (shortPlaylist != null) {
					final String id = shortPlaylist.id;
					// These ids default to 0, which is never a valid resource id, so
					// getStringArray throws unless all four extras are supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL received before this point skips building altogether.
					if (!cancelled) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = shortPlaylist.description;
								expander.language = shortPlaylist.language;
								expander.category = shortPlaylist.category;
								expander.iconName = shortPlaylist.iconName;
								// The arrays go in as files, titles, descriptions, track types,
								// after the metadata above is copied from the short playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked even when a playlist came back, so a cancel during expansion wins
					// over the result.
					if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// hand the playlist that was expanded to the AudioService
						AudioService.onPlaylistExpanded(playlist);
						// Send broadcast
						if (playlist != null) {
							final Intent intentX = new Intent();
							intentX.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentX.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before saving, so a later ACTION_SAVE writes the expanded
							// list.
							currentPlaylist = playlist;
							intentX.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentX);
						}

						// Runs after the EXPANDED broadcast and overwrites that status with the
						// save outcome.
						if (save) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself unless its input is rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles the cancel action right away: flags the cancellation, cancels any load
	 * or expansion in progress and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each request arrives, so the flags reach a load or expansion
		// already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel request is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String	ACTION_PREFIX						= "com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.";
	static final String			ACTION_LOAD							= ACTION_PREFIX + "action.LOAD";
	static final String			ACTION_CANCEL						= ACTION_PREFIX + "action.CANCEL";
	static final String			ACTION_EXPAND						= ACTION_PREFIX + "action.EXPAND";
	static final String			ACTION_SAVE							= ACTION_PREFIX + "action.SAVE";

	static final String			EXTRA_FILENAME						= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME";
	static final String			EXTRA_STATUS						= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS";
	static final String			EXTRA_PLAYLIST_ID					= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.PLAYLIST_ID";
	static final String			EXTRA_MAX_AGE_MILLISECS				= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String			EXTRA_SAVE_AFTER_EXPANDING			= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String			EXTRA_FILES_RES_ID					= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID";
	static final String			EXTRA_TITLES_RES_ID					= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID";
	static final String			EXTRA_DESCRIPTIONS_RES_ID			= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String			EXTRA_TRACK_TYPES_RES_ID			= "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String			BROADCAST_PREFIX					= ACTION_PREFIX + "broadcast.";
	static final String			BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String			BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String			BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String			BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String			BROADCAST_ERROR						= BROADCAST_PREFIX + "ERROR";

	private static final String	PLAYLIST_PREFS_NAME					= "com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager";
	private static final String	PLAYLIST_PREFS_KEY_STATUS			= "STATUS";
	private static final long	DEF_MAX_AGE_MILLISECS				= DateUtils.DAY_IN_MILLIS;
}
