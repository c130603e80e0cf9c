/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, and
 * reports each outcome to in-process listeners through LocalBroadcastManager. Load, expand and
 * save intents are handled one at a time on the worker thread in onHandleIntent. ACTION_CANCEL is
 * acted on earlier, in onStartCommand on the main thread, so it can interrupt work already
 * running. A load stores its result in the static currentPlaylist; a later expand reads and
 * replaces it, and a save writes it out, so both need a prior load or setCurrentPlaylist. Status
 * changes go through setStatus, which keeps the value in a field for broadcasts and persists it to
 * SharedPreferences, where static helpers such as isLoading read it.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads, expands and saves playlists.</p>
 *
 */
public class Audio58670_PlaylistManager extends IntentService {

    /**
     * Action strings pick the branch in onHandleIntent; ACTION_CANCEL is handled in onStartCommand
     * instead.
     */
    static final String ACTION_LOAD =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts carry CATEGORY_DEFAULT plus, depending on the outcome, the filename, the
     * playlist id or the status name.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent on every failure or cancellation, with EXTRA_STATUS holding the status at send time,
     * such as CANCELLED_LOADING or ERROR_SAVING.
     */
    private static final String BROADCAST_ERROR =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys share this prefix, which is separate from getActionPrefix and lacks its
     * Audio58670 segment.
     */
    private static final String EXTRA_PREFIX =
        "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Read only by the load branch. A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS, and 0
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Array resource ids for the files, titles, descriptions and track types passed to the
     * expander; each is read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
        "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
        "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "SAVE_AFTER_EXPANDING";
    /**
     * Package-visible so receivers can read the playlist id from loaded, expanded and error
     * broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Status lives in this private preferences file, so getStatus can read it through any
     * ContextWrapper without a reference to the running service.
     */
    private static final String SHARED_PREFERENCES_NAME =
        "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * One day, 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile. playlistIo is reused for loading and saving, so it holds
     * whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read their EXTRA_STATUS
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL in onStartCommand. The load and expand branches check it to report
     * CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is still there for the next expand or save
     * intent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * <p>Creates a Playlist load Intent.</p>
     *
     * @param context Context
     * @param filename String
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio58670_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file of any age loads.
        // It also overrides the one-day default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * <p>Loads a Playlist.</p>
     *
     * @param filename {@link String} - file to load
     * @param maxAgeMillis long - load only if file is younger than this
     *                    age or 0
     * @return {@link Playlist} or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        // Kept in the field so onStartCommand and onDestroy can mark it CANCELLED while the read
        // runs.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo == null)
            return null;

