/*
 * Drives AudioService directly, without binding it, over a three-track playlist: 0 is an asset, 1
 * a stream and 2 a remote file. The tests check what happens when a track ends, how shuffle orders
 * the tracks, and how a data source that fails is reported. Robolectric's ShadowMediaPlayer plays
 * the tracks, so time passes only when the test idles the main looper, and a track's end is
 * reached by moving that looper's clock.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Clears static state left by an earlier test, such as broadcast receivers and the
        // screens' playlists, before the service is created.
        Host.newProcess();
        // Every data source reports a 10000 ms duration with no preparation delay, and finishTrack
        // relies on that.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        final List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET));
        items.add(new AudioItem("http://127.0.0.1:8765/stream", "Radio", "", AudioItem.Type.STREAM));
        items.add(new AudioItem("http://127.0.0.1:8765/chime.wav", "Chime", "", AudioItem.Type.REMOTE));
        playlist = new Playlist("Audio54561/playlist_418863_57219_54561", null, items);
        service.setPlaylist(playlist);
    }

    private void play(int track) {
        // Calls onStartCommand straight on the service with start id 1. Idling afterwards runs the
        // prepare and start callbacks that the player posts to the main looper.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", track), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 10100 ms is the 10000 ms duration plus 100 ms, so the completion callback has fired by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Track 2 ends under the default repeat mode and the service stops, since no track follows
        // index 2.
        play(2);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        // The mode is read when the track ends, so switching it while track 2 plays makes that end
        // wrap to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final List<Integer> seen = new ArrayList<>();
        seen.add(playlist.getCurrentIndex());
        // next returns false once the shuffled order runs out; three distinct indexes mean that
        // each track came exactly once.
        while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(1, (int) seen.get(0));
        assertEquals(3, seen.size());
        assertEquals(3, new HashSet<>(seen).size());
    }

    @Test
    public void anUnplayableTrackIsReportedAsAnError() {
        // Setting this URL as a data source now throws IOException("gone"), which the service has
        // to report as an error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/chime.wav"), new IOException("gone"));
        final Set<String> messages = new HashSet<>();
        final IntentFilter errors = new IntentFilter("com.E.L.I.lab.dev3939.andapps016.broadcast.ERROR");
        // Without DEFAULT in the filter, broadcasts that carry that category would not match.
        errors.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE"));
            }
        }, errors);
        play(2);
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);
        // The message is the track's title, a colon and the exception's message.
        assertTrue(messages.contains("Chime: gone"));
    }
}
