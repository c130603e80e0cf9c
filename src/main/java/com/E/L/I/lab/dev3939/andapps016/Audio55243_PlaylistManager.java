/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts with CATEGORY_DEFAULT. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers can
 * read progress from any ContextWrapper. The static currentPlaylist links the jobs: a load or
 * expand replaces it, and expand and save read it, so they need an earlier load or
 * setCurrentPlaylist. A cancel is handled in onStartCommand on the main thread, where it sets
 * volatile flags that the worker thread checks once the current job finishes.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio55243_PlaylistManager extends IntentService {

    /**
     * Used as the SharedPreferences file name for the persisted status and as the prefix from
     * getActionPrefix; the action and broadcast names begin with it, but the extra keys do not.
     */
    static final String PLAYLIST_PACKAGE           = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager";

    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand.
     */
    static final String ACTION_LOAD                = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND              = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE                = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL              = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; NOT_LOADED and ERROR carry the status
     * name in EXTRA_STATUS.
     */
    static final String PLAYLIST_LOADED            = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED        = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED          = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED             = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR                      = "com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME             = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS    = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS               = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID          = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID         = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID        = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID   = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    static final String STATUS                     = "STATUS";

    /**
     * Static so the playlist outlives this service instance between intents; load and expand write
     * it, while expand and save read it.
     */
    private static Playlist          currentPlaylist = null;

    /**
     * Mirrors the last value written to preferences; read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus      status          = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager    localBroadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread after each job.
     */
    private volatile boolean         cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the job that is running.
     */
    private volatile Playlist.PlaylistLoader    playlistLoader;
    private volatile Playlist.PlaylistExpander  playlistExpander;

    public Audio55243_PlaylistManager() {
        super( "Audio55243_PlaylistManager" );
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day default
     * that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio55243_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }


    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null with the reason in status, except on cancel, where
     * status stays as the caller left it.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if( playlistLoader != null )
        {
            try {
                // Taken before loading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load( this, filename );
                if( playlistLoader.isFailed() )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                if( ! playlistLoader.isCancelled() && ! playlistLoader.isFailed() )
                {
                    long age = now -playlistLoader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, so the result is STALE and null; a timestamp in the future gives
                    // a negative age and is also stale.
                    if( maxAgeMillis > 0l && ( age < 0 || age > maxAgeMillis ) )
                    {
                        setStatus ( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = playlistLoader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService hears of the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e1 )
            {
                e1.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status, so a caller outside the service sees the worker's progress;
     * returns UNKNOWN until a status has been written, and valueOf throws if the stored name
     * matches no constant.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;

        prefs = context.getSharedPreferences( PLAYLIST_PACKAGE, Context.MODE_PRIVATE );
        if( prefs != null )
        {
            if( prefs.contains( STATUS ) )
            {
                status = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return status;
    }


    public static String getActionPrefix()
    {
        return PLAYLIST_PACKAGE + ".";
    }


    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without loading a file.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast that carries the filename.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( playlist != null && filename != null && ! "".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            // Stored in the field so a cancel can reach the save in progress.
            playlistLoader = new Playlist.PlaylistLoader( playlist );

            if( playlistLoader != null )
            {
                try
                {
                    playlistLoader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    Intent intent = new Intent();
                    intent.setAction( PLAYLIST_SAVED );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( EXTRA_FILENAME, filename );
                    localBroadcastManager.sendBroadcast( intent );
                    return;
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }


    /**
     * commit writes synchronously, so the stored status is current before the next step or
     * broadcast; status must be set before broadcastError, which reads the field.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;

        SharedPreferences prefs = null;

        prefs = getSharedPreferences( PLAYLIST_PACKAGE, Context.MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( STATUS, status.name() );
                editor.commit();
            }
        }
    }



    /**
     * EXTRA_STATUS comes from the status field, so callers set the failing status first; filename
     * and id are added only when non-null.
     */
    private void broadcastError( String filename, String id )
    {
        Intent intent = new Intent();
        intent.setAction( ERROR  );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if( id != null )
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, id );
        }
        localBroadcastManager.sendBroadcast( intent );
    }



    @SuppressWarnings( "unused" )
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in
     * a save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return (    status == PlaylistStatus.LOADING
                 || status == PlaylistStatus.EXPANDING   );
    }

    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return (    status == PlaylistStatus.SAVING
                 || status == PlaylistStatus.EXPANDING   );
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled; every broadcast in the service goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }


    @Override
    public void onDestroy()
    {
        // A loader that is reading or writing is marked cancelled unless status is SAVING, so a
        // save in progress is left to finish.
        if( status != PlaylistStatus.SAVING
            && playlistLoader != null
            && ( playlistLoader.isReading() || playlistLoader.isWriting() ) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that is pending or running is cancelled.
        if(    playlistExpander != null
            && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Without the extra, files older than one day (86,400,000 ms) are treated as
                // stale.
                long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                                         60l * 60l * 24l * 1000l );

                if( filename != null && ! "".equals( filename ) )
                {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                    // All three cancel sources are checked once loading returns; a cancel then
                    // yields CANCELLED_LOADING and an ERROR broadcast even if a playlist was
                    // built.
                    if( cancelled
                        || ( playlistLoader != null && playlistLoader.isCancelled() )
                        || ( playlistExpander != null && playlistExpander.isCancelled() )   )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else
                    {
                        if( playlist != null )
                        {
                            if( playlist != null )
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction( PLAYLIST_LOADED );
                                loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Replaced before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra( EXTRA_FILENAME, filename );
                                loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                                localBroadcastManager.sendBroadcast( loadedIntent );
                            }
                        }
                        else
                        {
                            // Reached when nothing was loaded and nothing was cancelled;
                            // EXTRA_STATUS gives the reason set by loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent loadErrorIntent = new Intent();
                            loadErrorIntent.setAction( PLAYLIST_NOT_LOADED );
                            loadErrorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            loadErrorIntent.putExtra( EXTRA_STATUS, status.name() );
                            loadErrorIntent.putExtra( EXTRA_FILENAME, filename );
                            localBroadcastManager.sendBroadcast( loadErrorIntent );
                        }
                    }
                }
                else
                {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if(    ACTION_EXPAND.equals( action )  )
            {
                setStatus( PlaylistStatus.EXPANDING );

                // Expansion starts from currentPlaylist; when none is set, the branch ending at
                // ERROR_EXPANDING sends an error with no filename and no id.
                Playlist             srcPlaylist      = currentPlaylist;
                Playlist             expandedPlaylist = null;

                if( srcPlaylist != null )
                {
                    // Each id defaults to 0, which is not a valid resource, so getStringArray
                    // throws unless the caller supplies all four.
                    int filesResId        = intent.getIntExtra   ( EXTRA_FILES_RES_ID,        0 );
                    int titlesResId       = intent.getIntExtra   ( EXTRA_TITLES_RES_ID,       0 );
                    int descriptionsResId = intent.getIntExtra   ( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId   = intent.getIntExtra   ( EXTRA_TRACK_TYPES_RES_ID,  0 );
                    String filename       = intent.getStringExtra( EXTRA_FILENAME );

                    // For a null filename, "".equals(null) is false, so the flag alone decides;
                    // with the flag true, savePlaylist then gets null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals( filename )
                                                    &&  intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    if( ! cancelled && srcPlaylist != null )
                    {
                        Resources resources = getResources();
                        if( resources != null )
                        {
                            // The expander keeps the source id and title, and the next lines copy
                            // the remaining metadata so the expanded playlist carries it.
                            playlistExpander = new Playlist.PlaylistExpander( srcPlaylist.id, srcPlaylist.title );

                            if( playlistExpander != null )
                            {
                                String[] files        = resources.getStringArray( filesResId );
                                String[] titles       = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes   = resources.getStringArray( trackTypesResId );

                                playlistExpander.description   = srcPlaylist.description;
                                playlistExpander.source        = srcPlaylist.source;
                                playlistExpander.author        = srcPlaylist.author;
                                playlistExpander.version       = srcPlaylist.version;

                                // The four arrays are passed in the same order, so entry i in each
                                // refers to the same track.
                                expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes )
                                                                   .build();
                            }
                        }
                    }

                    // Checked after the expansion, so a cancel that arrives before or during expand
                    // reports CANCELLED_EXPANDING, once, rather than a result.
                    if( cancelled || ( playlistExpander != null && playlistExpander.isCancelled() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        // The error carries the source playlist id, not a filename.
                        broadcastError( null, srcPlaylist.id );
                    }
                    else
                    {
                        if( expandedPlaylist != null )
                        {
                            // AudioService is told before PLAYLIST_EXPANDED is broadcast, and
                            // currentPlaylist then becomes the expanded playlist.
                            setStatus( PlaylistStatus.EXPANDED );

                            AudioService.onPlaylistExpanded( expandedPlaylist );

                            if( expandedPlaylist != null )
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction( PLAYLIST_EXPANDED );
                                expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                                localBroadcastManager.sendBroadcast( expandedIntent );
                            }

                            if( saveAfterExpanding )
                            {
                                // savePlaylist moves the status on to SAVING and then SAVED or
                                // ERROR_SAVING, so the final stored status describes the save, not
                                // the expansion.
                                savePlaylist( expandedPlaylist, filename );
                            }
                        }
                        else
                        {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, srcPlaylist.id );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }

            }
            else if( ACTION_SAVE.equals( action ) )
            {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING with the given filename.
                setStatus( PlaylistStatus.SAVING );

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist, filename );
            }
            else if( ACTION_CANCEL.equals( action ) )
            {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel marks the running loader
     * and expander at once instead of waiting behind them; super still queues the intent, and
     * onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null )
        {
            String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;
                if( playlistLoader != null )
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( playlistExpander != null )
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

}
