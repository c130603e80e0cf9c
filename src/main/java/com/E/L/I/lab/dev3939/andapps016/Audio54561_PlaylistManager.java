/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Every step writes a
 * PlaylistStatus to a field and to private SharedPreferences, so static helpers such as isLoading
 * read the latest state through any ContextWrapper without binding to the service. The loaded or
 * expanded playlist sits in a static field that outlives the service instance, and an EXPAND
 * request works on that playlist, so it needs an earlier successful LOAD or a setCurrentPlaylist
 * call. Cancellation arrives through onStartCommand on the main thread and reaches the running job
 * through volatile fields.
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

public class Audio54561_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the persisted status under
     * PLAYLIST_MANAGER_STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_KEY_PREFIX =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager" ;
    /**
     * Every action and broadcast string here begins with this prefix; the extra keys use a
     * different one.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager." ;
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS" ;

    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.action.LOAD" ;
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.action.EXPAND" ;
    private static final String PLAYLIST_MANAGER_ACTION_SAVE =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.action.SAVE" ;
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.action.CANCEL" ;

    private static final String PLAYLIST_MANAGER_BROADCAST_SAVED =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.ERROR" ;
    private static final String PLAYLIST_MANAGER_BROADCAST_LOADED =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
    private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED =
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME" ;
    /**
     * Age limit in milliseconds for accepting a saved playlist; 0 accepts any age.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS" ;
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.PLAYLIST_ID" ;
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID" ;
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID" ;
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;

    /**
     * Set only in onStartCommand and never cleared, so after a CANCEL every later LOAD, and every
     * later EXPAND with a current playlist, that this instance handles ends as cancelled.
     */
    private volatile boolean cancelled ;

    /**
     * Last status set; broadcastError and the NOT_LOADED broadcast read it, while other components
     * read the persisted copy.
     */
    private volatile PlaylistStatus status ;

    /**
     * Static, so it survives after the service stops and is shared with every caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist ;

    private LocalBroadcastManager broadcastManager ;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field serves loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile ;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is; without the
     * extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
                               context, Audio54561_PlaylistManager.class) ;
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename) ;
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L) ;
        return intent ;
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough; every other outcome
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        long now, ageOfFile ;

        Playlist playlist = null ;
        this.playlistFile = new Playlist.PlaylistLoader() ;
        if (this.playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                now = System.currentTimeMillis() ;
                this.playlistFile.load(this, fileName);
                // A cancelled or failed open returns null. A failed one sets ERROR_LOADING, and a
                // cancelled one leaves the status as LOADING.
                if (this.playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    // If the cutoff age is set to 0, read
                    // the existing playlist, regardless of its age
                    ageOfFile = now - this.playlistFile.timestamp ;
                    // A timestamp in the future also counts as stale. Example: a limit of
                    // 86,400,000 ms and a file written 25 hours earlier give an age of 90,000,000,
                    // so STALE and null.
                    if (maxAgeMillis > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts.
                        AudioService
                            .onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist ;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and after
     * the service is gone; UNKNOWN when nothing is stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences p ;

        p = context.getSharedPreferences(
                        PLAYLIST_MANAGER_KEY_PREFIX,
                        Context.MODE_PRIVATE) ;

        if (p != null && p.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(p.getString(
                                PLAYLIST_MANAGER_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name())) ;
        }
        return status ;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist ;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING; an empty name still goes into the error
     * broadcast, a null one is left out.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null) ;
            return ;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier job, so onStartCommand and onDestroy see this
        // save's loader.
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null)
            return ;
        try {
            this.playlistFile.save(this, fileName);
            // SAVED is stored before the broadcast goes out, so a receiver that calls getStatus
            // already sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent() ;
            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName) ;
            this.broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null) ;
        }
    }

    private void setStatus(PlaylistStatus status) {
        SharedPreferences p ;
        SharedPreferences.Editor e ;

        // commit writes synchronously on the calling thread, so the new status is stored before
        // the caller's next step, such as a broadcast.
        this.status = status ;
        p = getSharedPreferences(PLAYLIST_MANAGER_KEY_PREFIX, Context.MODE_PRIVATE) ;
        if (p != null) {
            e = p.edit() ;
            if (e != null) {
                e.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name()) ;
                e.commit() ;
            }
        }
    }

    /**
     * Sends this.status, so the failing status must be set first; each caller does so.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent() ;

        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name()) ;
        if (fileName != null)
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName) ;
        if (playlistId != null)
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId) ;
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING ;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context) ;
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING) ;
    }

    public Audio54561_PlaylistManager() {
        super("Audio54561_PlaylistManager") ;

        this.status = PlaylistStatus.UNKNOWN ;
    }

    @Override
    public void onCreate() {
        super.onCreate() ;

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is marked cancelled when the service is destroyed, but not while
        // the status is SAVING.
        if (this.status != PlaylistStatus.SAVING
                    && this.playlistFile != null
                    && (this.playlistFile.isReading()
                                || this.playlistFile.isWriting()))
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;

        if (this.playlistExpander != null
                    && (this.playlistExpander.isRunning()
                                || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy() ;
   }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time; a null intent is
        // ignored.
        if (intent == null)
            return ;
        String action = intent.getAction() ;
        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so a bad request moves from LOADING to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(
                                PLAYLIST_MANAGER_EXTRA_FILENAME) ;
            // When the extra is absent the limit is one day, 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra(
                                PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                                24 /* hours */ * 60 /* minutes / hour */ * 60 /* secs / min */ * 1000 /* millisecs / sec */) ;
            Playlist playlist ;

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null) ;
                return ;
            }

            playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after the load, through the flag or the loader's or
            // expander's cancelled state, and turns any result into CANCELLED_LOADING.
            if (!this.cancelled
                    && ((this.playlistFile == null || !this.playlistFile.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))) {
                if (playlist != null) {
                    Intent broadcast = new Intent() ;
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;

                    // The playlist becomes current before the broadcast, so receivers calling
                    // getCurrentPlaylist get it.
                    setCurrentPlaylist(playlist);

                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName) ;
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id) ;
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent() ;
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
                    // The status explains the null result, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name()) ;
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName) ;
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null) ;
            }
        } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist origPlaylist, expandedPlaylist ;
            String playlistId = null ;
            String fileName = null ;
            boolean saving = false ;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId ;

            // Expands whatever playlist is current; with none, the job ends in ERROR_EXPANDING
            // with no playlist id.
            origPlaylist = getCurrentPlaylist() ;
            expandedPlaylist = null ;
            if (origPlaylist != null) {
                Resources resources ;

                playlistId = origPlaylist.id ;
                // Each of the four ids must name a string array resource for getStringArray below;
                // 0 is the default when an extra is missing.
                filesResId = intent.getIntExtra(
                                PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0) ;
                titlesResId = intent.getIntExtra(
                                PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0) ;
                descriptionsResId = intent.getIntExtra(
                                PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                trackTypesResId = intent.getIntExtra(
                                PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0) ;

                fileName = intent.getStringExtra(
                                PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A missing filename gives null, which passes this test; savePlaylist then rejects
                // it with ERROR_SAVING.
                saving = (!"".equals(fileName)
                            && intent.getBooleanExtra(
                                        PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                                        false));

                if (!this.cancelled && (resources = getResources()) != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(
                                                    origPlaylist.id,
                                                    origPlaylist.title) ;
                    if (this.playlistExpander != null) {
                        String[] files, titles, descriptions, trackTypes ;

                        files = resources.getStringArray(filesResId) ;
                        titles = resources.getStringArray(titlesResId) ;
                        descriptions = resources.getStringArray(descriptionsResId) ;
                        trackTypes = resources.getStringArray(trackTypesResId) ;

                        // The expander starts from the original id and title, and these metadata
                        // fields are copied over before the arrays are expanded.
                        this.playlistExpander.creator = origPlaylist.creator;
                        this.playlistExpander.info = origPlaylist.info ;
                        this.playlistExpander.annotation = origPlaylist.annotation ;
                        this.playlistExpander.image = origPlaylist.image ;
                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                    }
                }
            }
            // Cancellation, before or during building, takes precedence over a built result.
            if (origPlaylist != null && (this.cancelled
                    || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId) ;
            } else if (expandedPlaylist != null) {
                // On success the order is: status EXPANDED, AudioService notified, the expanded
                // playlist made current, the broadcast sent, then the optional save.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService
                    .onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent() ;
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;

                    setCurrentPlaylist(expandedPlaylist) ;

                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id) ;
                    this.broadcastManager.sendBroadcast(broadcast);
                }

                if (saving) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                // Reached with no current playlist, no Resources, or a null build result.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId) ;
            }
        } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; with no current playlist the save
            // fails with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();
            String fileName = intent.getStringExtra(
                            PLAYLIST_MANAGER_EXTRA_FILENAME);

            savePlaylist(playlist, fileName) ;
        } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while an earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction() ;
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                this.cancelled = true ;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel() ;
                }

                stopSelf() ;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
