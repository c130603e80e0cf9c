/*
 * Drives the Audio54561 screen end to end under Robolectric: launch and auto-play, playlist
 * expansion from an m3u served by the host's local server, the player bar's buttons and seek bar,
 * repeat and shuffle, track info dialogs, offline copies through the cache service, and the player
 * notification. Every test gets a new Host in setUp and closes it in tearDown, so server
 * responses, the player and the cache start over each time. The usual rhythm is act, then
 * host.run(), then assert. That way the work the action set off is settled before any state is
 * read.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio54561Test {
    /**
     * Shared by the helpers below and replaced before every test, so nothing played, cached or
     * served leaks from one test into the next.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A null intent stands for a plain launch with no extras. Tests that pass fromNotification use
     * this to tell the two launch kinds apart.
     */
    private ActivityController<Audio54561> start(Intent intent) throws Exception {
        return host.start(Audio54561.class, intent);
    }

    /**
     * The click alone is not enough for the asserts; host.run() follows so the player state the
     * click leads to is in place before the caller checks it.
     */
    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the main looper's clock forward by whole seconds so timed updates such as the position
     * display fire, then settles the host as a click does.
     */
    private void idle(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    @Test
    public void opensAndListsItsTracks() throws Exception {
        final Audio54561 activity = start(null).get();
        assertEquals("Audio 54561", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Tone Radio Chime Bell", Host.rows(activity));
    }

    /**
     * Takes an expanded action view on the refresh item as the sign that the spinner shows.
     * Lookups go through the toolbar's own menu, since that is where the screen puts its items.
     */
    private static boolean spinning(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void expandsItsPlaylistWithTheSpinnerOn() throws Exception {
        // Built directly rather than through start. This lets the loop below advance the host one
        // step at a time and catch the moment the spinner is on.
        final Audio54561 activity = Robolectric.buildActivity(Audio54561.class).setup().get();
        // Capped at ten rounds, so a spinner that never appears ends at the assertTrue below
        // instead of looping forever.
        for (int i = 0; i < 10 && !spinning(activity); i++) {
            host.step(); // LOAD finds no saved playlist, so the screen asks for an expansion
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(spinning(activity));
        // Letting the rest of the work finish must both fill the list and turn the spinner off. It
        // must also leave the playlist marked SAVED.
        host.run();
        assertFalse(spinning(activity));
        assertEquals("Tone Radio Chime Bell", Host.rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio54561_PlaylistManager.getStatus(activity));
    }

    @Test
    public void refreshExpandsAgainAndSaves() throws Exception {
        final Audio54561 activity = start(null).get();
        // The new m3u has two entries: Chime with a duration of 2 and Night radio with -1. After
        // the refresh the rows read Tone Radio Chime Night radio, so the first two rows stay and
        // index 3 is the -1 entry, which must come out as a live stream.
        host.server.put("/Audio54561.m3u", "#EXTINF:2,Chime\nchime.wav\n#EXTINF:-1,Night radio\nhttp://127.0.0.1:8765/night\n");
        host.menu(activity, R.id.refresh);
        assertEquals("Tone Radio Chime Night radio", Host.rows(activity));
        assertTrue(Audio54561_PlaylistManager.getCurrentPlaylist().getItem(3).type.isLiveStream());
        assertEquals(PlaylistStatus.SAVED, Audio54561_PlaylistManager.getStatus(activity));
    }

    @Test
    public void aFailedExpansionStopsTheSpinner() throws Exception {
        // The 500 is set before launch, so the very first expansion fails. The screen must then
        // stop the spinner, record ERROR_EXPANDING and show no rows at all.
        host.server.statuses.put("/Audio54561.m3u", 500);
        final Audio54561 activity = start(null).get();
        assertFalse(spinning(activity));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio54561_PlaylistManager.getStatus(activity));
        assertEquals("", Host.rows(activity));
    }

    @Test
    public void autoPlaysOnAFreshLaunchOnly() throws Exception {
        // Opening from the notification must not start playback. The plain launch that follows
        // does, beginning at the first row, Tone.
        final Intent fromNotification = new Intent().putExtra("fromNotification", true);
        start(fromNotification);
        assertTrue(host.audio.isStopped());

        final Audio54561 activity = start(null).get();
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // a second launch while this list plays does not start it again
        Host.row(activity, 2).performClick();
        host.run();
        start(null);
        assertEquals("Chime", host.audio.getCurrentItem().title);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        final Audio54561 activity = start(null).get();
        Host.row(activity, 2).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertEquals("Chime", Host.text(activity, R.id.track_title));
        assertEquals("1:00", Host.text(activity, R.id.time_total));
    }

    @Test
    public void pausesPlaysAndStops() throws Exception {
        final Audio54561 activity = start(null).get();
        click(activity, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After 600 ms in pause the current time is expected hidden. After play it must be visible
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Five seconds of play move the position off zero, so the "0:00" and zero progress after
        // stop show a real reset.
        idle(5);
        host.menu(activity, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stepsToTheNextAndPreviousTrack() throws Exception {
        final Audio54561 activity = start(null).get();
        // Next goes from Tone to Radio. The two prevs then go Radio → Tone → Bell, so stepping
        // back from the first row wraps to the last.
        click(activity, R.id.next);
        assertEquals("Radio", host.audio.getCurrentItem().title);
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void seekBarSeeksAndTheTimeFollows() throws Exception {
        final Audio54561 activity = start(null).get();
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would. Progress is in milliseconds:
        // 30000 → 30 s, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30, host.audio.getCurrentPosition() / 1000);
        assertEquals("0:30", Host.text(activity, R.id.time_current));
        idle(3);
        final String later = Host.text(activity, R.id.time_current);
        // After 3 more seconds the display should read 0:33, with one second's slack either way.
        // Comparing the strings works because every value has the same m:ss shape.
        assertTrue(later, later.compareTo("0:31") >= 0 && later.compareTo("0:33") <= 0);
    }

    @Test
    public void repeatModeFromItsButtonAndTheMenu() throws Exception {
        final Audio54561 activity = start(null).get();
        // The repeat button steps OFF → ONE_TRACK → ALL_TRACKS, with a toast for each step. The
        // menu entry sets OFF directly, whatever the current mode is.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        host.menu(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
    }

    @Test
    public void shuffleModeFromItsButtonAndTheMenu() throws Exception {
        final Audio54561 activity = start(null).get();
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        host.menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void thePlayerBarShowsAnError() throws Exception {
        // Opening Chime's URL throws "gone", so tapping Chime leaves the player stopped. The bar
        // then shows the title and the message joined as "Chime: gone".
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/chime.wav"), new IOException("gone"));
        final Audio54561 activity = start(null).get();
        Host.row(activity, 2).performClick();
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals("Chime: gone", Host.text(activity, R.id.track_title));
    }

    @Test
    public void keepsItsStateWhenLeftAndRecreated() throws Exception {
        final ActivityController<Audio54561> controller = start(null);
        // Three seconds of play, then a pause. The expected "0:03" after returning shows the
        // paused position survives stop and restart.
        idle(3);
        click(controller.get(), R.id.pause);
        controller.pause().stop();
        host.run();
        // the saved playlist comes back, not a new expansion
        host.server.put("/Audio54561.m3u", "");
        controller.restart().start().resume();
        host.run();
        assertTrue(host.audio.isPaused());
        assertEquals("0:03", Host.text(controller.get(), R.id.time_current));
        assertEquals("Tone Radio Chime Bell", Host.rows(controller.get()));

        controller.recreate();
        host.run();
        assertEquals("Tone Radio Chime Bell", Host.rows(controller.get()));
        assertEquals("Tone", Host.text(controller.get(), R.id.track_title));
        assertTrue(host.audio.isPaused());
    }

    /**
     * Picks context entry 6 on the given row and hands back the newest dialog. Callers rely on
     * that being the info dialog the choice opened.
     */
    private Dialog trackInfo(Audio54561 activity, int index) throws Exception {
        host.choose(activity, index, 6);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoForALiveStream() throws Exception {
        final Dialog dialog = trackInfo(start(null).get(), 1);
        assertTrue(dialog.isShowing());
        assertEquals("Radio\n\nNight Song", Host.section(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                Host.section(dialog, R.id.shoutcast_text));
        assertEquals("-", Host.section(dialog, R.id.artist_text));
        assertEquals("A live stream", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void anOpenTrackInfoDialogSurvivesRotation() throws Exception {
        final ActivityController<Audio54561> controller = start(null);
        trackInfo(controller.get(), 1);
        controller.recreate();
        host.run();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Radio\n\nNight Song", Host.section(dialog, R.id.title_text));
    }

    @Test
    public void trackInfoForAnAssetShowsItsTags() throws Exception {
        // Robolectric keys file-descriptor sources by whatever this transform returns. Mapping
        // every descriptor to "tone" lets the asset, opened by descriptor, match the tags
        // registered under the dummy descriptor below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        final DataSource tone = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        final Dialog dialog = trackInfo(start(null).get(), 0);
        assertEquals("Tone tag", Host.section(dialog, R.id.title_text));
        assertEquals("Sox", Host.section(dialog, R.id.artist_text));
        // A tag with no value shows as "-". So does the statistics section for a track that is not
        // a stream.
        assertEquals("-", Host.section(dialog, R.id.album_text));
        assertEquals("2026", Host.section(dialog, R.id.year_text));
        assertEquals("-", Host.section(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoForARemoteFileFallsBackToTheItemsTitle() throws Exception {
        // Only an album tag is known for Chime. The title must fall back to the item's own title,
        // and the description comes from the item.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/chime.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        final Dialog dialog = trackInfo(start(null).get(), 2);
        assertEquals("Chime", Host.section(dialog, R.id.title_text));
        assertEquals("Bells", Host.section(dialog, R.id.album_text));
        assertEquals("From the server", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void aBadStatusPageIsAskedForOnce() throws Exception {
        // The status page answers with HTML that carries no statistics. The info still opens with
        // the bare title, and the second request must not fetch the page again, so the hit count
        // stays at 1.
        host.server.put("/7.html", "<html><body>Not here</body></html>");
        final Audio54561 activity = start(null).get();
        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Radio", Host.section(dialog, R.id.title_text));
        assertEquals("-", Host.section(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        dialog = trackInfo(activity, 1);
        assertTrue(dialog.isShowing());
        assertEquals("Radio", Host.section(dialog, R.id.title_text));
        assertEquals(1, (int) host.server.hits.get("/7.html"));
    }

    @Test
    public void backCancelsALookupAndAMissingItemShowsAnError() throws Exception {
        final Audio54561 activity = start(null).get();
        // Only the main looper is idled, not the whole host. The lookup is thus still pending
        // while its waiting dialog is the newest one, and cancelling it must close it for good.
        activity.onContextItemSelected(Host.entry(activity, 1, 6));
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog waiting = ShadowDialog.getLatestDialog();
        waiting.cancel();
        host.run();
        assertFalse(waiting.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // (Robolectric's removeDialog forgets a dialog without closing it.)
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // an asset that cannot be opened: the info dialog shows the item's own text
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0)).uri = "gone.wav";
        final Dialog fallback = trackInfo(activity, 0);
        assertEquals("Tone", Host.section(fallback, R.id.title_text));
        assertEquals("A tone kept with the app", Host.section(fallback, R.id.description_text));
    }

    /**
     * The remote Chime URL is also the key under which the cache service keeps its record.
     */
    private static final String CHIME = "http://127.0.0.1:8765/chime.wav";

    @Test
    public void downloadsATrackThatStaysOfflineAfterARestart() throws Exception {
        final Audio54561 activity = start(null).get();
        // Entry 19 appears only once a local copy exists, so it is absent before the download
        // (entry 12) and present after it.
        assertNull(Host.entry(activity, 2, 19));
        host.choose(activity, 2, 12);
        final CacheItem copy = host.cache.getItem(CHIME);
        assertTrue(copy.isCached);
        assertEquals(4000, new File(copy.fileName).length());
        // The cache service leaves the foreground once the download ends. The copy's file must
        // hold all 4000 bytes.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertNotNull(Host.entry(activity, 2, 19));

        // the app starts again: a new cache service reads the records back
        host.cache.onDestroy();
        AudioCacheService.registerMap("audio_cache.dat", null);
        final AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.switchTo("audio_cache.dat");
        host.run();
        assertTrue(again.getItem(CHIME).isCached);
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopy() throws Exception {
        final Audio54561 activity = start(null).get();
        // Entry 11 downloads and then plays. isStreaming false shows the local copy is playing,
        // not the URL.
        host.choose(activity, 2, 11);
        assertTrue(host.cache.getItem(CHIME).isCached);
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        final Audio54561 activity = start(null).get();
        host.downloadAndCancel(activity, 2, "/chime.wav");
        host.run();
        final CacheItem copy = host.cache.getItem(CHIME);
        assertEquals(CacheItem.CacheState.CANCELLED, copy.state);
        assertFalse(copy.isCached);
        assertFalse(new File(copy.fileName).exists());
    }

    @Test
    public void playsTheLocalCopyAndResetsItsPosition() throws Exception {
        final Audio54561 activity = start(null).get();
        // Download with 12, then play the local copy with 14. A seek to 20000 ms followed by a
        // pause stores 20 s in the cache record; entry 18 then puts both the record and the player
        // back to 0.
        host.choose(activity, 2, 12);
        host.choose(activity, 2, 14);
        assertFalse(host.audio.isStreaming());
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        click(activity, R.id.pause);
        assertEquals(20, host.cache.getItem(CHIME).progress / 1000);
        host.choose(activity, 2, 18);
        assertEquals(0, host.cache.getItem(CHIME).progress);
        assertEquals(0, host.audio.getCurrentPosition() / 1000);
    }

    @Test
    public void deletesTheLocalCopy() throws Exception {
        final Audio54561 activity = start(null).get();
        host.choose(activity, 2, 12);
        final String path = host.cache.getItem(CHIME).fileName;
        // Entry 19 removes the file and the cached flag. Entry 12 is offered again, so the track
        // can be downloaded anew.
        host.choose(activity, 2, 19);
        assertFalse(new File(path).exists());
        assertFalse(host.cache.getItem(CHIME).isCached);
        assertNotNull(Host.entry(activity, 2, 12));
    }

    @Test
    public void aFailedDownloadLeavesTheTrackOnlineAndSaysWhy() throws Exception {
        // A 500 on the file leaves the record in ERROR and not cached. The toast carries the
        // status line, and the download entry stays on offer.
        host.server.statuses.put("/chime.wav", 500);
        final Audio54561 activity = start(null).get();
        host.choose(activity, 2, 12);
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(CHIME).state);
        assertFalse(host.cache.getItem(CHIME).isCached);
        assertEquals("HTTP 500 Internal Server Error", ShadowToast.getTextOfLatestToast());
        assertNotNull(Host.entry(activity, 2, 12));
    }

    @Test
    public void aRefusedDownloadTakesDownItsNotification() throws Exception {
        final Audio54561 activity = start(null).get();
        // The static flag is put back in finally. Left false, it would refuse downloads in every
        // later test run in the same JVM.
        CachePrefs.downloadAllowed = false;
        try {
            host.choose(activity, 2, 12);
        } finally {
            CachePrefs.downloadAllowed = true;
        }
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void mergesTheScreensOwnCacheFile() throws Exception {
        // Seeds the screen's own cache file with a STOPPED record for Bell at progress 1500. After
        // launch the shared cache must hold that progress and the old file must be gone, so its
        // records were merged and then deleted.
        final AudioCacheMap own = new AudioCacheMap(null);
        own.setState("http://127.0.0.1:8765/bell.wav", CacheItem.CacheState.STOPPED);
        own.setProgress("http://127.0.0.1:8765/bell.wav", 1500);
        try (java.io.OutputStream out = host.app.openFileOutput("Audio54561_cache.dat", Context.MODE_PRIVATE)) {
            own.write(out);
        }
        start(null);
        assertEquals(1500, host.cache.getItem("http://127.0.0.1:8765/bell.wav").progress);
        assertFalse(host.app.getFileStreamPath("Audio54561_cache.dat").exists());
    }

    @Test
    public void theNotificationOpensTheScreen() throws Exception {
        start(null);
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken as the player's. Its content intent must open
        // this activity, not send a broadcast, and carry fromNotification so the launch does not
        // auto-play.
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio54561.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(shadowOf(notification.contentIntent).isBroadcastIntent());
    }
}
