/*
 * Shows one audio section's playlist in a RecyclerView and controls playback by binding to
 * AudioService and sending it intents, while AudioCacheService keeps offline copies of tracks.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the service fields are only reliable between those
 * two calls. An expandable playlist is loaded or expanded by Audio54561_PlaylistManager, and its
 * broadcasts swap the new list in, carry playback state over and may start auto-play. Track info
 * lookups run as background tasks behind progress dialog 3 and fill the fields that dialog 2
 * shows. Shuffle and repeat modes live in shared preferences and are copied to both the local and
 * the service's playlist.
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
import android.graphics.PorterDuff.Mode;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.E.L.I.lab.dev3939.andapps016.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps016.CacheItem.CacheState;
import com.E.L.I.lab.dev3939.andapps016.Playlist.AdvanceMode;
import com.E.L.I.lab.dev3939.andapps016.Playlist.ExpandMode;
import com.E.L.I.lab.dev3939.andapps016.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps016.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio54561 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the metadata
     * callbacks and showTrackInfo use it to move dialog work off the lookup threads.
     */
    private final Handler handler = new Handler();
    int appNameResId = -1;
    /**
     * The trackInfo fields hold exactly what dialog 2 shows. They are written before
     * showDialog(2), read in onPrepareDialog and saved in onSaveInstanceState, so the dialog can
     * be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 is up. It is saved to the
     * bundle, and a non-null value after recreation makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; it is cancelled when dialog 3 is cancelled and in onDestroy, and
     * set to null once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * A uri that isNotLastBadUrl treats as bad, so its stream lookup is skipped. It is saved and
     * restored under its own key. Declared volatile, so a value written on one thread is seen by
     * reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
     * onPrepareDialog for dialog 2 does nothing while it is false.
     */
    boolean showingTrackInfo;
    private int swatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with permissionTrackIndex, remembers which sound type (1 ringtone, 2 notification,
     * 3 alarm) and which track are waiting on a permission or settings round trip; -1 in either
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start as a translucent white and are replaced in applyTheme, which runs in
     * onCreate and again when the toolbar swatch is ready.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * True when the track resource arrays need expanding by the playlist manager. The playlist
     * then arrives asynchronously through PlaylistManagerReceiver and is saved in onStop;
     * otherwise it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound is set only by onServiceConnected. serviceStarted is set as soon as bindService
     * is issued, so onStart does not bind a second time while the connection is still on its way,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    private boolean blinkState = false;
    /**
     * Last text put in the title view; it is saved with the instance state and restored through
     * setTitle.
     */
    private String statusText;
    /**
     * Play the first track once the service and playlist are both available; true only on a fresh
     * launch that did not come from a notification.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept at all; true for expandable playlists.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private BackgroundTask pendingService;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private TextView titleView;
    private TextView blinkView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayOnStart and is cleared once acted on.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
        IBinder binder) {
            // audioService may still be null after this, and the later steps check it before use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshControls();

            // A paused playback of this playlist makes the current-time view blink, as the
            // receiver does when it sees the Paused state.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // When the service already holds a non-empty playlist that is the same as this one,
            // the activity adopts the service's instance so both share one current index and
            // state. When the service holds nothing, this playlist is handed to it. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // errorCount is reset and auto-resume switched off each time a playlist is
                        // handed to or taken from the service, as in every other handover in this
                        // class.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack from the launching intent takes priority over
                // autoPlayOnStart. Both are cleared so that a later rebind does not play again.
                // When playlist is still null, both stay set and refreshList acts on them once the
                // playlist arrives. As in refreshList, playback starts only when the service is
                // stopped, or paused on another playlist, so this playlist is never restarted.
                final boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are redrawn now that getShuffleMode and getRepeatMode can fall back
            // to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * The order matters: the cache switches to the shared audio_cache.dat file, then merges this
     * section's own file into it, and only then is the reconciliation started so it sees the
     * merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
        IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio54561_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingService is cleared together with the cache binding.
            pendingService = null;
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs by the
     * Blinker make it blink; stopBlink leaves the view visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Moves the seek bar and current time to the service's position, then posts itself again after
     * 1000 ms while the service is playing, so it stops on its own when playback stops. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            final int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public final void onTrackSelected(int position) {
        // A negative position means no row was hit and is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        Analytics.trackEvent("Audio", "Play", "Audio54561");
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes both. Groups used here: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, and 11 to 19 for the cache actions.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry is offered only on a device with a phone radio, matching the check
            // setAsSound makes again.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            // A track on a server can be kept offline; the entries offered follow its cache state.
            if (item != null && audioCacheService != null && item.isDownloadable()
                    && !item.type.isLiveStream()) {
                // getItem is used without a null check, so the cache service is relied on to
                // return an item for any downloadable uri.
                final CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.isCached) {
                    menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
                    // Pause and stop are offered only for the track that is current in the
                    // playlist the service is playing.
                    if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_reset_position);
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheState.QUEUED
                        || cacheItem.state == CacheState.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio54561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system settings
     * screen. On return, a pending sound request continues if the permission is now granted;
     * otherwise the pending type and index are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                        && permissionTrackIndex != -1) {
                        requestSetAsSound(permissionRequestCode,
                            permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each button works through intents to the bound service's class, and each case does nothing
     * while the service is not connected.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed to the service before the PLAY intent, so the service
                    // plays this list even if it held another one; the track index is this list's
                    // current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio54561");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When this playlist is the service's, the service moves to the previous track;
                // otherwise only the local cursor moves and the rows are redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between sequential and shuffled order, showing a toast with the new state.
            case R.id.indicator_shuffle:
                final ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackMenu; -1 belongs to some other
        // menu and goes to the base class.
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        final int trackIndex = menuId;
        boolean progressReset = false;
        menuId = item.getGroupId();
        switch (menuId) {
            // The item is stored and progress dialog 3 shown; onPrepareDialog for dialog 3 then
            // starts the actual lookup.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                // Setting a system sound needs the write-settings permission first. With it,
                // requestSetAsSound goes on to the storage permission; without it, the user is
                // sent to settings and the type and index wait for onActivityResult. Groups 2 and
                // 3 work the same way.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares a text built from the track's title, album, artist, year and shareable uri,
            // falling back to the app name when that text is empty.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String nowPlaying = getNowPlayingText(audioItem);
                            final String shareText = nowPlaying.length() == 0 ? getString(
                                R.string.listening_to, AppInfo.getAppName(this,
                                    appNameResId)) : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // given to the cache service, which is expected to fire it after the download. It
            // carries the track index, playlist id, manager prefix, optional title, and a second
            // PendingIntent that reloads the playlist from its JSON file. Each PendingIntent gets
            // its own request code from RequestCodes.next().
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        final int actionRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps016.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio54561_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TITLE",
                                title);
                        }
                        // this lets the AudioService reload the
                        // playlist if it's no longer in memory
                        final Intent loadIntent = Audio54561_PlaylistManager.createLoadIntent(
                            this, "Audio54561_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);
                        final PendingIntent actionIntent = PendingIntent
                            .getService(
                                this,
                                actionRequestCode,
                                playIntent, 0);
                        if (actionIntent != null) {
                            // The bound cache service is called directly; when it is not bound,
                            // the same request goes out as a DOWNLOAD intent carrying the uri, the
                            // autoplay flag and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService
                                    .download(audioItem.uri, false,
                                        true,
                                        actionIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent
                                    .putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", true);
                                cacheIntent
                                    .putExtra(
                                        "com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT",
                                        actionIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            // Returns at once without recording the play event, since nothing was
                            // started.
                            return true;
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio54561");
                    }
                }
                break;
            }
            // Download only: the uri is queued, or sent as a DOWNLOAD intent with autoplay off
            // when the cache service is not bound.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService
                                .queueDownload(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService
                            .cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(trackIndex);
                Analytics.trackEvent("Audio", "Play", "Audio54561");
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds, so a stale menu entry for another track does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    final boolean isPlayingTrack = playlist.isSamePlaylist(audioService
                        .getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService
                            .getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    final boolean isPlayingTrack = playlist.isSamePlaylist(audioService
                        .getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the playing track, the service seeks to 0 and the stored cache progress is
            // zeroed; for any other track only the stored progress is zeroed. Rows are redrawn
            // only if something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    final boolean isPlayingTrack = playlist.isSamePlaylist(audioService
                        .getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            final String trackUri = playlist
                                .getUri(trackIndex);
                            audioCacheService.setItemProgress(trackUri, 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        final String trackUri = playlist
                            .getUri(trackIndex);
                        audioCacheService.setItemProgress(trackUri, 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the downloaded copy, through the bound service or a DELETE intent when it is
            // not bound.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",
                                audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group counts as handled, including the sound and share groups whose feature
        // flag was off and did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio54561_activity_title);

        // The player bar is inflated into the stub; with NO_ID the inflated view keeps the id its
        // own layout gives it, and an empty inflation hides the stub.
        ViewStub playerBar = (ViewStub) findViewById(R.id.music_controls);
        if (playerBar != null) {
            playerBar.setLayoutResource(R.layout.music_controls);
            playerBar.setInflatedId(View.NO_ID);
            final View inflated = playerBar.inflate();
            if (inflated == null) {
                playerBar.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; the code below and playTrack use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet read.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        // Restores the track-info dialog state, status text and refresh flags written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Both extras fall back to defaults when absent: no auto-play track and not from a
            // notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Auto-play on start applies only to a fresh launch. For example, after a rotation
        // savedInstanceState is non-null, so it is false; a launch from the notification is false
        // too.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded asynchronously
        // and arrives later through PlaylistManagerReceiver; a plain one is built from the
        // resource arrays right here and shown at once.
        if (!Audio54561_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio54561_track_types, R.array.Audio54561_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, well within int range.
                int maxAge = 1000 * 60 * 60 * 24; // 1 day
                if (showingTrackInfo || pendingItem != null) {
                    maxAge = 0; // reload at once
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from the track file, title, description and
                // type arrays, with the stored shuffle and repeat modes; the same path string is
                // used in expandPlaylist.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio54561/playlist_418863_57219_54561";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio54561_track_files,
                        R.array.Audio54561_track_titles,
                        R.array.Audio54561_track_descriptions,
                        R.array.Audio54561_track_types);
                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // A load from an earlier instance is still running, so only the flags are set; on a
            // first creation they are recomputed, and an expansion in progress gets its spinner
            // back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio54561_track_types, R.array.Audio54561_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio54561_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so applyTheme derives its colours from the
        // theme attributes.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog to
     * fill. Dialog 3 is the indeterminate progress shown while a lookup runs; cancelling it
     * cancels the task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
                final Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                    DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                            DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return trackInfoDialog;
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface progressDialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown in the toolbar only when shareAvailable is set; otherwise it
        // is removed from the menu.
        if (shareAvailable) {
            final MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; if a spinner was requested before
        // the menu existed, it is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * The lookup is cancelled so its result cannot reach this activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so the item is also passed to the base
            // class after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, because the expanded playlist is redrawn
                // through refreshList, which scrolls back to the saved index.
                savePosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio54561");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track text, plus the current
            // item's uri when shareable; otherwise uses this playlist's current item; with
            // neither, shares a line naming the app.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(audioItem);
                }
                final String shareText = nowPlaying.length() == 0 ? getString(
                    R.string.listening_to, AppInfo.getAppName(this,
                        appNameResId)) : nowPlaying;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playlist state so the next refreshList can
        // scroll back.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 3 is where lookups start: a live stream is queried with StreamInfoTask, an asset
     * track with AssetInfoTask on the asset file, and any other track with LocalTrackInfoTask.
     * Dialog 2 is filled from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;
        TextView textView;
        switch (id) {
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose uri equals lastBadUrl skips the lookup and shows the
                        // basic info at once.
                        if (isNotLastBadUrl(audioItem.uri)) {
                            // check for status and metadata
                            pendingItem = audioItem;
                            final StreamInfoTask task = new StreamInfoTask(new Audio54561_StreamInfoCallback(this, audioItem));
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(final Metadata trackInfo) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            pendingTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                            // A null result or empty fields fall back to the
                                            // item's own title and empty strings; the stream
                                            // section is always blank for these tracks.
                                            String title = trackInfo != null ? trackInfo.title : null;
                                            String album = trackInfo != null ? trackInfo.album : null;
                                            String artist = trackInfo != null ? trackInfo.artist : null;
                                            String year = trackInfo != null ? trackInfo.year : null;
                                            if (title == null || title.length() == 0) {
                                                title = audioItem.title;
                                            }
                                            if (album == null) {
                                                album = "";
                                            }
                                            if (artist == null) {
                                                artist = "";
                                            }
                                            if (year == null) {
                                                year = "";
                                            }
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // The playlist folder prefixes the asset name; for example folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3", while an empty
                                // folder leaves the uri unchanged.
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // On failure, the pending state is cleared and the info dialog,
                                // with the item's own title and description, is posted, so it comes
                                // after this prepare call has returned.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio54561_ItemInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            final LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // There is no item to look up, so the spinner is removed, the error shown and
                    // the case logged.
                    if (handler != null) {
                        handler.post(new Audio54561_TrackInfoErrorToast(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case 2:
                final View view = trackInfoView;
                // Does nothing unless dialog 2 is meant to be showing.
                if (!showingTrackInfo) {
                    return;
                }
                // Each section follows the same rule: a non-empty value shows its heading,
                // separator line and text, and an empty or null value hides all three. A missing
                // title shows the no-title string instead.
                if (view != null) {
                    textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = trackInfoTitle;
                        if (text != null && text.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    final View artistHeading = view.findViewById(R.id.artist_heading);
                    final View artistLine = view.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) view
                            .findViewById(R.id.artist_text);
                    text = trackInfoArtist;
                    if (text != null && text.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            text = trackInfoArtist;
                            artistText.setText(text);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = view.findViewById(R.id.album_heading);
                    final View albumLine = view.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) view
                            .findViewById(R.id.album_text);
                    text = trackInfoAlbum;
                    if (text != null && text.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            text = trackInfoAlbum;
                            albumText.setText(text);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = view.findViewById(R.id.year_heading);
                    final View yearLine = view.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) view
                            .findViewById(R.id.year_text);
                    text = trackInfoYear;
                    if (text != null && text.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            text = trackInfoYear;
                            yearText.setText(text);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) view
                            .findViewById(R.id.shoutcast_text);
                    text = trackInfoShoutcast;
                    if (text != null && text.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            text = trackInfoShoutcast;
                            shoutcastText.setText(text);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = view
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = view.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) view
                            .findViewById(R.id.description_text);
                    text = trackInfoDescription;
                    if (text != null && text.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            text = trackInfoDescription;
                            descriptionText.setText(text);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) view
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the
                                // description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu
                        .findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                final RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by requestSetAsSound; on a grant the
     * remembered track is set as that sound. The pending type and index are cleared after every
     * result, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist: an EXPANDED status expands again, a SAVED one
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Audio54561_PlaylistManager
                    .getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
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
        // The dialog's scroll offset is read only while it is showing, so a later restore can
        // scroll back to it.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read each time the screen starts, so a changed preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses a START intent with auto-create; serviceStarted blocks a second bind while
        // the first connection is still pending.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                final Intent startAudio = new Intent(
                    "com.E.L.I.lab.dev3939.andapps016.audio.action.START", null, this,
                    AudioService.class);
                startAudio.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                bindService(startAudio, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so starts and stops stay paired.
        if (cacheReceiver == null) {
            // Not STATUS_CHANGE: the reconciliation below changes statuses itself.
            final IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Playback broadcasts reach AudioServiceReceiver, which ignores them unless this playlist
        // is the service's.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the stopped state; onServiceConnected refreshes
        // again.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable) {
            if (!Audio54561_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarted) {
            // Unbinds even when only serviceStarted is set, since bindService was issued in that
            // case.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch colour; the player bar keeps its background and only the accent is
        // applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBar != null) {
                playerBar.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, then appends the uri
     * when shareable, and wraps the result in the listening_to string. For example title "Song",
     * album "A", artist "B", no year gives "Song (A, B)"; a track with no title uses its uri; a
     * null item leaves the inner text empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                final String album = item.album;
                String artist = item.artist;
                String year = item.year;
                nowPlaying = title;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The accent comes from the swatch, or else is a contrast colour for the toolbar theme's
     * colour. The tint is a dimmed blend of the theme colour and the accent. Playback buttons,
     * title and times get the accent; the shuffle and repeat indicators get the tint, and their
     * update methods switch to the accent when a mode is on.
     */
    private void applyTheme(int swatchAccent) {
        if (swatchAccent != -1) {
            accentColor = swatchAccent;
        } else {
            final int toolbarTheme = ThemeUtils.getAttrResId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchAccent = ThemeUtils.getThemeColor(this,
                    toolbarTheme);
                accentColor = ThemeUtils.getContrastColor(
                    swatchAccent);
            }
        }

        tintColor = accentColor;
        final int toolbarTheme = ThemeUtils.getAttrResId(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            swatchAccent = ThemeUtils.getThemeColor(this,
                toolbarTheme);
            tintColor = ThemeUtils.getDimmedColor(
                swatchAccent, accentColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        final TextView blinkTextView = (TextView) findViewById(R.id.time_current);
        if (blinkTextView != null) {
            blinkTextView.setTextColor(accentColor);
        }
        final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, Mode.SRC_IN);
        }
        final ImageView indicatorShuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(tintColor, Mode.SRC_IN);
        }
        final ImageView indicatorRepeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(tintColor, Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /** The lookup has answered, so nothing is pending any more. */
    void hideTrackInfoLoading() {
        pendingTask = null;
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
     * The current-time view is the same view the Blinker toggles, so blinking and time updates
     * share it.
     */
    private void setCurrentTime(String time) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state still carries
     * it.
     */
    private void setTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Clears the pending state at once, then posts the dialog work. With no stream info the dialog
     * shows only the item's title; otherwise the song title follows the item title after two line
     * breaks, and the stream section lists status (online when streamStatus is non-zero), current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty case is recognised by comparing against the value
                    // TrackInfo.empty() returns, by reference.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String eol = System.getProperty("line.separator");
                        String title = audioItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            title += eol + eol + trackInfo.getSongTitle();
                        }
                        trackInfoTitle = title;

                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        builder.append(eol);
                        builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = builder.toString();

                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri still passes isNotLastBadUrl.
                    Analytics.trackEvent("Audio",
                        "Show Track Info", isNotLastBadUrl(audioItem.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Registers an empty playlist shell with the stored modes as the manager's current playlist,
     * then asks the manager to expand it from the resource arrays and save the result to the JSON
     * file; the answer arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent playlistService = new Intent(
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio54561_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio54561/playlist_418863_57219_54561";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio54561_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistService
                .putExtra(
                        "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio54561_track_files);
        playlistService
                .putExtra(
                        "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio54561_track_titles
                );
        playlistService
                .putExtra(
                        "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio54561_track_descriptions
                );
        playlistService
                .putExtra(
                        "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio54561_track_types);
        playlistService.putExtra(
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio54561_playlist.json");
        playlistService.putExtra(
            "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and swaps in the current playlist afterwards, then scrolls
     * to the saved row. With both playlist and service present it runs the auto-play choice; when
     * either is missing the auto-play flags stay set for the next call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is passed this activity as its track click listener and track menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio54561));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean playlistsMatch = playlist
                        .isSamePlaylist(audioPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean playlistsMatch = playlist
                        .isSamePlaylist(audioPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // Nothing to auto-play, so the flags are left as they are.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The local playlist is shuffled when shuffle is switched on. The service's list gets the same
     * mode, and is shuffled only when there is no local playlist or hasSameOrder reports a
     * different order from the freshly shuffled one. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, the local playlist, the indicator and the REPEAT_MODE preference in
     * that order, then shows the optional message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum valueOf never returns null and throws on an unknown name, so the playlist and service
     * fallbacks are reached only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The same listener serves OK and Cancel, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message,
    DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    // shows pause while this playlist is playing, play otherwise
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playback is on and this playlist is the service's; any other case
        // shows play.
        if (playing && isCurrentPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cached copy counts only while the cache service is bound and the file exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Returns false for a null uri or for the uri stored in lastBadUrl, and that uri's lookup is
     * then skipped.
     */
    private boolean isNotLastBadUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in the dim tint; shuffle keeps the icon and switches to
     * the accent, so the mode shows as a colour change.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int newTintColor = imageButton != null ? tintColor : 0;
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    newTintColor = tintColor;
                    break;
                case SHUFFLE:
                    newTintColor = accentColor;
                    break;
                default:
                    imageButton
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(newTintColor, Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the tint, ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in the accent colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        int newTintColor = imageView != null ? tintColor : 0;
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    newTintColor = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    newTintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView
                            .setColorFilter(ThemeUtils.getAttrColor(this,
                                R.attr.colorPrimary));
                    newTintColor = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(newTintColor, Mode.SRC_IN);
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is set just
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.action.SAVE", null,
                this, Audio54561_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME",
            "Audio54561_playlist.json");
        Audio54561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Sets the cursor, reads the item at that position from the adapter, and only with an item and
     * a service hands over the playlist and sends PLAY with the index. If the service is not bound
     * yet it binds with the same intent, and onServiceConnected refreshes; otherwise the controls
     * refresh now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        final AudioItem playAudioItem = adapter != null ? (AudioItem) adapter
                .getItem(position) : null;
        if (playAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so refreshControls finds the title view again and fills it with the new
            // track's text.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The max age travels as MAX_AGE_MILLISECS to the manager; the reply comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
            "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.action.LOAD", null,
                this, Audio54561_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME",
            "Audio54561_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * Needs mounted external storage and a valid index; live streams are refused, and a ringtone
     * is refused on a device without a phone radio. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(index) ? playlist
                        .getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable()
                        && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The type and index are stored first so the permission result can continue. Without storage
     * permission a rationale dialog or a direct request follows, using the type as request code;
     * with it, the sound is set at once and the pending state cleared.
     */
    private void requestSetAsSound(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        if (ContextCompat
                .checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                    int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                            Audio54561.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener,
                    cancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(
                            this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri
                                .parse("package:com.E.L.I.lab.dev3939.andapps016"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The permission check exists from API 23; older versions allow writing settings without it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Without a telephony manager the device is treated as having a phone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }
        return getString(stringResId);
    }

    /**
     * Expands the refresh item's action view as a progress spinner, or records the request when
     * the menu has not been built yet.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // if we have loaded this playlist before, transfer its state to the new playlist
    private void transferPlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // For a list the service holds but that is not identical to the current one, the
                // service's position is carried over: its index is kept if it still points at the
                // service's current item, otherwise the new list is searched by item and then by
                // uri. A different playlist returns without touching the service.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied whenever the service has a playlist, including an
                // identical one.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service had no playlist at all. errorCount is reset to
            // 0, as everywhere else a playlist is handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * The seek bar is looked up again each time. With this playlist in the service it shows
     * duration, position and title, starts the progress timer while playing and seeks on user
     * drags; otherwise every control is reset to the stopped, no-track look.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the status is
                    // empty or the no-track text, so a title set by a broadcast stays.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the
                        // service's; progress set from code does not feed back into the service.
                        if (fromUser && Audio54561.this.audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                Audio54561.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so none still shows a playing state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink() {
        if (blinkHelper != null && blinkView != null) {
            blinkHelper.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles each playlist item's cache record in the background: a cached flag is dropped
     * when caching is off or the file is gone, a DOWNLOADED record becomes cached or goes back to
     * NONE, QUEUED items are queued again when auto-download is on, a stale PLAYING or STREAMING
     * record becomes STOPPED, and the current item's status follows the service. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the playlist and both services through
         * it.
         */
        Audio54561 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean enableCache = CachePrefs
                        .isCachingEnabled();
                // When autoDownload is set, QUEUED items are queued again.
                final boolean autoDownload = CachePrefs
                        .isAutoDownloadEnabled();
                final int count = activity.playlist.size();
                if (activity.audioService != null) {
                    final boolean currentPlaylistPlaying = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared against
                    // instead of the service's item.
                    final AudioItem currentItem = currentPlaylistPlaying ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasFile(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    final boolean enabled = enableCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!enabled) {
                                        activity.audioCacheService.setItemFlag(uri,
                                                false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    final boolean enabled = enableCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (enabled) {
                                        activity.audioCacheService.setItemFlag(uri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                                final CacheState status = cacheItem.state;
                                if (autoDownload
                                        && status == CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheState.PLAYING
                                        || status == CacheState.STREAMING) {
                                    if (!currentPlaylistPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // set above.
                            if (currentPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and flag checks run; playback
                    // statuses are left untouched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasFile(uri)) {
                                boolean enabled = false;
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    enabled = enableCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!enabled) {
                                        activity.audioCacheService.setItemFlag(uri,
                                                false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    enabled = enableCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (enabled) {
                                        activity.audioCacheService.setItemFlag(uri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Boolean cacheUpdated = (Boolean) o;
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // This is where the UI is updated while the AudioService is running.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen shows only its own
            // playback.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED"
                    .equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.STATE");
                // The STATE extra must hold a PlaybackState name for valueOf to succeed.
                final PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position,
                    // so the bar reads 0:00 until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Stopped resets position and buttons and blanks the title, unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                        "com.E.L.I.lab.dev3939.andapps016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty text shows no_track; with the service stopped and a status already
                // showing, the title is blanked instead.
                String title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitle(title);
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR"
                    .equals(action)) {
                final String message = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    // The cache service's news: its records are reconciled and the rows redrawn, and an error is
    // shown.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast triggers a full reconciliation, which cancels any one still
            // running; errors are also shown as a toast.
            if ("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR"
                    .equals(intent.getAction())) {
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
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task is created each time because an AsyncTask can be executed only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the current one
     * with the stored modes, takes over the service's playback position and is shown; a NOT_LOADED
     * reply starts an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old playlist; the service receives the new list only if it had
                // none or held this same playlist.
                final boolean serviceTakesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio54561_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again with the modes and playback state just
                    // applied.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // The controls and the paused blink are refreshed for the new list, as in
                    // onServiceConnected.
                    refreshControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean serviceTakesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio54561_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The expansion has answered, so the refresh spinner is collapsed whether or not a
                // playlist came back.
                hideRefreshSpinner();
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only an expansion error
                    // changes the screen, by collapsing the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
