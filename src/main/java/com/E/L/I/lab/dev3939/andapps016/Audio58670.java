/*
 * Playlist screen for one audio section. onCreate asks Audio58670_PlaylistManager to load the
 * saved playlist file unless a load is already running. The manager answers with broadcasts, and a
 * not-loaded answer makes the screen expand the playlist from its resource arrays and have it
 * saved. Taps pass the playlist and position to the bound AudioService. Track info uses managed
 * dialogs: the context menu stores the item and shows dialog 3, whose preparation starts a lookup.
 * The lookup's callbacks fill the trackInfo fields, close dialog 3 and show dialog 2, and dialog
 * 2's preparation copies those fields into its views.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio player activity showing a playlist that its playlist manager loads, or expands and saves.
 * A tap plays a track; a track's menu shows its info.
 */
public class Audio58670 extends AndromoActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    /**
     * Actions and broadcast names are this prefix plus a suffix such as action.LOAD. The
     * receiver's filter in onStart uses the same prefix.
     */
    private static final String MANAGER = "com.E.L.I.lab.dev3939.andapps016.Audio58670.PlaylistManager.";
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.";
    /**
     * The load request and the expand-and-save request name the same file.
     */
    private static final String FILENAME = "Audio58670_playlist.json";
    /**
     * Created along with the activity on the main thread, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The trackInfo fields hold what dialog 2 shows. The lookup callbacks write them and
     * onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Scroll offset applied when dialog 2 is prepared. updateTrackInfoViews resets it to 0 for
     * each new result.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 has a result to show; OK or cancel clears it. onPrepareDialog fills the
     * views only while it is set.
     */
    boolean trackInfoShown;
    /** The last stream whose status page could not be read; it is not asked again. */
    volatile String lastBadUrl;
    /**
     * The item whose info was requested. onPrepareDialog(3) reads it and hideTrackInfoLoading
     * clears it.
     */
    private AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Null until the manager's first broadcast, so taps and menus do nothing before then.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Set while the screen is bound to AudioService; null before the connection and after a
     * disconnect.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef and cast, so the binder
            // must be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set the layout and the toolbar, so setToolbarTitle can reach
        // the action bar.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio58670_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A load that is already running will broadcast its playlist.
        if (!Audio58670_PlaylistManager.isLoading(this)) {
            final Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio58670_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", FILENAME);
            // The max age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound in onStart and unbound in onStop, so audioService is only available while the
        // screen is started. BIND_AUTO_CREATE creates the service if it isn't running.
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        final IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        // Registered here and unregistered in onStop, so broadcasts sent while the screen is
        // stopped are not received.
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Undoes onStart in reverse order before super.onStop.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(audioConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled when the screen goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /** The playlist is built from the track arrays, and saved once it is. */
    private void expandPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio58670/playlist_418863_57219_58670";
        builder.ownerClassName = getClass().getName();
        // The new playlist becomes the manager's current one before the EXPAND request is sent.
        Audio58670_PlaylistManager.setCurrentPlaylist(builder.build());
        final Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio58670_PlaylistManager.class);
        // The extras pass the four track arrays by resource id, together with the file name and a
        // save flag.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio58670_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio58670_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio58670_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio58670_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Nothing happens until the playlist has arrived and the service is bound.
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service receives the playlist and has its error count reset before the play
            // intent carries the tapped index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", position));
            Analytics.trackEvent("Audio", "Play", "Audio58670");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Group 6 marks the track info entry, and the item id is the track index;
        // onContextItemSelected relies on both.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items from any other group get the default handling.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // showDialog(3) leads to onPrepareDialog(3), which starts the lookup for trackInfoItem, so
        // trackInfoItem must be set first.
        trackInfoItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog is called, while
        // onPrepareDialog runs on every showDialog.
        switch (id) {
            case 2:
                // trackInfoView is kept so that onPrepareDialog and showSection can fill it. After
                // removeDialog(2), the next showDialog(2) inflates a fresh one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear trackInfoShown, so a later show of
                                // dialog 2 doesn't refill the views.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        }).create();
            case 3:
                // Waits for the lookup; cancelling it stops the lookup.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface progressDialog) {
                        // With a task running, the task is cancelled, the pending state cleared
                        // and dialog 3 removed, so the next request builds the dialog anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            hideTrackInfoLoading();
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every show of dialog 3, not only the first, starts a lookup.
        if (id == 3) {
            lookUpTrackInfo(trackInfoItem);
        } else if (id == 2 && trackInfoShown) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
                    && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            // Year and shoutcast get empty text, so showSection always hides those sections here.
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, "");
            showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackInfoGenre);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, "");
            showSection(R.id.comment_heading, R.id.comment_line, R.id.comment_text, trackInfoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // The scroll position comes from trackInfoScrollY, which is 0 after each new result.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }

    /** A section of the info dialog shows only when it has text. */
    private void showSection(int heading, int line, int text, String value) {
        // Null and empty both hide the heading, line and text together; an empty genre, for
        // example, leaves no gap.
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setVisibility(visibility);
        textView.setText(value);
    }

    /** Streams ask their server for statistics, assets and files their tags. */
    private void lookUpTrackInfo(AudioItem item) {
        if (item == null) {
            // The error toast is posted, so dialog 3 is removed after onPrepareDialog returns
            // rather than during it.
            handler.post(new Audio58670_TrackInfoErrorToast(this));
        } else if (item.type.isLiveStream()) {
            // A stream already recorded in lastBadUrl skips the lookup and is shown with
            // TrackInfo.empty(), which adds no statistics.
            if (item.uri.equals(lastBadUrl)) {
                showTrackInfo(item, TrackInfo.empty());
            } else {
                final StreamInfoTask task = new StreamInfoTask(new Audio58670_StreamInfoCallback(this, item));
                // trackInfoTask is set before execute, so cancelling dialog 3 can reach the task.
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                final AssetInfoTask task = new AssetInfoTask(new Audio58670_MetadataCallback(this, item));
                trackInfoTask = task;
                // The asset path is the playlist folder, a slash and the item uri; folder "music"
                // and uri "a.mp3" give "music/a.mp3". If openFd throws, the fallback shows the
                // item without metadata.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                handler.post(new Audio58670_ItemInfoFallback(this, item));
            }
        } else {
            // Any other item is read as a local track through its uri.
            final LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio58670_MetadataCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** A stream's statistics go into the comment section, its song below the title. */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // The pending lookup is cleared at once. The dialog and field work is posted to the
        // handler, so it runs on the main thread whichever thread delivered the result.
        hideTrackInfoLoading();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                final String ls = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoComment = "";
                // Statistics are added only for a non-null result other than the object
                // TrackInfo.empty() returns. A title "Show" with song "Tune" becomes "Show", a
                // blank line, then "Tune".
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle += ls + ls + trackInfo.getSongTitle();
                    }
                    // The comment holds status, listeners, peak, max and bitrate, one per line.
                    // streamStatus 0 means offline and any other value means online.
                    trackInfoComment = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + ls
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + ls
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ls
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ls
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                // Artist, album and genre are emptied so that nothing from an earlier file lookup
                // stays for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
                trackInfoDescription = item.description;
                updateTrackInfoViews();
                // trackInfoShown is set before showDialog(2), so onPrepareDialog fills the views.
                trackInfoShown = true;
                showDialog(2);
                // The analytics label depends on whether this item's uri equals the recorded bad
                // URL.
                Analytics.trackEvent("Audio", "Show Track Info", item.uri.equals(lastBadUrl)
                        ? "Invalid 7.html" : "Valid 7.html");
            }
        });
    }

    /** The lookup has answered, so nothing is pending any more. */
    void hideTrackInfoLoading() {
        // Called before each result is shown, so the cancel handler of dialog 3 then finds no
        // task.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new result starts at the top of the dialog. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** An info dialog from an earlier lookup is dropped, so dialog 2 is built anew for this one. */
    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    /** Shows the playlist the manager loaded or expanded; a playlist it could not load is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed load triggers expansion, whose result comes back as another broadcast. The
            // loaded and expanded broadcasts both read the manager's current playlist, and a null
            // playlist is ignored.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio58670_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio58670_PlaylistManager.getCurrentPlaylist();
                // A new adapter is set each time, with this activity acting as the context and as
                // both listeners.
                recyclerView.setAdapter(new PlaylistAdapter(Audio58670.this, Audio58670.this, Audio58670.this,
                        playlist, R.layout.audio_list_row_audio58670));
            }
        }
    }
}
