/*
 * Runs one audio playlist screen. It builds the track list from resource arrays or has a playlist
 * manager service load or expand it, shows it in a RecyclerView, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. Both services are bound and
 * four local broadcast receivers are registered in onStart, and all are released in onStop; the
 * receivers feed state, position, title, cache and playlist news back into the controls, seek bar
 * and rows. Shuffle and repeat modes live in shared preferences, so every path reads the same
 * values. Track info uses managed dialogs: a menu choice sets trackInfoItem and shows a progress
 * dialog, onPrepareDialog starts a lookup task, and its result is posted back to open the info
 * dialog, whose text survives rotation through the saved Bundle.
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

/**
 * The screen is its own click listener for the player buttons and its own track-click and
 * track-menu listener for the PlaylistAdapter it creates in refreshPlaylistView. Most fields below
 * are views looked up lazily, references to the two bound services, or flags that carry a request
 * across an asynchronous step such as a permission answer, a service connection or a playlist
 * load.
 */
public class Audio55097
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Managed dialog id of the finished track info dialog; onCreateDialog builds it once and
     * onPrepareDialog fills it from the trackInfo fields each time it is shown.
     */
    static final int ACT_SHOWING_TRACK_INFO = 2;

    /**
     * Managed dialog id of the indeterminate progress dialog; showing it makes onPrepareDialog
     * start the info lookup for trackInfoItem.
     */
    static final int ACT_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the codes 1 to 3 that setTrackAsSound passes as permission request codes, so the two
     * kinds of answer never mix.
     */
    private static final int REQ_WRITE_SETTINGS_PERMISSION
            = 50;

    /**
     * The KEY_ constants are Bundle keys written in onSaveInstanceState and read back in onCreate;
     * a key changed on one side only makes that value come back as null, false or 0 after
     * rotation.
     */
    final private static String KEY_SHOWING_TRACK_INFO
            = "ShowingTrackInfo";

    /**
     * Stores the AudioItem whose lookup was still running; onCreate treats a non-null value as a
     * track info dialog to restore.
     */
    final private static String KEY_GETTING_TRACK_INFO
            = "GettingTrackInfo";

    /**
     * Stores lastBadUrl, so a stream that returned no info is not queried again after a
     * configuration change.
     */
    final private static String KEY_LAST_BAD_7_HTML
            = "LastBad7Html";

    final private static String KEY_TRACK_INFO_TITLE
            = "TrackInfoTitle"                ;

    final private static String KEY_TRACK_INFO_ALBUM
            = "TrackInfoAlbum"                ;

    final private static String KEY_TRACK_INFO_ARTIST
            = "TrackInfoArtist"               ;

    final private static String KEY_TRACK_INFO_YEAR
            = "TrackInfoYear"               ;

    final private static String KEY_TRACK_INFO_SHOUTCAST
            = "TrackInfoShoutcast";

    final private static String KEY_TRACK_INFO_DESCRIPTION
            = "TrackInfoDescription";

    /**
     * Stores the info dialog's scroll offset; it is only written while the dialog is showing,
     * otherwise onCreate reads the default 0.
     */
    final private static String KEY_TRACK_INFO_SCROLLY
            = "TrackInfoScrollY"              ;

    /**
     * Stores startProgressWhenReady, so a refresh spinner requested before the menu existed is
     * still started once onCreateOptionsMenu runs.
     */
    final private static String KEY_START_PROGRESS
            = "StartProgressWhenActionReady";

    /**
     * Stores needRefreshAction, which decides whether onCreateOptionsMenu keeps the refresh item.
     */
    final private static String KEY_NEED_REFRESH_ACTION
            = "NeedRefreshAction";

    /**
     * Stores the text of the title line, which onCreate puts back with setTrackTitle.
     */
    final private static String KEY_STATUS_TEXT
            = "StatusText"             ;

    /**
     * Stores playlistExpandable, which onCreate only recomputes on a fresh launch while a load is
     * running.
     */
    final private static String KEY_PLAYLIST_EXPANDABLE
            = "PlaylistIsExpandable";

               /**
                * -1 means no name resource chosen yet; onCreate replaces it with
                * AppInfo.getDefaultId, and both share paths use it for the fallback message when
                * no track text is available.
                */
               int                         appNameResId          =              -1;
    /**
     * Set from the primary swatch color in onToolbarSwatchReady and used as the background of the
     * player controls bar.
     */
    private    int                         toolbarColor;
    /**
     * One Toast is created on first use and reused by showToast, so a new message replaces the
     * text of the one on screen instead of queueing behind it.
     */
    private    Toast                       toast                 =            null;
    /**
     * Tint for the playback buttons, title and times; applyThemeColors replaces this start value
     * with the toolbar text color or the swatch color.
     */
    private    int                         activeTint            =  0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from activeTint.
     */
    private    int                         inactiveTint          =  0xDFFFFFFF;
    /**
     * True only between playerConnection's onServiceConnected and onServiceDisconnected or onStop;
     * playTrack and onStart use it to decide whether to bind.
     */
    private    boolean                     serviceBound          =           false;
    /**
     * Set whenever bindService is called for playerConnection and cleared in onStop, so onStart
     * does not bind a second time while a connection is pending and onStop unbinds even if the
     * connection never arrived.
     */
    private    boolean                     serviceBindRequested  =           false;
    /**
     * The four *Allowed flags gate the matching context menu entries in onCreateTrackMenu and are
     * checked again in onContextItemSelected, so a stale menu item cannot run an action that is
     * off; both places must be kept in step.
     */
    private    boolean                     ringtoneAllowed       =           false;
    private    boolean                     notificationAllowed   =           false;
    private    boolean                     alarmAllowed          =           false;
    private    boolean                     shareAllowed          =           false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown always or removed.
     */
    private    boolean                     shareEnabled          =           false;
    /**
     * Obtained in onCreate; all four receivers below are registered with it in onStart and
     * unregistered in onStop, and each receiver field is null exactly when it is not registered.
     */
    private    LocalBroadcastManager       localBroadcastManager;
    private    AudioServiceReceiver        serviceReceiver;
    private    SetRingtoneReceiver         setRingtoneReceiver;
    private    PlaylistManagerReceiver     playlistManagerReceiver;
    private    AudioCacheServiceReceiver   cacheReceiver;
    /**
     * A ringtone, notification or alarm request waiting for a permission answer: the code is 1, 2
     * or 3 as in setTrackAsSound and the index is the playlist position; -1 in either means
     * nothing is pending.
     */
    private    int                         pendingRequestCode    =             -1;
    private    int                         pendingTrackIndex     =             -1;
    /**
     * Flipped on every blinker tick, so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private    boolean                     blinkVisible          =          false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to touch dialogs from lookup callbacks.
     */
    private    final Handler               handler               =   new Handler();
    /**
     * The cached views below are found on first use; trackTitleView is cleared in playTrack and
     * onStop, and seekBar in onStop, so they are looked up again.
     */
    private    TextView                    currentTimeView;
    private    TextView                    trackTitleView;
    private    TextView                    totalTimeView;
    private    String                      statusText;
    private    ImageButton                 playButton;
    private    ImageButton                 pauseButton;
    private    SeekBar                     seekBar;
    /**
     * Set when cacheConnection connects; null until then, and the context menu and CacheSyncTask
     * skip cache work while it is null.
     */
    private    AudioCacheService           audioCacheService;
    private    boolean                     cacheBound;
    private    AudioService                audioService;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by refreshPlaylistView or onServiceConnected, whichever first sees both a playlist and the
     * service.
     */
    private    int                         autoPlayTrack         =             -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private    PlayerType                  playerType            = PlayerType.STREAM;
    /**
     * The playlist this screen shows. It may be replaced by the service's own instance when both
     * describe the same playlist, after which index and order changes are shared with the service.
     */
    private    Playlist                    playlist;
    /**
     * At most one reconciliation runs: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private    CacheSyncTask               cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private    BackgroundTask              playlistLoadTask;
    /**
     * Both are set in onCreate; playTrack, refreshPlayerUi and several handlers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected  RecyclerView                recyclerView;
    protected  LinearLayoutManager         layoutManager;

    // Handle configuration changes
    private    boolean                     retainingInstance;
    /**
     * Display rotation read at the end of onCreate, or -1 when no display is returned.
     */
    private    int                         lastRotation          =             -1;
    /**
     * True only on a fresh launch that did not come from a notification; the first path that has
     * both playlist and service then plays track 0 if the service is idle, and clears it.
     */
    private    boolean                     autoPlayOnStart;

    /**
     * Set when a refresh spinner is wanted but refreshItem does not exist yet; onCreateOptionsMenu
     * starts the spinner and updateRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the playlist manager and can be refreshed;
     * onCreateOptionsMenu removes the refresh item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays need expanding through the playlist manager. It decides in
     * onCreate between loading and building the playlist directly, and enables saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null whenever the inflated menu has no refresh item; updateRefreshProgress then only records
     * the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is saved in the
     * Bundle and cleared by the result handlers, the progress dialog's cancel listener and
     * onDestroy.
     */
    AudioItem       trackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask   trackInfoTask;
    /**
     * URI of the last live stream that returned no info. It is volatile so that a value written
     * from another thread is seen by isNotLastBadUrl.
     */
    volatile String lastBadUrl;
    /**
     * The trackInfo fields hold the text of the info dialog. The lookup result fills them before
     * the dialog is shown, onPrepareDialog hides each section whose text is null or empty, and all
     * of them are saved and restored across rotation.
     */
    String          trackInfoTitle;
    String          trackInfoAlbum;
    String          trackInfoArtist;
    String          trackInfoYear;
    String          trackInfoShoutcast;
    String          trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView; onSaveInstanceState reads it from the view,
     * and onPrepareDialog scrolls back to it after layout.
     */
    int             trackInfoScrollY;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
     * clears it; onPrepareDialog fills the dialog only while it is true.
     */
    boolean         showingTrackInfo;
    /**
     * The view inflated for ACT_SHOWING_TRACK_INFO in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View    trackInfoView;

    /**
     * Player service connection. On connect it takes the service from the binder, refreshes the
     * controls, blinks if the service is paused on this playlist, reconciles the two playlists,
     * runs any pending autoplay and redraws the mode indicators.
     */
    private    ServiceConnection           playerConnection      = new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder)
                {
                    // Every later use checks audioService for null, so if the binder's reference
                    // yields no service only serviceBound and the indicators change.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;
                    refreshPlayerUi();
                    // Resuming onto a paused track of this playlist starts the blinking time at
                    // once instead of waiting for a STATE_CHANGED broadcast.
                    if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                    if ((playlist != null) && (audioService != null))
                    {
                        // A non-empty service playlist that is the same playlist replaces the
                        // local one, so both share current index, shuffle order and state; a
                        // non-empty service playlist of another screen is left in place.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                        {
                            if (playlist.isSamePlaylist(servicePlaylist))
                            {
                                playlist = servicePlaylist;
                                // errorCount = 0 and setAutoResume(false) go with every
                                // hand-over of a playlist from this screen, and before every play
                                // or pause request.
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                // The adapter is pointed at the adopted instance too, or its rows
                                // would keep reading the discarded local playlist.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else
                        {
                            // With no playlist or an empty one in the service, this screen's
                            // playlist is handed over.
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                        }
                        // Autoplay? As in refreshPlaylistView, only when the service is stopped, or
                        // paused on another playlist, so this playlist is never restarted.
                        boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()));
                        // An explicit track index wins over autoPlayOnStart. Both flags are
                        // cleared even when the service was busy, so a later reconnection cannot
                        // start playback. Example: launched with AutoPlayTrack 3 while the service
                        // is stopped, playTrack(3) runs; while it is paused on this same playlist,
                        // nothing plays and the paused position is kept.
                        if (autoPlayTrack >= 0)
                        {
                            if (serviceIdle) playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayOnStart = false;
                        }
                        else if (autoPlayOnStart)
                        {
                            if (serviceIdle) playTrack(0);
                            autoPlayOnStart = false;
                        }
                    }
                    // The indicators are drawn from the saved preferences, which may differ from
                    // the modes of the playlist just adopted from the service.
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // The platform calls this when the service's process goes away, not on unbind;
                    // serviceBindRequested stays set, so onStart does not bind again before onStop
                    // has cleared it.
                    serviceBound = false;
                }
            };

    private    ServiceConnection           cacheConnection       = new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder)
                {
                    // Cache service connection: it selects the shared store "audio_cache.dat",
                    // merges this screen's own cache file into it and starts a reconciliation.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    audioCacheService.switchTo("audio_cache.dat");
                    audioCacheService.loadAndMerge("Audio55097_cache.dat");
                    // The sync runs after the merge, so it sees this screen's records.
                    syncCache();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    cacheBound = false;
                    // The connection going away also drops playlistLoadTask.
                    playlistLoadTask = null;
                }
            };

    // Toggles the current time display while playback is paused
    private    Blinker                     blinker               = new Blinker(new Runnable()
            {
                // Each blinker tick flips the current-time view; stopBlinking resets it to
                // VISIBLE, so it is never left hidden after blinking ends.
                @Override
                public final void run()
                {
                    // The view is only found through setCurrentTimeText, so ticks before that do
                    // nothing.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility((blinkVisible) ? (View.VISIBLE) : (View.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Self-rescheduling one-second tick that moves the seek bar and current time while the service
     * plays. refreshPlayerUi starts it; it stops posting once isPlaying() is false, and when
     * onStop clears seekBar the next tick does nothing and the chain ends.
     */
    private Runnable progressUpdater =
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Check service
                    if (audioService != null)
                    {
                        // Find seek bar
                        if (seekBar != null)
                        {
                            // Update seek bar position
                            int position = audioService.getCurrentPosition();
                            // getCurrentPosition returns -1 when there is no position; the time
                            // then reads 0:00 instead of a formatted value.
                            if (position != -1)
                            {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                            else
                            {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }
                            // Update again after 1 second
                            if (audioService.isPlaying())
                            {
                                // Posting on the seek bar runs the next tick on the UI thread one
                                // second later.
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Builds the share text for one item as "title (artist, album, year)" plus a shareable URI,
     * then wraps it in the listening_to string. Missing parts are skipped with their commas, e.g.
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a title-less item
     * uses its URI alone, and a null item gives the template with an empty argument.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String trackInfo = "";
        if (audioItem != null)
        {
            // A null title is treated like an empty one, which sends the item to the URI-only
            // branch below.
            String title = (audioItem.title != null) ? audioItem.title : "";
            if (!title.isEmpty())
            {
                String artist   = audioItem.artist;
                String album    = audioItem.album;
                String year     = audioItem.year;
                boolean hasArtist   = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum    = ((album  != null) && (album .length() > 0));
                boolean hasYear     = ((year   != null) && (year  .length() > 0));
                trackInfo = title;
                // The parentheses appear only when at least one of artist, album and year is
                // present, so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo += " (";
                    if (hasArtist)
                    {
                        trackInfo += artist;
                        if (hasAlbum)
                        {
                            trackInfo += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackInfo += album;
                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // The URI is added only for items that report a shareable URI, separated from the
                // text by one space.
                if (audioItem.hasShareableUri())
                {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += audioItem.uri;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                // Without a title the URI alone is shared, and only when it is non-empty;
                // otherwise trackInfo stays "".
                trackInfo = audioItem.uri;
            }
        }
        // Every path ends in the listening_to template, so the result is its text even when
        // trackInfo is empty.
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public  final void                  onTrackSelected(int position)
    {
        // Check index
        if (position < 0) return;

        // Initiate playback
        playTrack(position);
        // A tap on a row starts the track through playTrack and logs a Play event.
        Analytics.trackEvent("Audio",
                "Play",
                "Audio55097"
        );
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the action as its group id and
     * the row position as its item id, and onContextItemSelected switches on the same group
     * numbers: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and play, 12
     * download, 13 cancel, 14 play, 16 pause, 17 stop, 18 reset position, 19 delete download.
     */
    @Override
    public  final void                  onCreateTrackMenu(ContextMenu menu, int position)
    {
        // No playlist or an out-of-range position leaves the menu empty, without even a header.
        if ((playlist == null) || !playlist.isValidIndex(position)) return;
        AudioItem audioItem = playlist.getItem(position);
        // The info entry needs an item; a null item gets the generic header, no info entry and no
        // download entries.
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is also hidden on devices without telephony, matching the check in
        // startSetRingtone.
        if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        // A track on a server can be kept offline; the entries offered follow its cache state.
        if ((audioItem != null) && (audioCacheService != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
            // Only downloadable, non-live items with a bound cache service get entries that depend
            // on the item's cache record.
            CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
            // A cached item offers local playback, reset and delete.
            if (cacheItem.isCached)
            {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the current index of this playlist while the
                // service plays it; the handlers for groups 16 and 17 check the same condition
                // again.
                if (isPlaylistPlaying() && playlist.isCurrentIndex(position))
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
            {
                // A queued or running download can only be cancelled.
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                // Any other state offers download with autoplay (11) or a plain download (12).
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Title and type reported with this screen's analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio55097_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public    String[]                  getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean                   isDetailActivity()
    {
        return false;
    }

    /**
     * The check is delegated to the shared static parentChecker.
     */
    @Override
    protected boolean                   isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean                   isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets track `position` as ringtone (type 1), notification (2) or alarm sound (3). The pair is
     * stored first so the permission answer, which arrives later in onRequestPermissionsResult,
     * knows which track it was for. The type is also used as the permission request code, and
     * onRequestPermissionsResult maps the same numbers to RingtoneManager types.
     */
    private void setTrackAsSound(int type, int position)
    {
        // Save pending request
        pendingRequestCode = type;
        // Both fields stay set while the storage permission question is open and are cleared on
        // every way out of it.
        pendingTrackIndex = position;
        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // The same listener gets OK and Cancel from showConfirmDialog;
                                // `which` tells them apart.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK asks for the permission with the stored code, so the
                                        // answer returns to case 1, 2 or 3 of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio55097.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Any other button clears the request like Cancel.
                                    default:
                                        // Clear pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Clear pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Handle request type
            switch (type)
            {
                // With the permission already granted the sound is set at once; a type outside 1
                // to 3 matches no case and only clears the pending request.
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending request
            pendingRequestCode = -1;
            // Cleared after the direct call, so a later onActivityResult does not repeat it.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts an asynchronous load; the result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass a max age of one day or 0.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        // Explicit intent to this screen's playlist manager, using the same JSON file name as
        // savePlaylist and expandPlaylist, so a load reads what a save wrote.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.action.LOAD",
                null,
                Audio55097.this,
                Audio55097_PlaylistManager.class
        );
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME",
                "Audio55097_playlist.json"
        );
        // onCreate passes one day normally and 0 while a track info dialog is being restored;
        // onRestart passes one day.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis
        );
        startService(intent);
    }

    /** The lookup has answered, so nothing is pending any more. */
    void hideTrackInfoLoading()
    {
        // Both fields cleared together keep the invariant that trackInfoItem is non-null only
        // while a lookup is pending.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new result starts at the top of the dialog. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** An info dialog from an earlier lookup is dropped, so ACT_SHOWING_TRACK_INFO is built anew for this one. */
    void refreshTrackInfoDialog()
    {
        removeDialog(ACT_SHOWING_TRACK_INFO);
    }

    /**
     * Result handler for the stream lookup (Audio55097_StreamInfoCallback). It clears trackInfoTask and trackInfoItem at once,
     * so the progress dialog's cancel listener and onSaveInstanceState no longer see a fetch in
     * progress. The dialog work is then posted to the main thread through handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        // Forget about track info
        trackInfoTask = null;
        trackInfoItem = null;
        // Call back on UI thread
        if (handler != null)
        {
            // The lookup callback may run off the main thread, so all dialog and field work below
            // is posted to the handler.
            handler.post(
                new Runnable() {
                    @Override
                    public final void run()
                    {
                        // Remove progress dialog
                        removeDialog(ACT_GETTING_TRACK_INFO);
                        // Set up new dialog
                        String shoutcastStatus;
                        // Reference comparison: only the very object that TrackInfo.empty()
                        // returns counts as no info; onPrepareDialog passes it when the stream is
                        // lastBadUrl.
                        if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
                        {
                            // Sections are joined with the platform line separator.
                            String lineSeparator = System.getProperty("line.separator");
                            // With a song title the heading is the item title, a blank line and
                            // the song, e.g. "Radio X", blank line, "Tune"; without one it is the
                            // item title alone.
                            trackInfoTitle =
                            (trackInfo.getSongTitle().length() > 0)
                                    ? (audioItem.title) + lineSeparator +
                                    lineSeparator + (trackInfo.getSongTitle())
                                    : (audioItem.title);
                            // Five lines: online or offline depending on a non-zero streamStatus,
                            // current and unique listeners, peak listeners, maximum listeners and
                            // bitrate.
                            shoutcastStatus =
                            (getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)) + lineSeparator +
                            (getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)) + lineSeparator +
                            (getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners)) + lineSeparator +
                            (getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners)) + lineSeparator +
                            (getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate));
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                            shoutcastStatus = "";
                        }
                        // Artist, album and year are blanked for streams, so onPrepareDialog hides
                        // their sections; only the description comes from the item itself.
                        trackInfoShoutcast = shoutcastStatus;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        // A new result always opens at the top.
                        trackInfoScrollY = 0;
                        // Show dialog
                        showingTrackInfo = true;
                        // showingTrackInfo is set before showDialog, because onPrepareDialog fills
                        // the dialog only while it is true.
                        showDialog(ACT_SHOWING_TRACK_INFO);
                        // The event label tells whether the URI was the last one that returned no
                        // info.
                        Analytics.trackEvent("Audio",
                                "Show Track Info",
                                isNotLastBadUrl(audioItem.uri) ?
                                        "Valid 7.html" : "Invalid 7.html"
                        );
                    }
                }
            );
        }
    }

    /**
     * Redraws the shuffle button: SHUFFLE keeps its current drawable with the active tint, every
     * other mode resets it to the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int tint;
            switch (playlistMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                }
                case SHUFFLE:
                {
                    tint = activeTint;
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                }
            }
            // The chosen tint is applied last, over whatever filter applyThemeColors set.
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, saves the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText)
    {
        // Set mode in local copy of playlist and in service
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles the local playlist; switching back only changes the
            // mode, so the order is left to the playlist.
            playlist.shuffleMode = playlistMode;
            // If shuffle mode, shuffle playlist
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // The service may hold the very instance just shuffled; hasSameOrder then matches and a
        // second shuffle is skipped, so both keep one order.
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            if ((playlistMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
        }
        // Update view
        updateShuffleIndicator(playlistMode);
        // Save new mode
        SharedPreferences prefs = getActivityPrefs();
        // The mode is written as its enum name under PLAYLIST_MODE, the key and form
        // getPlaylistMode parses with valueOf.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit() writes synchronously, so an immediate getPlaylistMode call already
                // reads the new value.
                editor.commit();
            }
        }
        // Display toast
        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }

    /**
     * Redraws the repeat indicator: OFF and unknown modes show the plain icon with the inactive
     * tint, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both with the active
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int tint;
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                }
            }
            // This filter is set last in every branch, so it decides the final color.
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, saves it
     * as REPEAT_MODE and shows the toast only when a text is given; the options menu passes null,
     * the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set mode in service and in local playlist
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        // Update view
        updateRepeatIndicator(repeatMode);
        // Save new mode
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getRepeatMode turns back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display toast
        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }

    /**
     * OK and Cancel share one click listener and tell each other apart by `which`; dismissing with
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. "Playing" counts only while the service plays this
     * screen's playlist, so playback started from another screen leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Callers pass the service's own playing flag; this narrows it to this playlist.
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks if a cached file is present in the audio cache
    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise the path is
        // checked on the file system.
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(fileName).exists();
    }

    private boolean isNotLastBadUrl(String url)
    {
        // A null URL counts as bad; while lastBadUrl is null every non-null URL passes.
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user to allow changing system settings before a ringtone request. OK opens the
     * system screen for this package; onActivityResult then retries setTrackAsSound with the
     * stored pair if the permission was granted.
     */
    private void requestWriteSettings(int type, int position)
    {
        // Save pending request
        pendingRequestCode = type;
        // The pair must survive the trip to the settings screen, which is why it is stored before
        // the dialog opens.
        pendingTrackIndex = position;
        // Ask user for permission
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the system screen straight to this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps016"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other answer drop the pending request.
                            default:
                                // Clear pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Copies the service's track position into a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the service holds an identical playlist the index copy is skipped;
                // otherwise it runs only for the same playlist, and a different one returns before
                // the hand-over, so another screen's playback stays untouched.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // The service's stored index is trusted only while its item is still the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by URI. Example: the service plays the
                    // track at index 4, the reloaded list has it at 2, so the new playlist's
                    // current index becomes 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index the new playlist does not have leaves its current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The player state is copied whenever the service has a playlist, identical or
                // not.
                newPlaylist.playerState = audioService.getState();
            }
            // Always set service playlist
            audioService.setPlaylist(newPlaylist);
            // Reached with a service that had no playlist or one matching the new playlist.
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        // Check parameters
        if ((text == null) || (text.length() <= 0)) return;
        // Create toast
        if (toast == null)
        {
            // Created once with an empty text; later calls only change the text.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Sets the player colors. A swatchColor of -1 means none, and the active tint is then the
     * toolbar theme's text color; otherwise the swatch color itself. The inactive tint is derived
     * from the active one when a toolbar theme exists, or equals it. Buttons, title and times get
     * the active tint, the shuffle and repeat indicators the inactive one until
     * updateShuffleIndicator or updateRepeatIndicator redraws them.
     */
    private void applyThemeColors(int swatchColor)
    {
        // Get active tint
        if (swatchColor == -1)
        {
            // A theme id of 0 means the attribute is not set; activeTint then keeps its previous
            // value.
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            activeTint = swatchColor;
        }
        // Starting equal to activeTint keeps the two tints the same when there is no toolbar
        // theme.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }
        // Playback controls
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the cached view fields of the same names, which stay as they are.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeTint);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeTint);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream and a ringtone is not requested on a device without
     * telephony; only then does SetRingtoneService start. Each failure shows its own long toast,
     * and the service reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void startSetRingtone(int index, int type)
    {
        // Check if external storage is available
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            // Check playlist object
            if (playlist != null)
            {
                // Get audio item
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which leads to the could-not-get-item
                // message.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                // Check audio item
                if (audioItem != null)
                {
                    // Avoid setting live stream as a sound type
                    if (audioItem.type.isLiveStream())
                    {
                        // The message names the sound type, so `type` must be one of the three
                        // RingtoneManager types getSoundTypeName accepts.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Avoid setting ringtone on a WiFi-only device
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's folder and the sound type are all the service
                        // receives.
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    // Display error message
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Display error message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Display error message
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts track `position` of this playlist. The local current index moves first, even when no
     * service is bound yet; the item is read from the adapter, so position is an adapter position
     * and recyclerView must exist.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        // Without a service or an item nothing more happens, apart from the index change above.
        if ((audioItem != null) && (audioService != null))
        {
            // Assume service is bound
            audioService.setPlaylist(playlist);
            // The whole playlist goes to the service and the play intent names the index, so next,
            // previous and repeat work on this list.
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio55097.this,
                    audioService.getClass());
            // The same intent is used below to bind, so starting and binding target the same
            // service.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", position);
            startService(intent);
            // Forget about local references so they can to be recreated
            trackTitleView = null;
            // Start or revive service?
            if (!serviceBound)
            {
                serviceBindRequested = true;
                // The bind is requested only when not bound; onServiceConnected then refreshes the
                // UI. When already bound the UI is refreshed here.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type)
    {
        // Return sound type name
        int result;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * statusText keeps the text even when the view is missing; it is saved in the Bundle and
     * compared with the no_track string to decide whether the title may be replaced.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the track arrays into a full playlist and save it. A
     * template playlist with this screen's path, modes and owner class is placed in the manager
     * first; the result comes back as PLAYLIST_EXPANDED, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio55097_PlaylistManager.class
                );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio55097/playlist_418863_57219_55097";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template travels through the manager's static current playlist, not the intent, so
        // it must be set before startService.
        Audio55097_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four array resources here must be the same ones onCreate uses, or expanded and
        // directly built playlists would differ.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55097_track_files
        );
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55097_track_titles
        );
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55097_track_descriptions
        );
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55097_track_types
        );
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME",
                "Audio55097_playlist.json"
        );
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file
        // loadPlaylist reads.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Puts the playlist into the list, restores the saved scroll position and runs pending
     * autoplay. Autoplay follows the same rule as onServiceConnected: only when the service is
     * stopped, or paused on another playlist. Example: paused on another screen's list, track 0
     * starts; paused on this list, nothing starts and the paused position is kept.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        // Create or update adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this screen's row layout; later calls swap
            // the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio55097));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by saveListState in the same activity-private preferences; 0 is
            // the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay?
        if ((playlist != null) && (audioService != null))
        {
            // When the playlist or the service is still missing, the pending autoplay is left for
            // the other path to run.
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is consumed even when the service was busy.
                autoPlayTrack = -1;
            }
            else
            {
                // The early return leaves autoPlayOnStart false, as it already is.
                if (!autoPlayOnStart) return;
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The file name holds no per-screen part, so every screen using this name shares one set of
     * repeat and shuffle modes.
     */
    private SharedPreferences getActivityPrefs()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, OFF when none is saved. The playlist and the service are
     * consulted only when no preferences object is returned; an unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Repeat mode is saved in preferences
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Playlist mode is saved in preferences
        Playlist.ShuffleMode playlistMode;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        else
        {
            playlistMode = null;
        }
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first completely visible row, NO_POSITION becoming 0, plus the playlist's player
     * state and current index. It writes to getPreferences, a file private to this activity class
     * and separate from getActivityPrefs; nothing is saved while layoutManager is null.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == RecyclerView.NO_POSITION) firstVisibleListItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // View settings
                    editor.putInt("listIndex", firstVisibleListItem);
                    // Player state
                    if (playlist != null)
                    {
                        // The state is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Save changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist is this screen's playlist, paused or stopped included;
     * most handlers use it to decide whether the service's events and actions belong to this
     * screen.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no runtime write-settings permission exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. Before the menu
     * exists the request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshProgress()
    {
        // Animate action view if it exists
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Set flag to start animation
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears a request still waiting for the
     * menu.
     */
    private void stopRefreshProgress()
    {
        // Stop animating action view if it exists
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clear flag in case there is an active request
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. With the service on this playlist the seek bar
     * is enabled, given the track's duration and position, and ticks through progressUpdater while
     * playing; otherwise every control returns to its empty state and blinking stops. The seek bar
     * is looked up again on every call.
     */
    private void refreshPlayerUi()
    {
        // Update player UI after service is started and playlist is prepared
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlaylistPlaying()))
            {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but stays at 0.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing or the no_track text is shown, so
                    // text set by a broadcast stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Only a playing service starts the one-second updates; a paused one shows
                        // a fixed position.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; it seeks only for user drags and only while
                // this playlist is in the service, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Update service
                                if ((fromUser) && (audioService != null))
                                {
                                    if (isPlaylistPlaying())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The rows are redrawn too, so none still shows a playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the JSON file loadPlaylist reads;
     * the playlist goes through the manager's static current playlist, so it is set before the
     * intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.action.SAVE",
                        null,
                        Audio55097.this,
                        Audio55097_PlaylistManager.class
                );
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME",
                "Audio55097_playlist.json"
        );
        Audio55097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        // Called when a paused state is seen; stopBlinking ends it.
        if (blinker != null) blinker.start();
    }

    private void stopBlinking()
    {
        // Stop blinker
        if ((blinker != null) && (currentTimeView != null))
        {
            // Blinking stops only once currentTimeView has been found, and the time is then left
            // visible.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed and a
     * request is pending, setTrackAsSound runs again, which then checks the storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Retry pending request
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Clear pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service when it plays this playlist and only move the local selection
     * otherwise. The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        // Handle clicks
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this playlist to the service first, so it replaces whatever
                // another screen was playing.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // Start playing
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio55097.this,
                        audioService.getClass());
                // The local current index decides the track; with no playlist, index 0 is sent.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0
                );
                // Player type 0 is sent here and in onStart, not the playerType field.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.trackEvent("Audio",
                        "Play",
                        "Audio55097"
                );
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause playback
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        Audio55097.this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            // Stop service
            if (audioService != null)
            {
                // Stop needs only a service; it does not check which playlist is playing.
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio55097.this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Only the service's own playlist is skipped through the service; otherwise just the
            // highlighted row moves.
            if (isPlaylistPlaying())
            {
                // Skip to previous track in service
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        Audio55097.this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Move selection in local playlist
                playlist.previous();
                // The rows are redrawn so the new current index is visible.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                // Display error message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                // Skip to next track in service
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Audio55097.this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Move selection in local playlist
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                // Display error message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as shuffled and switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Change mode to shuffle
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else
            {
                // Change mode to sequential
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press advances one step in the cycle and shows a toast for the new mode.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                }
            }
        }
    }

    /**
     * Runs the entry chosen in a row's menu. The item id is the row position and the group id the
     * action, both set in onCreateTrackMenu; group ids not handled here go to the superclass.
     * Every handled case returns true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Check item ID
        int playlistItemNum = menuItem.getItemId();
        // -1 cannot be a row position set by onCreateTrackMenu, so such items belong to the
        // superclass.
        if (playlistItemNum == -1) return super.onContextItemSelected(menuItem);
        // Check group ID
        switch (menuItem.getGroupId())
        {
            // Groups 1 to 3 first need the write-settings permission and then, in setTrackAsSound,
            // the storage permission; the number passed on is the request type 1, 2 or 3.
            case 1:
                // Set as ringtone
                if (!ringtoneAllowed) break;
                // Check setting's write permission
                if (canWriteSettings())
                {
                    setTrackAsSound(1, playlistItemNum);
                }
                else
                {
                    requestWriteSettings(1, playlistItemNum);
                }
                break;
            case 2:
                // Set as notification sound
                if (!notificationAllowed) break;
                if (canWriteSettings())
                {
                    setTrackAsSound(2, playlistItemNum);
                }
                else
                {
                    requestWriteSettings(2, playlistItemNum);
                }
                break;
            case 3:
                // Set as alarm sound
                if (!alarmAllowed) break;
                if (canWriteSettings())
                {
                    setTrackAsSound(3, playlistItemNum);
                }
                else
                {
                    requestWriteSettings(3, playlistItemNum);
                }
                break;
            // Group 4 shares the row's track as plain text through ACTION_SEND.
            case 4:
                // Share track
                if (!shareAllowed) break;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistItemNum);
                    if (audioItem != null)
                    {
                        String message = formatNowPlaying(audioItem);
                        // A message of length 0 falls back to the listening_to string with the
                        // app's name.
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to,
                                    AppInfo.getAppName(this,
                                            appNameResId
                                    )
                            );
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(sendIntent);
                    }
                    else
                    {
                        // Display error message
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Display error message
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Group 6 stores the item first, because onPrepareDialog reads trackInfoItem when the
            // progress dialog is shown.
            case 6:
                // Show track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistItemNum);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(ACT_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Group 11 downloads the track and plays it when finished. The play intent is wrapped
            // in a PendingIntent the cache service can fire later, so it carries everything the
            // audio service needs: track index, player type, playlist id, manager action prefix,
            // title and a PendingIntent that loads the playlist.
            case 11:
                // Download track and play it when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistItemNum);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Create PendingIntent for autoplay
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", playlistItemNum);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            // playlist is already known to be non-null here; the check repeats the
                            // outer one.
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55097_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TITLE", title);
                        }
                        // The load intent reads the same JSON file, so the service can rebuild
                        // this playlist even without this screen.
                        Intent loadIntent = Audio55097_PlaylistManager.createLoadIntent(this, "Audio55097_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each PendingIntent gets its own code from RequestCodes.next(), so it
                        // does not replace another pending autoplay.
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded and the error toast is
                        // shown.
                        if (autoPlayPendingIntent == null)
                        {
                            // Display error message
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        // Start download or change autoplay
                        if (audioCacheService != null)
                        {
                            // A bound cache service gets the request directly; otherwise an
                            // explicit DOWNLOAD intent starts the service with the same URI and
                            // autoplay request.
                            audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                        }
                        else
                        {
                            // Start service
                            Intent intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(intent);
                        }
                        Analytics.trackEvent("Audio",
                                "Play",
                                "Audio55097"
                        );
                    }
                }
                break;
            // Group 12 queues the download without autoplay, directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                // Queue download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistItemNum);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            // Start service
                            Intent intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without it this entry does nothing.
            case 13:
                // Cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(playlistItemNum);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
                // Fall through
            case 15:
                playTrack(playlistItemNum);
                Analytics.trackEvent("Audio",
                        "Play",
                        "Audio55097"
                );
                break;
            // Pause and stop act only on the service's current track of this playlist, so a stale
            // menu cannot pause another screen's playback.
            case 16:
                // Pause if this track is playing
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemNum))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio55097.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop if this track is playing
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemNum))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio55097.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Reset position: on the current track the service seeks to 0 and the cache's stored
            // progress is zeroed; for any other track only the stored progress is zeroed, which
            // needs the cache service.
            case 18:
                // Rewind track to start
                if ((audioService != null) && (playlist != null))
                {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemNum))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // Seek to start
                        audioService.seekTo(0);
                        // Update download cache info
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(playlistItemNum), 0);
                        }
                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(playlistItemNum), 0);
                        update = true;
                    }
                    // The rows are redrawn only when something was reset.
                    if (update)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Group 19 deletes the downloaded file, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistItemNum);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            // Start service
                            Intent intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Return success
        return true;
    }

    /**
     * Builds the screen. The order matters: the controls stub is inflated before the buttons are
     * looked up, the RecyclerView exists before refreshPlaylistView can run, and saved state and
     * intent extras are read before deciding whether to load or build the playlist. Theme colors
     * are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call parent
        super.onCreate(savedInstanceState);
        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set title
        setToolbarTitle(R.string.Audio55097_activity_title);
        // Prepare view for player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub turns into the player controls; NO_ID keeps the inflated view's own ids,
        // which the lookups below and onToolbarSwatchReady rely on.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view the stub is hidden.
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Set listeners
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is required: it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the unset value -1 is replaced by the default app name resource.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getDefaultId(this);
        }
        // Check bundle
        boolean restoringTrackInfo;
        // Restores the track info dialog state, the lastBadUrl, the title text and the refresh and
        // playlist flags saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Restore activity state
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // restoringTrackInfo becomes true when the info dialog was open, or when a fetch was
            // pending because a track info item was saved.
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending item also counts as restoring track info, even when the dialog
            // itself was not open.
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title line comes back before any service connects; refreshPlayerUi replaces it
            // later only with the rules it applies.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady
                    = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction
                    = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable
                    = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }
        // Check intent action
        boolean fromNotification;
        // AutoPlayTrack defaults to -1 (no autoplay) and fromNotification to false.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Autoplay of track 0 is armed only on a fresh launch not coming from a notification; a
        // recreated screen never starts it.
        autoPlayOnStart  = (savedInstanceState == null) && !fromNotification;
        // Ask for playlist?
        if (!Audio55097_PlaylistManager.isLoading(this))
        {
            // Check playlist type
            playlistExpandable
                    = (Playlist.isExpandable(
                            this,
                            R.array.Audio55097_track_types,
                            R.array.Audio55097_track_files)
            );
            // With no load running, an expandable playlist is loaded through the manager and
            // answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise it is built from the
            // arrays at once.
            if (playlistExpandable)
            {
                // The refresh item is kept for expandable playlists; the load uses a one-day max
                // age, or 0 when a track info dialog is being restored.
                needRefreshAction = true;
                // Start loading playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Create playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path, arrays and modes as expandPlaylist uses, so both routes describe the
                // same playlist.
                builder.path = "Audio55097/playlist_418863_57219_55097";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio55097_track_files,
                        R.array.Audio55097_track_titles,
                        R.array.Audio55097_track_descriptions,
                        R.array.Audio55097_track_types
                );
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // The directly built playlist is shown at once; playback waits for the service
                // connection.
                refreshPlaylistView();
            }
        }
        else
        {
            // Check playlist type
            if (savedInstanceState == null)
            {
                // While a load is already running, only a fresh launch recomputes the flags; a
                // recreated screen keeps the saved ones and waits for the running load's
                // broadcast.
                playlistExpandable
                        = (Playlist.isExpandable(
                                this,
                                R.array.Audio55097_track_types,
                                R.array.Audio55097_track_files)
                );
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner; it stops on PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            if (Audio55097_PlaylistManager.isExpanding(this))
            {
                // Show loading spinner
                updateRefreshProgress();
            }
        }
        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Display ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves lastRotation at -1.
        if (display != null) lastRotation = display.getRotation();
        // Set colors
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs before
     * every showing. That is why showTrackInfo removes the progress dialog and
     * refreshTrackInfoDialog removes the info dialog, so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case ACT_SHOWING_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and ScrollView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after rotation.
                                Audio55097.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio55097.this.showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
            // An indeterminate progress dialog shown while a lookup runs.
            case ACT_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and drops its item; with no task running,
                // cancelling only dismisses the dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancel task
                                if (Audio55097.this.trackInfoTask != null)
                                {
                                    Audio55097.this.trackInfoTask.cancel(true);
                                    Audio55097.this.trackInfoTask          = null;
                                    Audio55097.this.trackInfoItem          = null;
                                    // The dialog is removed rather than hidden, so the next lookup
                                    // creates it again.
                                    Audio55097.this.removeDialog            (ACT_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the toolbar menu, keeps the share item only when shareEnabled, and keeps the
     * refresh item only when the playlist can be refreshed, starting a spinner requested earlier.
     */
    @Override
    public boolean      onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set up share action?
        if (shareEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(   R.drawable.ic_share_black_24dp  );
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Set up refresh icon if the playlist can be refreshed
        if (needRefreshAction)
        {
            // refreshItem is stored so later spinner calls can expand or collapse it.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshProgress();
        }
        else
        {
            // Set to null with the item removed, so spinner requests are only remembered.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Call parent
        super.onDelayedAdLoad();
        // Display ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem          = null;
        audioService = null;
        // Call parent
        super.onDestroy();
    }

    /**
     * Handles toolbar items. The shuffle items do not set handled, so the superclass's answer
     * decides what is returned for them; the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Check if item was handled
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This item always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the refresh, so it survives the list being
            // rebuilt.
            case R.id.refresh:
                // Save list state in case playlist is refreshed before activity is shut down
                saveListState();
                // Start playlist refresh service
                expandPlaylist();
                // Two refresh events are logged, one labelled with this screen's name and one with
                // no label.
                Analytics.trackEvent("Audio",
                        "Refresh",
                        "Audio55097"
                );
                Analytics.trackEvent("Audio",
                        "Refresh",
                        null
                );
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text comes from the service's now-playing text and current item when a
            // track is loaded; otherwise from the local current item; otherwise the app name.
            case R.id.share:
                String message = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String  nowPlayingText      = audioService.getNowPlayingText();
                    // The no_track text is not shared; the message then holds only the URI, if
                    // any.
                    if ((nowPlayingText != null) &&
                            (nowPlayingText.length() > 0) &&
                            !(nowPlayingText.equals (getString(R.string.no_track)))
                    ) message = getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    // As in formatNowPlaying, a shareable URI is appended after a space.
                    if ((audioItem != null) && audioItem.hasShareableUri())
                    {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this,
                                    appNameResId
                            )
                    );
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stops the service whichever playlist it plays.
            case R.id.stop:
                // Stop service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio55097.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Was the item handled?
        if (!handled)
        {
            // Unhandled items fall to the superclass, and false is returned only when it also
            // declines.
            if (!super.onOptionsItemSelected(item))
                                                                    return false;
        }
        return true;
    }

    /**
     * The list position is saved on every pause, and the retain flag set by
     * onRetainCustomNonConfigurationInstance is cleared.
     */
    @Override
    protected void onPause()
    {
        // Call parent
        super.onPause();
        // Save list state
        saveListState();
        // Clear retain flag
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the progress dialog it starts the lookup
     * matching the item: a stream query for live streams, an asset read for packaged tracks, a
     * file or URL read for the rest. For the info dialog it fills the sections from the trackInfo
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case ACT_GETTING_TRACK_INFO:
                // The lookup depends entirely on trackInfoItem, set by the menu entry or restored
                // from the Bundle.
                final AudioItem audioItem =
                        trackInfoItem;
                if (audioItem != null)
                {
                    // Get Shoutcast info
                    if   (audioItem.type.isLiveStream())
                    {
                        // Check item URL
                        if (isNotLastBadUrl(audioItem.uri))
                        {
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // can stop it; the callback delivers the result to showTrackInfo.
                            trackInfoItem = audioItem;
                            // Create callback
                            TrackInfoCallbacks.ItemCallback streamCallback = new Audio55097_StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamInfoTask;
                            // Get Shoutcast track info
                            streamInfoTask.execute(audioItem.uri);
                            return;
                        }
                        // A stream that returned no info before is not queried again; the dialog
                        // opens at once with the item's own text.
                        showTrackInfo(audioItem, TrackInfo.empty());
                        return;
                    }
                    trackInfoItem = audioItem;
                    // Create callback
                    MetadataCallback trackCallback = new Audio55097_MetadataCallback(this, audioItem);
                    // Packaged tracks are read from the APK assets through a file descriptor.
                    if (audioItem.isAsset())
                    {
                        // Read track info from asset
                        AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the file name, e.g.
                            // folder "music" and "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves just "a.mp3".
                            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // fallback runnable is posted that works only from the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                // Dismiss progress dialog and show what the item itself tells
                                handler.post(new Audio55097_ItemInfoFallback(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Read track info from file or URL
                    LocalTrackInfoTask uriTask = new LocalTrackInfoTask(trackCallback);
                    trackInfoTask = uriTask;
                    uriTask.execute(audioItem.uri);
                    return;
                }
                // A null item can't be looked up; the progress dialog is removed and an error
                // toast shown, both posted to the main thread.
                if (handler != null)
                {
                    // Dismiss progress dialog and show error message
                    handler.post
                            (
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            // Dismiss dialog
                                            Audio55097.this.removeDialog(ACT_GETTING_TRACK_INFO);
                                            // Display error message
                                            Toast.makeText
                                                    (
                                                            Audio55097.this,
                                                            getString(R.string.unable_to_get_track_info),
                                                            Toast.LENGTH_LONG
                                                    ).show();
                                        }
                                    }
                            );
                }
                Analytics.trackEvent("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)"
                );
                break;
            // Each section is shown with its heading and divider only when its text is non-empty,
            // and hidden as a whole otherwise.
            case ACT_SHOWING_TRACK_INFO:
                // Set up info dialog
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Set title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Set artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView    != null) artistLineView   .setVisibility(View.VISIBLE);
                        if (artistTextView    != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView    != null) artistLineView   .setVisibility(View.GONE);
                        if (artistTextView    != null) artistTextView   .setVisibility(View.GONE);
                    }
                    // Set album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView    != null) albumLineView   .setVisibility(View.VISIBLE);
                        if (albumTextView    != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView    != null) albumLineView   .setVisibility(View.GONE);
                        if (albumTextView    != null) albumTextView   .setVisibility(View.GONE);
                    }
                    // Set year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView    != null) yearLineView   .setVisibility(View.VISIBLE);
                        if (yearTextView    != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView    != null) yearLineView   .setVisibility(View.GONE);
                        if (yearTextView    != null) yearTextView   .setVisibility(View.GONE);
                    }
                    // Set Shoutcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView    != null) shoutcastLineView   .setVisibility(View.VISIBLE);
                        if (shoutcastTextView    != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView    != null) shoutcastLineView   .setVisibility(View.GONE);
                        if (shoutcastTextView    != null) shoutcastTextView   .setVisibility(View.GONE);
                    }
                    // Set description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView    != null) descriptionLineView   .setVisibility(View.VISIBLE);
                        if (descriptionTextView    != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted, because scrollTo before layout has no content
                            // height to scroll in.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post
                                        (
                                                new Runnable()
                                                {
                                                    @Override
                                                    public final void run()
                                                    {
                                                        scrollView.scrollTo(0,  Audio55097.this.trackInfoScrollY);
                                                    }
                                                }
                                        );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView    != null) descriptionLineView   .setVisibility(View.GONE);
                        if (descriptionTextView    != null) descriptionTextView   .setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio entries that match the saved shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set playlist mode
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenuItem != null)
        {
            SubMenu subMenu = playlistModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                int menuItemId;
                // Every mode other than SEQUENTIAL checks the shuffle-on entry.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;
                MenuItem modeMenuItem = subMenu.findItem(menuItemId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        // Set repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode)
                {
                    // An unlisted repeat mode checks the off entry.
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(menuItemId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request; codes 1, 2 and 3 are the sound types from
     * setTrackAsSound, and the track comes from pendingTrackIndex. The pending request is cleared
     * on every path, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Handle request result and requestCode
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is brought up to date: an EXPANDED status
     * expands it again, a SAVED status reloads it with a one-day max age, and any other status
     * leaves it as is.
     */
    @Override
    protected void onRestart()
    {
        // Call parent
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            // Reload or re-expand playlist depending on its state
            PlaylistStatus loadStatus = Audio55097_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Call parent
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set retain flag
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The pending item is written only while a lookup runs,
     * and the scroll offset only while the info dialog shows, read live from its ScrollView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call parent
        super.onSaveInstanceState(outState);
        // Save activity state
        if (trackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        // lastBadUrl may be null; onCreate then reads back null.
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the player service once with a START intent and the cache
     * service, registers the four local receivers, then redraws the controls. Everything started
     * here is undone in onStop.
     */
    @Override
    protected void onStart()
    {
        // Call parent
        super.onStart();
        // Get current player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Start player service
        if (!serviceBound && !serviceBindRequested)
        {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.START",
                    null,
                    Audio55097.this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound turns true only in cacheConnection, so this bind repeats while a
            // connection is still pending.
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register receivers
        if (cacheReceiver == null)
        {
            // Not STATUS_CHANGE: the reconciliation the receiver starts changes statuses itself.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            // Each receiver is created and registered only when its field is null, so the field
            // doubles as the registered flag onStop checks.
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (serviceReceiver == null)
        {
            // Playback events of the service; AudioServiceReceiver drops them unless the service
            // plays this playlist.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) localBroadcastManager.registerReceiver(serviceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // Answers from this screen's playlist manager, matched by its own action prefix.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Update UI
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        // Call parent
        super.onStop();
        // Save playlist
        if (playlistExpandable && !Audio55097_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        // Stop cache sync task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind player service
        if (serviceBound || serviceBindRequested)
        {
            // Unbinding is also done when only a bind was requested, so a pending connection is
            // not left behind.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister receivers
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (serviceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forget about local references so they can to be recreated
        trackTitleView = null;
        // Cleared views are looked up again on next use; a progressUpdater tick finding seekBar
        // null stops rescheduling.
        seekBar = null;
        // Stop progress
        stopRefreshProgress();
    }

    /**
     * A primary color of -1 keeps the controls bar's background; the secondary color always goes
     * to applyThemeColors, where -1 means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // Set background color
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            // The controls bar is found by the stub's id, which works because onCreate kept the
            // inflated view's own id.
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null)
            {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        // Set foreground colors based on secondary (accent) color
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The layout set here must contain the ViewStub, recycler and ad container that onCreate looks
     * up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes and hand it to the service when it matches; LOADED also saves
     * it and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();
            // Check action
            if ("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine if service playlist matches
                boolean playlistMatch =
                        !((audioService == null) ||
                                ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Get mode settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The saved modes overwrite whatever modes the loaded playlist carries.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Set new playlist
                Playlist newPlaylist = Audio55097_PlaylistManager.getCurrentPlaylist();
                // playlistMatch was computed above against the old local playlist: true when a
                // service exists and its playlist is null or the same as that old one. Example:
                // the service plays another screen's list, so it stays false and only
                // syncServicePlaylist decides.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist copies the service's position into the new playlist and
                    // returns early when the service plays another playlist.
                    syncServicePlaylist(playlist);
                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save playlist
                    savePlaylist();
                    // Set service playlist if index values match
                    if (playlistMatch)
                    {
                        // playlistMatch true implies audioService was non-null when computed.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // The controls are refreshed after the hand-over, so they reflect the new
                    // playlist.
                    refreshPlayerUi();
                    // Blink while paused
                    if ((audioService != null) &&
                            (isPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start expanding the playlist
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Determine if service playlist matches
                boolean playlistMatch =
                        !((audioService == null) ||
                                ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Get mode settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Set new playlist
                Playlist newPlaylist = Audio55097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Same adoption as for PLAYLIST_LOADED, without the save and the control
                    // refresh.
                    syncServicePlaylist(playlist);
                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Set service playlist if index values match
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager held no playlist.
                stopRefreshProgress();
            }
            else if (!"com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps016.Audio55097.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not have.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusString);
                    switch (loadStatus)
                    {
                        case ERROR_SAVING:
                            // Fall through
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error ends the spinner; load and save errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // The cache service's news: its records are reconciled and the rows redrawn, and an error is
    // shown.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only ERROR broadcasts show a toast, and showToast ignores a missing message; every
            // broadcast starts a new reconciliation.
            if ("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR".equals(intent.getAction()))
            {
                showToast(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE"));
            }
            syncCache();
        }
    }

    /**
     * Starts a new reconciliation of the cache records with the files and with playback, in place
     * of one that may still be running.
     */
    private void syncCache()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity is set before execute, because doInBackground reads its fields at once.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the player service's broadcasts, ignoring all of them while
         * the service plays another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();
            // Ignore different playlist
            if (!isPlaylistPlaying()) return;
            // Check action
            if ("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED".equals(action))
            {
                // Get values
                String stateString =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.STATE");
                // PlaybackState.valueOf throws when the STATE extra is missing or is not one of
                // its constant names.
                // Update player UI
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the pause button and the new title and resets the progress
                    // to zero before playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons, stops blinking and clears the title
                    // unless it already shows no_track.
                    case Stopped:
                        // Reset track play progress display
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear display
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which restarts the one-second progress updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused freezes the time and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so playing markers follow.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seek bar and display
                if (seekBar != null)
                {
                    // A missing position counts as 0.
                    int seekPos =
                            intent.getIntExtra("com.E.L.I.lab.dev3939.andapps016.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set item text as title
                String nowPlayingText =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))
                )
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR".equals(action))
            {
                // Get error message
                String errorMessage =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE");
                // Display error message
                if (errorMessage != null)
                {
                    // A missing message leaves the title as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files present and the player state
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * services from the background thread.
         */
        Audio55097 activity;

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            // The null check uses this captured reference, but the loops below read
            // activity.playlist again.
            Playlist currentPlaylist = activity.playlist;
            boolean fileInfoUpdated = false;
            // Check playlist and cache service
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Both cache settings are read once per run.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean automaticDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Check if playlist is playing
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist playingItem is AudioItem.empty(); isPlaying is only
                    // used together with playlistPlaying, so no item counts as playing then.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Check each item on playlist
                    int trackCount = activity.playlist.size();
                    // The loops check isCancelled each step, so syncCache can replace a run
                    // partway through.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String fileName = playlistItem.uri;
                        boolean isPlaying = playlistItem.isSameAs(playingItem);
                        // Items without a cache record are left alone, apart from the
                        // playing-state update below.
                        if (activity.audioCacheService.hasFile(fileName))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // Check SD card(s)
                            if (cacheItem.isCached)
                            {
                                // An entry on external storage loses its storage flag when caching
                                // is off or the file is gone.
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    fileInfoUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item without the storage flag gets it when caching
                                // is on and the file exists; otherwise its record is reset to
                                // NONE.
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                fileInfoUpdated = true;
                            }
                            // Check download
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are re-queued only when automatic download is on, and
                            // only if still downloadable and not live.
                            if (automaticDownload && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playlistPlaying || !isPlaying))
                            {
                                // A record still marked playing or streaming for a track that is
                                // no longer current is set to STOPPED.
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                fileInfoUpdated = true;
                            }
                        }
                        // Check if this item is playing
                        if (playlistPlaying && isPlaying)
                        {
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves
                            // the record as it is.
                            CacheItem.CacheState playerState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playerState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused()) continue;
                                playerState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(fileName, playerState);
                            fileInfoUpdated = true;
                        }
                    }
                }
                else
                {
                    // Check each item on playlist
                    int trackCount = activity.playlist.size();
                    // Without a player service only the storage flags are reconciled; play states
                    // are left untouched.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String fileName = playlistItem.uri;
                        if (activity.audioCacheService.hasFile(fileName))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if (cacheItem.isCached)
                            {
                                // A valid cached entry needs no change.
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) continue;
                                activity.audioCacheService.setItemFlag(fileName, false);
                            }
                            else
                            {
                                // Only DOWNLOADED entries without the flag are fixed; others are
                                // skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            fileInfoUpdated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether any record changed.
            return Boolean.valueOf(fileInfoUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the run was not cancelled and
         * changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean fileInfoUpdated = (Boolean) result;
            // Refresh recycler view
            if (!isCancelled() && fileInfoUpdated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