        try {
            // Captured before the read starts, so ageMillis measures from this moment back to the
            // stored timestamp.
            long nowMillis = System.currentTimeMillis();
            playlistIo.load(this, filename);

            //Abort if loading was cancelled or failed
            if (playlistIo.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without setting a status here. onHandleIntent then
            // sees playlistIo.isCancelled() and records CANCELLED_LOADING.
            if (playlistIo.isCancelled() || playlistIo.isFailed())

                return null;

            // Example: with maxAgeMillis 86,400,000 and a timestamp two days earlier, ageMillis is
            // 172,800,000, which exceeds the limit.
            long ageMillis = nowMillis - playlistIo.timestamp;

            //Check for if file is too old
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

                // A timestamp later than nowMillis gives a negative age and is treated as stale
                // too.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            result = playlistIo.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before onHandleIntent stores it in
            // currentPlaylist or broadcasts it.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e) {

            // FileNotFoundException extends IOException, so this catch must come first. Otherwise
            // a missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * <p>Reads the last stored status of this Service.</p>
     * @return {@link PlaylistStatus}
     */
    static PlaylistStatus getStatus(ContextWrapper provider) {

        // Returns UNKNOWN when preferences are unavailable or no status was ever stored. Otherwise
        // the stored enum name is turned back into the constant with valueOf.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = provider.getSharedPreferences(
            SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return result;

        if (!prefs.contains(SHARED_PREFERENCES_KEY_STATUS))
            return result;

        result = PlaylistStatus.valueOf(prefs.getString(
            SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Every ACTION_ and BROADCAST_ string in this class starts with this prefix.
     */
    public static String getActionPrefix() {

        return "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.";
    }

    public Audio58670_PlaylistManager() {
        super(Audio58670_PlaylistManager.class.getSimpleName());
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on without
     * loading one first.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper provider) {

        PlaylistStatus currStatus = getStatus(provider);
        return  currStatus == PlaylistStatus.LOADING ||
            currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper provider) {

        PlaylistStatus currStatus = getStatus(provider);
        return  currStatus == PlaylistStatus.SAVING ||
            currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper provider) {

        return getStatus(provider) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On teardown, a running read or write is marked CANCELLED unless the status is SAVING, so a
     * save in progress is left alone. A pending or running expansion is cancelled regardless.
     */
    @Override
    public void onDestroy() {

        //Cancel if loading...
        if (status != PlaylistStatus.SAVING && playlistIo != null)

            if (playlistIo.isReading() || playlistIo.isWriting())

                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        //...or expanding...
        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();

        //Load Playlist
        if (ACTION_LOAD.equals(action)) {

            // Set before the filename is checked, so isLoading reports true until this branch
            // writes a final status.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);

            // A null filename reaches broadcastError as null, so the error broadcast then carries
            // no filename extra.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loadPlaylist returns, so a cancel that arrived during the read wins
            // over the load's own status. A FRESH result becomes CANCELLED_LOADING, and the
            // playlist is neither stored nor broadcast.
            if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
                (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast, so a receiver calling getCurrentPlaylist gets the
                // new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {

                // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        }

        //Expand Playlist in currentPlaylist
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The static field is read once, so the whole branch works on the same playlist even
            // if setCurrentPlaylist runs meanwhile.
            Playlist currPlaylist = currentPlaylist;
            String playlistId = null;
            Resources res = null;
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;

            if (currPlaylist != null) {

                playlistId = currPlaylist.id;

                // Each id must name a string array resource, because getStringArray below is
                // called with every one of them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes the empty-string test, so the save can still be
                // requested; savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that came in early skips the
                // expansion entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                }
                else if (currPlaylist != null) {

                    res = getResources();

                    if (res != null) {

                        expander = new Playlist.PlaylistExpander(
                            currPlaylist.id, currPlaylist.title);

                        if (expander != null) {

                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // Shuffle, repeat, start index and auto-play are copied from the
                            // current playlist, so the expanded playlist keeps them.
                            expander.shuffleMode = currPlaylist.shuffleMode;
                            expander.repeatMode = currPlaylist.repeatMode;
                            expander.startIndex = currPlaylist.startIndex;
                            expander.autoPlay = currPlaylist.autoPlay;

                            playlist = expander.expand(files,
                                titles, descriptions, trackTypes).build();
                        }
                    }
                }

                //Abort if expanding was cancelled
                if (expander != null && expander.isCancelled()) {

                    // A cancel() issued from onStartCommand or onDestroy during expand is detected
                    // here, after expand has returned.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist; currentPlaylist is replaced with it
                    // just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers see the expanded playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {

                        // savePlaylist moves the status on to SAVING, then SAVED or ERROR_SAVING,
                        // so the save decides the final status here.
                        savePlaylist(playlist, filename);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {

                // No current playlist: playlistId is still null, so the error broadcast carries no
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if there is
            // none.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {

            //Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while another intent is still being processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistIo != null)

                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)

                    expander.cancel();

                // Stopping the service leads to onDestroy, which runs its own cancellation pass.
                stopSelf();
            }
        }

        // The intent is still queued, ACTION_CANCEL included, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new loader wrapping the playlist replaces the field, so later cancellation targets
        // this save.
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo == null)
            return;

        try {
            playlistIo.save(this, filename);
            // SAVED is written before the broadcast, so a receiver calling getStatus sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {

        // The field is updated first, so broadcasts built afterwards report the new status.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(SHARED_PREFERENCES_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null. The status always comes from the
     * status field.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
