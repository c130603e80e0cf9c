/*
 * Plays a Playlist with one MediaPlayer at a time and builds a new player for every track.
 * Commands arrive as start intents (play, pause, stop, previous, next) or as calls through the
 * binder. play prepares the player asynchronously, and onPrepared, onCompletion and onError then
 * move the PlaybackState on. Each state change is broadcast and copied into the playlist. A remote
 * track with a downloaded copy in the shared cache "audio_cache.dat" plays from that file and
 * remembers its position there. A play request for a playlist the service does not hold waits in
 * the waiting fields until onPlaylistLoaded delivers that playlist.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. Screens bind to it to read its state and send it
 * their commands as intents; it tells them what happens through local broadcasts, and shows a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared. Stopped is also the state after an error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps016.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Errors since the playlist was last handed over or the user last gave a command. */
    public int errorCount;

    /**
     * onPlaylistLoaded posts to this main-thread handler, so a loaded playlist is applied on the
     * thread that runs the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept here as well as in the playlist, so a playlist handed over later gets the same mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume;
    private String nowPlayingText;
    /** A play request for a playlist the service does not hold yet: its id, track and load intent. */
    private String waitingPlaylistId;
    private int waitingTrack;
    private PendingIntent waitingLoadIntent;

    /**
     * Takes any loaded playlist, but acts only on one whose id equals the waiting id. The waiting
     * id is cleared first, so a second load of the same playlist does not restart it. Nothing
     * happens while no service is running.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.waitingTrack);
                    }
                }
            });
        }
    }

    /** An expanded playlist is taken as a loaded one: a play request waiting for it plays it. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // When TRACK_INDEX is absent, the current index is used, raised to 0 when negative (so
            // -1 gives 0). With no playlist it is 0.
            final int track = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                    playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
            // A null PLAYLIST_ID, or the id of the playlist already held, plays from the held
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here (the screen is gone): its manager loads it, and
                // onPlaylistLoaded plays the track.
                waitingPlaylistId = playlistId;
                waitingTrack = track;
                waitingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                final String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    // The title is shown at once, while the playlist is still loading.
                    setNowPlayingText(title);
                }
                // Without a load intent nothing is sent, and the request waits until some load of
                // that playlist arrives.
                sendLoadIntent();
            } else {
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Previous always replays whatever index the playlist ends on.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL advance. When next returns false, playback carries on unchanged.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it, so a waiting request is lost
        // with it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays the very object it is given, which the screen keeps showing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether playback that an interruption paused may carry on by itself. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the device. */
    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        // A remote track counts as streaming only while it has no usable offline copy.
        return item != null && (item.type == AudioItem.Type.STREAM
                || (item.type == AudioItem.Type.REMOTE && offlineCopy(item) == null));
    }

    public boolean hasTrack() {
        // Preparing also counts as having a track.
        return player != null && state != PlaybackState.Stopped;
    }

    /** In ms; -1 while nothing is playing. */
    public int getCurrentPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while unknown, as for a live stream. */
    public int getDuration() {
        final int duration = state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
        // Zero and negative lengths both become -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int millis) {
        // Outside Playing and Paused the seek is dropped and no broadcast goes out.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(millis);
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // When the playlist has no item at index, nothing changes, not even the current player.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is set first, so getCurrentItem already names the new track in the callbacks
        // and broadcasts that follow.
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one player exists.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        // Screens hear TRACK_CHANGED before the source is opened, so they update even when opening
        // fails right after.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Assets are looked up under the playlist's folder when it has one: folder "talks"
                // and uri "a.mp3" open "talks/a.mp3". The descriptor is closed as soon as
                // setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                final CacheItem copy = offlineCopy(item);
                // An offline copy plays from its file; otherwise the uri is opened directly.
                player.setDataSource(copy != null ? copy.fileName : item.uri);
            }
            // Preparation finishes later, in onPrepared or onError, and the state stays Preparing
            // until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.title + ": " + e.getMessage());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // A pause stores the position, so the next play of an offline copy resumes there.
            savePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            // false keeps the notification but takes the service out of the foreground while it is
            // paused.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final CacheItem copy = offlineCopy(getCurrentItem());
        // Only an offline copy with progress above 0 seeks before starting.
        if (copy != null && copy.progress > 0) {
            mp.seekTo(copy.progress);
        }
        mp.start();
        setState(PlaybackState.Playing);
        // The service enters the foreground only once audio actually plays.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track resets its saved position, so it starts from 0 next time.
        savePosition(0);
        // AUTOMATIC advance. When next returns false, playback stops and the foreground ends.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final AudioItem item = getCurrentItem();
        fail((item != null ? item.title + ": " : "") + "error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it and no next track is started.
        return true;
    }

    /**
     * The offline copy of a remote file, from the cache that every screen shares; null when the
     * file is not kept offline.
     */
    private static CacheItem offlineCopy(AudioItem item) {
        // Always the same cache name, shared by every screen. A null map means no offline copies.
        final AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        final CacheItem copy = cache != null && item != null ? cache.getItem(item.uri) : null;
        // The file must still exist, so a deleted download falls back to the uri.
        return copy != null && copy.isCached && copy.fileName != null && new File(copy.fileName).exists() ? copy : null;
    }

    /** An offline copy resumes where it was left. */
    private void savePosition(int millis) {
        final AudioItem item = getCurrentItem();
        if (offlineCopy(item) != null) {
            // The map is non-null here, since offlineCopy has just found an entry in it.
            AudioCacheService.getMap("audio_cache.dat").setProgress(item.uri, millis);
        }
    }

    private void fail(String message) {
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so a screen holding the playlist can read the state
            // without the service.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void sendLoadIntent() {
        if (waitingLoadIntent != null) {
            try {
                waitingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent is only logged, and the request keeps waiting.
                e.printStackTrace();
            }
        }
    }

    private Intent broadcast(String name) {
        // Example: "STATE_CHANGED" becomes PREFIX + "broadcast.STATE_CHANGED".
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Its tap opens the playing screen, which then does not start playing again. */
    private android.app.Notification buildNotification() {
        final Intent open = new Intent();
        // A playlist's id is the path its screen gives it, and the path starts with the screen's name.
        final String id = playlist.id;
        // The part of the id before the first '/' names the activity: id "Audio58670/talks" opens
        // <package>.Audio58670. An id without '/' gives an empty name, since indexOf returns -1
        // and max turns that into 0.
        open.setClassName(this, getPackageName() + "." + id.substring(0, Math.max(id.indexOf('/'), 0)));
        open.putExtra("fromNotification", true);
        // SINGLE_TOP delivers the tap to a screen already on top through onNewIntent, instead of
        // stacking another one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0))
                .setOngoing(true)
                .build();
    }
}
