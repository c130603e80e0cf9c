/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast. Progress is recorded as a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static getters. A load reads a file through PlaylistLoader, may reject it by age, and stores the
 * result in the static currentPlaylist. An expand builds a new playlist from that one plus four
 * string-array resources, replaces it, and can chain into a save; cancel intents are caught early
 * in onStartCommand.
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

import com.E.L.I.lab.dev3939.andapps016.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps016.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio55097_PlaylistManager extends IntentService {
	/**
	 * Holds the value last passed to setStatus; broadcastError and onDestroy read it, so it must
	 * be set before either runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark this loader
	 * cancelled while the worker thread may still be using it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast path depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Prefix shared by the action and broadcast names; the extras below use their own fixed prefix
	 * instead.
	 */
	public  static String getActionPrefix() { return "com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager."; }

	private static final String ACTION_LOAD       = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE       = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND     = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL     = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME              = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID           = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus constant name in the NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS                = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";

    /**
     * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio55097_PlaylistManager() { super("Audio55097_PlaylistManager"); }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only applies it when the
     * age is positive.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio55097_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result; }

    /**
     * Returns the playlist, or null. A null comes with status STALE, NOT_FOUND or ERROR_LOADING
     * (also when the loader failed), or with no status change when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        loader = new PlaylistLoader();
        Playlist result = null;
        if (null != loader) {
	        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
	        try {
	        	// The age is measured from this moment, taken before loading, so a loader
	        	// timestamp later than now gives a negative age, which also counts as stale.
	        	final long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (loader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
	        	// A cancelled loader returns null without changing status, leaving LOADING so
	        	// onHandleIntent's cancel check can set CANCELLED_LOADING.
	        	if (loader.isCancelled() || loader.isFailed()) { return null; }
	        	final long staleObjectAge = (now - loader.timestamp);
	        	// Example: maxAge 86,400,000 (one day) and a timestamp 172,800,000 ms before now
	        	// gives an age above the limit, so STALE and null.
	        	if (maxAgeMilliseconds > 0L && (staleObjectAge < 0L || staleObjectAge > maxAgeMilliseconds)) {
	    	        setStatus(PlaylistStatus.STALE);
	        		return null; }
	        	result = loader.createPlaylist(this);
	        	setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(result); }
	        catch (final    FileNotFoundException     e) { errorStatus = PlaylistStatus.NOT_FOUND; }
	        catch (final  IOException e) { e.printStackTrace(); errorStatus = PlaylistStatus.ERROR_LOADING; }
	        // errorStatus stays UNKNOWN on success and on the early returns, so only a caught
	        // exception writes status here.
	        if (errorStatus != PlaylistStatus.UNKNOWN) {
	        	setStatus(errorStatus); }}
        return result; }

    /**
     * commit() writes synchronously, so a later getStatus call already sees this value when the
     * broadcast that follows is received.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
        	final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
            	editor.putString("STATUS", status.name());
            	editor.commit(); }}}

    /**
     * The stored string must be a PlaylistStatus constant name, since valueOf throws otherwise. No
     * entry gives UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        // The file name must match the one in setStatus, or pollers would read a different store.
        final SharedPreferences prefs = wrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager", MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
        	return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
        return PlaylistStatus.UNKNOWN; }

    /**
     * The broadcast reports the current status field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (null != playlistId) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this); }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so an in-progress write is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
        if (null != expander && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
        super.onDestroy(); }

    @Override
	protected void onHandleIntent(final Intent intent) {
        String action;
        // Intents with no action are ignored.
        if (null != intent && null != (action = intent.getAction())) {
            String filename;
            long maxAgeMilliseconds;
            if (action.equals(ACTION_LOAD)) {
                // LOADING is written before the filename is checked, so pollers see activity
                // straight away.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day; createLoadIntent always sets 0 instead.
                maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation wins over a result: a playlist loaded just as a cancel arrived is
                // discarded and reported as CANCELLED_LOADING.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander  &&  expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; }
                if (null != playlist) {
                	if (null != playlist) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent); }
                	return; }
                // Here the playlist is null without cancellation, so status is already STALE,
                // NOT_FOUND or ERROR_LOADING and is sent in the broadcast.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return; }
            if (action.equals(ACTION_EXPAND)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so the playlist being expanded stays fixed even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist original = currentPlaylist;
                if (null == original) {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return; }
                final String playlistId = original.id;
                // Each id defaults to 0; all four must name string-array resources, since
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A missing one passes this test and later
                // yields ERROR_SAVING in savePlaylist when the flag is set.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return; }
                else if (null != original) {
                    final Resources resources = getResources();
                    if (null != resources) {
                        expander = new PlaylistExpander(original.id, original.title);
                        if (null != expander) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // A local reference makes sure the configured and expanded object is
                            // the one just created, even if the volatile field is reassigned.
                            final PlaylistExpander expander2 = expander;
                            expander2.author = original.author;
                            expander2.category = original.category;
                            expander2.description = original.description;
                            expander2.version = original.version;
                            // Id and title come through the constructor; the other metadata is
                            // copied from the original before building.
                            playlist = expander2.expand(files, titles, descriptions, trackTypes).build(); }
                        else { playlist = null; }}
                    else { playlist = null; }}
                else { playlist = null; }
                // Cancellation is checked only after expand returns, so a cancelled expansion
                // discards any playlist it built.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return; }
                if (null != playlist) {
                	setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and the EXPANDED
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                	if (null != playlist) {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent); }
                	// Saves the expanded playlist, so status moves from EXPANDED to SAVING, then
                	// SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                    	savePlaylist(playlist, saveFilename);
                        return; }
                	return; }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return; }
            if (action.equals(ACTION_SAVE)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename = intent.getStringExtra(EXTRA_FILENAME));
                return; }
            // cancel requests are handled in onStartCommand
            if (action.equals(ACTION_CANCEL)) { return; }}}

    /**
     * A new loader replaces the field, so a cancel or onDestroy during the write acts on this
     * saving loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return; }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        try {
            if (null != loader) {
                // SAVED and its broadcast follow only when save returns without an IOException.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent); }}
        catch (final    IOException e) { e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); }}

    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (null != intent) {
    		final String action = intent.getAction();
    		// Runs on the main thread as soon as the cancel arrives, not after queued work, so the
    		// flags reach a worker that is already busy.
    		if (null != action && action.equals(ACTION_CANCEL)) {
    				cancelled = true;
    				if (null != loader) { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
    				if (null != expander) { expander.cancel(); }
    				// stopSelf() asks the service to stop, which leads to onDestroy and its own
    				// cancellation of any loader or expander still reading, writing or running.
    				stopSelf(); }}
    	return super.onStartCommand(intent, flags, startId); }

    static  boolean  isExpanding(final ContextWrapper wrapper) { return   getStatus(wrapper) ==  PlaylistStatus.EXPANDING; }
    /**
     * Reports true for EXPANDING as well as LOADING; it reads the stored status, so it reflects
     * the last committed value even after the service has stopped.
     */
    static  boolean    isLoading(final ContextWrapper wrapper) { final PlaylistStatus status =   getStatus(wrapper);
        return (status == PlaylistStatus   .LOADING) || (status == PlaylistStatus.EXPANDING); }
    /**
     * Also true for EXPANDING, so callers treat an expansion as possibly leading to a save.
     */
    static  boolean    isSaving(final ContextWrapper wrapper) { final PlaylistStatus status =   getStatus(wrapper);
        return (status == PlaylistStatus   .SAVING ) || (status == PlaylistStatus.EXPANDING); }

    /**
     * Lets other code supply the playlist that expand and save will use without a prior load.
     */
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Static, so it is shared across service instances and lasts beyond onDestroy for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist;
}
