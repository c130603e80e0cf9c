/*
 * Shows one fixed playlist of audio tracks and drives its playback through a bound AudioService,
 * with an AudioCacheService that keeps tracks offline. onCreate builds the playlist straight from
 * resource arrays, or asks the playlist manager service to load or expand it; onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes all of that. The
 * connection callbacks and the receivers feed service state back into the seek bar, the play and
 * pause buttons, the status text and the list rows, while a CacheSyncTask matches cache records
 * against files and playback. Each row's context menu leads to track info dialogs, sharing,
 * download control, and setting a track as ringtone, notification or alarm sound after a
 * write-settings and storage permission flow. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's playlist and the service's.
 */
package com.E.L.I.lab.dev3939.andapps016;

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
 * The activity is its own listener for the transport buttons (onClick), for taps on a row
 * (onTrackSelected) and for building a row's context menu (onCreateTrackMenu). In that menu the
 * item id carries the row index and the group id carries the action, and onContextItemSelected
 * decodes both.
 */
public class Audio55243 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * control bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing. It is compared
     * with the no-track string to decide whether a new status may overwrite it, and it is saved
     * and restored with the instance state.
     */
    private String statusText;

    /**
     * Taken from the binder's service reference when the connection comes up; it is null before
     * that and again after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true only when the cache connection reports in, and onStop unbinds only while it is
     * true.
     */
    private boolean audioCacheBound;
    /**
     * Null until the cache service connects. Every cache action has a fallback that starts the
     * service with an intent instead, and the sync task skips its work while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate because onStart registers all four receivers through it and
     * onStop unregisters them again.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one reconciliation is tracked: syncCache cancels this task before starting a new
     * one, and onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. Every new result resets it to 0, onSaveInstanceState
     * records it, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the info dialog (id 2). They are filled by setTrackInfoFields or by the
     * file metadata callback and kept in the instance state, so a recreated activity can draw the
     * dialog again without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up behind progress dialog 3; it is non-null only while
     * a lookup runs. It is saved as a parcelable, so after recreation onPrepareDialog can start
     * the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info lookup gave nothing useful; isNotLastBadUrl uses it to
     * skip fetching that stream again, and it survives recreation through the saved state.
     * Declared volatile, so a write made on one thread is visible to reads on another.
     */
    volatile String lastBadUrl;

    /**
     * True when Playlist.isExpandable says the track resources must go through the playlist
     * manager; it turns on the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The autoplay decision in
     * onServiceConnected or refreshPlaylistAdapter clears it, so at most one track is started per
     * launch.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu. It is null before the menu exists or when the menu has
     * dropped the refresh item, and startRefreshProgress then only records a request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment dialog 2 is shown until its OK button or cancel; onPrepareDialog fills
     * the view only while it is set, and it is saved, so a recreated activity shows the dialog
     * again.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist model. After onServiceConnected or syncPlaylistWithService it can be
     * the same object the service plays, so index and state changes made here reach the service
     * directly.
     */
    private Playlist playlist;
    private BackgroundTask backgroundTask;

    /**
     * View references are looked up lazily through findViewById. onStop sets seekBar and
     * trackTitleView back to null, so the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until the app name's string resource has been looked up in onCreate.
     */
    int appNameResId = -1;

    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its row index while a
     * permission is asked for; -1 in either means nothing is pending. Every outcome of the
     * permission flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from the podcast preferences in every onStart; the intents built here send player
     * type 0 without consulting it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused afterwards, so every message goes through one Toast
     * object whose text is swapped.
     */
    private Toast toast = null;

    /**
     * Both tints start at the same value; applyThemeColors derives them from the theme or the
     * toolbar swatch. The active tint marks enabled modes and the transport controls, the inactive
     * tint marks disabled modes.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding is true from bindService until the connection arrives or onStop unbinds.
     * Checking both flags keeps onStart from binding twice and lets onStop unbind a bind that is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries and which share action item exist; each starts
     * false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Toggled by timeBlinker on each tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Built without a Looper argument while the activity is constructed, so it posts to the main
     * thread; lookup callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is used at
     * most once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binds. It refreshes the controls, makes this activity and the
     * service share one playlist, and then settles the autoplay that onCreate requested.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the checks below allow for that
            // reference giving null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is adopted, so the controls reflect whatever the service is
            // playing at this moment.
            refreshPlayerControls();
            // A pause on this playlist makes the current time blink, matching what the Paused
            // broadcast does.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same logical playlist, its object
                    // replaces the activity's, so the current index and player state come from the
                    // service, and the adapter is switched to it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service without a playlist, or with an empty one, is handed the activity's
                    // playlist. Its error count is cleared and auto-resume is turned off.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launch intent takes precedence over the generic
                // first-track autoplay. Both flags are cleared so that autoplay happens at most
                // once per launch. As in refreshPlaylistAdapter, playback starts only when the service
                // is stopped, or paused on another playlist, so this playlist is never restarted.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Reads the saved modes from preferences, not from the service, so the indicators
            // match what the user last chose.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference and is used directly below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // Both file calls run before syncCache so the reconciliation sees the records they
            // load.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio55243_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            backgroundTask = null;
        }
    };

    /**
     * Each tick of the blinker flips the current-time label between visible and invisible.
     * startBlinking runs it while playback is paused, and stopBlinking ends it and leaves the
     * label visible.
     */
    private Blinker timeBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Moves the seek bar and time label once a second. It posts itself again only while the
     * service is playing, so a pause or stop ends the loop by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // onStop sets seekBar to null, so a run still pending after that does nothing and
                // does not post itself again.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause. Playing only counts when the service is playing this
     * activity's playlist, so another playlist playing leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isCurrentPlaylist is checked here, so callers can pass the raw playing state of the
        // service.
        boolean isPlayerPlaying = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayerPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as a row without a position, is ignored rather than passed to the
        // playlist.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        Analytics.trackEvent("Audio", "Play", "Audio55243");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        // An index outside the playlist gets no menu at all, not even a header.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise only a generic header
            // is set.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio as well as the flag; notification and alarm need
        // only their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // A track on a server can be kept offline; the entries offered follow its cache state.
        if (item != null && audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem cacheItem = audioCacheService.getItem(item.uri);
            // A cached track can be played, reset to its start or deleted; pause and stop appear
            // only when this row is the current track of the service's playlist and that playlist
            // is ours.
            if (cacheItem.isCached) {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                if (isCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                // Anything else, including a failed or removed download, offers download-and-play
                // and plain download.
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one track. With title "Song", artist "A" and year "1999" the label
     * is "Song (A, 1999)"; with no artist, album "B" and year "2000" it is "Song (B, 2000)". A
     * shareable URI is appended after a space. Without a title the URI stands alone, and the
     * result is always passed through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackTitle = title;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        // Without an artist the parenthesis holds only the album, then the year,
                        // so the list never starts with a comma.
                        if (!hasAlbum) {
                            if (hasYear) {
                                trackTitle += trackYear;
                            }
                        }
                        else {
                            trackTitle += trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                label = trackTitle;
            }
            else {
                String stream = item.uri;
                if (stream != null && stream.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows put their index into the item id, so -1 cannot come from these menus and goes to
        // super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent i = null;

        switch (groupId) {
            // Ringtone, notification and alarm share one flow: with write-settings access,
            // continue to the storage permission check; without it, ask for that access first and
            // resume with the same code and row.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermissionAndSet(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermissionAndSet(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermissionAndSet(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text falls back to the app name when the track label comes
                            // out empty.
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The progress dialog reads pendingItem in onPrepareDialog and starts the
                        // lookup from there, so it must be set before showDialog(3).
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and play: builds a PLAY intent for AudioService, wrapped in a PendingIntent
            // and handed to the download as its autoplay intent. The intent carries the track
            // index, playlist id and manager prefix, plus a second PendingIntent that loads the
            // saved playlist file, so playback can start even when this activity is gone.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next(),
                        // so it is not matched to an earlier one built from a similar intent.
                        int requestPlay = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String theTitle = audioItem.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_MANAGER_PREFIX", Audio55243_PlaylistManager.getActionPrefix());
                        if (theTitle != null && !theTitle.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TITLE", theTitle);
                        }
                        Intent loadPlaylistIntent = Audio55243_PlaylistManager.createLoadIntent(this, "Audio55243_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestPlay, playIntent, 0);
                        // Without the autoplay PendingIntent nothing can start playback, so the
                        // download is not requested and an error toast is shown instead.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the same URI and autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio55243");
                        return true;
                    }
                }
                break;
            }
            // Plain download: queued through the bound service, or sent as a DOWNLOAD intent with
            // autoplay off.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it the case falls through to the final
            // return.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both play entries go through playTrackAt, which sets the current index and starts
            // the service.
            case 14:
            case 15: {
                playTrackAt(index);
                Analytics.trackEvent("Audio", "Play", "Audio55243");
                return true;
            }
            // Pause and stop act only when this row is the service's current track on the same
            // playlist. The error count is cleared and auto-resume turned off before the action
            // intent is sent.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Reset position seeks the service to 0 when this row is playing and clears the stored
            // progress in the cache. For any other row only the stored progress is cleared, which
            // needs the cache service. The rows are redrawn so the progress shown updates.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete goes to the bound cache service, or to the service started with a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Fills the info fields for a live stream. TrackInfo.empty() is compared by reference, so only
     * real metadata adds the song title, under two line breaks, and the block of stream
     * statistics. The status line reads online when streamStatus is not 0. Artist, album and year
     * are blanked so the dialog hides those sections for streams.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo streamMetadata) {
        String infoShoutcast;
        if (streamMetadata != null && streamMetadata != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle()
                    : item.title;
            infoShoutcast = new StringBuilder()
                    .append(getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            infoShoutcast = "";
        }
        trackInfoShoutcast = infoShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called by a lookup callback, so the dialog work is posted to the main-thread handler.
     * The task and pending item are cleared first, so a cancel arriving now finds nothing to
     * cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metaData) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed, not just dismissed, so the next
                            // lookup gets a fresh one.
                            removeDialog(3);
                            setTrackInfoFields(item, metaData);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            // A fetch that came back empty has already set lastBadUrl to this
                            // URI, so such fetches are logged as invalid.
                            Analytics.trackEvent("Audio", "Show Track Info", isNotLastBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                        }
                    }
            );
        }
    }

    /** The lookup has answered, so nothing is pending any more. */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A new result starts at the top of the dialog. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** An info dialog from an earlier lookup is dropped, so dialog 2 is built anew for this one. */
    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, id 3 is the progress dialog of a lookup. The
     * activity creates each once until removeDialog drops it and calls onPrepareDialog before
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing with OK or by cancel clears the flag so the dialog is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup as well. The
                                // pending item is dropped so a later save does not restart it.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Case 2 fills the info view; case 3 starts the lookup whose progress the dialog shows.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // A missing or empty title shows the no-title text in its place.
                            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each optional section (artist, album, year, stream statistics,
                        // description) has a heading, a divider line and a text. All three appear
                        // only when the text is non-empty and are GONE otherwise, so an empty
                        // section leaves no gap.
                        int visibility = View.GONE;
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            visibility = View.VISIBLE;
                            if (artistHeading != null) {
                                artistHeading.setVisibility(visibility);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(visibility);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(visibility);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(visibility);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(visibility);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(visibility);
                            }
                        }

                        visibility = View.GONE;
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            visibility = View.VISIBLE;
                            if (albumHeading != null) {
                                albumHeading.setVisibility(visibility);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(visibility);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(visibility);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(visibility);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(visibility);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(visibility);
                            }
                        }

                        visibility = View.GONE;
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            visibility = View.VISIBLE;
                            if (yearHeading != null) {
                                yearHeading.setVisibility(visibility);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(visibility);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(visibility);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(visibility);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(visibility);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(visibility);
                            }
                        }

                        visibility = View.GONE;
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            visibility = View.VISIBLE;
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(visibility);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(visibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(visibility);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(visibility);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(visibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(visibility);
                            }
                        }

                        visibility = View.GONE;
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            visibility = View.VISIBLE;
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(visibility);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(visibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(visibility);

                                // The saved scroll is applied in a post so it runs after the
                                // dialog is laid out; it is applied only when a description is
                                // shown, the section that makes the dialog long.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(visibility);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(visibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(visibility);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // The lookup always works from pendingItem. After recreation this is the restored
                // item, which makes the restarted lookup pick up where it was.
                final AudioItem theItem = pendingItem;
                if (theItem != null) {
                    // Live streams go to StreamInfoTask unless the URI is the last one that gave
                    // nothing; that URI gets the empty info at once, with no network fetch.
                    if (theItem.type.isLiveStream()) {
                        if (isNotLastBadUrl(theItem.uri)) {
                            pendingItem = theItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio55243_StreamInfoCallback(this, theItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(theItem.uri);
                        }
                        else {
                            showTrackInfo(theItem, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = theItem;
                        // One callback serves both asset and local-file lookups. It clears the
                        // pending state, then on the main thread drops the progress dialog and
                        // either fills the fields and shows dialog 2, or toasts the file name when
                        // no metadata came back.
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(final Metadata fileInfo) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    if (fileInfo != null) {
                                                        // An empty tag title falls back to the playlist
                                                        // title; artist, album and year are taken as they
                                                        // are.
                                                        trackInfoTitle = (fileInfo.title != null && fileInfo.title.length() > 0) ? fileInfo.title : theItem.title;
                                                        trackInfoArtist = fileInfo.artist;
                                                        trackInfoAlbum = fileInfo.album;
                                                        trackInfoYear = fileInfo.year;
                                                        trackInfoShoutcast = "";
                                                        trackInfoDescription = theItem.description;
                                                        trackInfoScrollY = 0;
                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }
                                                    else {
                                                        Toast.makeText(Audio55243.this, getString(R.string.could_not_get_track_info, new File(theItem.uri).getName()), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        // Asset paths are relative to the playlist's folder when it has one:
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        if (theItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileUri = theItem.uri;
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    fileUri = playlistFolder + "/" + fileUri;
                                }
                                // openFd runs here on the calling thread, so a failure to open the
                                // asset lands in the catch below rather than in the task.
                                assetInfoTask.execute(getAssets().openFd(fileUri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Audio55243.this, getString(R.string.could_not_get_track_info, new File(theItem.uri).getName()), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            // Anything that is neither stream nor asset is read as a local file
                            // path.
                            LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(callback);
                            trackInfoTask = localTrackInfoTask;
                            localTrackInfoTask.execute(theItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example a progress dialog restored without one, an
                    // error toast is posted and the failure is logged.
                    if (handler != null) {
                        handler.post(new Audio55243_TrackInfoErrorToast(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Below API 23 the write-settings access is never asked for and counts as granted; from API 23
     * the system's canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // False only on devices without telephony (Wi-Fi only).
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only a phone type of NONE gives
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending action, then asks the user to grant write-settings access. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes the action
     * from there. The other button or a dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        android.content.DialogInterface.OnCancelListener onCancelListener =
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        android.content.DialogInterface.OnClickListener onClickListener =
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this one listener, so the switch on
                        // which tells OK from Cancel.
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE: {
                                Intent manageIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps016"));
                                startActivityForResult(manageIntent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * One OK/Cancel dialog for the permission prompts. Both buttons call onClickListener and a
     * dismissal by back or touch outside calls onCancelListener.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. The pending action resumes
        // only if access is now granted and both pending values are still set; otherwise they are
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkRingtonePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // A stream whose info came back useless before is not fetched again.
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Called from CacheSyncTask's background thread; it needs a bound cache service and a file
     * that exists at the non-empty path.
     */
    private boolean isFileInCache(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Second step of the ringtone flow, the storage permission. The action code 1, 2 or 3 also
     * serves as the permission request code, so onRequestPermissionsResult can map the answer back
     * to the ringtone type. When the permission is already granted the sound is set at once and
     * the pending pair cleared.
     */
    private void checkRingtonePermissionAndSet(int code, int index) {
        pendingRequestCode = code;
        pendingItemIndex = index;
        boolean haveWriteExternalStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveWriteExternalStorage) {
            // When the system says a rationale is due, an explanation dialog comes first and its
            // OK makes the actual request; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.content.DialogInterface.OnCancelListener onCancelListener =
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                android.content.DialogInterface.OnClickListener onClickListener =
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio55243.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio55243.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else {
            switch (code) {
                case 1: {
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Checks the request and hands it to SetRingtoneService. External storage must be mounted, the
     * index must be valid, live streams are refused, and the ringtone type is refused on devices
     * without telephony. Each refusal ends in a toast; SetRingtoneReceiver hears the service's
     * answer.
     */
    private void setAsRingtoneType(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                boolean inBounds = playlist.isValidIndex(index);
                if (inBounds) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The whole item and the playlist folder go along, so the service can locate
                    // the file without this activity.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String label = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.trackEvent("Audio", "Play", "Audio55243");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // isCurrentPlaylist also guarantees audioService is non-null. When another playlist is
            // playing, previous and next move only this list's cursor and redraw the rows.
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved value, not the
            // playlist's.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays the same logical playlist as this activity,
     * though it may be a different object.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Merges a freshly loaded playlist with the service. When the service has a different object
     * for the same logical playlist, its current track is found again in the new list. If the
     * service plays another playlist, nothing changes. In every other case the service is handed
     * the new list with its error count cleared.
     */
    private void syncPlaylistWithService(Playlist modelList) {
        if (audioService != null && modelList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the comparisons below, so the playlists are loaded when they are
                // compared.
                Playlist.ensureLoaded();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(modelList)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item, then by URI, so a track that moved from index 3 to 5 is still found at
                    // 5.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = modelList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = modelList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (modelList.isValidIndex(trackIndex)) {
                        modelList.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so savePlaylistState stores what the service is
                // doing.
                modelList.playerState = audioService.getState();
            }
            audioService.setPlaylist(modelList);
            audioService.errorCount = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and current track, in the activity's own preferences. refreshPlaylistAdapter
     * scrolls back to that row. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        int lastIndex = 0;
        if (layoutManager != null) {
            lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position survives leaving the screen.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio55243_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it, to avoid a second write
        // at the same time.
        if (playlistExpandable && !Audio55243_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is checked too, so a bind still in progress is also undone.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so onStart looks them up afresh, and any refresh progress
        // is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the field's
        // last value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track text is not worth sharing, so only a real title becomes
                    // "listening to".
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                isHandled = true;
                break;
            }
            case R.id.refresh: {
                savePlaylistState();
                startPlaylistExpand();
                Analytics.trackEvent("Audio", "Refresh", "Audio55243");
                Analytics.trackEvent("Audio", "Refresh", null);
                isHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
            default : {
                break;
            }
        }
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                isHandled = true;
            }
        }
        return isHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleItemId;
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem currentPlaylistModeItem = shuffleModeMenu.findItem(shuffleItemId);
                if (currentPlaylistModeItem != null) {
                    currentPlaylistModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem currentRepeatMenuItem = repeatModeMenu.findItem(repeatItemId);
                if (currentRepeatMenuItem != null) {
                    currentRepeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart, or playTrackAt, does not bind again
            // while this one is in progress.
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.START", null,
                    this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Not STATUS_CHANGE: the reconciliation below changes statuses itself.
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Turns the audio service's broadcasts into UI updates. Broadcasts are ignored unless the
     * service plays this activity's playlist, so another screen's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.STATE");
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        // Preparing shows the now-playing text and the pause button, since
                        // playback is about to begin, and resets the seek bar and time.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped clears the status line unless it already shows the no-track
                        // text.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes all controls, which also restarts the once-a-second
                        // progress updater.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so the current row reflects it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED".equals(action)) {
                // A position without its extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While stopped, any new text blanks the
                // status line unless it already shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setStatusText(text);
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the status line; a broadcast without one
                // changes nothing.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // The cache service's news: its records are reconciled and the rows redrawn, and an error is
    // shown.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An error toast is shown first, but every cache broadcast, error or not, starts a new
            // sync so the rows follow the cache records.
            if ("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                showToast(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE"));
            }
            syncCache();
        }
    }

    /**
     * Starts a new reconciliation of the cache records with the files and with playback, in place
     * of one that may still be running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads everything through owner, so it must be set before execute.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, merge it with the service and rebuild the list. NOT_LOADED
     * falls back to expanding, and an expanding error only stops the progress spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // plays the one shown until now, so the new list takes its place in the service.
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager holds the loaded playlist in a static slot rather than in the
                // broadcast.
                Playlist modelList = Audio55243_PlaylistManager.getCurrentPlaylist();
                if (modelList != null) {
                    playlist = modelList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again at once. An expanded one is not saved here,
                    // because expansion was started with save-after-expanding.
                    savePlaylist();
                    if (isPlaying) {
                        // isPlaying is only set inside the null check above, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist modelList = Audio55243_PlaylistManager.getCurrentPlaylist();
                if (modelList != null) {
                    playlist = modelList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Expansion stops the refresh progress whether or not a playlist came back.
                stopRefreshProgress();
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status comes as an enum name; an unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither branch acts on
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs the cache reconciliation off the main thread and returns a Boolean telling whether any
     * record changed. It checks isCancelled on every pass through the playlist, so a replacement
     * started by syncCache ends it quickly.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio55243 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The two preferences are read once per run, so every row is judged against the
                // same settings.
                boolean shouldCache = CachePrefs.isCachingEnabled();
                boolean shouldDownload = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service plays another playlist, the empty item stands in as
                    // current, so no row here is marked as playing.
                    boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only URIs for which hasFile is true are reconciled against the
                            // cache; the others skip straight to the playback check below.
                            if (owner.audioCacheService.hasFile(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    // A record marked cached loses that mark when caching is off
                                    // or its file is gone.
                                    if (!(shouldCache && owner.isFileInCache(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (shouldCache && owner.isFileInCache(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued items are handed to the download
                                // queue again, except live streams and non-downloadable items.
                                if (shouldDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves its record as it is.
                            if (isPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the cached mark and the files are
                    // reconciled; playback states are left alone.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasFile(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (shouldCache && owner.isFileInCache(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (shouldCache && owner.isFileInCache(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean)result;
            // Rows are redrawn only when this run finished uncancelled and changed something.
            if (!isCancelled() && itemChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes 0 when the info dialog is showing or being restored and one
     * day otherwise; onRestart passes one day.
     */
    private void startPlaylistLoad(long age) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.action.LOAD", null, this, Audio55243_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55243_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
     * save the result. A builder playlist with the saved modes and this class as owner is placed
     * in the manager's current slot first. The refresh progress runs until the EXPANDED or error
     * broadcast stops it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55243_PlaylistManager.class);
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);

        plBuilder.path = "Audio55243/playlist_418863_57219_55243";
        plBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        plBuilder.shuffleMode = getSavedShuffleMode();
        plBuilder.repeatMode = getSavedRepeatMode();
        plBuilder.ownerClassName = this.getClass().getName();

        Audio55243_PlaylistManager.setCurrentPlaylist(plBuilder.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55243_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55243_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55243_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55243_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55243_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the list adapter on first use and otherwise swaps its playlist, then scrolls to the
     * row saved by savePlaylistState. Without a bound service the autoplay flags stay set, so
     * onServiceConnected can act on them later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55243));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A track from the launch intent wins over first-track autoplay; either starts only
            // when the service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Controls are live only when the service plays this playlist. The seek bar then spans the
     * track's duration, shows its position and starts the progress updater while playing.
     * Otherwise the bar is disabled, times read 0:00, the status shows no-track, blinking stops
     * and rows are redrawn.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is replaced only when there is no cached title view, no status
                    // yet, or only the no-track text, so an error message already shown stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek the service, and only while it plays this playlist;
                // the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null on this path, checked at the start of the branch.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets the bar and time label without touching the enabled state or the maximum.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void savePlaylist() {
        // Puts the activity's playlist into the manager's current slot before the SAVE intent,
        // because the manager writes whatever that slot holds.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55243.PlaylistManager.action.SAVE", null, this, Audio55243_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55243_playlist.json");
        Audio55243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes index the current track and starts it in the service. The current index changes even
     * without a service or adapter item, and playback starts only when both exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", index);
            startService(intent);

            // A null title view makes refreshPlayerControls write the new now-playing text into
            // the status line.
            trackTitleView = null;
            // If the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected refreshes the controls when the bind completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * Mode preferences live in a named file, separate from the getPreferences file that holds the
     * list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when nothing is stored. valueOf throws on a name
     * it does not know. The later fallbacks to the playlist, the service and SEQUENTIAL apply only
     * when no preferences object is available.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, refreshes the
     * indicator, stores the choice and toasts a non-empty message. Choosing SHUFFLE reorders the
     * activity's playlist every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String extraMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffleServiceList = true;
                if (playlist != null) {
                    // The service's list is shuffled only when its order differs from the
                    // activity's; a match is left as it is, so a list already reordered above is
                    // not shuffled a second time.
                    if (serviceList.hasSameOrder(playlist)) {
                        mustShuffleServiceList = false;
                    }
                }
                if (mustShuffleServiceList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (extraMessage != null) {
            if (extraMessage.length() > 0) {
                showToast(extraMessage);
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored; the fallback chain matches
     * getSavedShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The service gets the mode through setRepeatMode and the activity's playlist through its
     * field; the choice is stored and a non-empty message toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String extraMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (extraMessage != null) {
            if (extraMessage.length() > 0) {
                showToast(extraMessage);
            }
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with
     * the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass a message straight from an intent extra.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * The text is stored even when the view is missing, so later checks and the saved state still
     * see it.
     */
    private void setStatusText(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * The label is made visible again because the blinker may have stopped on an invisible phase;
     * nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the refresh item present, its action view is expanded to show progress; otherwise the
     * request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 means no swatch, so the active tint comes from the toolbar theme's text color; otherwise
     * the swatch is used. The inactive tint is derived from the active one through the toolbar
     * theme. Transport controls and times take the active tint and the mode indicators the
     * inactive one until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = toolbarSwatchColor;
        }
        inactiveColor = activeColor;
        int paletteThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (paletteThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, paletteThemeResId), activeColor);
        }

        ImageView imageView;

        // Music controls
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55243_activity_title);
    }

    /**
     * Answered by the shared parent checker with this activity and the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate fills.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55243_activity_title);

        ViewStub musicControlView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlView != null) {
            musicControlView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it one from the stub.
            musicControlView.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so no empty control area remains.
            if (musicControlView.inflate() == null) {
                musicControlView.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn;

        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(Audio55243.this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(Audio55243.this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(Audio55243.this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(Audio55243.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        boolean isTrackInfoRestored;

        if (savedInstanceState != null) {
            // A restored dialog or a restored pending lookup both count as restored track info,
            // which makes the playlist load below use a maximum age of 0.
            isTrackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoRestored;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isTrackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            isTrackInfoRestored = false;
        }

        Intent intent = getIntent();
        boolean startingFromNotification = false;
        if (intent != null) {
            // -1 when the intent names no track to play at launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh start that did not come from a notification.
        autoPlayPending = (savedInstanceState == null && !startingFromNotification);
        // When the manager is not already loading, an expandable playlist is loaded through it and
        // any other playlist is built here from the four resource arrays. While a load is running,
        // nothing new is started: a fresh start only recomputes the flags, and a running expansion
        // gets its progress back.
        if (!Audio55243_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55243_track_types, R.array.Audio55243_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = 0;
                if (!(showingTrackInfo || isTrackInfoRestored)) {
                    age = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(age);
            }
            else {
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.path = "Audio55243/playlist_418863_57219_55243";
                plBuilder = plBuilder.addTracks(
                        this,
                        R.array.Audio55243_track_files,
                        R.array.Audio55243_track_titles,
                        R.array.Audio55243_track_descriptions,
                        R.array.Audio55243_track_types
                );
                plBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                plBuilder.shuffleMode = getSavedShuffleMode();
                plBuilder.repeatMode = getSavedRepeatMode();
                plBuilder.ownerClassName = this.getClass().getName();
                playlist = plBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55243_track_types, R.array.Audio55243_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio55243_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Sets the initial tints from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int dominantSwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dominantSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
