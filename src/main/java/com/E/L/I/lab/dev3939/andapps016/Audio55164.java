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

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a playlist
 */
public class Audio55164 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so a single checker serves every instance of the activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady; the music controls row is painted with it so
     * the controls match the toolbar.
     */
    private int toolbarColor;
    /**
     * Resource id of the app name used in the share text fallback; onCreate fills it once through
     * AppInfo.getDefaultId while it still holds -1.
     */
    int appNameResId = -1;
    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm in
     * requestStoragePermissionThenSet and onRequestPermissionsResult; -1 in both fields means no
     * request is waiting, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;    // the requestCode for which permission is being granted
    private int pendingRequestArg = -1;     // the argument for the requestCode for which permission is being granted
    /**
     * Reassigned from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each mode message updates the text of
     * the same toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * primaryTint colours the transport buttons, title and times; secondaryTint colours the
     * shuffle and repeat indicators when their mode is off. applyThemeColors replaces both from
     * the theme or the toolbar swatch.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle, kept even while the title view is absent; it is saved in
     * instance state, restored in onCreate, and compared with the no_track string to decide
     * whether a new title may overwrite it.
     */
    private String statusText;
    private boolean playlistExpandable;     // whether the current playlist uses automatic remote expansion
    /**
     * Only a fresh launch that did not come from a notification sets it; onServiceConnected or
     * refreshList clears it after the first attempt, whether or not the service was idle enough to
     * play.
     */
    private boolean autoPlayPending;        // indicates whether the first item should be played when the playlist is ready
    // Audio service and receiver fields
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a connection that is pending.
     */
    private boolean bindRequested = false;
    /**
     * Obtained from the binder in onServiceConnected and dropped only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    // Playlist Manager service and receiver fields
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Set Ringtone service and receiver fields
    private SetRingtoneReceiver setRingtoneReceiver;
    // Context menu features
    private boolean ringtoneEnabled = false;
    /**
     * These switches, with ringtoneEnabled above, each gate both adding their entry in
     * onCreateTrackMenu and acting on it in onContextItemSelected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Whether the options menu keeps its refresh item; true for playlists that expand
     * automatically, and carried through instance state.
     */
    private boolean needRefreshAction;
    // The playlist shown in the list
    private Playlist playlist;
    // UI elements
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu has run, or when the refresh item was removed;
     * showRefreshItem then records startProgressWhenReady instead of animating.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    /**
     * Remembers that the refresh spinner should start once the menu item exists;
     * onCreateOptionsMenu starts it, and hideRefreshItem or a started spinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog
     * fills dialog 2 only while it is set, and onCreate loads the playlist with maxAge 0 when it
     * was set before recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved while the dialog shows, reapplied
     * after layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog rows; onPrepareDialog hides the heading, line view and text of any
     * row whose string is null or empty, and all of them survive recreation through instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is set before
     * showDialog(3) because onPrepareDialog reads it to start the task, and it is parcelled into
     * instance state.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup; the progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * or hideTrackInfoLoading clear it when an answer arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the next isNotLastBadUrl check.
     */
    volatile String lastBadUrl;
    /**
     * Content view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Set true when a non-configuration instance is retained and false again in each onPause.
     */
    private boolean retainingInstance;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuShown = false;
    /**
     * Obtained in onCreate, which precedes onStart, where the four receivers are registered with
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility the next blinker tick applies to the current-time view; the runnable flips it
     * after each tick.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread's looper;
     * showTrackInfo and the dialog error paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up again on each refreshControls and dropped in onStop so a stale view is not updated
     * while stopped.
     */
    private SeekBar seekBar;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * Views are looked up lazily and cached by the setters below; titleView and seekBar are
     * cleared in onStop so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * At most one sync task is kept: syncCache cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private Audio55164.CacheSyncTask cacheSyncTask;
    // Audio Cache service and receiver fields
    private boolean cacheBound;
    /**
     * Null until bound; while it is null the context menu leaves out cache entries, and the
     * download and delete handlers send intents to the cache service instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes priority
     * over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Cached buttons; updatePlayPauseButtons shows exactly one of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track's
     * elapsed time blinks. It is started when this playlist is paused and stopped by
     * showStatusText, which leaves the view visible.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Before the time view has been looked up nothing toggles and the flag is left as it
            // was.
            if (currentTimeView != null) {
                if (statusBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    // Updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service means none is known; the seek bar still
                    // receives it and the text falls back to 0:00.
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The updater reposts itself every 1000 ms only while playing, so the loop
                    // ends on its own after pause or stop; refreshControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio55164.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Receives the AudioService once bound and reconciles the screen's playlist with the one the
     * service holds before any auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder; the null checks that follow cover a
            // serviceRef that yields no service.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, title and buttons show the service's
            // state before the playlists are compared.
            refreshControls();

            // If the service is paused, show the status text blinking
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Compare playlist to the one from the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: the activity is reopened while the service still plays this playlist;
                // isSamePlaylist holds, so the screen adopts the service's instance and shows its
                // current track. When the service holds a different non-empty playlist, neither
                // branch runs and it keeps that one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service playlist isn't empty; compare to ours and use it if it matches
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here both sides share one Playlist object, so an index change made
                        // by either is seen by the other.
                        playlist = servicePlaylist;
                        // Use selection from service
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service playlist is null or empty; push ours to service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Play selected track if desired
                // As in refreshList, playback starts only when the service is stopped, or paused
                // on another playlist, so this playlist is never restarted.
                final boolean serviceIsIdle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so idle means stopped, or paused on another playlist;
                // paused on this playlist gives false and nothing restarts. autoPlayTrack wins
                // over autoPlayPending, and both are cleared even when nothing plays, so each
                // request is tried only once.
                if (autoPlayTrack >= 0) {
                    if (serviceIsIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIsIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, not the fields of the adopted playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService stays referenced until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, selects its record file, merges this screen's own records
     * into it and then reconciles them with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // switchTo runs before loadAndMerge, and syncCache is started only after both calls
            // return.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio55164_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    private BackgroundTask loadTask;

    /** Returns a description of the track, e.g., "Listening to <title> (<album>, <artist>, <year>)" */
    private String describeTrack(AudioItem audioItem) {
        // The subject stays empty for a null item or one with neither title nor URI, and is still
        // passed through listening_to at the end.
        String subject = "";

        // Create a descriptive name for the track
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Have a title
                // Check for album, artist and year
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)";
                // with only a year it gives "Song (1999)"; with no metadata the title stands
                // alone.
                String details = audioItem.title;

                if (haveAlbum || haveArtist || haveYear) {
                    // At least one item of metadata is present; add it
                    details += " (";

                    if (haveAlbum) {
                        details += album;

                        if (haveArtist) {
                            details += ", " + artist;
                        }

                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;

                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        details += year;
                    }

                    // Close the parentheses
                    details += ")";
                }

                // Use this as the content subject
                subject = details;

                // A shareable URI is appended after a space, so the text names the track and where
                // it can be found.
                if (audioItem.hasShareableUri()) {
                    // Append the URI
                    if (subject.length() > 0) {
                        subject += " ";
                    }

                    subject += audioItem.uri;
                }
            } else {
                // No title; use the URI
                String uri = audioItem.uri;

                // Without a title the item's URI alone is used, with no shareability check on this
                // branch.
                if (uri != null && uri.length() > 0) {
                    subject = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, subject);
    }

    /**
     * Runs the set-as-sound request once storage write access is available. It records the request
     * in the pending fields first, then either asks with a rationale dialog, asks directly, or,
     * when access is already granted, sets the sound at once and clears the pending fields.
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm here and in
     * onRequestPermissionsResult, which finishes the asynchronous paths.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int arg) {
        // Store the active request since it may have to wait for user approval
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        // set ringtone/notification/alarm sound
        // Have access to external storage?
        if (ContextCompat.checkSelfPermission(Audio55164.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Do we need to show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio55164.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the confirmation dialog, then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any answer other than OK clears the pending request so a later
                                // permission result does nothing with it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User approves requesting permission
                                        ActivityCompat.requestPermissions(Audio55164.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User declines requesting permission
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // User cancels requesting permission
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(Audio55164.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already have permission to write to external storage; attempt to set the sound
            switch (requestCode) {
                case 1:
                    setTrackAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // With no asynchronous step left, nothing else would clear the pending fields, so they
            // are reset right after the attempt.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /** Returns a descriptive name for the sound type */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their display strings for error toasts; any
        // other value throws IllegalArgumentException, and every caller here passes one of the
        // three.
        int nameResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    /** Asks the ringtone service to set the track at the position as the given sound type */
    private void setTrackAsSound(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones; the first failure shows its toast and nothing is
        // started. The work itself runs in SetRingtoneService, whose result broadcasts
        // SetRingtoneReceiver listens for.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs telephony; a device reporting no phone type may
                    // still set notification and alarm sounds.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist's folder and the sound type travel as extras to the
                    // service.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the load task to load the playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the PlaylistManager service with an intent to load the playlist
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.action.LOAD", null,
                this, Audio55164_PlaylistManager.class);
        // The manager reads the same playlist file name that savePlaylist and expandPlaylist use;
        // maxAgeMillis is 0 or one day, 1000*60*60*24 = 86,400,000 ms, from onCreate and
        // onRestart. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // to PlaylistManagerReceiver.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55164_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a lookup result into the info dialog. The pending task and item are cleared at once;
     * the rest is posted to the main-thread handler, where progress dialog 3 is removed, the
     * dialog fields are filled, dialog 2 is shown and an analytics event is sent. onPrepareDialog
     * passes TrackInfo.empty() when no stream lookup is made.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A null result and the TrackInfo.empty() instance, compared by reference,
                    // both show only the item's own title and no stream section.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String ls = System.getProperty("line.separator");

                        // Format stream info
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: a station titled Radio playing "Band - Tune" gives Radio, a
                            // blank line, then "Band - Tune", joined with the platform line
                            // separator.
                            trackInfoTitle = audioItem.title + ls + ls + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero streamStatus reads as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line.
                        String onLine = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast =
                                onLine + ls
                                        + currentListeners + ls
                                        + peakListeners + ls
                                        + maxListeners + ls
                                        + bitrate;
                    } else {
                        // Displaying nothing
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared on this path, so the dialog hides
                    // those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The scroll starts at 0 for each new result; showingTrackInfo must be set
                    // before showDialog(2) because onPrepareDialog fills the rows only when it is
                    // true.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String label = "7.html";

                    // The analytics label gets a Valid or Invalid prefix depending on whether the
                    // URL differs from lastBadUrl.
                    if (isNotLastBadUrl(audioItem.uri)) {
                        label = "Valid " + label;
                    } else {
                        label = "Invalid " + label;
                    }

                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", label);
                }
            });
        }
    }

    /** Sets the playlist shuffle mode */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the shuffle drawable with the dimmer secondary tint, SHUFFLE keeps
        // the current drawable with the primary tint, and any other mode sets the drawable and
        // secondary tint and returns early. Nothing happens when the layout has no shuffle
        // indicator.
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint = secondaryTint;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * stored preference, then shows the message if one is given. Each call with SHUFFLE generates
     * a new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set mode for UI
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Generate a random sequence to make shuffle more effective
                playlist.shuffle();
            }
        }

        // Set mode in the audio service
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service's playlist unless it shares the local sequence
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Refresh the icon for the mode
        updateShuffleIndicator(mode);

        // Save the mode selection so it will be remembered
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored and read back with valueOf by getPlaylistMode, so
                // renaming a constant would make old stored values throw IllegalArgumentException
                // there.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Show the message indicating the new mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Sets the playlist repeat mode */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in secondary tint; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both ending in the primary tint applied after the switch.
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int tint = secondaryTint;

            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field write,
     * and the local playlist is set after it; the indicator, preference and message follow as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Tell the service the new mode on mode change
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set local mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI elements
        updateRepeatIndicator(mode);

        // Save the mode selection so it will be remembered
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the message indicating the new mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio55164.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when playback has started and the service holds this playlist; otherwise
     * play. Example: the service plays another screen's playlist, so play stays visible here even
     * while audio runs.
     */
    private void updatePlayPauseButtons(boolean playbackStarted) {
        boolean isPlayingThisPlaylist = playbackStarted && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if the url is different from the last known url which returned bad track info */
    private boolean isNotLastBadUrl(String url) {
        // A null URL counts as bad, so a stream with no URI never starts a lookup and gets the
        // empty info instead.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step for setting a sound: after the user agrees, the system write-settings screen for
     * this package opens with request code 50, and onActivityResult continues with the storage
     * permission step once the grant is visible.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int arg) {
        // Store the active request since it may have to wait for user approval
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User approves; open the system settings to grant the permission
                                Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                permIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps016"));
                                startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declines requesting permission
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancels requesting permission
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /** Shows the text in a toast notification */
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

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Colours the controls. A newColor of -1 derives primaryTint as a contrast colour of the
     * toolbar theme, leaving the old tint when the theme has no toolbar_theme attribute; any other
     * value is used as is. secondaryTint is a dimmed mix of the toolbar colour and primaryTint, or
     * equals primaryTint without a toolbar theme. Primary goes to the transport buttons, title and
     * times, secondary to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            // Derive the tint from the toolbar theme
            int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                int color = ThemeUtils.getThemeColor(this, resId);
                newColor = ThemeUtils.getContrastColor(color);
                primaryTint = newColor;
            }
        } else {
            primaryTint = newColor;
        }

        secondaryTint = primaryTint;
        int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, resId);
            secondaryTint = ThemeUtils.getDimmedColor(toolbarColor, primaryTint);
        }

        final ImageView playIcon = findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(primaryTint);
        }

        final TextView currentTime = findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }

        final ImageView previousIcon = findViewById(R.id.prev);

        if (previousIcon != null) {
            previousIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    /**
     * These overrides give fixed answers to the base activity: analytics title and type, window
     * colour handling, parent classes and reachability, detail status and toolbar use.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55164_activity_title);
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
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The grant is read back with
     * canWriteSettings rather than from resultCode; when granted and a request is waiting, the
     * storage permission step runs with it, otherwise the pending request is dropped. Every
     * request code also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    // Attempt to set the ringtone again
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control row. Play pushes the whole playlist to the service and starts it at the
     * selected index; pause and stop only send their actions; previous and next go to the service
     * when it plays this playlist and otherwise just move the local selection and redraw; shuffle
     * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A null view or unknown id does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the full playlist as the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // Start the service, playing the selected index
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;

                    if (playlist != null) {
                        // The current index is passed unchanged, -1 included; without a playlist
                        // the index stays 0.
                        playIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Send Analytics event
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", getClass().getSimpleName());
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause playback
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop playback
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist already requires a non-null audioService, so the service
                // calls below are covered.
                if (isPlayingThisPlaylist()) {
                    // Send the command to the service if it's playing this playlist
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    // Move the selection back
                    if (playlist != null) {
                        playlist.previous();

                        // Refresh the list display as the selection has changed
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Send the command to the service if it's playing this playlist
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    // Advance button has been pressed
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        // Refresh the list display as the selection has changed
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode currentMode = getPlaylistMode();

                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set sequential
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle the repeat mode
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Find the next mode
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the per-track entries built by onCreateTrackMenu, where the item id is the track's
     * playlist position and the group id names the action: 1 to 3 set sounds, 4 shares, 6 shows
     * info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
     * resets the position and 19 deletes the download. Every known group returns true even when
     * its switch is off or nothing applies; others go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId != -1) {
            // Handle the menu group
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // Ask for WRITE permission
                        if (!canWriteSettings()) {
                            // Write-settings access is asked for first; the storage permission
                            // step follows here directly, or from onActivityResult once the user
                            // grants it.
                            requestWriteSettingsThenSet(1, itemId);
                        } else {
                            requestStoragePermissionThenSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // Notification Sound
                    if (notificationEnabled) {
                        // Ask for WRITE permission
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(2, itemId);
                        } else {
                            requestStoragePermissionThenSet(2, itemId);
                        }
                    }

                    break;
                case 3:
                    // Alarm Sound
                    if (alarmEnabled) {
                        // Ask for WRITE permission
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(3, itemId);
                        } else {
                            requestStoragePermissionThenSet(3, itemId);
                        }
                    }

                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Do we have a playlist?
                        if (playlist != null) {
                            // Get the selected item
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String subject = describeTrack(audioItem);

                                // Fall back to generic description if none could be constructed
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                // Share the title
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                                startActivity(shareIntent);
                            } else {
                                // Error getting selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Item is valid
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                // Local file or permanent stream: do nothing
                            } else {
                                // Downloadable item
                                PendingIntent autoPlayIntent = null;
                                // Download and play: a PLAY intent for AudioService carries the
                                // track index, the playlist id, the manager's action prefix, the
                                // title and a PendingIntent that reloads the playlist file, so the
                                // service can load the playlist when needed. That intent is
                                // wrapped in a PendingIntent that the cache service receives for
                                // auto-play once the download is ready.
                                int flags = 0;
                                // The two PendingIntents take separate RequestCodes.next() values,
                                // so the system treats them as distinct.
                                int requestCode = RequestCodes.next();
                                Playlist tempPlaylist = playlist;
                                String title = audioItem.title;
                                // Build an intent to play the item
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);

                                if (tempPlaylist != null) {
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_ID", tempPlaylist.id);
                                }

                                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio55164_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TITLE", title);
                                }

                                // The action may have to load the playlist from disk
                                Intent loadIntent = Audio55164_PlaylistManager.createLoadIntent(this, "Audio55164_playlist.json");
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                                // Wrap the service intent in a PendingIntent
                                autoPlayIntent =
                                        PendingIntent.getService(this, requestCode, intent, flags);

                                if (autoPlayIntent != null) {
                                    // Download and auto play when ready
                                    if (audioCacheService != null) {
                                        // Bound to the service; download immediately
                                        audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        // Not bound to the service; start the service with an intent to download
                                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }

                                    // Send Analytics event
                                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", getClass().getSimpleName());
                                } else {
                                    // Service not able to start
                                    // Show a toast notification
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                case 12:
                    // Download without auto play
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Item is valid
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                // Local file or permanent stream: do nothing
                            } else {
                                // Without auto-play the bound service only queues the URI;
                                // unbound, the DOWNLOAD intent says AUTOPLAY false.
                                if (audioCacheService != null) {
                                    // Bound to the service; queue the download
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    // Not bound to the service; start the service with an intent to download
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }

                    break;
                case 13:
                    // Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                case 14:
                case 15:
                    // Play the track
                    playTrack(itemId);
                    // Send Analytics event
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", getClass().getSimpleName());
                    break;
                case 16:
                    // Pause Playback
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean valid = playlist.isCurrentIndex(itemId);

                        if (valid) {
                            // Playing this track
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            // Send the command to the service
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }

                    break;
                case 17:
                    // Stop Playback
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean valid = playlist.isCurrentIndex(itemId);

                        if (valid) {
                            // Playing this track
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            // Send the command to the service
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }

                    break;
                case 18:
                    // Reset Playback Position
                    if (audioService != null && playlist != null) {
                        // For the service's current track the player seeks to 0 and the cache
                        // record follows; for any other track only the cache record is reset,
                        // which needs the bound cache service. The list is redrawn only when
                        // something changed.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean postRefresh = false;

                        if (isCurrentTrack) {
                            // Playing this track
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            // Reset the position
                            int newPosition = 0;
                            audioService.seekTo(newPosition);

                            // Also reset cache file position
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), newPosition);
                            }

                            postRefresh = true;
                        } else {
                            // Not playing this track
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                postRefresh = true;
                            }
                        }

                        if (postRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    // Delete Item File(s)
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Item is valid
                            if (audioCacheService != null) {
                                // Connected to cache service; delete now
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                // Not connected to cache service
                                // Send intent to have the service delete the item
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }

                    }

                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(itemId);

                        // The item is remembered before showDialog(3) because onPrepareDialog for
                        // dialog 3 reads it to pick and start the lookup task.
                        if (audioItem != null) {
                            // Item is valid
                            // Show a progress dialog
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in a fixed order: controls stub and listeners, the list, restored state,
     * auto-play from the intent, the playlist source, volume stream, ad, rotation and colours. The
     * list and its layout manager must exist before refreshList can run below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initial setup
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55164_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's.
            stub.setInflatedId(ViewStub.NO_ID);

            // Hide the stub if nothing was inflated
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevIcon = findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setOnClickListener(this);
        }

        final ImageButton nextIcon = findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setOnClickListener(this);
        }

        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        final ImageButton repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the default value once
        if (appNameResId == -1) {
            // -1 marks an unresolved app name, and it is resolved only once.
            appNameResId = AppInfo.getDefaultId(this);
        }

        // Track-info state decides below whether a saved playlist is reloaded with maxAge 0.
        boolean savedInstanceWasShowingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restore instance data
        if (savedInstanceState != null) {
            savedInstanceWasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedInstanceWasShowingTrackInfo;
            // The keys match those written in onSaveInstanceState; a missing key yields null,
            // false or the given default.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title early keeps the last status visible until the service connects.
            if (statusText != null) {
                // Restore the status
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the auto-play info, if any, from the intent
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is non-null, so autoPlayPending stays false
        // and the rotation does not start playback again; the same holds when a notification
        // opened the screen.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // arrives by broadcast, while a plain one is built here from the parallel resource arrays.
        // When it is loading, the playlist arrives by broadcast anyway, so only the flags are set
        // and the spinner is shown if an expansion is running.
        if (!Audio55164_PlaylistManager.isLoading(this)) {
            // The playlist manager has no playlist yet
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55164_track_types, R.array.Audio55164_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist
                long maxAge = 0L;

                // maxAge stays 0 while track info is showing, was showing or is being fetched, and
                // is one day otherwise.
                if (!showingTrackInfo && !savedInstanceWasShowingTrackInfo && !gettingTrackInfo) {
                    // Only reload a playlist that is older than a day
                    maxAge = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxAge);
            } else {
                // Create playlist from parallel arrays
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(Audio55164.this);
                playlistBuilder.path = "Audio55164/playlist_418863_57219_55164";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio55164_track_files, R.array.Audio55164_track_titles,
                        R.array.Audio55164_track_descriptions, R.array.Audio55164_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // audioService is still null in onCreate because binding starts in onStart, so
                // refreshList only shows the list here and onServiceConnected performs any
                // auto-play.
                playlist = tracksBuilder.build();
                // Populate the list
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Fresh start
                playlistExpandable = Playlist.isExpandable(Audio55164.this,
                        R.array.Audio55164_track_types,
                        R.array.Audio55164_track_files);
                // On a fresh start the menu gets a refresh item exactly when the playlist is
                // expandable; after recreation the restored values stand.
                needRefreshAction = playlistExpandable;
            }

            if (Audio55164_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad layout
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio55164.this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 makes applyThemeColors derive the tint from the toolbar theme; the swatch callback
        // may later replace it.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info and clears showingTrackInfo on OK or cancel,
     * 3 is the indeterminate progress shown while a lookup runs. Their content is filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track Info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio55164.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task, forgets the item and removes dialog
                        // 3; when no task runs, cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar with its icon only when shareMenuShown, otherwise removed.
     * The refresh item is kept and remembered only when needRefreshAction, and a spinner requested
     * earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the view for the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh button and start the progress icon if desired
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ad layout
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio55164.this, adLayout);
    }

    /**
     * Binding and receivers are undone in onStop; here only the lookup is cancelled and references
     * dropped.
     */
    @Override
    protected void onDestroy() {
        // Stop retrieving track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true at once; shuffle items, and repeat items without a playlist, fall
     * through to the superclass. Share prefers the service's now-playing text, ignoring the
     * no_track placeholder, plus a shareable URI; otherwise it describes the selected track, and
     * finally falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Show a toast message for now
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // Saving first keeps the list position for refreshList to restore when the expanded
            // playlist arrives.
            case R.id.refresh:
                // Save the list position first
                savePlaybackState();
                // Expand for remote file
                expandPlaylist();
                // Send Analytics event for refresh
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", getClass().getSimpleName());
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.share:
                // Share
                String subject = "";

                // Check the audio service first; if it has a track, use it
                if (audioService != null && audioService.hasTrack()) {
                    // Something from the service is playing; share that
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }

                        subject += audioItem.uri;
                    }
                } else {
                    // Nothing is playing; share what's selected in the playlist
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            subject = describeTrack(audioItem);
                        }
                    }
                }

                // Fall back to generic description if none could be constructed
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Share the title
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        // Process the selected option
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Every move to the background stores the list position, player state and current track.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields and, for dialog 3, starts the lookup for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each of the five optional rows (artist, album, year, stream, description) shows its
            // heading, line and text only when its string is non-empty; the title row always
            // shows, with track_has_no_title for an empty title. Nothing is filled while
            // showingTrackInfo is false or before the view exists.
            case 2:
                // Update track info
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Title
                TextView titleView = trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Set the artist
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No artist
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Set the album
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No album
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Set the year
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No year
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // We have some shoutcast data
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No shoutcast data
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // We have a description
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // No description
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                break;
            // Dialog 3 picks the task by item kind: a live stream queries the stream unless its
            // URL is the last bad one, an asset is read through a file descriptor from the app's
            // assets, and any other item is read as a local file. Each callback is built with the
            // activity and the item.
            case 3:
                // Getting track info
                if (gettingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Audio55164_TrackInfoErrorToast(this));
                    }

                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // Use the remembered selected item for the task snapshot
                final AudioItem audioItem = gettingTrackInfoItem;

                if (audioItem.type.isLiveStream()) {
                    // Stream info
                    String url = audioItem.uri;

                    if (isNotLastBadUrl(url)) {
                        gettingTrackInfoItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio55164_StreamInfoCallback(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(url);
                    } else {
                        // Show nothing
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    // Metadata
                    gettingTrackInfoItem = audioItem;
                    final MetadataCallback listener = new Audio55164_MetadataCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        // Asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        // Add the path to the file
                        try {
                            String assetFilename = audioItem.uri;
                            String subdirectory = playlist.folder;

                            if (subdirectory != null && !"".equals(subdirectory)) {
                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; an empty or null folder leaves the URI as the
                                // path.
                                assetFilename = subdirectory + "/" + assetFilename;
                            }

                            assetTask.execute(getAssets().openFd(assetFilename));
                        } catch (IOException ioe) {
                            // The asset could not be opened
                            ioe.printStackTrace();
                            // On failure the pending task and item are cleared, and the posted
                            // fallback runs with the item on the main thread.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio55164_ItemInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Local file
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(audioItem.uri);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared; any mode other than SEQUENTIAL checks shuffle-on, and anything but ALL_TRACKS
     * or ONE_TRACK checks repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode mode = getPlaylistMode();
                int shuffleOptionId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_off;
                } else {
                    shuffleOptionId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleOptionMenuItem = shuffleSubMenu.findItem(shuffleOptionId);

                if (shuffleOptionMenuItem != null) {
                    shuffleOptionMenuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int repeatOptionId;

                switch (mode) {
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatOptionId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatOptionMenuItem = repeatSubMenu.findItem(repeatOptionId);

                if (repeatOptionMenuItem != null) {
                    repeatOptionMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes requestStoragePermissionThenSet: for codes 1 to 3 a grant sets the sound for the
     * position in pendingRequestArg, while a denial or an empty result array does nothing. The
     * pending fields are cleared afterwards for every code, including those handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whether allowed or denied, clear the pending request
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Only expandable playlists are refreshed when the activity returns: an EXPANDED status
     * expands again, SAVED reloads the file with a one-day max age, and other statuses are left
     * alone. Ads are reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Reset the ads
            AdHelper.reset();
            // Reload the playlist if needed
            PlaylistStatus status = Audio55164_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll position is saved only while the info dialog
     * shows and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the selection state
        super.onSaveInstanceState(savedInstanceState);

        // Save instance variables
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            // Track info is visible; get the scroll position
            if (trackInfoView != null) {
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember to keep the spinner going if the save happens in the middle of expanding the playlist
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible;
     * onStop undoes each step. The audio binding is guarded by serviceBound and bindRequested so a
     * bind still waiting for its connection is not repeated.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service and bind
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps016.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Then the cache service's news. Not STATUS_CHANGE: the sync changes statuses itself.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Start receiving changes from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Then set ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Then playlist updates
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the player
        refreshControls();
    }

    /**
     * Mirrors onStart: the expandable playlist is handed to the manager for saving unless a save
     * is running, the sync task is cancelled, both services are unbound, all receivers are
     * unregistered, cached views dropped, and the refresh spinner hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist
        if (playlistExpandable && !Audio55164_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect the service
        if (serviceBound || bindRequested) {
            // A bind still waiting for its connection is unbound too, since bindService was
            // already called for it.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Stop receiving changes from the audio service and playlists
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

        titleView = null;
        seekBar = null;
        // Hide the progress icon if the user has left the activity without finishing the action
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the control row's background as it is; the text colour always goes to
     * applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Set fields from the swatch
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set the music controls background to match the toolbar
            LinearLayout musicControlRowLayout = findViewById(R.id.music_controls);

            if (musicControlRowLayout != null) {
                musicControlRowLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other tap plays the tapped track.
        if (position < 0) {
            return;
        }

        // Play the track at the specified position
        playTrack(position);
        // Send Analytics event
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", getClass().getSimpleName());
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the track position as item id and an
     * action code as group id, which onContextItemSelected switches on. Cache entries appear only
     * with a bound cache service for downloadable, non-live items: cached tracks offer play, reset
     * and delete, plus pause and stop when they are the service's current track; queued or
     * downloading ones offer cancel; the rest offer download and play or download.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            // Build menu
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification Sound
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm Sound
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A track on a server can be kept offline; the entries offered follow its cache state.
            if (audioItem != null && audioCacheService != null && audioItem.isDownloadable()
                    && !audioItem.type.isLiveStream()) {
                final CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);

                if (cacheItem.isCached) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);

                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent is sent, so it
     * is there when the manager handles the action.
     */
    private void savePlaylist() {
        // Send the playlist to the intent service for saving
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.action.SAVE",
                null, this, Audio55164_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55164_playlist.json");
        Audio55164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is, and, with a playlist, its player state
     * and current index; refreshList reads listIndex back to scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get the first visible position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // getPreferences uses a file named after the activity class, separate from
            // getModePreferences().
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Returns true if the player is currently running this playlist */
    private boolean isPlayingThisPlaylist() {
        // False while either the service or the playlist is missing, so callers may use
        // audioService after a true result.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level M writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Automatically granted
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner, or defers that by setting
     * startProgressWhenReady when the menu does not exist yet.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // Show the progress icon
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Indicate the need to start the animation when the button is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and cancels any deferred start.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // Replace the progress icon
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs the player controls with the service. With a seek bar in the layout and the service
     * holding this playlist, it sets range, title, position and total time, restarts the progress
     * loop while playing and installs the seek listener; otherwise it resets everything to 0:00
     * and no_track, stops the blinking and redraws the list. Without a seek bar nothing changes.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // There is a seek bar control here

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // There is something to play
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status exists or the placeholder shows; playTrack clears titleView to force
                    // this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    String totalString = "0:00";

                    if (total != -1) {
                        totalString = TimeFormatter.format(total);
                    }

                    setTotalTimeText(totalString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Set the seek listener
                if (seekBar != null) {
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // fromUser ignores progress set by the updater or by broadcasts, so
                            // only drags seek; the time text follows the drag even when the
                            // service holds another playlist.
                            if (fromUser && audioService != null) {
                                // Seek the media position
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Update the time display
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                }

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible; before the time view exists it does nothing.
     */
    private void showStatusText() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This named file holds the shuffle and repeat modes, apart from the
     * activity's own preferences.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * statusText is stored first so the title survives until a view exists and is saved in
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The fallbacks to the
     * playlist, the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            // Since there's no stored mode, get it from the local playlist or service
            if (playlist != null) {
                // Fall back to the local mode
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Update from the service
                mode = audioService.getRepeatMode();
            } else {
                // Fall back to off
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            // Since there's no stored mode, get it from the local playlist or service
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /** The lookup has answered, so nothing is pending any more. */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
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
     * This is the view the blinker toggles, so the blinking can only begin once a time text has
     * been set and the view looked up.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Asks the manager to rebuild the playlist. A new playlist carrying only the path, expand
     * mode, stored modes and owner class goes into the manager's holder first; the intent names
     * the file and the four resource arrays and asks for a save afterwards; then the spinner
     * starts. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stop it.
     */
    private void expandPlaylist() {
        // Load the playlist asynchronously
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio55164_PlaylistManager.class);
        // Hand the manager a playlist with the current settings
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio55164.this);
        playlistBuilder.path = "Audio55164/playlist_418863_57219_55164";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio55164_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // Set filename
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILENAME", "Audio55164_playlist.json");
        // Simple resources
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55164_track_files);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55164_track_titles);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55164_track_descriptions);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55164_track_types);
        // Save the playlist after expanding
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service
        startService(loadIntent);
        // Restart the progress animation
        showRefreshItem();
    }

    /**
     * Attaches a PlaylistAdapter on first use, otherwise gives the existing one the current
     * playlist, scrolls to the saved position, and, only with a connected service, runs the
     * pending auto-play under the same idle rule as onServiceConnected. With neither request
     * pending it returns before touching autoPlayPending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Attach the list to the adapter if necessary; otherwise, just refresh it
        if (recyclerView.getAdapter() == null) {
            // Create adapter
            recyclerView.setAdapter(new PlaylistAdapter(Audio55164.this,
                    this, this, playlist, R.layout.audio_list_row_audio55164));
        } else {
            // Set the playlist for the adapter
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to the top when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Get the service's playlist state
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceIsIdle = audioService.isStopped()
                        || audioService.isPaused() && !isPlayingThisPlaylist;

                if (serviceIsIdle) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Get the service's playlist state
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceIsIdle = audioService.isStopped()
                        || audioService.isPaused() && !isPlayingThisPlaylist;

                if (serviceIsIdle) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /** Hands the playlist to the audio service, keeping the service's current track */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is handed over directly. When the service holds a
        // different playlist altogether it keeps it and nothing changes. When it holds another
        // instance of this playlist, its index is kept if it still points at the item being
        // played; otherwise that item is looked up in the new list, first as an item and then by
        // URI, so an item found at 4 makes 4 the current index. An index not valid there is
        // ignored, and the playback state is copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Restore the service track
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                // Try to find by URI
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Check if the index is valid in the updated list
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Selects the index locally, then, if the adapter has an item there and the service is
     * connected, hands the whole playlist to the service and starts PLAY at that index. Without a
     * service only the selection moves.
     */
    private void playTrack(int index) {
        // Set the index indicator
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            // Set the full playlist as the service's playlist
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            // Start the service for this item
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, Audio55164.this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", index);
            startService(intent);
            // Update button states
            titleView = null;

            // titleView was just cleared so refreshControls reloads the title from the service's
            // now-playing text; a known but unbound service is bound again with the same intent.
            if (!serviceBound) {
                // Bind the service
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Which action?
            if ("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Updates the AudioService's playlist and UI from the received playlist */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist, reapply the stored repeat and
            // shuffle modes, update the service and redraw the list and indicators; LOADED also
            // saves the playlist, refreshes the controls and resumes blinking when paused, while
            // EXPANDED hides the spinner even if no playlist came. NOT_LOADED starts an expansion
            // instead, and an ERROR_EXPANDING status hides the spinner.
            final String action = intent.getAction();

            // Which action?
            if ("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist counts as playing this one and receives the
                // new list.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep playlist settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio55164_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    // Set shuffle mode to last used order
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service's playlist
                    updateServicePlaylist(playlist);

                    refreshList();
                    // Update indicator states
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Reset the service indices if it is playing this playlist
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshControls();

                    // If the service is paused, show the status text blinking
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand anyway
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep playlist settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio55164_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service's playlist
                    updateServicePlaylist(playlist);

                    refreshList();
                    // Update indicator states
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Reset the service indices if it is playing this playlist
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Hide the refresh icon
                hideRefreshItem();
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps016.Audio55164.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the error
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Hide the progress icon
                            hideRefreshItem();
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
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                showToast(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE"));
            }

            // Every registered action, including an error, triggers a full sync, which redraws the
            // rows when a record changed.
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
        // The activity is set before execute because doInBackground reads its playlist and
        // services.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Not playing this playlist; don't update the indicators
                return;
            }

            // Which action?
            if ("com.E.L.I.lab.dev3939.andapps016.broadcast.STATE_CHANGED".equals(action)) {
                // Update media player state buttons
                String playbackStateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (state) {
                    // Preparing shows pause and resets the time; Stopped resets the seek bar,
                    // shows play and clears a real title; Playing refreshes all controls; Paused
                    // shows play and starts the blinker. After any state the rows are redrawn.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause button
                        updatePlayPauseButtons(true);
                        // Stop blinking the status
                        showStatusText();
                        // Reset position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset position
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        // Play button
                        updatePlayPauseButtons(false);
                        // Stop blinking the status
                        showStatusText();

                        // Example: after stopping a track titled Tune the title becomes empty, but
                        // a shown no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        refreshControls();
                        // Pause button
                        updatePlayPauseButtons(true);
                        // Stop blinking the status
                        showStatusText();
                        break;
                    case Paused:
                        // Play button
                        updatePlayPauseButtons(false);

                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }

                        break;
                }

                // Update the adapter
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar thumb position
                if (seekBar != null) {
                    // The extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    // Show a default message
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState()
                        == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title if the service is stopped, unless the default title is shown
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE");

                // An error message replaces the title; an error without a message changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of this playlist's tracks off the main thread and reports
     * whether any record changed. With the audio service, records are checked against files, stale
     * playing states, auto-download queueing and the service's current track; without it, only
     * against files. onPostExecute redraws the list when something changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute; doInBackground reads its playlist and services.
         */
        Audio55164 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;

            // Check each track cache state against the actual cache items
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run.
                boolean allowCaching = CachePrefs.isCachingEnabled();
                boolean autoDownloadMode = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check the track state against the service
                    updated = false;
                    boolean listMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist the comparison item is
                    // AudioItem.empty(); matchesCurrent is then used only together with
                    // listMatches, which is false.
                    AudioItem currentItem = listMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check the list items against the service
                    int size = activity.playlist.size();

                    // The cancel check runs before each item, so a cancel from syncCache or onStop
                    // ends the loop after the current item.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            // AudioItem is valid
                            String fromUri = audioItem.uri;
                            boolean matchesCurrent = audioItem.isSameAs(currentItem);

                            // If this item is in the cache, check it against the files on disk
                            if (activity.audioCacheService.hasFile(fromUri)) {
                                CacheItem sourceItem = activity.audioCacheService.getItem(fromUri);

                                if (sourceItem.isCached) {
                                    // Local file; is it cached?
                                    boolean fileExists = allowCaching && activity.audioCacheService != null
                                            && sourceItem.fileName != null && sourceItem.fileName.length() > 0
                                            && new File(sourceItem.fileName).exists();

                                    // If the file doesn't exist, clear the flag
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else {
                                    // Is the item downloaded?
                                    if (sourceItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Item is recorded as downloaded
                                        // Check for the cache file
                                        boolean fileExists = allowCaching && activity.audioCacheService != null
                                                && sourceItem.fileName != null && sourceItem.fileName.length() > 0
                                                && new File(sourceItem.fileName).exists();

                                        // A record marked downloaded gets its cached flag back
                                        // when the file exists and is reset to NONE when it does
                                        // not; both count as a change.
                                        if (fileExists) {
                                            // Cache file exists; set the flag
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            // Cache file doesn't exist; set the state to nothing
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // Is the item queued for downloading?
                                CacheItem.CacheState status = sourceItem.state;

                                // Trace: with auto-download on, a QUEUED record takes the else
                                // branch and is queued again; with it off, or for any other
                                // status, only PLAYING and STREAMING records are checked and set
                                // to STOPPED unless they are the service's current track.
                                if (!autoDownloadMode || status != CacheItem.CacheState.QUEUED) {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!listMatches || !matchesCurrent) {
                                            // Item is marked with the wrong state, so stop it
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                } else {
                                    // Queued if the item is a downloadable item
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    } else {
                                        // Local file or permanent stream: do nothing
                                    }
                                }
                            }

                            // For the service's current track the record follows the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if (listMatches && matchesCurrent) {
                                // Update status of the current track according to service state
                                if (activity.audioService.isPlaying()) {
                                    // Playing
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Local file
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Paused
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service; clear any file flags that don't have a file
                    int size = activity.playlist.size();

                    // The loop repeats the file checks above but leaves playing states and
                    // queueing alone.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            // AudioItem is valid; does the source URI match a cache item?
                            String cacheKey = audioItem.uri;

                            if (activity.audioCacheService.hasFile(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

                                if (cacheItem.isCached) {
                                    // Item is local file; make sure it's cached
                                    boolean isCached = allowCaching && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheItem.fileName).exists();

                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(cacheKey, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Item is recorded as downloaded; check for the cache file
                                        boolean isCached = allowCaching && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(cacheItem.fileName).exists();

                                        if (isCached) {
                                            // Cache file exists; be sure the flag is set
                                            activity.audioCacheService.setItemFlag(cacheKey, true);
                                        } else {
                                            // Cache file doesn't exist; set the state to nothing
                                            activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                // Items have been updated; refresh the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
