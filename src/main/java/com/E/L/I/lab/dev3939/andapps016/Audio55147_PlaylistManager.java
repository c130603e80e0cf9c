/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. Every state change goes through
 * setStatus. It keeps the status in a field and also commits its name to private shared
 * preferences, so the static getStatus helpers can read it from other components. The current
 * playlist lives in a static field, which successful loads and expansions replace just before
 * their broadcasts go out. Cancel intents are acted on in onStartCommand, on the main thread, by
 * setting flags and cancelling the loader and expander that the worker checks.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a {@link Playlist} in the background.
 */
public class Audio55147_PlaylistManager extends IntentService {
    /**
     * Ends with a dot, so action and broadcast names are formed by appending a suffix, and
     * LAST_STATUS_PREFS_NAME strips that dot off again.
     */
    private static final String ACTION_PREFIX =
            "com.E.L.I.lab.dev3939.andapps016.Audio55147.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Built separately from ACTION_PREFIX, so extra keys do not share the action namespace;
     * receivers must read extras through these constants.
     */
    static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Drops the final character of ACTION_PREFIX, the trailing dot: "...PlaylistManager." becomes
     * "...PlaylistManager" as the preferences file name.
     */
    private static final String LAST_STATUS_PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    private static final String LAST_STATUS_PREFS_KEY = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in long arithmetic because of 1000L; used only
     * when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillisecs is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55147_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always get freshly loaded playlist
        return intent;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance; it is null until a load or
     * expansion succeeds or setCurrentPlaylist is called.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Replaced by each load or save; kept in a field so onStartCommand and onDestroy can cancel
     * the operation from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel intent in onStartCommand; load checks it after loading, and expand checks it
     * before building the expander.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    static Playlist getCurrentPlaylist() { return loadedPlaylist; }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Audio55147_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the last status persisted by setStatus, so it works when the service is not running.
     * Returns UNKNOWN if nothing was ever written. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences are unavailable or the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences lastStatusPrefs = contextWrapper.
                getSharedPreferences(LAST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (lastStatusPrefs != null) {
            if (lastStatusPrefs.contains(LAST_STATUS_PREFS_KEY)) {
                String statusName = lastStatusPrefs.getString(LAST_STATUS_PREFS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, besides satisfying isExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio55147_PlaylistManager() {
        super("Audio55147_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so they depend on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is cancelled unless the status is SAVING; a pending
        // or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) { // a running save is not cancelled
            if (loader != null && (loader.isReading() ||
                    loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING with
                // no playlist id.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel
                    // arriving mid-load discards any playlist it produced and reports
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); // pass null playlistId
                    } else {
                        if (playlist != null) {
                            broadcastLoadedPlaylist(filename, playlist);
                        } else {
                            broadcastNotLoadedPlaylist(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // pass null playlistId
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so an earlier load must have succeeded;
                // otherwise ERROR_EXPANDING is broadcast with no ids.
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0, which is not a valid resource id, so
                    // getStringArray would fail; callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.
                            getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, a null filename with the flag
                    // true gives saveAfterExpanding true, and savePlaylist then rejects the null
                    // name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel received while this
                    // intent waited in the queue ends it early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id, // playlistId
                                    unexpandedPlaylist.title); // playlistTitle
                            if (this.expander != null) {
                                // The four arrays are read from the caller's resource ids and
                                // handed to expand together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                // Playlist metadata is copied onto the expander so the built
                                // playlist keeps it.
                                this.expander.description = unexpandedPlaylist.description;
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.category = unexpandedPlaylist.category;
                                this.expander.artwork = unexpandedPlaylist.artwork;
                                expandedPlaylist = this.expander.expand(files, titles,
                                        descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // onStartCommand or onDestroy can cancel the expander while expand runs on the
                    // worker thread, so the result is checked for cancellation before it is used.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the playlist is handed on. If saveAfterExpanding
                        // holds, savePlaylist then moves the status to SAVING and to SAVED or
                        // ERROR_SAVING, and sends a second broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. broadcastExpandedPlaylist
                        // then replaces loadedPlaylist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastExpandedPlaylist(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // pass null playlistId
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; savePlaylist reports ERROR_SAVING when that
                // playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent. The cancel intent is still passed to super
        // and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // handled here, before the intent is queued
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the system to stop the service, which leads to
                // onDestroy and its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel can reach this loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            boolean ok = true;
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A load that is cancelled but not failed leaves the status at LOADING;
                // onHandleIntent then sees the cancelled loader and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    ok = false;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
                    // the limit, the status becomes STALE and null is returned. A negative age,
                    // from a timestamp in the future, is treated as stale too.
                    long ageMillisecs = currentTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        ok = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                if (ok) {
                    // FRESH is set only after createPlaylist succeeds. AudioService is notified
                    // before broadcastLoadedPlaylist assigns the static field.
                    playlist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch(FileNotFoundException e) {
                // FileNotFoundException subclasses IOException, so this catch must come before the
                // general one; it maps to NOT_FOUND instead of ERROR_LOADING.
                ok = false;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch(IOException e) {
                e.printStackTrace();
                ok = false;
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist and stored in the field while the status
            // is SAVING, so onDestroy does not cancel the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean saved = false;
                try {
                    loader.save(this, filename);
                    saved = true;

                } catch(IOException e) {
                    e.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSavedPlaylist(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null); // pass null playlistId
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); // pass null playlistId
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call that starts after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences lastStatusPrefs = getSharedPreferences(LAST_STATUS_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (lastStatusPrefs != null) {
            SharedPreferences.Editor editor = lastStatusPrefs.edit();
            if (editor != null) {
                editor.putString(LAST_STATUS_PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastNotLoadedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status name to tell NOT_FOUND, STALE and ERROR_LOADING apart, since no
        // playlist id is sent.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so receivers that call getCurrentPlaylist get this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSavedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist after AudioService.onPlaylistExpanded has run but
            // before receivers are notified, so they read the expanded version.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always carries the status name; the filename and playlist id are added only when non-null,
     * so receivers must check whether each extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
